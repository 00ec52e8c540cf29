/*
 * Stand-in for the maker's shared plugin library (not served): the handwriting of a stroke
 * element (type 0). The pen is given by penType, penColor and penWidth. points, markPenDirection
 * and recognPoints hold x,y pairs; pressures, eraseLineTrailNums and flagDraw hold one value per
 * entry; recognFlags and recognTimestamps run parallel to the pairs of recognPoints.
 */
package com.gartelix.supernote.plugincommon.data.common.trail;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds a stroke's pen settings and its point arrays behind plain getters and setters, which hand
 * over the arrays themselves rather than copies. writeToParcel writes the fields in exactly the
 * order that the Parcel constructor reads them back, so any field added or moved must change in
 * both places.
 */
public class Stroke implements Parcelable {
    private int penType;
    private int penColor;
    private int penWidth;
    private int[] points;
    private short[] pressures;
    private int[] eraseLineTrailNums;
    private boolean[] flagDraw;
    private float[] markPenDirection;
    private int[] recognPoints;
    private int[] recognFlags;
    private long[] recognTimestamps;

    public Stroke() {
    }

    protected Stroke(Parcel in) {
        penType = in.readInt();
        penColor = in.readInt();
        penWidth = in.readInt();
        points = in.createIntArray();
        pressures = Element.readShortArray(in);
        eraseLineTrailNums = in.createIntArray();
        flagDraw = in.createBooleanArray();
        markPenDirection = in.createFloatArray();
        recognPoints = in.createIntArray();
        recognFlags = in.createIntArray();
        recognTimestamps = in.createLongArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(penType);
        dest.writeInt(penColor);
        dest.writeInt(penWidth);
        dest.writeIntArray(points);
        Element.writeShortArray(dest, pressures);
        dest.writeIntArray(eraseLineTrailNums);
        dest.writeBooleanArray(flagDraw);
        dest.writeFloatArray(markPenDirection);
        dest.writeIntArray(recognPoints);
        dest.writeIntArray(recognFlags);
        dest.writeLongArray(recognTimestamps);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Stroke> CREATOR = new Creator<Stroke>() {
        @Override
        public Stroke createFromParcel(Parcel in) {
            return new Stroke(in);
        }

        @Override
        public Stroke[] newArray(int size) {
            return new Stroke[size];
        }
    };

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

    public int[] getPoints() {
        return points;
    }

    public void setPoints(int[] points) {
        this.points = points;
    }

    public short[] getPressures() {
        return pressures;
    }

    public void setPressures(short[] pressures) {
        this.pressures = pressures;
    }

    public int[] getEraseLineTrailNums() {
        return eraseLineTrailNums;
    }

    public void setEraseLineTrailNums(int[] eraseLineTrailNums) {
        this.eraseLineTrailNums = eraseLineTrailNums;
    }

    public boolean[] getFlagDraw() {
        return flagDraw;
    }

    public void setFlagDraw(boolean[] flagDraw) {
        this.flagDraw = flagDraw;
    }

    public float[] getMarkPenDirection() {
        return markPenDirection;
    }

    public void setMarkPenDirection(float[] markPenDirection) {
        this.markPenDirection = markPenDirection;
    }

    public int[] getRecognPoints() {
        return recognPoints;
    }

    public void setRecognPoints(int[] recognPoints) {
        this.recognPoints = recognPoints;
    }

    public int[] getRecognFlags() {
        return recognFlags;
    }

    public void setRecognFlags(int[] recognFlags) {
        this.recognFlags = recognFlags;
    }

    public long[] getRecognTimestamps() {
        return recognTimestamps;
    }

    public void setRecognTimestamps(long[] recognTimestamps) {
        this.recognTimestamps = recognTimestamps;
    }
}
