package g;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity-result registry: request codes to keys (a_3), keys to registered callbacks (e), raw
 * results waiting for a callback (g), results waiting for a callback (f) and keys launched and
 * not yet answered (d).
 */
public class h_2 {
    public final HashMap<Integer, String> a_3 = new HashMap<>();
    public final HashMap<String, e_2> e = new HashMap<>();
    public final HashMap<String, Object> g = new HashMap<>();
    public final HashMap<String, Object> f = new HashMap<>();
    public final ArrayList<String> d = new ArrayList<>();

    /**
     * Delivers a raw result to the callback of a registered, launched key, or keeps it in g while
     * no callback is registered; false when the request code is not this registry's.
     */
    @SuppressWarnings("unchecked")
    public boolean a(int requestCode, int resultCode, Intent data) {
        String key = a_3.get(requestCode);
        if (key == null) {
            return false;
        }
        e_2 entry = e.get(key);
        if (entry == null || entry.a == null) {
            f.remove(key);
            g.put(key, new ActivityResult(resultCode, data));
        } else if (d.remove(key)) {
            // only a key still in d is answered, so the callback gets the result at most once
            entry.a.a(new ActivityResult(resultCode, data));
        }
        return true;
    }
}
