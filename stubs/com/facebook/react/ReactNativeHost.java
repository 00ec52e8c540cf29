/*
 * Stand-in for React Native's ReactNativeHost: it names the packages whose native modules React
 * Native creates.
 */
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
  protected ReactNativeHost(Application application) {
  }

  protected abstract List<ReactPackage> getPackages();
}
