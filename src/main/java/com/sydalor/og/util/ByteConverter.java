/*
 * Converts double, int, short and long values to and from big-endian byte arrays, with the most
 * significant byte at index 0. Each type has two kinds of method. One kind allocates a fresh array
 * or reads from index 0. The At kind writes into a caller's array, or reads from it, starting at
 * an offset. Each encoder mirrors its decoder, so bytesToX(xToBytes(v)) gives back v. The At forms
 * let several values be packed back to back in one buffer, for example an int at offset 0 and a
 * long at offset 4.
 */
package com.sydalor.og.util;

public class ByteConverter {
    public final static byte[] doubleToBytes(double value) {
        // doubleToLongBits gives the IEEE 754 bit pattern but folds every NaN into one canonical
        // NaN, so distinct NaN payloads do not survive the round trip.
        long longValue = Double.doubleToLongBits(value);
        byte[] array = new byte[8];
        // Each shift moves the wanted byte into the low 8 bits and the mask keeps only those; for
        // 1.0 (bits 0x3FF0000000000000) this yields 0x3F, 0xF0 and then six zero bytes.
        array[0] = (byte) ((longValue >> 56) & 0xff);
        array[1] = (byte) ((longValue >> 48) & 0xff);
        array[2] = (byte) ((longValue >> 40) & 0xff);
        array[3] = (byte) ((longValue >> 32) & 0xff);
        array[4] = (byte) ((longValue >> 24) & 0xff);
        array[5] = (byte) ((longValue >> 16) & 0xff);
        array[6] = (byte) ((longValue >> 8) & 0xff);
        array[7] = (byte) (longValue & 0xff);
        return array;
    }

    public final static byte[] doubleToBytesAt(double value, byte[] array,
            int offset) {
        // Fills offset through offset+7 and returns the same array it was given; with fewer than
        // offset+8 elements an ArrayIndexOutOfBoundsException is thrown, possibly after some bytes
        // were already written.
        int off = offset;
        long longValue = Double.doubleToLongBits(value);
        array[off++] = (byte) ((longValue >> 56) & 0xff);
        array[off++] = (byte) ((longValue >> 48) & 0xff);
        array[off++] = (byte) ((longValue >> 40) & 0xff);
        array[off++] = (byte) ((longValue >> 32) & 0xff);
        array[off++] = (byte) ((longValue >> 24) & 0xff);
        array[off++] = (byte) ((longValue >> 16) & 0xff);
        array[off++] = (byte) ((longValue >> 8) & 0xff);
        array[off++] = (byte) (longValue & 0xff);
        return array;
    }

    public final static double bytesToDouble(byte[] array) {
        // Widening a byte to long sign-extends it, so the 0xff mask is required: byte 0xF0 is -16
        // and would set every upper bit, while masked it is 240 before being shifted into place.
        // Only the first 8 elements are read.
        long retVal = (((long) array[0] & 0xff) << 56)
                | (((long) array[1] & 0xff) << 48)
                | (((long) array[2] & 0xff) << 40)
                | (((long) array[3] & 0xff) << 32)
                | (((long) array[4] & 0xff) << 24)
                | (((long) array[5] & 0xff) << 16)
                | (((long) array[6] & 0xff) << 8) | ((long) array[7] & 0xff);
        return Double.longBitsToDouble(retVal);
    }

    public final static double bytesToDoubleAt(byte[] array, int offset) {
        int off = offset;
        // Inverse of doubleToBytesAt at the same offset, reading offset through offset+7.
        long retVal = (((long) array[off] & 0xff) << 56)
                | (((long) array[off + 1] & 0xff) << 48)
                | (((long) array[off + 2] & 0xff) << 40)
                | (((long) array[off + 3] & 0xff) << 32)
                | (((long) array[off + 4] & 0xff) << 24)
                | (((long) array[off + 5] & 0xff) << 16)
                | (((long) array[off + 6] & 0xff) << 8)
                | ((long) array[off + 7] & 0xff);
        return Double.longBitsToDouble(retVal);
    }

    public final static byte[] intToBytes(int v) {
        byte[] array = new byte[4];
        // Big-endian layout: 258 (0x00000102) becomes {0, 0, 1, 2}.
        array[0] = (byte) ((v >> 24) & 0xff);
        array[1] = (byte) ((v >> 16) & 0xff);
        array[2] = (byte) ((v >> 8) & 0xff);
        array[3] = (byte) ((v >> 0) & 0xff);
        return array;
    }

    public final static byte[] intToBytesAt(int v, byte[] array, int offset) {
        // Writes four bytes at offset through offset+3 into the caller's array and returns that
        // same array.
        int off = offset;
        array[off++] = (byte) ((v >> 24) & 0xff);
        array[off++] = (byte) ((v >> 16) & 0xff);
        array[off++] = (byte) ((v >> 8) & 0xff);
        array[off++] = (byte) ((v >> 0) & 0xff);
        return array;
    }

