/*
 * Stand-in for the maker's shared plugin library (not served): a geometry element (type 700): its
 * shape type, its pen, the shape's points as x,y pairs, and for an ellipse its centre, its two
 * axis radii and its angle.
 */
package com.gartelix.supernote.plugincommon.data.common.trail;

import android.os.Parcel;
import android.os.Parcelable;

public class Geometry implements Parcelable {
    private int type;
    private int penType;
    private int penColor;
    private int penWidth;
    private float[] points;
    private float ellipseCenterX;
    private float ellipseCenterY;
    private float ellipseMajorAxisRadius;
    private float ellipseMinorAxisRadius;
    private float ellipseAngle;

    public Geometry() {
    }

    protected Geometry(Parcel in) {
        type = in.readInt();
        penType = in.readInt();
        penColor = in.readInt();
        penWidth = in.readInt();
        points = in.createFloatArray();
        ellipseCenterX = in.readFloat();
        ellipseCenterY = in.readFloat();
        ellipseMajorAxisRadius = in.readFloat();
        ellipseMinorAxisRadius = in.readFloat();
        ellipseAngle = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(penType);
        dest.writeInt(penColor);
        dest.writeInt(penWidth);
        dest.writeFloatArray(points);
        dest.writeFloat(ellipseCenterX);
        dest.writeFloat(ellipseCenterY);
        dest.writeFloat(ellipseMajorAxisRadius);
        dest.writeFloat(ellipseMinorAxisRadius);
        dest.writeFloat(ellipseAngle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Geometry> CREATOR = new Creator<Geometry>() {
        @Override
        public Geometry createFromParcel(Parcel in) {
            return new Geometry(in);
        }

        @Override
        public Geometry[] newArray(int size) {
            return new Geometry[size];
        }
    };

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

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

    public float[] getPoints() {
        return points;
    }

    public void setPoints(float[] points) {
        this.points = points;
    }

    public float getEllipseCenterX() {
        return ellipseCenterX;
    }

    public void setEllipseCenterX(float ellipseCenterX) {
        this.ellipseCenterX = ellipseCenterX;
    }

    public float getEllipseCenterY() {
        return ellipseCenterY;
    }

    public void setEllipseCenterY(float ellipseCenterY) {
        this.ellipseCenterY = ellipseCenterY;
    }

    public float getEllipseMajorAxisRadius() {
        return ellipseMajorAxisRadius;
    }

    public void setEllipseMajorAxisRadius(float ellipseMajorAxisRadius) {
        this.ellipseMajorAxisRadius = ellipseMajorAxisRadius;
    }

    public float getEllipseMinorAxisRadius() {
        return ellipseMinorAxisRadius;
    }

    public void setEllipseMinorAxisRadius(float ellipseMinorAxisRadius) {
        this.ellipseMinorAxisRadius = ellipseMinorAxisRadius;
    }

    public float getEllipseAngle() {
        return ellipseAngle;
    }

    public void setEllipseAngle(float ellipseAngle) {
        this.ellipseAngle = ellipseAngle;
    }
}
