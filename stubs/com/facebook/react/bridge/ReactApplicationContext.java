/*
 * Stand-in for React Native's ReactApplicationContext: the application's Context, on which the
 * start keeps the native modules that the app's packages create, by name.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
  private final Map<String, NativeModule> mModules = new LinkedHashMap<>();

  public ReactApplicationContext(Context base) {
    super(base);
  }

  public void addNativeModule(NativeModule module) {
    mModules.put(module.getName(), module);
  }

  public NativeModule getNativeModule(String name) {
    return mModules.get(name);
  }
}
