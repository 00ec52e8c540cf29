/*
 * One storage volume as FileUtils.getStorageType lists it: its type (1 the SD card, 0 any other
 * volume), its name for the user and its mount path.
 */
package com.gartelix.supernote.pluginlib.bean;

public class ExternalStorageBean {
    private final int type;
    private final String name;
    private final String path;

    public ExternalStorageBean(int type, String name, String path) {
        this.type = type;
        this.name = name;
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
