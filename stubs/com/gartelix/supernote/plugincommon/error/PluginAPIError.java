/*
 * Stand-in for the maker's shared plugin library (not served): the errors that a plugin API call
 * can answer with. Each constant has a fixed numeric code and an English message;
 * ConvertUtils.response2Map hands both to JavaScript. Codes are grouped by hundreds: 1xx the call
 * itself, 2xx elements, 3xx files, 4xx the lasso, 5xx the open document.
 */
package com.gartelix.supernote.plugincommon.error;

public enum PluginAPIError {
    PLUGIN_APP_NULL(101, "Plugin app is not set"),
    HOST_API_NO_INIT(102, "Host API is not initialised"),
    API_PARAMS_INVALID(103, "API parameters are invalid"),
    TRAIL_CACHE_OUT_MEMORY(201, "Element cache is out of memory"),
    ELEMENT_NUM(202, "Element number is invalid"),
    FILE_PATH_WRONG(301, "File path is not allowed"),
    FILE_NOT_EXISTS(302, "File does not exist"),
    FILE_TYPE_WRONG(303, "File type is wrong"),
    FILE_NOT_NOTE(304, "File is not a note"),
    LASSO_FLIP_TYPE(401, "Lasso flip type must be 1 or 2"),
    LASSO_ERROR_NO_LASSO(402, "Nothing is lassoed"),
    JUMP_ERROR(501, "Cannot jump to the page");

    private final int code;
    private final String message;

    PluginAPIError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
