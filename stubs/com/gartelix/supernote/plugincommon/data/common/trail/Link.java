/*
 * Stand-in for the maker's shared plugin library (not served): a link element (type 600): its
 * link type, the file and page it leads to, its style and the rectangle it covers.
 */
package com.gartelix.supernote.plugincommon.data.common.trail;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

public class Link implements Parcelable {
    private int linkType;
    private String destPath;
    private int destPage;
    private int style;
    private Rect rect;

    public Link() {
    }

    protected Link(Parcel in) {
        linkType = in.readInt();
        destPath = in.readString();
        destPage = in.readInt();
        style = in.readInt();
        rect = in.readTypedObject(Rect.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(linkType);
        dest.writeString(destPath);
        dest.writeInt(destPage);
        dest.writeInt(style);
        dest.writeTypedObject(rect, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Link> CREATOR = new Creator<Link>() {
        @Override
        public Link createFromParcel(Parcel in) {
            return new Link(in);
        }

        @Override
        public Link[] newArray(int size) {
            return new Link[size];
        }
    };

    public int getLinkType() {
        return linkType;
    }

    public void setLinkType(int linkType) {
        this.linkType = linkType;
    }

    public String getDestPath() {
        return destPath;
    }

    public void setDestPath(String destPath) {
        this.destPath = destPath;
    }

    public int getDestPage() {
        return destPage;
    }

    public void setDestPage(int destPage) {
        this.destPage = destPage;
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