    public final static int bytesToInt(byte[] b) {
        int value = 0;
        // Each byte is masked to 0..255 before shifting; {0xFF, 0xFF, 0xFF, 0xFE} gives
        // 0xFFFFFFFE, which is -2 because the top byte lands in the sign bit.
        value = ((0xff & b[0]) << 24) | ((0xff & b[1]) << 16)
                | ((0xff & b[2]) << 8) | (0xff & b[3]);
        return value;
    }

    public final static int bytesToIntAt(byte[] b, int offset) {
        int value = 0;
        int off = offset;
        value = ((0xff & b[off]) << 24) | ((0xff & b[off + 1]) << 16)
                | ((0xff & b[off + 2]) << 8) | (0xff & b[off + 3]);
        return value;
    }

    public final static short bytesToShort(byte[] b) {
        short value = 0;
        // The high byte needs no mask because its sign extension only reaches bits the short cast
        // drops, but the low byte must be masked or a negative value would overwrite the high
        // byte; {0x01, 0x80} gives 256 | 128 = 384.
        value = (short) ((b[0] << 8) | (b[1] & 0xff));
        return value;
    }

    public final static short bytesToShortAt(byte[] b, int offset) {
        short value = 0;
        int off = offset;
        // Same rule as bytesToShort, reading offset and offset+1.
        value = (short) ((b[off] << 8) | (b[off + 1] & 0xff));
        return value;
    }

    public final static byte[] shortToBytes(short v) {
        byte[] array = new byte[2];
        // v is promoted to int with sign extension before shifting, and the mask keeps just 8
        // bits; -2 (0xFFFE) becomes {0xFF, 0xFE}.
        array[0] = (byte) (((v) >> 8) & 0xff);
        array[1] = (byte) ((v) & 0xff);
        return array;
    }

    public final static byte[] shortToBytesAt(short v, byte[] array, int offset) {
        int off = offset;
        array[off++] = (byte) (((v) >> 8) & 0xff);
        array[off++] = (byte) ((v) & 0xff);
        return array;
    }

    public final static byte[] longToBytes(long v) {
        // Same byte order as doubleToBytes but on the long's own bits, so no NaN folding applies.
        byte[] array = new byte[8];
        array[0] = (byte) ((v >> 56) & 0xff);
        array[1] = (byte) ((v >> 48) & 0xff);
        array[2] = (byte) ((v >> 40) & 0xff);
        array[3] = (byte) ((v >> 32) & 0xff);
        array[4] = (byte) ((v >> 24) & 0xff);
        array[5] = (byte) ((v >> 16) & 0xff);
        array[6] = (byte) ((v >> 8) & 0xff);
        array[7] = (byte) (v & 0xff);
        return array;
    }

    public final static byte[] longToBytesAt(long v, byte[] array, int offset) {
        int off = offset;
        array[off++] = (byte) ((v >> 56) & 0xff);
        array[off++] = (byte) ((v >> 48) & 0xff);
        array[off++] = (byte) ((v >> 40) & 0xff);
        array[off++] = (byte) ((v >> 32) & 0xff);
        array[off++] = (byte) ((v >> 24) & 0xff);
        array[off++] = (byte) ((v >> 16) & 0xff);
        array[off++] = (byte) ((v >> 8) & 0xff);
        array[off++] = (byte) (v & 0xff);
        return array;
    }

    public final static long bytesToLong(byte[] array) {
        long retVal = (((long) array[0] & 0xff) << 56)
                | (((long) array[1] & 0xff) << 48)
                | (((long) array[2] & 0xff) << 40)
                | (((long) array[3] & 0xff) << 32)
                | (((long) array[4] & 0xff) << 24)
                | (((long) array[5] & 0xff) << 16)
                | (((long) array[6] & 0xff) << 8) | ((long) array[7] & 0xff);
        return retVal;
    }

    public final static long bytesToLongAt(byte[] array, int offset) {
        int off = offset;
        // Java evaluates the operands left to right, so the successive off++ reads take offset,
        // offset+1 up to offset+7 in order.
        long retVal = (((long) array[off++] & 0xff) << 56)
                | (((long) array[off++] & 0xff) << 48)
                | (((long) array[off++] & 0xff) << 40)
                | (((long) array[off++] & 0xff) << 32)
                | (((long) array[off++] & 0xff) << 24)
                | (((long) array[off++] & 0xff) << 16)
                | (((long) array[off++] & 0xff) << 8)
                | ((long) array[off++] & 0xff);
        return retVal;
    }
}
