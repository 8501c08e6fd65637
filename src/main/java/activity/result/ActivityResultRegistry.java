/*
 * Routes a raw activity result from its request code to the callback registered under the matching
 * key, and parks the result while no callback is there. Callers fill the public maps and list
 * themselves. dispatchResult only reads requestCodeToKey and keyToCallback, removes entries from
 * parsedPendingResults and launchedKeys, and adds to pendingResults.
 */
package activity.result;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity-result registry: request codes to keys, keys to registered callbacks, raw results
 * waiting for a callback, results waiting for a callback and keys launched and not yet answered.
 */
public class ActivityResultRegistry {
    public final HashMap<Integer, String> requestCodeToKey = new HashMap<>();
    public final HashMap<String, RegisteredCallback> keyToCallback = new HashMap<>();
    public final HashMap<String, Object> pendingResults = new HashMap<>();
    public final HashMap<String, Object> parsedPendingResults = new HashMap<>();
    public final ArrayList<String> launchedKeys = new ArrayList<>();

    /**
     * Delivers a raw result to the callback of a registered, launched key, or keeps it in
     * pendingResults while no callback is registered; false when the request code is not this
     * registry's.
     */
    @SuppressWarnings("unchecked")
    public boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        String key = requestCodeToKey.get(requestCode);
        if (key == null) {
            return false;
        }
        RegisteredCallback entry = keyToCallback.get(key);
        if (entry == null || entry.callback == null) {
            // A raw result drops any parsed result for the key, and a newer raw result overwrites
            // an older one.
            parsedPendingResults.remove(key);
            pendingResults.put(key, new ActivityResult(resultCode, data));
        } else if (launchedKeys.remove(key)) {
            // only a launched key is answered, so the callback gets the result at most once
            entry.callback.onActivityResult(new ActivityResult(resultCode, data));
        }
        // Returns true whenever the request code is known, even when the key was registered but
        // not launched and the result is dropped.
        return true;
    }
}
