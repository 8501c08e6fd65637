/*
 * Thin wrapper around one ContentPayloadData, fixed once constructed.
 */
package app.compat;

/** Content handed to a view to receive: a paste, a drop or an input-method commit. */
public final class ContentPayload {
    public final ContentPayloadData data;

    public ContentPayload(ContentPayloadData data) {
        this.data = data;
    }
}
