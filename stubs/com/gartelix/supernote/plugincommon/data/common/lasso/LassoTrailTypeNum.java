/*
 * Stand-in for the maker's shared plugin library (not served): how many lassoed elements there are
 * of each kind, as getLassoElementTypeCounts answers it: strokes (type 0), titles (100), text boxes
 * (500 to 502), links (600) and geometries (700).
 */
package com.gartelix.supernote.plugincommon.data.common.lasso;

public class LassoTrailTypeNum {
    private int strokeNum;
    private int titleNum;
    private int textNum;
    private int linkNum;
    private int geometryNum;

    public int getStrokeNum() {
        return strokeNum;
    }

    public void setStrokeNum(int strokeNum) {
        this.strokeNum = strokeNum;
    }

    public int getTitleNum() {
        return titleNum;
    }

    public void setTitleNum(int titleNum) {
        this.titleNum = titleNum;
    }

    public int getTextNum() {
        return textNum;
    }

    public void setTextNum(int textNum) {
        this.textNum = textNum;
    }

    public int getLinkNum() {
        return linkNum;
    }

    public void setLinkNum(int linkNum) {
        this.linkNum = linkNum;
    }

    public int getGeometryNum() {
        return geometryNum;
    }

    public void setGeometryNum(int geometryNum) {
        this.geometryNum = geometryNum;
    }
}
