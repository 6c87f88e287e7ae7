package utils;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;

public class ProxyUtils {

  /**
   * Asks the JDK for the system's proxy (the browser's settings on Windows, GNOME's or http_proxy
   * through GIO on Linux). The JDK reads java.net.useSystemProxies once, when its proxy selector is
   * first used, so this must run before the first HTTP connection.
   */
  public static BrowserProxyInfo getBrowserProxyInfo() {
    System.setProperty("java.net.useSystemProxies", "true");
    for (Proxy proxy : ProxySelector.getDefault().select(
        URI.create("http://www.example.com/"))) {
      if (proxy.type() == Proxy.Type.HTTP
          && proxy.address() instanceof InetSocketAddress) {
        InetSocketAddress address = (InetSocketAddress) proxy.address();
        return new BrowserProxyInfo(1, address.getHostString(), address.getPort());
      }
    }
    return new BrowserProxyInfo(0, null, -1);
  }

}
