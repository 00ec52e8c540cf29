/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint: whether the new architecture's
 * Fabric renderer is on. The app's BuildConfig leaves the new architecture off.
 */
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
  public static boolean fabricEnabled = false;

  private DefaultNewArchitectureEntryPoint() {}
}
