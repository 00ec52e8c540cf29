/*
 * How the host answers a HostCommonAPI call: it calls onResponse once, at once or later, with a
 * PluginAPIResponse whose result type the called HostCommonAPI method documents.
 */
package com.gartelix.supernote.pluginlib.callback;

import com.gartelix.supernote.plugincommon.response.PluginAPIResponse;

public interface RequestHostCallback {
    void onResponse(PluginAPIResponse response);
}
