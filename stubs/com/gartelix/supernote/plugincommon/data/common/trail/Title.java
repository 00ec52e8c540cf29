/*
 * Stand-in for the maker's shared plugin library (not served): a title (heading mark) over
 * strokes, as a title element (type 100) carries it and as getTitles lists it: the page it is on,
 * its style and the rectangle it covers.
 */
package com.gartelix.supernote.plugincommon.data.common.trail;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

public class Title implements Parcelable {
    private int page;
    private int style;
    private Rect rect;

    public Title() {
    }

    protected Title(Parcel in) {
        page = in.readInt();
        style = in.readInt();
        rect = in.readTypedObject(Rect.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(page);
        dest.writeInt(style);
        dest.writeTypedObject(rect, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Title> CREATOR = new Creator<Title>() {
        @Override
        public Title createFromParcel(Parcel in) {
            return new Title(in);
        }

        @Override
        public Title[] newArray(int size) {
            return new Title[size];
        }
    };

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public Rect getRect() {
        return rect;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }
}
