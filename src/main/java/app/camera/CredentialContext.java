/*
 * Turns a square grid of sampled modules into text by the QR Code decoding steps. It matches the
 * format information and, from version 7, the version information against their BCH codes. It then
 * marks the function patterns, unmasks the remaining modules and collects them into codewords in
 * zigzag placement order. Each block is de-interleaved and corrected through GaloisField, and the
 * data codewords are parsed as mode segments. Every failure returns null rather than throwing. The
 * optional uncertain grid only feeds correction, where codewords holding many doubtful modules
 * become erasure candidates.
 */
package app.camera;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Reads a sampled QR Code module grid into its text. */
public final class CredentialContext {
    /**
     * The index of a character is its alphanumeric-mode value, 0 to 44, which is how parseSegments
     * looks characters up.
     */
    private static final String ALPHANUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";

    // Error correction codewords per block for versions 1 to 40, four per version: L, M, Q, H.
    private static final byte[] EC_CODEWORDS = {
            7, 10, 13, 17, 10, 16, 22, 28, 15, 26, 18, 22, 20, 18, 26, 16,
            26, 24, 18, 22, 18, 16, 24, 28, 20, 18, 18, 26, 24, 22, 22, 26,
            30, 22, 20, 24, 18, 26, 24, 28, 20, 30, 28, 24, 24, 22, 26, 28,
            26, 22, 24, 22, 30, 24, 20, 24, 22, 24, 30, 24, 24, 28, 24, 30,
            28, 28, 28, 28, 30, 26, 28, 28, 28, 26, 26, 26, 28, 26, 30, 28,
            28, 26, 28, 30, 28, 28, 30, 24, 30, 28, 30, 30, 30, 28, 30, 30,
            26, 28, 30, 30, 28, 28, 28, 30, 30, 28, 30, 30, 30, 28, 30, 30,
            30, 28, 30, 30, 30, 28, 30, 30, 30, 28, 30, 30, 30, 28, 30, 30,
            30, 28, 30, 30, 30, 28, 30, 30, 30, 28, 30, 30, 30, 28, 30, 30,
            30, 28, 30, 30, 30, 28, 30, 30, 30, 28, 30, 30, 30, 28, 30, 30
    };

    // Number of blocks, in the same order. Blocks share the data codewords evenly; the last ones
    // take one more each when they do not divide.
    private static final byte[] BLOCKS = {
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 2, 2, 4,
            1, 2, 4, 4, 2, 4, 4, 4, 2, 4, 6, 5, 2, 4, 6, 6,
            2, 5, 8, 8, 4, 5, 8, 8, 4, 5, 8, 11, 4, 8, 10, 11,
            4, 9, 12, 16, 4, 9, 16, 16, 6, 10, 12, 18, 6, 10, 17, 16,
            6, 11, 16, 19, 6, 13, 18, 21, 7, 14, 21, 25, 8, 16, 20, 25,
            8, 17, 23, 25, 9, 17, 23, 34, 9, 18, 25, 30, 10, 20, 27, 32,
            12, 21, 29, 35, 12, 23, 34, 37, 12, 25, 34, 40, 13, 26, 35, 42,
            14, 28, 38, 45, 15, 29, 40, 48, 16, 31, 43, 51, 17, 33, 45, 54,
            18, 35, 48, 57, 19, 37, 51, 60, 19, 38, 53, 63, 20, 40, 56, 66,
            21, 43, 59, 70, 22, 45, 62, 74, 24, 47, 65, 77, 25, 49, 68, 81
    };

    // Character count bits by mode (numeric, alphanumeric, byte, Kanji) for versions 1-9, 10-26
    // and 27-40.
    private static final int[][] COUNT_BITS = {{10, 12, 14}, {9, 11, 13}, {8, 16, 16}, {8, 10, 12}};

    private CredentialContext() {}

