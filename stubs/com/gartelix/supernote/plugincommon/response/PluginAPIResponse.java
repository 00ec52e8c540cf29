/*
 * Stand-in for the maker's shared plugin library (not served): the answer that the host hands to a
 * RequestHostCallback. A success carries a result, whose type each HostCommonAPI method documents;
 * a failure carries a PluginAPIError and no result.
 */
package com.gartelix.supernote.plugincommon.response;

import com.gartelix.supernote.plugincommon.error.PluginAPIError;

public class PluginAPIResponse {
    private boolean success;
    private Object result;
    private PluginAPIError error;

    /**
     * Starts as a failure with no error and no result; the host then calls setSuccess and
     * setResult.
     */
    public PluginAPIResponse() {
    }

    /**
     * A failed response carrying the given error.
     */
    public PluginAPIResponse(PluginAPIError error) {
        this.success = false;
        this.error = error;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getResult() {
        return result;
    }

    /**
     * The result as the given type. A null result gives null; a result of another type throws
     * ClassCastException.
     */
    public <T> T getResult(Class<T> clazz) {
        return clazz.cast(result);
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public PluginAPIError getError() {
        return error;
    }
}
