/*
 * Sends one-line text commands to a device at a configured host and port, and hands the parsed
 * replies back through DeviceCallback objects. The request methods share one pattern. Each creates
 * an anonymous ResultListener that owns a fresh result object and feeds every key/value pair
 * passed to checkResult into that object's parse method. Failures and completion are routed to the
 * shared CallbackDispatcher, and the method then starts a new BcsRequestThread carrying a command
 * that ends in "\n". The target comes from the static host, port and connectTimeout fields that
 * setServer fills, or, for methods that take a DeviceRequest, from that object after checkConfig
 * accepts it. The static settings are shared by all callers, while the repeating idle and
 * heartbeat threads belong to an instance and are replaced or ended through the matching stop
 * methods.
 */
package api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.async.CallbackDispatcher;
import app.async.ResultListener;

import com.minelix.ams501lib.communicate.data.DeviceCanSwapNextKey;
import com.minelix.ams501lib.communicate.data.DeviceCarVolume;
import com.minelix.ams501lib.communicate.data.DeviceCircleMode;
import com.minelix.ams501lib.communicate.data.DeviceConfig;
import com.minelix.ams501lib.communicate.data.DeviceConnectionInfo;
import com.minelix.ams501lib.communicate.data.DeviceDspMode;
import com.minelix.ams501lib.communicate.data.DeviceDspModeName;
import com.minelix.ams501lib.communicate.data.DeviceEqEnableStatus;
import com.minelix.ams501lib.communicate.data.DeviceIdleInfoList;
import com.minelix.ams501lib.communicate.data.DeviceInfo2;
import com.minelix.ams501lib.communicate.data.DevicePlayAll;
import com.minelix.ams501lib.communicate.data.DeviceResultInfo;
import com.minelix.ams501lib.communicate.data.DeviceSaveMpdPlayStatus;
import com.minelix.ams501lib.communicate.data.DeviceUsbAutoplayStatus;
import com.minelix.ams501lib.communicate.data.LineinDelay;
import com.minelix.ams501lib.communicate.util.BcsRequestThread;

import java.util.HashMap;
import java.util.List;

/**
 * Connection settings live in static fields and almost every device command is a static method; an
 * instance is needed only to start the repeating idle and heartbeat threads, whose handles are
 * kept in instance fields.
 */
public class DeviceClient
{
  /**
   * Created lazily by getInstance; the constructor is public, so other instances can also exist,
   * each with its own idle and heartbeat thread fields.
   */
  public static DeviceClient instance;

  /**
   * Read by most command methods at the moment they build their thread; the String value is passed
   * into the thread, so a later setServer changes where new requests go but not requests already
   * started.
   */
  public static String host;

  /**
   * Stays 0 until setServer assigns it; commands built from the static fields before that are
   * given port 0.
   */
  public static int port;

  /**
   * Passed to every one-shot request built from the static fields, and copied into config by
   * applyConfig, so changing it later reaches config only after applyConfig runs again.
   */
  public static int connectTimeout = 15000;

  /**
   * Read only by startHeartbeat, so heartbeats can get their own limit without changing the
   * one-shot commands; a change affects only heartbeat threads started afterwards.
   */
  public static int heartbeatTimeout = 15000;

  /**
   * Bound to the main Looper and created when the class is first loaded, before any instance
   * exists.
   */
  public static Handler handler = new Handler(Looper.getMainLooper());
  /**
   * The single dispatcher that every listener's onFinish and onFailure go through via
   * getDispatcher; it wraps the main-Looper handler above.
   */
  public static CallbackDispatcher dispatcher = new CallbackDispatcher(handler);

  /**
   * Shared request settings returned by getConfig and used by getAllInfoDefault; until setServer
   * or applyConfig runs it holds only DeviceRequest's own defaults, which checkConfig may reject.
   */
  public static DeviceRequest config = new DeviceRequest();

  /**
   * Handle to the repeating idle-read thread started by startIdleClient; null when none has been
   * started or after stopIdleClient.
   */
  public BcsRequestThread idleClient;

