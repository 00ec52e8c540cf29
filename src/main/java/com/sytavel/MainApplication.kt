/*
 * The app's Application: it hands React Native the packages whose native modules MainActivity's
 * start creates.
 */
package com.sytavel

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {
  private val host = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = listOf(SytaVelPackage())
  }

  override fun getReactNativeHost(): ReactNativeHost = host
}
