/*
 * Stand-in for the maker's shared plugin library (not served): the template (style) of a note
 * page, as getNotePageTemplate answers it: its name (for a system template, the name that
 * getNoteSystemTemplates lists), its type (0 a system template, 1 a custom image) and, for a custom
 * image, the image's path.
 */
package com.gartelix.supernote.plugincommon.data.note;

public class NoteStyle {
    private String name;
    private int type;
    private String path;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
