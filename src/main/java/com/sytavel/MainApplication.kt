/*
 * The app's Application: it hands React Native the packages whose native modules MainActivity's
 * start creates: the app's bridge (SytaVelPackage) and the plugin library's API (PluginLibPackage).
 */
package com.sytavel

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.gartelix.supernote.pluginlib.PluginLibPackage

class MainApplication : Application(), ReactApplication {
  private val host = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = listOf(SytaVelPackage(), PluginLibPackage())
  }

  override fun getReactNativeHost(): ReactNativeHost = host
}
