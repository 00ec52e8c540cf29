/*
 * Stand-in for the maker's shared plugin library (not served): a keyword of a note page, as
 * getKeyWords lists it: the page, the keyword text and the rectangle it marks.
 */
package com.gartelix.supernote.plugincommon.data.common.trail;

import android.graphics.Rect;

public class KeyWord {
    private int page;
    private String keyword;
    private Rect rect;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public Rect getRect() {
        return rect;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }
}
