/*
 * Drives the element cache of the module that the app's start created, through its bridge calls.
 * createElement makes an element and caches it, getCacheElement reads it back by uuid, and
 * recycleElement and clearElementCache drop entries. pluginApp reaches the module's PluginAppAPI
 * by reflection. This lets one case put an oversized element straight into the cache and watch
 * createElement be refused until that element is recycled.
 */
package com.gartelix.supernote.pluginlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReactApplicationContext;
import com.gartelix.supernote.plugincommon.data.common.trail.Element;
import com.gartelix.supernote.pluginlib.core.PluginAppAPI;
import com.gartelix.supernote.pluginlib.modules.CommAPIModule;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The element cache of the module that the app's start created. */
public class ElementCacheTest extends AppTestBase {
    /**
     * The ceiling of the cache's counted size; HostElementsTest also uses it to mark the cache
     * full.
     */
    static final long LIMIT = PluginAppAPI.TRAIL_CACHE_MAX_MEMORY_SIZE;

    /** The module's own PluginAppAPI (a package-private field of another package). */
    static PluginAppAPI pluginApp(CommAPIModule api) throws ReflectiveOperationException {
        Field field = CommAPIModule.class.getDeclaredField("mPluginApp");
        field.setAccessible(true);
        return (PluginAppAPI) field.get(api);
    }

    /**
     * Creates an element of the given type and keeps only its uuid; result fails the test if the
     * call did not succeed.
     */
    private String create(double type) {
        return (String) asMap(result(call(p -> api.createElement(type, p)))).get("uuid");
    }

    private Object cached(String uuid) {
        return result(call(p -> api.getCacheElement(uuid, p)));
    }

    @Test
    public void createElementCachesAnElementWithTheSubObjectOfItsType() {
        // Each type is paired with the one sub-object expected to hold a value. 100.9 is cut to
        // 100 by the int conversion and so gives a title, while 1 and 800 give none.
        double[] types = {0, 100, 500, 502, 600, 700, 100.9, 1, 800};
        String[] expected = {"stroke", "title", "textBox", "textBox", "link", "geometry", "title", null, null};
        Set<String> uuids = new HashSet<>();
        for (int i = 0; i < types.length; i++) {
            double type = types[i];
            Map<String, Object> element = asMap(result(call(p -> api.createElement(type, p))));
            assertEquals((int) type, element.get("type"));
            assertEquals(1, element.get("trailNumInPage"));
            for (String key : Arrays.asList("stroke", "title", "textBox", "link", "geometry")) {
                assertTrue(key + " of " + type, element.containsKey(key));
                // All five keys are present on every element, but only the key of its type holds a
                // value.
                assertEquals(key + " of " + type, key.equals(expected[i]), element.get(key) != null);
            }
            String uuid = (String) element.get("uuid");
            assertTrue(uuids.add(uuid));
            // The copy read back from the cache equals the map that createElement answered.
            assertEquals(element, cached(uuid));
        }
    }

    @Test
    public void recycleAndClearDropElementsAndUnknownOnesAnswerNull() {
        String a = create(0);
        String b = create(100);
        // Unknown and null uuids give a successful response with a null result, not an error.
        assertNull(cached("no-such-uuid"));
        assertNull(cached(null));
        api.recycleElement(a);
        // Recycling an unknown or null uuid does nothing and throws nothing.
        api.recycleElement("no-such-uuid");
        api.recycleElement(null);
        assertNull(cached(a));
        assertNotNull(cached(b));
        api.clearElementCache();
        assertNull(cached(b));
    }

    @Test
    public void aFullCacheRefusesNewElementsUntilRoomIsFreed() throws Exception {
        PluginAppAPI app = pluginApp(api);
        String small = create(0);
        // Rows sharing one array: counted as about 105 MB while taking about 100 KB.
        float[] row = new float[26_000];
        float[][] rows = new float[1010][];
        Arrays.fill(rows, row);
        Element big = new Element();
        big.setContoursSrc(rows);
        // addTrail puts the element into the cache directly, so it is never refused itself; the
        // next createElement then finds no room.
        app.addTrail(big);

        assertEquals(201, errorCode(call(p -> api.createElement(0, p))));
        // The refusal evicts nothing: both earlier elements are still cached.
        assertNotNull(cached(small));
        assertNotNull(cached(big.getUUID()));

        // Recycling the big element frees its counted size, so creating an element succeeds again.
        api.recycleElement(big.getUUID());
        assertNotNull(create(0));
    }

    @Test
    public void withoutPluginAppTheCacheCallsAnswerPluginAppNull() {
        // A module built with a null second argument has no PluginAppAPI. The cache calls that
        // answer a response map fail with 101, opElementPointData resolves a bare null, and
        // recycle and clear return without throwing.
        CommAPIModule bare = new CommAPIModule(new ReactApplicationContext(activity), null);
        assertEquals(101, errorCode(call(p -> bare.createElement(0, p))));
        assertEquals(101, errorCode(call(p -> bare.getCacheElement("x", p))));
        assertNull(call(p -> bare.opElementPointData("x", 2, 0, null, null, null, p)));
        bare.recycleElement("x");
        bare.clearElementCache();
    }
}
