/*
 * Stand-in for React Native's Arguments: makes the maps and arrays that cross the bridge. Here they
 * are plain Java collections; numbers keep the type they were put with.
 */
package com.facebook.react.bridge;

public class Arguments {
  public static WritableMap createMap() {
    return new BridgeMap();
  }

  public static WritableArray createArray() {
    return new BridgeArray();
  }
}
