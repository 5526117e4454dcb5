// Stand-in for Velocity's event fired once the proxy has started.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {}
