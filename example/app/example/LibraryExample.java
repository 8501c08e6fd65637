/*
 * Drives each library component once inside an activity built by Robolectric and prints what comes
 * back, so behaviour is read from the console rather than asserted. The steps run in order on the
 * test thread. Credential receivers are answered by hand, text is pasted into a selection, and a
 * queue and typeface holder are exercised. A list is then scrolled by a held touch while the
 * looper clock is stepped frame by frame, and dispatch tasks of several kinds are run directly.
 * The main looper is idled after each step that may post work, so that work finishes before its
 * result is printed.
 */
package app.example;

import static org.robolectric.Shadows.shadowOf;

import activity.ActivityRegistry;
import activity.result.ActivityResult;
import activity.result.RegisteredCallback;
import activity.result.contract.SynchronousResult;
import android.app.Activity;
import android.content.ClipData;
import android.content.IntentSender;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.Credential;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.camera.TimestampedRingBuffer;
import app.compat.ContentPayload;
import app.compat.ContentPayloadData;
import app.credential.CredentialResult;
import app.credential.FrameworkProvider;
import app.credential.TypedCredential;
import app.dispatch.DispatchTask;
import app.dispatch.PluginHandler;
import app.views.ScrollableListView;
import app.widget.AutoScrollListener;
import app.widget.ContentReceiver;

import errors.CredentialError;


import io.flutter.plugins.googlesignin.GoogleSignInPlugin$Delegate$clearCredentialState$1;
import io.flutter.plugins.googlesignin.GoogleSignInPlugin$Delegate$getCredential$1;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.concurrent.CopyOnWriteArraySet;

import listeners.ListenerEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import widget.TextHelper;

