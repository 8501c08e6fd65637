/*
 * Mutable holder for one scan result: text, format, count and rotation.
 */
package app.camera;

public final class ScanResult {
    public int rotation;
    public int format;
    public int count;
    public String text;
}
