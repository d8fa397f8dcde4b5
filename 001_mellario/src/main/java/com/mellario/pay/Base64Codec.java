/*
 * Converts between byte arrays and standard Base64 text using the A–Z, a–z, 0–9, '+', '/' alphabet
 * with '=' padding. A static block fills a 128-entry decode table and a 64-entry encode table
 * once, at class load. encode turns each whole 3-byte group into 4 characters and pads a 1- or
 * 2-byte tail. decode strips whitespace in place, requires a length that is a multiple of 4,
 * decodes every group but the last the same way, and then handles the last group's padding.
 * Invalid input makes decode return null rather than throw.
 */
package com.mellario.pay;

/**
 * Base64 codec helper with utilities to encoding and decoding binary data to
 * ASCII text strings.
 */
public final class Base64Codec {

    private final static byte[] DECODE_TABLE;

    private final static char[] ENCODE_TABLE;

    static {
        // Every entry starts at -1 so isBase64Char rejects any ASCII character outside the
        // alphabet, '=' included.
        DECODE_TABLE = new byte[128];
        for (int i = 0; i < DECODE_TABLE.length; i++) {
            DECODE_TABLE[i] = -1;
        }

        // A-Z = 0 - 25, a-z = 26 - 51, 0-9 = 52 - 61, '+' = 62, '/' = 63.
        for (int i = 'Z'; i >= 'A'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'A');
        }

