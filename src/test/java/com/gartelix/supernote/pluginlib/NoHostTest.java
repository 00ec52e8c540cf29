package com.gartelix.supernote.pluginlib;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.gartelix.supernote.pluginlib.modules.CommAPIModule;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * While no host is handed in, host-backed calls answer HOST_API_NO_INIT before their own argument
 * checks; without a plugin app they answer PLUGIN_APP_NULL before that. One call per check shape,
 * each with arguments that its own checks would refuse.
 */
public class NoHostTest extends AppTestBase {
    private static final List<BiConsumer<CommAPIModule, Promise>> CALLS = Arrays.asList(
            (m, p) -> m.getCurrentPageNum(p),
            (m, p) -> m.getElements(0, "/no/such.note", p),
            (m, p) -> m.getElement("/no/such.note", 0, 0, p),
            (m, p) -> m.saveStickerByLasso("/outside/a.txt", p),
            (m, p) -> m.insertSticker("/no/such.sticker", p),
            (m, p) -> m.getLassoLinks(p),
            (m, p) -> m.flipLassoElements(7, p),
            (m, p) -> m.jumpToPage(-1, p),
            (m, p) -> m.fillRegionByPoint(map(), 1, p),
            (m, p) -> m.deletePageElements(array(0), 0, null, p),
            (m, p) -> m.clearLayerElements("/no/such.txt", 0, 0, p));

    @Test
    public void hostBackedCallsAnswerHostApiNoInit() {
        for (int i = 0; i < CALLS.size(); i++) {
            BiConsumer<CommAPIModule, Promise> method = CALLS.get(i);
            assertEquals("call " + i, 102, errorCode(call(p -> method.accept(api, p))));
        }
    }

    @Test
    public void withoutPluginAppTheyAnswerPluginAppNullFirst() {
        CommAPIModule bare = new CommAPIModule(new ReactApplicationContext(activity), null);
        for (int i = 0; i < CALLS.size(); i++) {
            BiConsumer<CommAPIModule, Promise> method = CALLS.get(i);
            assertEquals("call " + i, 101, errorCode(call(p -> method.accept(bare, p))));
        }
    }
}
