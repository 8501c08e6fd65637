/*
 * Decodes Data Matrix data codewords into a string. It starts in ASCII mode and enters C40, Text,
 * X12, EDIFACT or Base 256 segments when their latch codewords appear. Every mode advances one
 * shared cursor, pos, and writes raw bytes into a buffer. An ECI or the end of the data turns the
 * buffered bytes into text with the charset then in force, so each run of bytes is read with the
 * charset named before it. pos and both buffers are never reset, so an instance decodes only once.
 */
package app.camera;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/** Turns Data Matrix data codewords into text. */
public final class BitStreamDecoder {
    // Charset names by ECI number; null keeps the charset in force.
    private static final String[] ECI_CHARSETS = {"Cp437", "ISO-8859-1", "Cp437", "ISO-8859-1", "ISO-8859-2",
            "ISO-8859-3", "ISO-8859-4", "ISO-8859-5", "ISO-8859-6", "ISO-8859-7", "ISO-8859-8", "ISO-8859-9",
            "ISO-8859-10", "x-iso-8859-11", null, "ISO-8859-13", "ISO-8859-14", "ISO-8859-15", "ISO-8859-16",
            null, "Shift_JIS", "windows-1250", "windows-1251", "windows-1252", "windows-1256", "UTF-16BE",
            "UTF-8", "US-ASCII", "Big5", "GB18030", "EUC-KR"};
    /**
     * X12 values 0 to 39 index this string, so 3 is a space and 4 is '0'.
     */
    private static final String X12_SET = "\r*> 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public final int[] codewords;
    private int pos;
    // Bytes decoded since the last ECI; they turn into text with charset.
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final StringBuilder text = new StringBuilder();
    /**
     * ISO-8859-1 applies until an ECI names another charset.
     */
    private Charset charset = Charset.forName("ISO-8859-1");

    public BitStreamDecoder(int[] codewords) {
        this.codewords = codewords;
    }

    /**
     * Reads from ASCII mode until a pad or the end. Throws IndexOutOfBoundsException when the
     * codewords end inside a segment.
     */
    public String decode() {
        while (pos < codewords.length) {
            int c = codewords[pos++];
            if (c == 129) {
                // Pad: the data ends here.
                break;
            } else if (c >= 1 && c <= 128) {
                // An ASCII codeword is one above its character: 66 gives 'A'.
                bytes.write(c - 1);
            } else if (c >= 130 && c <= 229) {
                // Two digits, 00 to 99.
                int n = c - 130;
                // 130 + n holds a digit pair, so 142 gives "12".
                bytes.write('0' + n / 10);
                bytes.write('0' + n % 10);
            } else if (c == 230 || c == 239) {
                // 230 enters C40 and 239 enters Text, which uses C40's layout with the letter
                // cases swapped.
                decodeTriplets(c == 239);
            } else if (c == 231) {
                decodeBase256();
            } else if (c == 232) {
                // FNC1 leading the data marks its format; later ones separate fields.
                if (pos > 1) bytes.write(29);
            } else if (c == 235) {
                // Upper shift: the next codeword is a character above 127.
                bytes.write(codewords[pos++] - 1 + 128);
            } else if (c == 238) {
                decodeX12();
            } else if (c == 240) {
                decodeEdifact();
            } else if (c == 241) {
                decodeEci();
            }
        }
        // The final flush turns into text any bytes left after the last ECI.
        flush();
        return text.toString();
    }

    /** Moves the bytes so far into text with the charset in force. */
    private void flush() {
        text.append(new String(bytes.toByteArray(), charset));
        bytes.reset();
    }

    /** ECI: one to three codewords give the number of the charset for the bytes that follow. */
    private void decodeEci() {
        int c1 = codewords[pos++];
        int eci;
        if (c1 <= 127) {
            // One codeword gives ECI numbers 0 to 126: 27 gives 26, which the table maps to UTF-8.
            eci = c1 - 1;
        } else if (c1 <= 191) {
            // Two codewords reach ECI 127 and up, so 128 then 1 gives 127; three codewords start
            // at 16383.
            eci = (c1 - 128) * 254 + codewords[pos++] - 1 + 127;
        } else {
            eci = (c1 - 192) * 64516 + (codewords[pos++] - 1) * 254 + codewords[pos++] - 1 + 16383;
        }
        // Flushing first keeps the bytes read before the ECI in the old charset.
        flush();
        // A number beyond the table, or one at a null entry, keeps the current charset.
        if (eci >= 0 && eci < ECI_CHARSETS.length && ECI_CHARSETS[eci] != null) {
            try {
                charset = Charset.forName(ECI_CHARSETS[eci]);
            } catch (IllegalArgumentException e) {
                // An unsupported charset keeps the one in force.
            }
        }
    }