/** Runs each library job once under Robolectric and prints what came back. */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Credentials: the platform never answers here, so its outcomes are handed to the receivers.
        FrameworkProvider provider = new FrameworkProvider(activity);
        GetCredentialRequest request = new GetCredentialRequest.Builder(new Bundle())
                .addCredentialOption(new CredentialOption.Builder("t", new Bundle(), new Bundle()).build()).build();
        GoogleSignInPlugin$Delegate$getCredential$1 got = new GoogleSignInPlugin$Delegate$getCredential$1();
        Bundle data = new Bundle();
        data.putString("id", "token");
        // The object returned by getCredential is answered directly with a response of type "t"
        // carrying "id" = "token", which the next lines read back through got.result.
        provider.getCredential(request, got).onResult(new GetCredentialResponse(new Credential("t", data)));
        TypedCredential credential = ((CredentialResult) got.result).getCredential();
        System.out.println("credential: type " + credential.getType() + ", id " + credential.getData().getString("id"));
        // The same got receiver is reused, so after this call its error field holds the failure
        // passed here.
        provider.getCredential(request, got).onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "none"));
        System.out.println("credential error: " + got.error.getType() + " " + got.error.getErrorMessage());
        GoogleSignInPlugin$Delegate$clearCredentialState$1 cleared = new GoogleSignInPlugin$Delegate$clearCredentialState$1();
        // Clearing is answered with a null result; the print shows what the receiver then holds in
        // result and error.
        provider.clearCredentialState(new ClearCredentialStateRequest(new Bundle()), cleared).onResult(null);
        System.out.println("clear-state result: " + cleared.result + ", error " + cleared.error);
        try {
            // Only an IllegalArgumentException from the constructor is caught, and its message is
            // printed.
            new TypedCredential(new Bundle(), "");
        } catch (IllegalArgumentException e) {
            System.out.println("empty credential type: " + e.getMessage());
        }

        // Paste: two clip items into a selection.
        EditText edit = new EditText(activity);
        edit.setText("say hello there");
        // Selects "hello": start 4 is its h and end 9 is the space after it.
        edit.setSelection(4, 9);
        ClipData clip = new ClipData("c", new String[] {"text/plain"}, new ClipData.Item("A"));
        clip.addItem(new ClipData.Item("B"));
        ContentReceiver.receiveContent(edit, new ContentPayload(new ContentPayloadData(clip, 0, 1)));
        // Line breaks print as \n so the result stays on one line.
        System.out.println("pasted: " + edit.getText().toString().replace("\n", "\\n"));

        // Timed queue, then the typeface it can hold for a text view.
        TimestampedRingBuffer queue = new TimestampedRingBuffer();
        queue.push(10, "a");
        queue.push(20, "b");
        queue.push(30, "c");
        System.out.println("queue: poll " + queue.poll() + ", pollUntil(25) " + queue.pollUntil(25) + ", count " + queue.count());
        TextView text = new TextView(activity);
        activity.setContentView(text);
        TimestampedRingBuffer font = new TimestampedRingBuffer(0);
        TextHelper helper = new TextHelper();
        helper.fontPending = true;
        // The view is held only through a WeakReference, so the activity's content view is what
        // keeps it reachable.
        font.times = new WeakReference<>(text);
        font.values = helper;
        font.head = 700;
        font.applyTypeface(Typeface.SERIF);
        // Idling runs anything applyTypeface posted before the typeface is compared by identity
        // with helper.typeface.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("typeface applied: " + (text.getTypeface() == helper.typeface));
        // The typeface is changed by hand first, so the second check shows whether scheduleRefresh
        // puts helper.typeface back.
        text.setTypeface(Typeface.MONOSPACE);
        font.scheduleRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("typeface refreshed: " + (text.getTypeface() == helper.typeface));

        // Auto-scroll: a touch held near the bottom edge of a long list.
        ShadowChoreographer.setPaused(true);
        ScrollableListView list = new ScrollableListView(activity);
        String[] items = new String[200];
        for (int i = 0; i < items.length; i++) items[i] = "item " + i;
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
        // A 300 × 1000 box shows only part of the 200 rows, leaving room to scroll.
        activity.setContentView(list, new FrameLayout.LayoutParams(300, 1000));
        // Runs about 64 ms of frames so the list is laid out before the first touch.
        frames(50);
        AutoScrollListener scroller = new AutoScrollListener(list);
        scroller.enabled = true;
        list.setOnTouchListener(scroller);
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y 980, 20 px above the bottom of the 1000 px list. It is held
        // through about a second of frames and lifted at the same point.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 980, 0));
        frames(1000);
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 150, 980, 0));
        // More frames after the release let scrolling work still posted run before the first
        // visible position is read.
        frames(1000);
        System.out.println("auto-scroll: first visible item " + list.getFirstVisiblePosition());

        // Dispatch kinds.
        new DispatchTask(1, 0, new PluginHandler((id, payload) ->
                System.out.println("kind 0: callback " + id + " " + payload)), "payload").run();
        ActivityRegistry registry = new ActivityRegistry();
        // Sets up what dispatchResult needs: request code 5 maps to "key", the key has a callback,
        // and the key is marked launched.
        registry.requestCodeToKey.put(5, "key");
        registry.keyToCallback.put("key", new RegisteredCallback(value -> System.out.println("kind 4/5: callback got " + describe(value))));
        registry.launchedKeys.add("key");
        new DispatchTask(5, 4, registry, new SynchronousResult("known at once")).run();
        // dispatchResult answers a key only while it is in launchedKeys and removes it when it
        // answers, so the key is added again before the second task.
        registry.launchedKeys.add("key");
        new DispatchTask(5, 5, registry, new IntentSender.SendIntentException("send failed")).run();
        new DispatchTask(42, 6, (scroll.ScrollListener) (percent, extras) ->
                System.out.println("kind 6: scroll " + percent + "% " + extras.getString("page")), pageExtras()).run();
        CopyOnWriteArraySet<ListenerEntry> entries = new CopyOnWriteArraySet<>();
        entries.add(new ListenerEntry("listener"));
        new DispatchTask(9, 7, entries, (listeners.ListenerEvent) l -> System.out.println("kind 7: event to " + l)).run();
        // Prints the single entry's flags and pendingFlush after the kind 7 task has run.
        System.out.println("listener flags " + entries.iterator().next().flags + ", flush " + entries.iterator().next().pendingFlush);
    }

    private static Bundle pageExtras() {
        Bundle extras = new Bundle();
        extras.putString("page", "home");
        return extras;
    }

    private static String describe(Object value) {
        // Anything other than an ActivityResult prints in its string form, and null prints as
        // "null".
        if (!(value instanceof ActivityResult)) return String.valueOf(value);
        ActivityResult result = (ActivityResult) value;
        // For an ActivityResult, prints the code and the value stored under the
        // send-intent-exception extra of its intent.
        return "result " + result.resultCode + " with "
                + result.data.getSerializableExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION");
    }

    private static void frames(int ms) {
        // Steps the main looper 16 ms at a time until at least ms have passed, rounding up.
        // frames(50) takes 4 steps, 64 ms, and frames(1000) takes 63 steps, 1008 ms.
        for (int i = 0; i < ms; i += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }
}