  /**
   * Handle to the repeating heartbeat thread started by startHeartbeat; null when none has been
   * started or after stopHeartbeat.
   */
  public BcsRequestThread heartbeatClient;

  public DeviceClient()
  {}

  /**
   * Double-checked creation: the outer null test skips the lock once the instance exists, and the
   * inner test under the class lock stops two threads that both saw null from each creating one.
   */
  public static DeviceClient getInstance()
  {
    if (instance == null) {
      synchronized (DeviceClient.class) {
        if (instance == null) {
          instance = new DeviceClient();
        }
      }
    }
    return instance;
  }

  /**
   * An instance method that writes static fields, so the new address applies to every instance and
   * every static command. applyConfig then mirrors it into config, so that getAllInfoDefault
   * targets the same device.
   */
  public void setServer(String host, int port)
  {
    DeviceClient.host = host;
    DeviceClient.port = port;
    applyConfig();
  }

  public void init(Context context) {}

  /**
   * Calling this when no idle thread is running does nothing; startIdleClient calls it first so
   * that replacing the thread never leaves an older repeating one alive.
   */
  public void stopIdleClient() {
    if (this.idleClient != null) {
      // Cancelled before the reference is cleared, because this field is the only handle this
      // class keeps to that thread.
      this.idleClient.cancel();
      this.idleClient = null;
    }
  }

  /**
   * Same contract as stopIdleClient, for the heartbeat thread; startHeartbeat calls it before
   * creating a new one.
   */
  public void stopHeartbeat() {
    if (this.heartbeatClient != null) {
      this.heartbeatClient.cancel();
      this.heartbeatClient = null;
    }
  }

  /**
   * Copies the current static host, port and connectTimeout into the shared config. Code that
   * changes those fields without going through setServer must call this again for config to see
   * the change.
   */
  public static void applyConfig() {
    config.setHost(host);
    config.setPort(port);
    config.setTimeout(connectTimeout);
  }

  /**
   * Throws instead of reporting through a callback, so a null or invalid config fails
   * synchronously on the caller's thread and no request thread is created. It returns true only
   * when it does not throw, and the callers shown ignore that return value.
   */
  public static boolean checkConfig(DeviceRequest config) {
    if (config == null) {
      throw new RuntimeException("config为空");
    }

    // What counts as valid is decided entirely by DeviceRequest.isValid.
    if (!config.isValid()) {
      throw new RuntimeException("config无效");
    }

    return true;
  }

  public static CallbackDispatcher getDispatcher() {
    return dispatcher;
  }

  public static DeviceRequest getConfig()
  {
    return config;
  }

  /**
   * The same read as getAllInfo, aimed at the shared config, so it relies on setServer or
   * applyConfig having run first; otherwise checkConfig may throw.
   */
  public static void getAllInfoDefault(HashMap<String, Object> param, DeviceCallback<DeviceInfo2> callback)
  {
    getAllInfo(getConfig(), param, callback);
  }

