package g;

/** An activity-result callback; handed in by the caller. */
public interface b_2<O> {
    void a(O result);
}
