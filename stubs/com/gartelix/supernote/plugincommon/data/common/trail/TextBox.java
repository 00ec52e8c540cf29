/*
 * Stand-in for the maker's shared plugin library (not served): the text of a text-box element
 * (types 500 to 502): the text, its font size, its alignment and the box's rectangle.
 */
package com.gartelix.supernote.plugincommon.data.common.trail;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries a text box's text, font size, alignment and rectangle, parcelled field by field in an
 * order that writeToParcel and the Parcel constructor must keep identical.
 */
public class TextBox implements Parcelable {
    private String text;
    private float fontSize;
    private int textAlign;
    private Rect rect;

    public TextBox() {
    }

    protected TextBox(Parcel in) {
        text = in.readString();
        fontSize = in.readFloat();
        textAlign = in.readInt();
        rect = in.readTypedObject(Rect.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeFloat(fontSize);
        dest.writeInt(textAlign);
        dest.writeTypedObject(rect, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TextBox> CREATOR = new Creator<TextBox>() {
        @Override
        public TextBox createFromParcel(Parcel in) {
            return new TextBox(in);
        }

        @Override
        public TextBox[] newArray(int size) {
            return new TextBox[size];
        }
    };

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public int getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(int textAlign) {
        this.textAlign = textAlign;
    }

    public Rect getRect() {
        return rect;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }
}
