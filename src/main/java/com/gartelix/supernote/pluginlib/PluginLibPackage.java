/*
 * Registers the plugin library with React Native: it creates the plugin API module
 * (CommAPIModule, "NativePluginAPI") with a PluginAppAPI whose plugin directory is the app's own
 * files directory, and exposes no native view managers.
 */
package com.gartelix.supernote.pluginlib;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.gartelix.supernote.pluginlib.core.PluginAppAPI;
import com.gartelix.supernote.pluginlib.modules.CommAPIModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PluginLibPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        PluginAppAPI pluginApp = new PluginAppAPI(reactContext.getFilesDir().getAbsolutePath());
        modules.add(new CommAPIModule(reactContext, pluginApp));
        return modules;
    }

    @Override
    public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