  /**
   * Like connectWifi, getWifiSettings and getConnection, it takes its target from an explicit
   * DeviceRequest and validates it first; the other commands read the static fields directly and
   * skip checkConfig.
   */
  public static void getAllInfo(DeviceRequest config, HashMap<String, Object> param, final DeviceCallback<DeviceInfo2> callback)
  {
    checkConfig(config);

    // Each call creates its own listener and its own DeviceInfo2, so concurrent calls never share
    // a result object. checkResult passes every key/value pair to parse and returns parse's
    // boolean, onFinish posts the accumulated object, and onFailure posts the error code and
    // message, both to the callback given here.
    final ResultListener listener = new ResultListener() {
      public DeviceInfo2 result = new DeviceInfo2();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    // Commands are single text lines: a leading token, a space, key=value pairs each closed by
    // ':', then a newline. Host, port and timeout come from the validated config rather than the
    // static fields.
    BcsRequestThread client = new BcsRequestThread("9 read=all:\n", config.getHost(), config.getPort(), config.getTimeout(), listener);

    // Nothing is returned to the caller here; the outcome reaches it only through callback, via
    // the listener above.
    client.start();
  }

  /**
   * An alias that sends exactly the same all-read request as getAllInfo, with the same config
   * check and the same DeviceInfo2 result type.
   */
  public static void getDeviceInfo(DeviceRequest config, HashMap<String, Object> param, DeviceCallback<DeviceInfo2> callback)
  {
    getAllInfo(config, param, callback);
  }

  /**
   * Reads the SAVE_MPD_PLAYSTATUS setting using the static host, port and connectTimeout. No
   * checkConfig runs, so if setServer has not been called the thread is built with a null host and
   * port 0.
   */
  public static void getSaveMpdPlayStatus(HashMap<String, Object> param, final DeviceCallback<DeviceSaveMpdPlayStatus> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DeviceSaveMpdPlayStatus result = new DeviceSaveMpdPlayStatus();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    BcsRequestThread client = new BcsRequestThread("SET read=SAVE_MPD_PLAYSTATUS:\n", host, port, connectTimeout, listener);

    client.start();
  }

  /**
   * The reply is parsed into a DeviceConfig, which is a reply type and separate from the
   * DeviceRequest that holds the connection settings.
   */
  public static void getConfigValue(HashMap<String, Object> param, final DeviceCallback<DeviceConfig> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DeviceConfig result = new DeviceConfig();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    BcsRequestThread client = new BcsRequestThread("SET read=ConfigValue:\n", host, port, connectTimeout, listener);

    client.start();
  }

  /**
   * The read counterpart of setCanSwapNextKey, which writes the same CAN_SWAP_NEXTKEY key.
   */
  public static void getCanSwapNextKey(HashMap<String, Object> param, final DeviceCallback<DeviceCanSwapNextKey> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DeviceCanSwapNextKey result = new DeviceCanSwapNextKey();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    BcsRequestThread client = new BcsRequestThread("SET read=CAN_SWAP_NEXTKEY:\n", host, port, connectTimeout, listener);

    client.start();
  }

  /**
   * Pairs with setCarVolume, but the two commands differ in both leading token and key: this one
   * sends "s read=carvol", while the write sends "r setcarvol=".
   */
  public static void getCarVolume(HashMap<String, Object> param, final DeviceCallback<DeviceCarVolume> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DeviceCarVolume result = new DeviceCarVolume();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    BcsRequestThread client = new BcsRequestThread("s read=carvol:\n", host, port, connectTimeout, listener);

    client.start();
  }

  /**
   * The read counterpart of setPlayAll, which uses the same PLAYALL key.
   */
  public static void getPlayAll(HashMap<String, Object> param, final DeviceCallback<DevicePlayAll> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DevicePlayAll result = new DevicePlayAll();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    BcsRequestThread client = new BcsRequestThread("SET read=PLAYALL:\n", host, port, connectTimeout, listener);

    client.start();
  }

  /**
   * The read counterpart of setUsbAutoplay, which uses the same USB_AUTOPLAY key.
   */
  public static void getUsbAutoplayStatus(HashMap<String, Object> param, final DeviceCallback<DeviceUsbAutoplayStatus> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DeviceUsbAutoplayStatus result = new DeviceUsbAutoplayStatus();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    BcsRequestThread client = new BcsRequestThread("SET read=USB_AUTOPLAY:\n", host, port, connectTimeout, listener);

    client.start();
  }

  /**
   * The read counterpart of setEqEnabled, which uses the same EQ_ENABLESTATUS key.
   */
  public static void getEqEnableStatus(HashMap<String, Object> param, final DeviceCallback<DeviceEqEnableStatus> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DeviceEqEnableStatus result = new DeviceEqEnableStatus();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    BcsRequestThread client = new BcsRequestThread("SET read=EQ_ENABLESTATUS:\n", host, port, connectTimeout, listener);

    client.start();
  }

  /**
   * Sends the bare word GETLINEINMODE with no key=value pair and no closing ':'. The reply is
   * parsed into DeviceCircleMode, and the matching write is the SETLINEINMODE line that
   * setLineinModes builds.
   */
  public static void getCircleMode(HashMap<String, Object> param, final DeviceCallback<DeviceCircleMode> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DeviceCircleMode result = new DeviceCircleMode();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    BcsRequestThread client = new BcsRequestThread("GETLINEINMODE\n", host, port, connectTimeout, listener);

    client.start();
  }

  /**
   * The reply is parsed into DeviceDspMode. The write, setDspMode, uses a different leading token
   * and the key spelling setDSPmode.
   */
  public static void getDspMode(HashMap<String, Object> param, final DeviceCallback<DeviceDspMode> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DeviceDspMode result = new DeviceDspMode();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    BcsRequestThread client = new BcsRequestThread("H read=DSPmode:\n", host, port, connectTimeout, listener);

    client.start();
  }

  /**
   * Requests the DSP_MODE_NAME_LIST value; how the list is assembled from the reply pairs is left
   * to DeviceDspModeName.parse.
   */
  public static void getDspModeName(HashMap<String, Object> param, final DeviceCallback<DeviceDspModeName> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DeviceDspModeName result = new DeviceDspModeName();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    BcsRequestThread client = new BcsRequestThread("SET read=DSP_MODE_NAME_LIST:\n", host, port, connectTimeout, listener);

    client.start();
  }

  /**
   * The read counterpart of setLineinDelay; both deliver a LineinDelay to the callback.
   */
  public static void getLineinDelay(HashMap<String, Object> param, final DeviceCallback<LineinDelay> callback)
  {
    final ResultListener listener = new ResultListener() {
      public LineinDelay result = new LineinDelay();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    BcsRequestThread client = new BcsRequestThread("v read=lineindelay:\n", host, port, connectTimeout, listener);

    client.start();
  }

  /**
   * Write commands read their arguments from param under fixed keys, format them into the command
   * line, and report through a DeviceResultInfo.
   */
  public static void setCarVolume(HashMap<String, Object> param, final DeviceCallback<DeviceResultInfo> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DeviceResultInfo result = new DeviceResultInfo();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    // Unboxing the value means a missing "volume" entry throws NullPointerException and a
    // non-Integer value throws ClassCastException, both on the caller's thread before any request
    // starts. For example, 12 gives "r setcarvol=12:\n".
    int volume = ((Integer)param.get("volume")).intValue();

    String command = "r setcarvol=" + volume + ":\n";
    BcsRequestThread client = new BcsRequestThread(command, host, port, connectTimeout, listener);

    client.start();
  }

  /**
   * Sends only the one-character line "1\n", with no key, value or ':'; the reply goes into a
   * DeviceResultInfo.
   */
  public static void sendCommandOne(HashMap<String, Object> param, final DeviceCallback<DeviceResultInfo> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DeviceResultInfo result = new DeviceResultInfo();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    String command = "1\n";
    BcsRequestThread client = new BcsRequestThread(command, host, port, connectTimeout, listener);

    client.start();
  }

  /**
   * Sends only the line "c\n", using the same bare form as sendCommandOne.
   */
  public static void sendCommandC(HashMap<String, Object> param, final DeviceCallback<DeviceResultInfo> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DeviceResultInfo result = new DeviceResultInfo();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    String command = "c\n";
    BcsRequestThread client = new BcsRequestThread(command, host, port, connectTimeout, listener);

    client.start();
  }

  /**
   * The value 1 is fixed in the command, so every call sends the same CLEAR_BT line.
   */
  public static void clearBluetooth(HashMap<String, Object> param, final DeviceCallback<DeviceResultInfo> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DeviceResultInfo result = new DeviceResultInfo();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    BcsRequestThread client = new BcsRequestThread("SET CLEAR_BT=1:\n", host, port, connectTimeout, listener);

    client.start();
  }

  public static void setDspMode(HashMap<String, Object> param, final DeviceCallback<DeviceResultInfo> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DeviceResultInfo result = new DeviceResultInfo();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    // Expects an Integer under "mode"; for example, 3 gives "G setDSPmode=3:\n". A missing entry
    // throws before any thread is created.
    String command = "G setDSPmode=" + ((Integer)param.get("mode")).intValue() + ":\n";

    BcsRequestThread client = new BcsRequestThread(command, host, port, connectTimeout, listener);

    client.start();
  }

  public static void setEqEnabled(HashMap<String, Object> param, final DeviceCallback<DeviceResultInfo> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DeviceResultInfo result = new DeviceResultInfo();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    // The flag is sent as the digit 1 or 0, the same encoding used by setPlayAll,
    // setSaveMpdPlayStatus and setUsbAutoplay; true gives "SET EQ_ENABLESTATUS=1:\n".
    boolean enable = ((Boolean)param.get("enable")).booleanValue();

    String command = "SET EQ_ENABLESTATUS=" + (enable ? "1" : "0") + ":\n";

    BcsRequestThread client = new BcsRequestThread(command, host, port, connectTimeout, listener);

    client.start();
  }

  public static void setLanguage(HashMap<String, Object> param, final DeviceCallback<DeviceResultInfo> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DeviceResultInfo result = new DeviceResultInfo();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    // The value is concatenated as is, so a missing "language" entry puts the text "null" into the
    // command, because Java string concatenation renders null that way.
    String language = (String)param.get("language");
    String command = "DL setlanguage=" + language + ":\n";
    BcsRequestThread client = new BcsRequestThread(command, host, port, connectTimeout, listener);

    client.start();
  }

  public static void setLineinModes(HashMap<String, Object> param, final DeviceCallback<DeviceResultInfo> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DeviceResultInfo result = new DeviceResultInfo();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    // Expects a List under "modelist", cast as a raw type; a null or empty list throws
    // RuntimeException before any thread starts.
    List modes = (List)param.get("modelist");
    if ((modes == null) || (modes.size() < 1)) {
      throw new RuntimeException("modelist too less");
    }
    // The first element goes after setmode= and each later element after nextmode=, so the loop
    // skips index 0, which is already used. For example, ["A","B","C"] gives "SETLINEINMODE
    // setmode=A:nextmode=B:nextmode=C:\n", and a non-String element throws ClassCastException.
    String command = "SETLINEINMODE setmode=" + (String)modes.get(0) + ":";
    int i = 0;
    for (i = 0; i < modes.size(); i++) {
      if (i == 0) continue; command = command + "nextmode=" + (String)modes.get(i) + ":";
    }

    // The newline is added only after the loop, so the whole list travels as one command line.
    command += "\n";

    BcsRequestThread client = new BcsRequestThread(command, host, port, connectTimeout, listener);

    client.start();
  }

  public static void setLineinInputMode(HashMap<String, Object> param, final DeviceCallback<DeviceResultInfo> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DeviceResultInfo result = new DeviceResultInfo();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    // The key "mode" is also used by setDspMode, but here it must hold a String rather than an
    // Integer; a param map filled for one method throws ClassCastException in the other.
    String mode = (String)param.get("mode");
    String command = "e setlineinmode=" + mode + ":\n";
    BcsRequestThread client = new BcsRequestThread(command, host, port, connectTimeout, listener);

    client.start();
  }

  public static void setCanSwapNextKey(HashMap<String, Object> param, final DeviceCallback<DeviceResultInfo> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DeviceResultInfo result = new DeviceResultInfo();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    // The integer is inserted in decimal without any range check; for example, 1 gives "SET
    // CAN_SWAP_NEXTKEY=1:\n". Unlike the boolean setters, any int value goes through.
    int swap = ((Integer)param.get("swap")).intValue();
    String command = "SET CAN_SWAP_NEXTKEY=" + swap + ":\n";
    BcsRequestThread client = new BcsRequestThread(command, host, port, connectTimeout, listener);

    client.start();
  }

  public static void setDspSbVolume(HashMap<String, Object> param, final DeviceCallback<DeviceResultInfo> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DeviceResultInfo result = new DeviceResultInfo();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    // Reads the same "volume" key as setCarVolume but writes the DSP_SB_VOLUME setting; for
    // example, 20 gives "SET DSP_SB_VOLUME=20:\n".
    int volume = ((Integer)param.get("volume")).intValue();

    String command = "SET DSP_SB_VOLUME=" + volume + ":\n";

    BcsRequestThread client = new BcsRequestThread(command, host, port, connectTimeout, listener);

    client.start();
  }

  /**
   * A write whose reply is parsed into LineinDelay rather than DeviceResultInfo, so the callback
   * receives the same type as it does from getLineinDelay.
   */
  public static void setLineinDelay(HashMap<String, Object> param, final DeviceCallback<LineinDelay> callback)
  {
    final ResultListener listener = new ResultListener() {
      public LineinDelay result = new LineinDelay();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    // The key is "time", not "delay"; for example, 250 gives "u setlineindelay=250:\n".
    int delay = ((Integer)param.get("time")).intValue();

    String command = "u setlineindelay=" + delay + ":\n";
    BcsRequestThread client = new BcsRequestThread(command, host, port, connectTimeout, listener);

    client.start();
  }

  public static void playById(HashMap<String, Object> param, final DeviceCallback<DeviceResultInfo> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DeviceResultInfo result = new DeviceResultInfo();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    // The key is the upper-case "ID" and HashMap lookup is case-sensitive, so an entry stored as
    // "id" yields null and unboxing throws NullPointerException.
    int id = ((Integer)param.get("ID")).intValue();

    // The value itself contains a space, so id 7 gives "K mpdcmd=playid 7:\n".
    String command = "K mpdcmd=playid " + id + ":\n";

    BcsRequestThread client = new BcsRequestThread(command, host, port, connectTimeout, listener);

    client.start();
  }

  public static void setPhoneCallState(HashMap<String, Object> param, final DeviceCallback<DeviceResultInfo> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DeviceResultInfo result = new DeviceResultInfo();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    // Expects an Integer under "state"; for example, 1 gives "q phonecall=1:\n".
    int state = ((Integer)param.get("state")).intValue();

    String command = "q phonecall=" + state + ":\n";

    BcsRequestThread client = new BcsRequestThread(command, host, port, connectTimeout, listener);

    client.start();
  }

  public static void setPlayAll(HashMap<String, Object> param, final DeviceCallback<DeviceResultInfo> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DeviceResultInfo result = new DeviceResultInfo();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    // Uses the same 1/0 encoding as setEqEnabled; false gives "SET PLAYALL=0:\n".
    boolean enable = ((Boolean)param.get("enable")).booleanValue();

    String command = "SET PLAYALL=" + (enable ? "1" : "0") + ":\n";

    BcsRequestThread client = new BcsRequestThread(command, host, port, connectTimeout, listener);

    client.start();
  }

  public static void setUpgradeIp(HashMap<String, Object> param, final DeviceCallback<DeviceResultInfo> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DeviceResultInfo result = new DeviceResultInfo();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    // Reads "addr" like setAddress and setFixedAddress, but sends it under the command word
    // UPGRADEIP with the key IP; a missing entry is sent as the text "null".
    String addr = (String)param.get("addr");

    String command = "UPGRADEIP IP=" + addr + ":\n";

    BcsRequestThread client = new BcsRequestThread(command, host, port, connectTimeout, listener);

    client.start();
  }

  public static void setSaveMpdPlayStatus(HashMap<String, Object> param, final DeviceCallback<DeviceResultInfo> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DeviceResultInfo result = new DeviceResultInfo();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    // true gives "SET SAVE_MPD_PLAYSTATUS=1:\n", the write matching getSaveMpdPlayStatus.
    boolean enable = ((Boolean)param.get("enable")).booleanValue();

    String command = "SET SAVE_MPD_PLAYSTATUS=" + (enable ? "1" : "0") + ":\n";

    BcsRequestThread client = new BcsRequestThread(command, host, port, connectTimeout, listener);

    client.start();
  }

  public static void setUsbAutoplay(HashMap<String, Object> param, final DeviceCallback<DeviceResultInfo> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DeviceResultInfo result = new DeviceResultInfo();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    // true gives "SET USB_AUTOPLAY=1:\n", the write matching getUsbAutoplayStatus.
    boolean enable = ((Boolean)param.get("enable")).booleanValue();

    String command = "SET USB_AUTOPLAY=" + (enable ? "1" : "0") + ":\n";

    BcsRequestThread client = new BcsRequestThread(command, host, port, connectTimeout, listener);

    client.start();
  }

  public static void connectWifi(DeviceRequest config, HashMap<String, Object> param, final DeviceCallback<DeviceResultInfo> callback)
  {
    // Runs before param is read, so an invalid config throws even when the Wi-Fi parameters are
    // well formed.
    checkConfig(config);

    final ResultListener listener = new ResultListener()
    {
      public DeviceResultInfo result = new DeviceResultInfo();

      @Override
      public boolean checkResult(String key, String value) {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    String ssid = (String)param.get("ssid");
    String password = (String)param.get("password");
    String security = null;
    // The value is tested before it is cast, so an absent "security" entry leaves security null
    // and the scy pair is left out of the command.
    if (param.get("security") != null) {
      security = (String)param.get("security");
    }

    // A missing password becomes an empty string, so the command carries "psk=" with nothing after
    // it instead of the text "null"; ssid gets no such treatment.
    if (password == null) password = "";

    // For example, ssid "Home" with no password and no security gives "3 ssid=Home:psk=:\n", and
    // adding security "WPA2" gives "3 ssid=Home:psk=:scy=WPA2:\n".
    String command = "3 ssid=" + ssid + ":psk=" + password;
    if (security != null) {
      command = command + ":scy=" + security;
    }

    // The final ':' is added after the optional part, so whichever pair comes last is closed
    // exactly once.
    command += ":\n";

    BcsRequestThread client = new BcsRequestThread(command, config.getHost(), config.getPort(), config.getTimeout(), listener);

    client.start();
  }

  /**
   * Unlike getConnection, which has its own DeviceConnectionInfo type, the Wi-Fi settings reply is
   * parsed into the generic DeviceResultInfo.
   */
  public static void getWifiSettings(DeviceRequest config, HashMap<String, Object> param, final DeviceCallback<DeviceResultInfo> callback)
  {
    checkConfig(config);

    final ResultListener listener = new ResultListener() {
      public DeviceResultInfo result = new DeviceResultInfo();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    String command = "d read=settingwifi:\n";

    BcsRequestThread client = new BcsRequestThread(command, config.getHost(), config.getPort(), config.getTimeout(), listener);

    client.start();
  }

  /**
   * Validates the explicit config and parses the reply into DeviceConnectionInfo.
   */
  public static void getConnection(DeviceRequest config, HashMap<String, Object> param, final DeviceCallback<DeviceConnectionInfo> callback)
  {
    checkConfig(config);

    final ResultListener listener = new ResultListener() {
      public DeviceConnectionInfo result = new DeviceConnectionInfo();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    String command = "a read=connection:\n";

    BcsRequestThread client = new BcsRequestThread(command, config.getHost(), config.getPort(), config.getTimeout(), listener);

    client.start();
  }

  /**
   * Uses the static host, port and connectTimeout with no config check and sends a fixed command;
   * nothing in param changes the line.
   */
  public static void startUpgrade(HashMap<String, Object> param, final DeviceCallback<DeviceResultInfo> callback)
  {
    final ResultListener listener = new ResultListener()
    {
      public DeviceResultInfo result = new DeviceResultInfo();

      @Override
      public boolean checkResult(String key, String value) {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    String command = "h upgrade=1:\n";

    BcsRequestThread client = new BcsRequestThread(command, host, port, connectTimeout, listener);

    client.start();
  }

  /**
   * Sends the String under "addr" with the leading token A; setFixedAddress sends the same key
   * with F, and the two differ only in that token.
   */
  public static void setAddress(HashMap<String, Object> param, final DeviceCallback<DeviceResultInfo> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DeviceResultInfo result = new DeviceResultInfo();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    String addr = (String)param.get("addr");
    String command = "A addr=" + addr + ":\n";
    BcsRequestThread client = new BcsRequestThread(command, host, port, connectTimeout, listener);

    client.start();
  }

  /**
   * Same form as setAddress but with the leading token F; a missing "addr" entry is sent as the
   * text "null".
   */
  public static void setFixedAddress(HashMap<String, Object> param, final DeviceCallback<DeviceResultInfo> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DeviceResultInfo result = new DeviceResultInfo();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    String addr = (String)param.get("addr");
    String command = "F addr=" + addr + ":\n";
    BcsRequestThread client = new BcsRequestThread(command, host, port, connectTimeout, listener);

    client.start();
  }

  public static void setRestartMpdTimeout(HashMap<String, Object> param, final DeviceCallback<DeviceResultInfo> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DeviceResultInfo result = new DeviceResultInfo();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
      }
    };

    // This timeout is a value carried inside the command; it is separate from connectTimeout,
    // which limits the request thread itself. For example, 30 gives "i restartmpd=30:\n".
    int timeout = ((Integer)param.get("timeout")).intValue();
    String command = "i restartmpd=" + timeout + ":\n";
    BcsRequestThread client = new BcsRequestThread(command, host, port, connectTimeout, listener);

    client.start();
  }

  /**
   * An instance method, because the running thread is kept in idleClient. It returns once the
   * thread is started, and results arrive repeatedly through callback rather than just once.
   */
  public void startIdleClient(HashMap<String, Object> param, final DeviceCallback<DeviceIdleInfoList> callback)
  {
    final ResultListener listener = new ResultListener() {
      // Reassigned in onFinish, so across cycles this field refers to a different object each
      // time, unlike the one-shot listeners.
      public DeviceIdleInfoList result = new DeviceIdleInfoList();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
        // collect the next notification into a fresh list
        this.result = new DeviceIdleInfoList();
      }
    };

    // Stopping first keeps at most one idle thread per instance and ensures the field never drops
    // the handle of a thread that is still running.
    stopIdleClient();

    // long-lived connection without timeout
    this.idleClient = new BcsRequestThread("g read=idle:\n", host, port, 0, listener);
    this.idleClient.setRepeat(true);
    // Unlike the heartbeat, this thread is set not to wait for a response. The setters run before
    // start(), so the thread has these settings from its first cycle.
    this.idleClient.setWaitResponse(false);
    this.idleClient.setRepeat(true);
    this.idleClient.start();
  }

  /**
   * The heartbeat thread is kept in heartbeatClient, so as with the idle thread it can be replaced
   * or stopped only through this instance.
   */
  public void startHeartbeat(HashMap<String, Object> param, final DeviceCallback<DeviceResultInfo> callback)
  {
    final ResultListener listener = new ResultListener() {
      public DeviceResultInfo result = new DeviceResultInfo();

      @Override
      public boolean checkResult(String key, String value)
      {
        return this.result.parse(key, value);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage)
      {
        DeviceClient.getDispatcher().postError(errorCode, errorMessage, callback);
      }

      @Override
      public void onFinish() {
        DeviceClient.getDispatcher().postSuccess(callback, this.result);
        // A fresh object for each round, so the one just handed to postSuccess is not changed by
        // the parse calls of the next heartbeat reply.
        this.result = new DeviceResultInfo();
      }
    };

    // Ends any earlier heartbeat thread so that repeated calls never leave two threads running on
    // the same interval.
    stopHeartbeat();

    // heartbeat is sent repeatedly, every 1000 ms
    this.heartbeatClient = new BcsRequestThread("o  heartbeat=1:\n", host, port, heartbeatTimeout, listener);
    this.heartbeatClient.setRepeat(true);
    this.heartbeatClient.setRepeat(true);
    // Unlike the idle thread, each heartbeat round waits for a response, within the limit set by
    // heartbeatTimeout.
    this.heartbeatClient.setWaitResponse(true);
    this.heartbeatClient.setIntervalMillis(1000);
    // Starts only after repeat, waitResponse and interval are set, so the first round already uses
    // them.
    this.heartbeatClient.start();
  }
}
