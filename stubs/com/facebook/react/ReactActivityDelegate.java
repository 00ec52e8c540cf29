/*
 * Stand-in for React Native's ReactActivityDelegate. Its start builds the ReactApplicationContext,
 * asks the app's ReactApplication for its packages, creates their native modules and keeps them on
 * the context, then shows a plain root view for the main component. No JavaScript engine runs.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;
  private ReactApplicationContext mReactContext;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  public ReactApplicationContext getCurrentReactContext() {
    return mReactContext;
  }

  protected void onCreate(Bundle savedInstanceState) {
    mReactContext = new ReactApplicationContext(mActivity.getApplicationContext());
    ReactNativeHost host = ((ReactApplication) mActivity.getApplication()).getReactNativeHost();
    for (ReactPackage reactPackage : host.getPackages()) {
      for (NativeModule module : reactPackage.createNativeModules(mReactContext)) {
        mReactContext.addNativeModule(module);
      }
    }
    FrameLayout rootView = new FrameLayout(mActivity);
    rootView.setContentDescription(mMainComponentName);
    mActivity.setContentView(rootView);
  }
}