        for (int i = 'z'; i >= 'a'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'a' + 26);
        }

        for (int i = '9'; i >= '0'; i--) {
            DECODE_TABLE[i] = (byte) (i - '0' + 52);
        }

        DECODE_TABLE['+'] = (byte) 62;
        DECODE_TABLE['/'] = (byte) 63;

        ENCODE_TABLE = new char[64];

        int len = 0;
        // Fills slots 0–25 with 'A'..'Z'; the len counter stops the loop after 26 entries.
        for (int i = 0, ch = 'A'; len <= 25; i++, ch++, len++) {
            ENCODE_TABLE[i] = (char) ch;
        }

        for (int i = 26, ch = 'a', len1 = 0; len1 <= 25; i++, ch++, len1++) {
            ENCODE_TABLE[i] = (char) ch;
        }

        for (int i = 52, ch = '0', len2 = 0; len2 <= 9; i++, ch++, len2++) {
            ENCODE_TABLE[i] = (char) ch;
        }

        ENCODE_TABLE[62] = '+';
        ENCODE_TABLE[63] = '/';
    }

    private static boolean isWhitespace(final char c) {
        return c == ' ' || c == '\r' || c == '\n' || c == '\t';
    }

    private static boolean isPadding(final char c) {
        return c == '=';
    }

    private static boolean isBase64Char(final char c) {
        // The c < 128 test keeps non-ASCII characters from indexing past the 128-entry table.
        return c < 128 && DECODE_TABLE[c] != -1;
    }

    /**
     * Encodes binary data into a ASCII string.
     * 
     * @param data
     *            binary data to be encoded.
     * @return encoded base64 string or null if the supplied binary data is
     *         null.
     */
    public static String encode(final byte[] data) {
        if (data == null) {
            return null;
        }

        final int dataBits = data.length * 8;
        if (dataBits == 0) {
            return "";
        } else {
            final int remainder = dataBits % 24;
            // Four characters per full 3-byte group, plus four more for a partial tail; e.g. 5
            // bytes = 40 bits gives one group (4) plus a padded group (4) = 8 characters.
            int dataLength = (dataBits / 24) * 4;
            dataLength += (remainder != 0) ? 4 : 0;
            final char[] out = new char[dataLength];

            byte b0, b1, b2, b3, b4, b5, b6, b7, b8;
            b0 = b1 = b2 = b3 = b4 = b5 = b6 = b7 = b8 = 0;

            int idx = 0;
            int outcnt = 0;
            for (int i = 0, len = data.length / 3; i < len; i++) {
                b1 = data[idx++];
                b3 = data[idx++];
                b5 = data[idx++];
                // 00001111
                b8 = (byte) (b3 & 0x0f);
                b7 = (byte) (b1 & 0x03);
                // Java shifts bytes as sign-extended ints, so for a negative byte the XOR clears
                // the copied-in sign bits; e.g. 0xFF >> 2 is still all ones, and ^ 0xC0 leaves
                // 0x3F.
                b0 = (byte) (((b1 & 0x80) == 0) ? b1 >> 2 : (b1 >> 2) ^ 0xc0);
                b2 = (byte) (((b3 & 0x80) == 0) ? b3 >> 4 : (b3 >> 4) ^ 0xf0);
                b4 = (byte) (((b5 & 0x80) == 0) ? b5 >> 6 : (b5 >> 6) ^ 0xfc);
                out[outcnt++] = ENCODE_TABLE[b0];
                // Index joins the first byte's low 2 bits with the second byte's high 4 bits; the
                // fourth character takes the third byte's low 6 bits via & 0x3F.
                out[outcnt++] = ENCODE_TABLE[b7 << 4 | b2];
                out[outcnt++] = ENCODE_TABLE[b8 << 2 | b4];
                out[outcnt++] = ENCODE_TABLE[b5 & 0x3F];
            }

            // remainder is the tail size in bits: 8 means one leftover byte (two characters plus
            // "=="), 16 means two leftover bytes (three characters plus "="), and 0 means nothing
            // is left.
            switch (remainder) {
            case 8:
                b1 = data[idx++];
                b7 = (byte) (b1 & 0x03);
                b0 = (byte) (((b1 & 0x80) == 0) ? b1 >> 2 : (b1 >> 2) ^ 0xc0);
                out[outcnt++] = ENCODE_TABLE[b0];
                out[outcnt++] = ENCODE_TABLE[b7 << 4];
                out[outcnt++] = '=';
                out[outcnt++] = '=';
                break;
            case 16:
                b1 = data[idx++];
                b3 = data[idx++];
                b8 = (byte) (b3 & 0x0f);
                b7 = (byte) (b1 & 0x03);
                b0 = (byte) (((b1 & 0x80) == 0) ? b1 >> 2 : (b1 >> 2) ^ 0xc0);
                b2 = (byte) (((b3 & 0x80) == 0) ? b3 >> 4 : (b3 >> 4) ^ 0xf0);
                out[outcnt++] = ENCODE_TABLE[b0];
                out[outcnt++] = ENCODE_TABLE[b7 << 4 | b2];
                out[outcnt++] = ENCODE_TABLE[b8 << 2];
                out[outcnt++] = '=';
            default:
                break;
            }
            return new String(out);
        }
    }

    /**
     * Decodes base64-encoded ASCII string into binary data.
     * 
     * @param base64String
     *            Base64-encoded string.
     * @return decoded binary data or null if the supplied base64 string is
     *         invalid.
     */
    public static byte[] decode(final String base64String) {
        if (base64String == null) {
            return null;
        }

        char[] base64Data = base64String.toCharArray();
        // Whitespace is dropped before the length check, so line-wrapped input such as
        // "TWFu\nTWFu" counts as 8 characters.
        final int rawlen = stripWhitespace(base64Data);
        if (rawlen % 4 != 0) {
            return null;
        }
        final int quadCount = rawlen / 4;
        // Empty or whitespace-only input decodes to an empty array, not null.
        if (quadCount == 0) {
            return new byte[0];
        }

        int idx = 0;
        int outIdx = 0;
        byte b0, b1, b2, b3, b4, b5, b6, b7;
        b0 = b1 = b2 = b3 = b4 = b5 = b6 = b7 = 0;
        int len = 0;
        // Sized for full groups; the padded branches below copy into a shorter array.
        final byte[] ret = new byte[3 * quadCount];
        // every group but the last one, which may carry padding
        for (; len < (quadCount - 1); len++) {
            final char c0 = base64Data[idx++];
            final char c1 = base64Data[idx++];
            final char c2 = base64Data[idx++];
            final char c3 = base64Data[idx++];
            if (!isBase64Char(c0) || !isBase64Char(c1) || !isBase64Char(c2)
                    || !isBase64Char(c3)) {
                return null;
            }
            b0 = DECODE_TABLE[c0];
            b1 = DECODE_TABLE[c1];
            b2 = DECODE_TABLE[c2];
            b3 = DECODE_TABLE[c3];
            // Table values are 0..63, so b1 >> 4 contributes only the top 2 bits of the second
            // sextet to the first byte.
            ret[outIdx++] = (byte) (b0 << 2 | b1 >> 4);
            ret[outIdx++] = (byte) ((b1 & 0xf) << 4 | b2 >> 2 & 0xf);
            ret[outIdx++] = (byte) (b2 << 6 | b3);
        }
        final char c0 = base64Data[idx++];
        final char c1 = base64Data[idx++];
        if (!isBase64Char(c0) || !isBase64Char(c1)) {
            return null;
        }
        b0 = DECODE_TABLE[c0];
        b1 = DECODE_TABLE[c1];
        final char c2 = base64Data[idx++];
        final char c3 = base64Data[idx++];
        if (isBase64Char(c2) && isBase64Char(c3)) {
            b2 = DECODE_TABLE[c2];
            b3 = DECODE_TABLE[c3];
            ret[outIdx++] = (byte) (b0 << 2 | b1 >> 4);
            ret[outIdx++] = (byte) ((b1 & 0xf) << 4 | b2 >> 2 & 0xf);
            ret[outIdx++] = (byte) (b2 << 6 | b3);
            return ret;
        } else if (isPadding(c2) && isPadding(c3)) {
            // With "==" only 8 bits are real, so the second character's low 4 bits must be zero;
            // e.g. "QQ==" ('Q' = 16) passes and yields 16 << 2 | 1 = 0x41.
            if ((b1 & 0xf) != 0) {
                return null;
            }
            // len now equals quadCount - 1, so len * 3 is the byte count of the complete groups
            // already decoded.
            final byte[] tmp = new byte[len * 3 + 1];
            System.arraycopy(ret, 0, tmp, 0, len * 3);
            tmp[tmp.length - 1] = (byte) (b0 << 2 | b1 >> 4);
            return tmp;
        } else if (isBase64Char(c2) && isPadding(c3)) {
            b2 = DECODE_TABLE[c2];
            // With a single '=' 16 bits are real, so the third character's low 2 bits must be
            // zero.
            if ((b2 & 3) != 0) {
                return null;
            }
            final byte[] tmp = new byte[len * 3 + 2];
            System.arraycopy(ret, 0, tmp, 0, len * 3);
            tmp[tmp.length - 2] = (byte) (b0 << 2 | b1 >> 4);
            tmp[tmp.length - 1] = (byte) ((b1 & 0xf) << 4 | b2 >> 2 & 0xf);
            return tmp;
        } else {
            return null;
        }
    }

    private static int stripWhitespace(final char[] data) {
        if (data == null) {
            return 0;
        }
        // Compacts in place: s reads every char, d writes only the non-whitespace ones, and the
        // returned d is the new logical length; chars past d are left stale and ignored.
        int s = 0;
        int d = 0;
        final int len = data.length;
        while (s < len) {
            if (!isWhitespace(data[s])) {
                data[d++] = data[s];
            }
            s++;
        }

        return d;
    }

}
