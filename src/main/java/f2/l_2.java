package f2;

/** A result known at once, without launching anything. */
public final class l_2 {
    public final Object h;

    public l_2(Object value) {
        h = value;
    }
}
