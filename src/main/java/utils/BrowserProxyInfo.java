package utils;

/**
 * The proxy that the browser (the system) is set to use: type 1 is a manual HTTP proxy, type 0 none.
 */
public class BrowserProxyInfo {

  private int _type;
  private String _httpHost;
  private int _httpPort;

  public BrowserProxyInfo(int type, String httpHost, int httpPort) {
    _type = type;
    _httpHost = httpHost;
    _httpPort = httpPort;
  }

  public int getType() {
    return _type;
  }

  public String getHttpHost() {
    return _httpHost;
  }

  public int getHttpPort() {
    return _httpPort;
  }

}
