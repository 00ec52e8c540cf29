/*
 * Checks that the system template list and local resource lookup answer android.resource URIs
 * naming drawables of the app package, and that each URI resolves to an existing drawable.
 * assertDrawable strips the URI prefix and asks the activity's resources for the name's id, where
 * getIdentifier answers 0 for an unknown name.
 */
package com.gartelix.supernote.pluginlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The system templates and local resources, as drawables of the app. */
public class TemplatesAndResourcesTest extends AppTestBase {
    private static final String DRAWABLE = "android.resource://com.sytavel/drawable/";

    private void assertDrawable(String uri) {
        assertTrue(uri, uri.startsWith(DRAWABLE));
        String name = uri.substring(DRAWABLE.length());
        assertNotEquals(uri, 0, activity.getResources().getIdentifier(name, "drawable", "com.sytavel"));
    }

    @Test
    public void systemTemplatesNameTheirPreviewDrawables() {
        List<Object> templates = asList(call(p -> api.getNoteSystemTemplates(p)));
        // There are 28 templates with distinct names, each with a vUri named style_<name> and an
        // hUri named style_h_<name>.
        assertEquals(28, templates.size());
        Set<String> names = new HashSet<>();
        for (Object template : templates) {
            Map<String, Object> map = asMap(template);
            String name = (String) map.get("name");
            assertTrue(names.add(name));
            // 3_by_3_grid is the one name whose vUri drops its leading 3_, so that drawable is
            // style_by_3_grid.
            String upright = name.equals("3_by_3_grid") ? "by_3_grid" : name;
            assertEquals(DRAWABLE + "style_" + upright, map.get("vUri"));
            assertEquals(DRAWABLE + "style_h_" + name, map.get("hUri"));
            assertDrawable((String) map.get("vUri"));
            assertDrawable((String) map.get("hUri"));
        }
        assertTrue(names.contains("3_by_3_grid"));
        assertEquals("white", asMap(templates.get(0)).get("name"));
        // A second call answers an equal list, in the same order with white first.
        assertEquals(templates, call(p -> api.getNoteSystemTemplates(p)));
    }

    @Test
    public void localResourcePathIsTheDrawableUriOrEmpty() {
        // A trailing .png is dropped before lookup and a name without it is used as is; an unknown
        // name or a doubled extension gives an empty string.
        assertEquals(DRAWABLE + "style_white", call(p -> api.getLocalResourcePath("style_white.png", p)));
        assertEquals(DRAWABLE + "style_h_white", call(p -> api.getLocalResourcePath("style_h_white", p)));
        assertEquals("", call(p -> api.getLocalResourcePath("style_missing.png", p)));
        assertEquals("", call(p -> api.getLocalResourcePath("style_white.png.png", p)));
    }
}
