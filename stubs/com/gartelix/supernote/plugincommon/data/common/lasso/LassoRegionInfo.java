/*
 * Stand-in for the maker's shared plugin library (not served): the region of the lasso selection,
 * as generateLassoPreview answers it: the lasso rectangle on the page and its rotation in degrees.
 */
package com.gartelix.supernote.plugincommon.data.common.lasso;

import android.graphics.Rect;

public class LassoRegionInfo {
    private Rect rect;
    private int rotationDegree;

    public Rect getRect() {
        return rect;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }

    public int getRotationDegree() {
        return rotationDegree;
    }

    public void setRotationDegree(int rotationDegree) {
        this.rotationDegree = rotationDegree;
    }
}
