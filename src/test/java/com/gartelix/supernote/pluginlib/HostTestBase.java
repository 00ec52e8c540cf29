package com.gartelix.supernote.pluginlib;

import com.gartelix.supernote.note.NoteAppHost;
import com.gartelix.supernote.pluginlib.api.HostCommonAPI;

import org.junit.Before;

/**
 * The app started as AppTestBase does, with the note-app stand-in handed in as the note app would,
 * and a note of two pages made and opened at its first page.
 */
public abstract class HostTestBase extends AppTestBase {
    protected NoteAppHost host;
    protected String notePath;

    @Before
    public void handInHost() {
        host = new NoteAppHost(activity);
        HostCommonAPI.setInstance(host);
        notePath = pluginDir() + "/a.note";
        result(call(p -> api.createNote(map("notePath", notePath, "pageCount", 2), p)));
        result(call(p -> api.openFile(notePath, 0, p)));
    }
}
