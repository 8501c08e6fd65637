/*
 * Tests DispatchTask, whose constructor takes a code, a kind and a target, and whose run()
 * delivers to that target according to the kind. Kind 0 gives a PluginHandler the code and
 * payload, and kind 6 gives a ScrollListener the code and a Bundle. Kinds 4 and 5 settle an
 * activity result through an ActivityRegistry. Kind 8 notifies each listener entry that is not
 * released. Everything delivered is collected in got.
 */
package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.IntentSender;
import android.os.Bundle;

import activity.ActivityRegistry;
import activity.result.ActivityResult;
import activity.result.RegisteredCallback;
import activity.result.contract.SynchronousResult;
import listeners.ListenerEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

@RunWith(RobolectricTestRunner.class)
public class DispatchTaskTest {
    private final List<Object> got = new ArrayList<>();

    /**
     * Maps request code 7 to "key" and marks the key as launched. With withCallback, a callback
     * that adds to got is registered under the key.
     */
    private ActivityRegistry registry(boolean withCallback) {
        ActivityRegistry r = new ActivityRegistry();
        r.requestCodeToKey.put(7, "key");
        if (withCallback) r.keyToCallback.put("key", new RegisteredCallback(got::add));
        r.launchedKeys.add("key");
        return r;
    }

    @Test
    public void pluginCallbackAndScrollNoticeReachTheirTargets() {
        // Kind 0 hands the handler the code 3 and the payload "x".
        new DispatchTask(3, 0, new PluginHandler((id, p) -> got.addAll(Arrays.asList(id, p))), "x").run();
        Bundle extras = new Bundle();
        // Kind 6 hands the listener 55 and the very same Bundle object.
        new DispatchTask(55, 6, (scroll.ScrollListener) (pct, b) -> got.addAll(Arrays.asList(pct, b)), extras).run();
        assertEquals(Arrays.asList(3, "x", 55, extras), got);
    }

    @Test
    public void knownResultGoesOnceToALaunchedCallbackOrWaitsParsed() {
        ActivityRegistry r = registry(true);
        DispatchTask task = new DispatchTask(7, 4, r, new SynchronousResult("v"));
        // Two runs of one task still put "v" into got only once.
        task.run();
        task.run();
        assertEquals(Arrays.asList("v"), got);

        r = registry(false);
        r.pendingResults.put("key", "raw");
        // With no callback registered, the parsed value waits in parsedPendingResults and the raw
        // pending entry is removed; got keeps only the earlier "v".
        new DispatchTask(7, 4, r, new SynchronousResult("v")).run();
        assertEquals("v", r.parsedPendingResults.get("key"));
        assertFalse(r.pendingResults.containsKey("key"));
        assertEquals(1, got.size());
    }

    @Test
    public void sendFailureGivesACancelledResultCarryingTheException() {
        IntentSender.SendIntentException ex = new IntentSender.SendIntentException("gone");
        // Kind 5 turns the send failure into result code 0 (Activity.RESULT_CANCELED), with the
        // same exception object in the data intent's extra.
        new DispatchTask(7, 5, registry(true), ex).run();
        ActivityResult res = (ActivityResult) got.get(0);
        assertEquals(0, res.resultCode);
        assertSame(ex, res.data.getSerializableExtra(
                "androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION"));

        ActivityRegistry r = registry(false);
        r.parsedPendingResults.put("key", "old");
        // Without a callback, the cancelled result is stored raw in pendingResults and the key's
        // older parsed value is dropped.
        new DispatchTask(7, 5, r, ex).run();
        assertEquals(0, ((ActivityResult) r.pendingResults.get("key")).resultCode);
        assertFalse(r.parsedPendingResults.containsKey("key"));
        assertEquals(1, got.size());
    }

    @Test
    public void otherKindsNotifyEveryUnreleasedEntry() {
        ListenerEntry a = new ListenerEntry("a"), b = new ListenerEntry("b"), gone = new ListenerEntry("c");
        // A released entry must get neither a notice nor a flag.
        gone.released = true;
        CopyOnWriteArraySet<ListenerEntry> set = new CopyOnWriteArraySet<>(Arrays.asList(a, b, gone));
        new DispatchTask(9, 8, set, (listeners.ListenerEvent) got::add).run();
        // Code -1 notifies every entry again but adds no flag, so a's flags hold only 9.
        new DispatchTask(-1, 8, set, (listeners.ListenerEvent) got::add).run();
        assertEquals(Arrays.asList("a", "b", "a", "b"), got);
        assertEquals(Arrays.asList(9), new ArrayList<>(a.flags));
        assertTrue(a.pendingFlush && b.pendingFlush && b.flags.contains(9));
        assertFalse(gone.pendingFlush || !gone.flags.isEmpty());
    }
}
