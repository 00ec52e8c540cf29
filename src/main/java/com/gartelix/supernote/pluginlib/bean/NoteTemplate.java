/*
 * One system page template as TemplateUtils lists it: its name and the names of its two preview
 * drawables, upright (vUri) and sideways (hUri). getNoteSystemTemplates turns the drawable names
 * into android.resource URIs.
 */
package com.gartelix.supernote.pluginlib.bean;

public class NoteTemplate {
    private final String name;
    private final String vUri;
    private final String hUri;

    public NoteTemplate(String name, String vUri, String hUri) {
        this.name = name;
        this.vUri = vUri;
        this.hUri = hUri;
    }

    public String getName() {
        return name;
    }

    public String getVUri() {
        return vUri;
    }

    public String getHUri() {
        return hUri;
    }
}
