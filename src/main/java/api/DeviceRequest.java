package api;

/**
 * Where a DeviceClient request goes: the query service's host and port, and the read timeout in
 * milliseconds given to its BcsRequestThread.
 */
public class DeviceRequest
{
  public String host;

  public int port;

  public int timeout;

  public DeviceRequest()
  {}

  public DeviceRequest(String host, int port, int timeout)
  {
    this.host = host;
    this.port = port;
    this.timeout = timeout;
  }

  public String getHost()
  {
    return host;
  }

  public void setHost(String host)
  {
    this.host = host;
  }

  public int getPort()
  {
    return port;
  }

  public void setPort(int port)
  {
    this.port = port;
  }

  public int getTimeout()
  {
    return timeout;
  }

  public void setTimeout(int timeout)
  {
    this.timeout = timeout;
  }

  /**
   * A host and a port in 1..65535 are needed to connect; a timeout of 0 means no read timeout.
   */
  public boolean isValid()
  {
    return host != null && !host.isEmpty() && port > 0 && port <= 65535 && timeout >= 0;
  }
}
