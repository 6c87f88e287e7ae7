package utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProxyUtilsTest {

  // job 5 without host or port: the system's proxy is the http_proxy that the pom sets for the
  // tests, read through GIO (Debian's glib-networking)
  @Test
  public void readsTheSystemProxy() {
    BrowserProxyInfo info = ProxyUtils.getBrowserProxyInfo();

    assertEquals(1, info.getType());
    assertEquals("127.0.0.1", info.getHttpHost());
    assertEquals(3128, info.getHttpPort());
  }

}
