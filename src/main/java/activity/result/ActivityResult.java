/*
 * Pairs a result code with the returned intent; ActivityResultRegistry builds one for every raw
 * result it stores or delivers.
 */
package activity.result;

import android.content.Intent;

/** A raw activity result: the result code and the intent that came back. */
public final class ActivityResult {
    public final int resultCode;
    public final Intent data;

    public ActivityResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }
}
