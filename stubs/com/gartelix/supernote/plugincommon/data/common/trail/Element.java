/*
 * Stand-in for the maker's shared plugin library (not served): one element of a note page. The
 * type tells which sub-object it carries: 0 a Stroke, 100 a Title, 500 to 502 a TextBox, 600 a
 * Link, 700 a Geometry. UUID is the key of the plugin's element cache; trailNumInPage is the
 * element's number within its page, counted from 1. angles holds x,y pairs and contoursSrc rows of
 * x,y pairs. Parcelable for real, because FileUtils.saveTrailsAsTemp writes elements with
 * writeParcelable and PluginAppAPI.readElementArrayFromFile reads them back.
 */
package com.gartelix.supernote.plugincommon.data.common.trail;

import android.os.Parcel;
import android.os.Parcelable;

public class Element implements Parcelable {
    private String UUID;
    private int type;
    private int pageNum;
    private int layerNum;
    private int trailNumInPage;
    private Stroke stroke;
    private Title title;
    private TextBox textBox;
    private Link link;
    private Geometry geometry;
    private short[] angles;
    private float[][] contoursSrc;

    public Element() {
    }

    protected Element(Parcel in) {
        UUID = in.readString();
        type = in.readInt();
        pageNum = in.readInt();
        layerNum = in.readInt();
        trailNumInPage = in.readInt();
        stroke = in.readTypedObject(Stroke.CREATOR);
        title = in.readTypedObject(Title.CREATOR);
        textBox = in.readTypedObject(TextBox.CREATOR);
        link = in.readTypedObject(Link.CREATOR);
        geometry = in.readTypedObject(Geometry.CREATOR);
        angles = readShortArray(in);
        // A row count of -1 stands for a null array; each row is a float array that may be null.
        int rows = in.readInt();
        if (rows >= 0) {
            contoursSrc = new float[rows][];
            for (int i = 0; i < rows; i++) {
                contoursSrc[i] = in.createFloatArray();
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(UUID);
        dest.writeInt(type);
        dest.writeInt(pageNum);
        dest.writeInt(layerNum);
        dest.writeInt(trailNumInPage);
        dest.writeTypedObject(stroke, flags);
        dest.writeTypedObject(title, flags);
        dest.writeTypedObject(textBox, flags);
        dest.writeTypedObject(link, flags);
        dest.writeTypedObject(geometry, flags);
        writeShortArray(dest, angles);
        if (contoursSrc == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(contoursSrc.length);
            for (float[] row : contoursSrc) {
                dest.writeFloatArray(row);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Element> CREATOR = new Creator<Element>() {
        @Override
        public Element createFromParcel(Parcel in) {
            return new Element(in);
        }

        @Override
        public Element[] newArray(int size) {
            return new Element[size];
        }
    };

    /**
     * Parcel has no short array methods: the length (-1 for null) is followed by one int per
     * value.
     */
    static void writeShortArray(Parcel dest, short[] values) {
        if (values == null) {
            dest.writeInt(-1);
            return;
        }
        dest.writeInt(values.length);
        for (short value : values) {
            dest.writeInt(value);
        }
    }

    static short[] readShortArray(Parcel in) {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        short[] values = new short[length];
        for (int i = 0; i < length; i++) {
            values[i] = (short) in.readInt();
        }
        return values;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getLayerNum() {
        return layerNum;
    }

    public void setLayerNum(int layerNum) {
        this.layerNum = layerNum;
    }

    public int getTrailNumInPage() {
        return trailNumInPage;
    }

    public void setTrailNumInPage(int trailNumInPage) {
        this.trailNumInPage = trailNumInPage;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
    }

    public Title getTitle() {
        return title;
    }

    public void setTitle(Title title) {
        this.title = title;
    }

    public TextBox getTextBox() {
        return textBox;
    }

    public void setTextBox(TextBox textBox) {
        this.textBox = textBox;
    }

    public Link getLink() {
        return link;
    }

    public void setLink(Link link) {
        this.link = link;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public short[] getAngles() {
        return angles;
    }

    public void setAngles(short[] angles) {
        this.angles = angles;
    }

    public float[][] getContoursSrc() {
        return contoursSrc;
    }

    public void setContoursSrc(float[][] contoursSrc) {
        this.contoursSrc = contoursSrc;
    }
}
