package g;

/** A registered activity-result callback. */
public final class e_2 {
    public final b_2 a;

    public e_2(b_2 callback) {
        a = callback;
    }
}