    /**
     * bits and uncertain are row-major at y * dimension + x, and a true module reads as a 1 before
     * unmasking; uncertain may be null. Returns null when the dimension is not 4 * version + 17,
     * the format cannot be matched, a read version disagrees, any block fails correction or the
     * segments do not parse.
     */
    public static String decodeBits(boolean[] bits, boolean[] uncertain, int dimension) {
        // Example: 21 gives (21 - 17) / 4 = 1. A dimension of 22 also gives 1, so the check below
        // rejects every size that is not of the form 4 * version + 17.
        int version = (dimension - 17) / 4;
        if (version < 1 || version > 40 || dimension != version * 4 + 17) {
            return null;
        }
        // Format information: copy 1 runs down column 8 and left along row 8 of the top-left
        // finder, copy 2 along row 8 from the right edge and down column 8 at the bottom.
        int first = 0;
        int second = 0;
        for (int i = 0; i < 15; i++) {
            // For i from 0 to 5 this reads (8, i); i of 6 and 7 skip timing row 6 to reach rows 7
            // and 8; i of 8 reads (7, 8); i from 9 to 14 walks x from 5 down to 0. Bit i of the
            // code comes from step i.
            int x = i < 8 ? 8 : i == 8 ? 7 : 14 - i;
            int y = i < 6 ? i : i < 8 ? i + 1 : 8;
            first |= bits[y * dimension + x] ? 1 << i : 0;
            // Copy 2: for i below 8 the modules run right to left along row 8 from the last
            // column; from i of 8 they run down column 8, rows dimension - 7 to dimension - 1.
            int index = i < 8 ? 8 * dimension + dimension - 1 - i : (dimension - 15 + i) * dimension + 8;
            second |= bits[index] ? 1 << i : 0;
        }
        // All 32 five-bit values are tried. Each code is the value followed by 10 check bits,
        // XORed with xorMask. Up to 3 differing bits in the closer copy are accepted.
        int format = nearestCode(first, second, 0, 31, 0x537, 10, 0x5412);
        if (format < 0) {
            return null;
        }
        // Level bits 01, 00, 11, 10 are L, M, Q, H.
        int level = (format >> 3) ^ 1;
        int mask = format & 7;
        if (version >= 7) {
            // Version information: bit i at (i / 3, dimension - 11 + i % 3) and its mirror
            int bottomLeft = 0;
            int topRight = 0;
            for (int i = 0; i < 18; i++) {
                bottomLeft |= bits[(dimension - 11 + i % 3) * dimension + i / 3] ? 1 << i : 0;
                topRight |= bits[i / 3 * dimension + dimension - 11 + i % 3] ? 1 << i : 0;
            }
            // Six value bits and 12 check bits, with no XOR mask. A read is only accepted for
            // versions 7 to 40.
            int read = nearestCode(bottomLeft, topRight, 7, 40, 0x1F25, 12, 0);
            // An unreadable version keeps the dimension's; another version means a wrong grid.
            if (read >= 0 && read != version) {
                return null;
            }
        }

        // True for modules that carry no data; the placement loop skips them.
        boolean[] function = new boolean[dimension * dimension];
        // finders with their separators and format areas; the dark module is in the bottom one
        mark(function, dimension, 0, 0, 9, 9);
        // Top-right: the 8 columns from dimension - 8, rows 0 to 8.
        mark(function, dimension, dimension - 8, 0, 8, 9);
        // Bottom-left: rows dimension - 8 onward, columns 0 to 8, which includes the dark module
        // in column 8.
        mark(function, dimension, 0, dimension - 8, 9, 8);
        // Every pair of centres is tried. For version 2, positions {6, 18} give four pairs; three
        // fall inside finder areas, so only (18, 18) is marked. Timing lines are marked after this
        // loop, so centres on row or column 6 outside the finders still get their 5 by 5 pattern.
        int[] centres = getAlignmentPositions(version);
        for (int y : centres) {
            for (int x : centres) {
                // centres inside a finder area hold no alignment pattern
                if (!function[y * dimension + x]) {
                    mark(function, dimension, x - 2, y - 2, 5, 5);
                }
            }
        }
        mark(function, dimension, 6, 0, 1, dimension);
        mark(function, dimension, 0, 6, dimension, 1);
        if (version >= 7) {
            // The two 3 by 6 version information blocks, beside the top-right and bottom-left
            // finders.
            mark(function, dimension, dimension - 11, 0, 3, 6);
            mark(function, dimension, 0, dimension - 11, 6, 3);
        }

        // Codewords in placement order: column pairs from the right, up and down in turn, the
        // right module of a pair first. doubtful counts the uncertain modules of each codeword.
        int[] codewords = new int[dimension * dimension / 8 + 1];
        int[] doubtful = new int[codewords.length];
        int bitCount = 0;
        boolean upward = true;
        for (int right = dimension - 1; right > 0; right -= 2) {
            // column 6 holds the vertical timing pattern
            if (right == 6) {
                right = 5;
            }
            for (int step = 0; step < dimension; step++) {
                // The first pair runs bottom to top, and each pair reverses direction.
                int y = upward ? dimension - 1 - step : step;
                for (int x = right; x > right - 2; x--) {
                    int index = y * dimension + x;
                    if (function[index]) {
                        continue;
                    }
                    // Eight bits make up each codeword, with the first module read becoming the
                    // most significant bit.
                    int n = bitCount++ >> 3;
                    // masked takes the row first, so its i is y and its j is x.
                    codewords[n] = codewords[n] << 1 | (bits[index] ^ masked(mask, y, x) ? 1 : 0);
                    if (uncertain != null && uncertain[index]) {
                        doubtful[n]++;
                    }
                }
            }
            upward = !upward;
        }

        // The remainder bits past the last whole codeword are dropped.
        int total = bitCount >> 3;
        int blocks = BLOCKS[(version - 1) * 4 + level];
        int ecc = EC_CODEWORDS[(version - 1) * 4 + level];
        // Example: a total of 134 codewords with 4 blocks and 18 EC codewords each gives shortData
        // 15 and longBlocks 2, which is two blocks of 15 data codewords and two of 16 (62 data
        // codewords in all).
        int shortData = total / blocks - ecc;
        int longBlocks = total % blocks;
        // Codewords kept for misdecode protection in the smallest symbols are not used to correct.
        int limit = ecc - (version == 1 ? 3 - level : version <= 3 && level == 0 ? 4 - version : 0);
        // Holds the data codewords of all blocks in block order, after correction.
        int[] data = new int[total - blocks * ecc];
        int dataCount = 0;
        for (int block = 0; block < blocks; block++) {
            // The last longBlocks blocks are the long ones.
            int dataLength = shortData + (block >= blocks - longBlocks ? 1 : 0);
            int length = dataLength + ecc;
            // Data codewords are interleaved across all blocks, then the EC codewords likewise.
            int[] sources = new int[length];
            // Using the example above, data codeword i of a block is at i * 4 + block for i up to
            // 14. Codeword 15 exists only in blocks 2 and 3, at 60 + block - 2, which is 60 and
            // 61. EC codewords start after all 62 data codewords, at 62 + (i - dataLength) * 4 +
            // block.
            for (int i = 0; i < length; i++) {
                sources[i] = i < dataLength
                        ? i * blocks + block - (i == shortData ? blocks - longBlocks : 0)
                        : total - blocks * ecc + (i - dataLength) * blocks + block;
            }
            int[] words = new int[length];
            for (int i = 0; i < length; i++) {
                words[i] = codewords[sources[i]];
            }
            // sources is passed only when uncertain was given, since doubtful counts stay zero
            // without it.
            if (!correct(words, ecc, limit, uncertain == null ? null : sources, doubtful)) {
                return null;
            }
            // Only the corrected data part of the block is kept; its EC codewords are dropped
            // here.
            System.arraycopy(words, 0, data, dataCount, dataLength);
            dataCount += dataLength;
        }
        // The second argument selects the COUNT_BITS column: 0 for versions 1 to 9, 1 for 10 to 26
        // and 2 for 27 to 40.
        return parseSegments(data, version < 10 ? 0 : version < 27 ? 1 : 2);
    }

