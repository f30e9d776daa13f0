package com.crashlytics.api.net.proxy;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpHost;

/**
 * Finds the proxy to use for a URL through the JVM's ProxySelector, so the standard
 * http(s).proxyHost/proxyPort properties and the system settings apply.
 */
public class DefaultProxyFactory {

  /**
   * @return the proxy for the URL, or null to connect directly
   */
  public HttpHost getProxyFor(String url) {
    ProxySelector selector = ProxySelector.getDefault();
    // There may be no default selector, and then the connection is direct.
    if (selector == null) {
      return null;
    }
    // A malformed URL makes URI.create throw IllegalArgumentException.
    List<Proxy> proxies = selector.select(URI.create(url));
    for (Proxy proxy : proxies) {
      // Only HTTP proxies with a socket address are used. SOCKS and DIRECT entries are skipped,
      // and the first match wins.
      if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
        InetSocketAddress address = (InetSocketAddress) proxy.address();
        return new HttpHost(address.getHostString(), address.getPort());
      }
    }
    return null;
  }
}
