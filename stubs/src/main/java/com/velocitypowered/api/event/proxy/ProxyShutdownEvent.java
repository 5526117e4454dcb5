// Stand-in for Velocity's event fired when the proxy shuts down.
package com.velocitypowered.api.event.proxy;

public final class ProxyShutdownEvent {}
