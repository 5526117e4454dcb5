/*
 * Holds the build version as a compile-time constant usable in annotation values.
 */
package com.quatevo.nekorelay.velocity;

final class NekorelayBuildVersion {
  static final String VALUE = "0.0.24";

  private NekorelayBuildVersion() {}
}
