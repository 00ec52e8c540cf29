/*
 * Stand-in for the maker's shared plugin library (not served): a layer of a note page, as
 * getLayers lists it: its id, its name, whether it is shown and whether it is the layer being
 * written on.
 */
package com.gartelix.supernote.plugincommon.data.note;

public class Layer {
    private int layerId;
    private String name;
    private boolean visible;
    private boolean current;

    public int getLayerId() {
        return layerId;
    }

    public void setLayerId(int layerId) {
        this.layerId = layerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }
}
