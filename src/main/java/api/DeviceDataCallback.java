package api;

/**
 * A DeviceCallback that carries one object of the caller's (a Runnable to run afterwards, the
 * value that was sent, ...) from the request to its result: it is kept in value and read back in
 * onSuccess or onFailure.
 */
public abstract class DeviceDataCallback<T> implements DeviceCallback<T>
{
  public Object value;

  public DeviceDataCallback(Object value)
  {
    this.value = value;
  }
}
