/*
 * Stand-in for React Native's ReactApplication: the Application that hands its ReactNativeHost,
 * and with it its packages, to React Native.
 */
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
