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

    public boolean a(int requestCode, int resultCode, Intent data) {
        throw new UnsupportedOperationException("dispatch: issue 10");
    }
}
