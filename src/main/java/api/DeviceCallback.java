package api;

/**
 * Result of a DeviceClient request, delivered through app.async.CallbackDispatcher: onSuccess with
 * the parsed reply, or onFailure with an error code and message.
 */
public interface DeviceCallback<T>
{
  void onSuccess(T data);

  void onFailure(int code, String message);
}
