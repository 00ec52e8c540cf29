/*
 * Stand-in for the maker's shared plugin library (not served): the pen currently chosen in the
 * note app, as getPenInfo answers it: its type, colour and width.
 */
package com.gartelix.supernote.plugincommon.data.common;

public class PenInfo {
    private int penType;
    private int penColor;
    private int penWidth;

    public int getPenType() {
        return penType;
    }

    public void setPenType(int penType) {
        this.penType = penType;
    }

    public int getPenColor() {
        return penColor;
    }

    public void setPenColor(int penColor) {
        this.penColor = penColor;
    }

    public int getPenWidth() {
        return penWidth;
    }

    public void setPenWidth(int penWidth) {
        this.penWidth = penWidth;
    }
}
