/*
 * Immutable holder of a clip with its source and flags, read back through getters. Values are
 * stored exactly as given, with no checks, so the clip may be null.
 */
package app.compat;

import android.content.ClipData;

/** What a ContentPayload carries: where it came from, the clip, and its flags. */
public final class ContentPayloadData {
    private final ClipData clip;
    private final int source;
    private final int flags;

    public ContentPayloadData(ClipData clip, int source, int flags) {
        this.clip = clip;
        this.source = source;
        this.flags = flags;
    }

    public ClipData getClip() {
        return clip;
    }

    public int getSource() {
        return source;
    }

    public int getFlags() {
        return flags;
    }
}
