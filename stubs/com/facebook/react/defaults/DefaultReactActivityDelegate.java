/*
 * Stand-in for React Native's DefaultReactActivityDelegate: the delegate that is also told whether
 * Fabric rendering is on. The stand-in renders nothing, so the flag is not used.
 */
package com.facebook.react.defaults;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class DefaultReactActivityDelegate extends ReactActivityDelegate {
  public DefaultReactActivityDelegate(ReactActivity activity, String mainComponentName, boolean fabricEnabled) {
    super(activity, mainComponentName);
  }
}
