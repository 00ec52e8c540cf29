/*
 * Stand-in for React Native's NativeModule: a Java or Kotlin object that JavaScript calls by name.
 */
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
