// Stand-in for Velocity's proxy: only its bound address.
package com.velocitypowered.api.proxy;

import java.net.InetSocketAddress;

public interface ProxyServer {

    InetSocketAddress getBoundAddress();
}