    /**
     * C40 (lower false) or Text: each codeword pair holds three values. 254 returns to ASCII, as does
     * the end with one codeword left.
     */
    private void decodeTriplets(boolean lower) {
        int shift = 0;
        boolean upper = false;
        while (pos + 1 < codewords.length && codewords[pos] != 254) {
            // Two codewords form v = 256 × c1 + c2 − 1, which splits into three base-40 digits.
            // Codewords 91 and 11 give v 23306 and the values 14, 22 and 26, which read "AIM" in
            // C40.
            int v = codewords[pos] * 256 + codewords[pos + 1] - 1;
            pos += 2;
            for (int k = 0; k < 3; k++) {
                int value = k == 0 ? v / 1600 : k == 1 ? v / 40 % 40 : v % 40;
                // A shift lasts for one value.
                int set = shift;
                shift = 0;
                int ch = -1;
                if (set == 0) {
                    if (value < 3) {
                        // Values 0 to 2 pick shift sets 1 to 3, which apply to the next value
                        // only.
                        shift = value + 1;
                    } else if (value == 3) {
                        ch = ' ';
                    } else if (value < 14) {
                        ch = '0' + value - 4;
                    } else {
                        ch = (lower ? 'a' : 'A') + value - 14;
                    }
                } else if (set == 1) {
                    // Under shift 1 the value itself is written as the byte.
                    ch = value;
                } else if (set == 2) {
                    // Punctuation, then FNC1 (27) and upper shift (30).
                    if (value < 15) {
                        ch = '!' + value;
                    } else if (value < 22) {
                        ch = ':' + value - 15;
                    } else if (value < 27) {
                        ch = '[' + value - 22;
                    } else if (value == 27) {
                        ch = 29;
                    } else if (value == 30) {
                        // Upper shift writes nothing now; the next character written gets 128
                        // added, which also clears the flag.
                        upper = true;
                    }
                } else {
                    // Text swaps the cases back: 1..26 are the capitals.
                    ch = lower && value >= 1 && value <= 26 ? 'A' + value - 1 : '`' + value;
                }
                if (ch >= 0) {
                    bytes.write(upper ? ch + 128 : ch);
                    upper = false;
                }
            }
        }
        // The 254 unlatch is consumed; when the data ends without one, pos stays where the loop
        // stopped.
        if (pos < codewords.length && codewords[pos] == 254) pos++;
    }

    /** X12: like C40 with no shifts. */
    private void decodeX12() {
        while (pos + 1 < codewords.length && codewords[pos] != 254) {
            int v = codewords[pos] * 256 + codewords[pos + 1] - 1;
            pos += 2;
            bytes.write(X12_SET.charAt(v / 1600));
            bytes.write(X12_SET.charAt(v / 40 % 40));
            bytes.write(X12_SET.charAt(v % 40));
        }
        if (pos < codewords.length && codewords[pos] == 254) pos++;
    }

    /**
     * EDIFACT: three codewords hold four 6-bit values. Value 31 returns to ASCII at the next
     * codeword; so does the end with two codewords or fewer left.
     */
    private void decodeEdifact() {
        while (codewords.length - pos > 2) {
            // Three codewords give 24 bits, read as four 6-bit values starting from the top.
            int group = codewords[pos] << 16 | codewords[pos + 1] << 8 | codewords[pos + 2];
            for (int k = 0; k < 4; k++) {
                int value = group >> (18 - 6 * k) & 63;
                if (value == 31) {
                    // Moves past the codeword holding the last bit of the 31: 1 codeword at the
                    // first value, 2 at the second, 3 at the third or fourth. The bits after it
                    // are dropped.
                    pos += (6 * k + 13) / 8;
                    return;
                }
                // Values below 32 stand for 64..94.
                bytes.write(value < 32 ? value | 64 : value);
            }
            pos += 3;
        }
    }

    /** Base 256: a length, then that many bytes, all unrandomised by their position. */
    private void decodeBase256() {
        int length = unrandomise();
        if (length == 0) {
            // Zero: the segment runs to the end of the symbol.
            length = codewords.length - pos;
        } else if (length > 249) {
            // A length codeword above 249 takes a second one: 250 then 10 gives 250 × 1 + 10 = 260
            // bytes.
            length = 250 * (length - 249) + unrandomise();
        }
        for (int i = 0; i < length; i++) {
            bytes.write(unrandomise());
        }
    }

    /** The 255-state unrandomising of the next codeword; its position counts from 1. */
    private int unrandomise() {
        int c = codewords[pos++];
        // pos has already moved past the codeword, so it is the 1-based position. Position 1 gives
        // r = 150 and position 2 gives r = 44, so 200 at position 1 becomes 50.
        int r = 149 * pos % 255 + 1;
        // A negative difference wraps by 256, keeping the byte in 0..255.
        return c - r >= 0 ? c - r : c - r + 256;
    }
}