    public static int[] getAlignmentPositions(int version) {
        if (version < 2) {
            return new int[0];
        }
        // Centres run from 6 to dimension - 7. Back from the last they share one spacing, the span
        // split evenly and rounded up to even (26 for version 32); the first gap takes the rest.
        int count = version / 7 + 2;
        // This is dimension - 7, the last centre.
        int last = version * 4 + 10;
        int spacing = version == 32 ? 26 : (last - 6 + 2 * count - 3) / (2 * count - 2) * 2;
        int[] positions = new int[count];
        positions[0] = 6;
        for (int i = 1; i < count; i++) {
            positions[i] = last - (count - 1 - i) * spacing;
        }
        return positions;
    }

    // Value in from..to whose BCH code is nearest either copy, within 3 bits, or -1.
    private static int nearestCode(int first, int second, int from, int to, int generator,
            int degree, int xorMask) {
        int best = -1;
        // Starting at 4 accepts distances of at most 3. The comparison is strict, so on a tie the
        // smaller value wins.
        int bestDistance = 4;
        for (int value = from; value <= to; value++) {
            int code = value << degree;
            // Polynomial long division: every set bit from degree + 5 down cancels with the
            // shifted generator, leaving the degree-bit remainder. Values here have at most six
            // bits.
            for (int bit = degree + 5; bit >= degree; bit--) {
                if ((code & 1 << bit) != 0) {
                    code ^= generator << (bit - degree);
                }
            }
            code = (value << degree | code) ^ xorMask;
            // Each copy is compared separately, and the closer one counts, so one damaged copy
            // does not hide a good one.
            int distance = Math.min(Integer.bitCount(code ^ first), Integer.bitCount(code ^ second));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = value;
            }
        }
        return best;
    }

    /**
     * No bounds checks; every call above passes a rectangle that lies inside the grid.
     */
    private static void mark(boolean[] function, int dimension, int left, int top, int width, int height) {
        for (int y = top; y < top + height; y++) {
            for (int x = left; x < left + width; x++) {
                function[y * dimension + x] = true;
            }
        }
    }

    // Data mask condition for a module in row i, column j.
    private static boolean masked(int mask, int i, int j) {
        // mask comes from three format bits, so default is mask 7.
        switch (mask) {
            case 0:
                return (i + j) % 2 == 0;
            case 1:
                return i % 2 == 0;
            case 2:
                return j % 3 == 0;
            case 3:
                return (i + j) % 3 == 0;
            case 4:
                return (i / 2 + j / 3) % 2 == 0;
            case 5:
                return i * j % 2 + i * j % 3 == 0;
            case 6:
                return (i * j % 2 + i * j % 3) % 2 == 0;
            default:
                return ((i + j) % 2 + i * j % 3) % 2 == 0;
        }
    }

    // Corrects one block in place. When errors alone are too many, the codewords with the most
    // uncertain modules are retried as erasures, keeping two codewords spare to catch a wrong fix.
    private static boolean correct(int[] words, int ecc, int limit, int[] sources, int[] doubtful) {
        int length = words.length;
        int[] trial = words.clone();
        // The errors-only attempt runs on a copy, so a failure leaves words unchanged for the
        // erasure retry.
        int corrected = GaloisField.qrField.correctErrors(length, ecc, trial, null, 0);
        // Each error uses two check codewords. For example, a limit of 4 accepts at most 2
        // corrected errors.
        if (corrected < 0 || corrected * 2 > limit) {
            if (sources == null) {
                return false;
            }
            int[] erasures = new int[length];
            int count = 0;
            // Codewords are taken from the most doubtful modules (8) downwards, and codewords with
            // no doubtful module are never included. At most limit - 3 erasures are chosen.
            for (int most = 8; most > 0; most--) {
                for (int i = 0; i < length && count < limit - 3; i++) {
                    if (doubtful[sources[i]] == most) {
                        erasures[count++] = i;
                    }
                }
            }
            trial = words.clone();
            corrected = count == 0 ? -1
                    : GaloisField.qrField.correctErrors(length, ecc, trial, erasures, count);
            // The returned count minus the erasures is costed at two each, and each erasure at
            // one. The total must leave two of limit unused. Example: limit 10, 4 erasures and a
            // return of 5 cost 2 + 4 = 6, within 8.
            if (corrected < 0 || (corrected - count) * 2 + count > limit - 2) {
                return false;
            }
        }
        // words changes only when one of the attempts is accepted.
        System.arraycopy(trial, 0, words, 0, length);
        return true;
    }

    // Reads count bits at position[0] and moves it on; callers check the length first.
    private static int read(int[] data, int[] position, int count) {
        int value = 0;
        for (int i = 0; i < count; i++, position[0]++) {
            // Bits are taken most significant first within each codeword. Example: position 10
            // reads bit 5 of data[1], its third-highest bit.
            value = value << 1 | data[position[0] >> 3] >> (7 - (position[0] & 7)) & 1;
        }
        return value;
    }

    private static String parseSegments(int[] data, int size) {
        StringBuilder text = new StringBuilder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Set by an ECI; null reads bytes as UTF-8 where valid, else ISO-8859-1.
        Charset charset = null;
        // A one-element array, so that read can move the caller's cursor.
        int[] position = {0};
        int length = data.length * 8;
        // A terminator, or fewer than four bits left, ends the data. No encoder puts the
        // terminator first: data that holds no segment is no QR Code's.
        while (length - position[0] >= 4) {
            int mode = read(data, position, 4);
            if (mode == 0) {
                // Position 4 means the terminator was the first mode read.
                if (position[0] == 4) {
                    return null;
                }
                break;
            }
            if (mode == 7) {
                if (length - position[0] < 8) {
                    return null;
                }
                // ECI designator of one, two or three bytes: 0xxxxxxx, 10xxxxxx, 110xxxxx
                int designator = read(data, position, 8);
                // The leading bits give the length. For example, 0x81 begins a two-byte
                // designator, and 0xC5 begins a three-byte one.
                int extra = designator < 0x80 ? 0 : designator < 0xC0 ? 8 : designator < 0xE0 ? 16 : -1;
                if (extra < 0 || length - position[0] < extra) {
                    return null;
                }
                // The mask 0x7F >> extra / 8 strips the prefix: 0x7F, 0x3F or 0x1F. Example: 0x81
                // followed by 0x23 gives 0x01 << 8 | 0x23, which is 291.
                designator = (designator & 0x7F >> extra / 8) << extra | read(data, position, extra);
                // Bytes read so far are flushed before the switch, so they decode in the character
                // set that was in force when they were read.
                flush(bytes, charset, text);
                // An unknown or unsupported designator sets null, which puts back the UTF-8 then
                // ISO-8859-1 default.
                charset = eciCharset(designator);
                continue;
            }
            // Modes 1, 2, 4 and 8 are numeric, alphanumeric, byte and Kanji, matching the row
            // order of COUNT_BITS. Any other mode fails.
            int kind = mode == 1 ? 0 : mode == 2 ? 1 : mode == 4 ? 2 : mode == 8 ? 3 : -1;
            if (kind < 0 || length - position[0] < COUNT_BITS[kind][size]) {
                return null;
            }
            int count = read(data, position, COUNT_BITS[kind][size]);
            // Examples: 7 digits need 2 * 10 + 4 = 24 bits, 5 alphanumeric characters need 2 * 11
            // + 6 = 28, and 3 bytes need 24.
            int needed = kind == 0 ? count / 3 * 10 + (count % 3 == 0 ? 0 : count % 3 * 3 + 1)
                    : kind == 1 ? count / 2 * 11 + count % 2 * 6 : count * (kind == 2 ? 8 : 13);
            if (length - position[0] < needed) {
                return null;
            }
            // Bytes are buffered without a flush, so consecutive byte segments decode as one
            // sequence even when a multi-byte character spans them.
            if (kind == 2) {
                for (int i = 0; i < count; i++) {
                    bytes.write(read(data, position, 8));
                }
                continue;
            }
            flush(bytes, charset, text);
            if (kind == 0) {
                // three digits in 10 bits, two in 7, one in 4
                for (int i = 0; i < count; i += 3) {
                    int digits = Math.min(3, count - i);
                    int value = read(data, position, digits * 3 + 1);
                    if (value >= (digits == 3 ? 1000 : digits == 2 ? 100 : 10)) {
                        return null;
                    }
                    // Adding a power of ten keeps leading zeros: a value of 7 in a three-digit
                    // group becomes "1007", and "007" is appended.
                    String group = Integer.toString(value + (digits == 3 ? 1000 : digits == 2 ? 100 : 10));
                    text.append(group, 1, group.length());
                }
            } else if (kind == 1) {
                // two characters in 11 bits as 45 * first + second, one in 6
                for (int i = 0; i < count; i += 2) {
                    // Example: 45 * 10 + 12 = 462 reads as "AC".
                    int value = read(data, position, count - i == 1 ? 6 : 11);
                    if (value >= (count - i == 1 ? 45 : 45 * 45)) {
                        return null;
                    }
                    if (count - i > 1) {
                        text.append(ALPHANUMERIC.charAt(value / 45));
                    }
                    text.append(ALPHANUMERIC.charAt(value % 45));
                }
            } else {
                // Kanji: 13 bits as 0xC0 * high + low, offset back into Shift_JIS
                byte[] kanji = new byte[count * 2];
                for (int i = 0; i < count; i++) {
                    int value = read(data, position, 13);
                    // Example: a value of 0 gives code 0, and the offset makes it 0x8140.
                    int code = value / 0xC0 << 8 | value % 0xC0;
                    code += code < 0x1F00 ? 0x8140 : 0xC140;
                    kanji[i * 2] = (byte) (code >> 8);
                    kanji[i * 2 + 1] = (byte) code;
                }
                text.append(new String(kanji, Charset.forName("Shift_JIS")));
            }
        }
        // Flushes bytes left over from a trailing byte segment.
        flush(bytes, charset, text);
        return text.toString();
    }

    private static void flush(ByteArrayOutputStream bytes, Charset charset, StringBuilder text) {
        if (bytes.size() == 0) {
            return;
        }
        byte[] content = bytes.toByteArray();
        // Cleared after copying, so the same buffer collects the next run of byte segments.
        bytes.reset();
        if (charset == null) {
            try {
                // A fresh decoder reports malformed input as an exception instead of replacing it,
                // so non-UTF-8 data falls through to ISO-8859-1 for the whole run.
                text.append(StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(content)));
                return;
            } catch (CharacterCodingException e) {
                charset = StandardCharsets.ISO_8859_1;
            }
        }
        text.append(new String(content, charset));
    }

    // Character set of an ECI designator, or null for one not known here.
    private static Charset eciCharset(int designator) {
        String name;
        if (designator == 1 || designator >= 3 && designator <= 18 && designator != 14) {
            // Designator 1 and designator 3 both give ISO-8859-1; from 4 up, the part is the
            // designator minus 2, up to 16. Designator 14 is excluded.
            name = "ISO-8859-" + Math.max(1, designator - 2);
        } else if (designator == 0 || designator == 2) {
            name = "Cp437";
        } else if (designator >= 20 && designator <= 30) {
            name = new String[]{"Shift_JIS", "windows-1250", "windows-1251", "windows-1252",
                    "windows-1256", "UTF-16BE", "UTF-8", "US-ASCII", "Big5", "GB18030",
                    "EUC-KR"}[designator - 20];
        } else {
            return null;
        }
        // A name the platform does not support gives null, which leads to the default decoding in
        // flush.
        return Charset.isSupported(name) ? Charset.forName(name) : null;
    }
}
