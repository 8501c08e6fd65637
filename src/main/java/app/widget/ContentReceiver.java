/*
 * Inserts clip content into a TextView's editable text. Payloads whose source is 2 are returned
 * unchanged. Otherwise each clip item is coerced to text, plain when flag bit 0 is set and styled
 * when it is not, and items that give null are skipped. The first item replaces the current
 * selection, and each later item is inserted at the selection end after a newline. The method
 * returns null once it has handled the payload, even when no item produced text.
 */
package app.widget;

import app.compat.ContentPayload;
import app.compat.ContentPayloadData;

import android.content.ClipData;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public final class ContentReceiver {
    public static ContentPayload receiveContent(View view, ContentPayload payload) {
        // Level 3 is Log.DEBUG.
        if (Log.isLoggable("ReceiveContent", 3)) {
            Log.d("ReceiveContent", "onReceive: " + payload);
        }
        ContentPayloadData payloadData = payload.data;
        if (payloadData.getSource() == 2) {
            return payload;
        }

        ClipData clip = payloadData.getClip();
        int flags = payloadData.getFlags();
        // The view must be a TextView that holds Editable text; otherwise these casts throw
        // ClassCastException.
        TextView tv = (TextView) view;
        Editable editable = (Editable) tv.getText();
        Context context = tv.getContext();
        boolean mutated = false;

        for (int i = 0; i < clip.getItemCount(); i++) {
            ClipData.Item item = clip.getItemAt(i);
            CharSequence text;
            if ((flags & 1) != 0) {
                text = item.coerceToText(context);
                if ((text instanceof Spanned)) {
                    // Spanned text is flattened to a String, so no styling survives in plain-text
                    // mode.
                    text = text.toString();
                }
            } else {
                text = item.coerceToStyledText(context);
            }

            if (text == null) continue;
            if (!mutated) {
                // The first item replaces the selection, later ones go on new lines
                int selectStart = Selection.getSelectionStart(editable);
                int selectEnd = Selection.getSelectionEnd(editable);
                // The endpoints are put in order and floored at 0, since a selection can run
                // backward or report -1: a selection from 8 to 3 becomes replace(3, 8).
                int start = Math.max(0, Math.min(selectStart, selectEnd));
                int end = Math.max(0, Math.max(selectStart, selectEnd));
                Selection.setSelection(editable, end);
                editable.replace(start, end, text);
                mutated = true;
            } else {
                editable.insert(Selection.getSelectionEnd(editable), "\n");
                editable.insert(Selection.getSelectionEnd(editable), text);
            }
        }
        return null;
    }
}
