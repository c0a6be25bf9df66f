/*
 * Decodes big-endian primitives from byte arrays at a given offset. Object ids are read in 4- or
 * 8-byte widths. It also fills whole primitive arrays from packed bytes chosen by a type code, and
 * the float and double readers reuse the int and long readers on raw bits.
 */
package com.beltarex.dump.read;

import com.beltarex.support.JTypes;

public class TypeReader {


    /**
     * Four-byte ids are widened unsigned: bytes ff ff ff fe give 4294967294, not -2. Any other
     * idSize reads 8 bytes.
     */
    public static long objectIdAt(int offset, byte[] bytes, int idSize) {
        if (idSize == 4)
            return intAt(offset, bytes) & 0xffffffffL;
        return longAt(offset, bytes);
    }

    // -------------------------------------------------------------------------------------------
    // Primitive type conversion
    // -------------------------------------------------------------------------------------------

    public static byte byteAt(int ind, byte[] arr) {
        return arr[ind];
    }

    public static boolean booleanAt(int ind, byte[] arr) {
        return arr[ind]!=0;
    }

    public static char charAt(int ind, byte[] arr) {
        // Masking with 0xff stops sign extension; bytes 0x00 0x41 give 'A'.
        return (char) (((arr[ind++] & 0xff) << 8) + (arr[ind] & 0xff));
    }

    public static short shortAt(int ind, byte[] arr) {
        return (short) (((arr[ind++] & 0xff) << 8) + (arr[ind] & 0xff));
    }

    public static int intAt(int ind, byte[] arr) {
        // Shifted bytes never overlap, so the sums act as OR: 00 00 01 02 gives 258.
        return ((arr[ind++] & 0xff) << 24) + ((arr[ind++] & 0xff) << 16) + ((arr[ind++] & 0xff) << 8) + (arr[ind] & 0xff);
    }

    public static long longAt(int startInd, byte[] arr) {
        long res = 0;
        int endInd = startInd + 8;
        // Each step shifts in the next byte, most significant first.
        for (int i = startInd; i < endInd; i++)
            res = (res << 8) | (arr[i] & 0xff);
        return res;
    }

    public static float floatAt(int ind, byte[] arr) {
        // Reinterprets the four bytes as IEEE 754 bits rather than converting a number.
        return Float.intBitsToFloat(intAt(ind, arr));
    }

    public static double doubleAt(int ind, byte[] arr) {
        return Double.longBitsToDouble(longAt(ind, arr));
    }

    // -------------------------------------------------------------------------------------------
    // Parsing basic arrays
    // -------------------------------------------------------------------------------------------

    /**
     * Parse basic array elements.
     *
     * @param bytes       content of array 
     * @param outputArray output array
     * @param outIdx      starting position in output array
     * @param num         end position (exclusive) in output array
     * @param basicType   type code
     */
    public static void parsePrimitiveArrayEls(byte[] bytes, Object outputArray, int outIdx, int num, int basicType) {
        // bi is the byte offset into bytes and always starts at 0; outIdx moves only the write
        // position. With outIdx 2, num 5 and int type, bytes 0..11 fill array[2..4].
        int bi = 0;
        // A type code not listed here leaves outputArray unchanged.
        switch (basicType) {
            case JTypes.PRIM_SIG_ID_BOOLEAN: {
                boolean[] array = (boolean[]) outputArray;
                // One byte per element; any nonzero byte is true.
                for (int i = outIdx; i < num; i++, bi++)
                    array[i] = booleanAt(bi, bytes);
                break;
            }
            case JTypes.PRIM_SIG_ID_CHAR: {
                char[] array = (char[]) outputArray;
                // Two bytes per element, so bi advances by 2.
                for (int i = outIdx; i < num; i++, bi += 2)
                    array[i] = charAt(bi, bytes);
                break;
            }
            case JTypes.PRIM_SIG_ID_SHORT: {
                short[] array = (short[]) outputArray;
                for (int i = outIdx; i < num; i++, bi += 2)
                    array[i] = shortAt(bi, bytes);
                break;
            }
            case JTypes.PRIM_SIG_ID_INT: {
                int[] array = (int[]) outputArray;
                // Four bytes per element, as for float.
                for (int i = outIdx; i < num; i++, bi += 4)
                    array[i] = intAt(bi, bytes);
                break;
            }
            case JTypes.PRIM_SIG_ID_FLOAT: {
                float[] array = (float[]) outputArray;
                for (int i = outIdx; i < num; i++, bi += 4)
                    array[i] = floatAt(bi, bytes);
                break;
            }
            case JTypes.PRIM_SIG_ID_LONG: {
                long[] array = (long[]) outputArray;
                // Eight bytes per element, as for double.
                for (int i = outIdx; i < num; i++, bi += 8)
                    array[i] = longAt(bi, bytes);
                break;
            }
            case JTypes.PRIM_SIG_ID_DOUBLE: {
                double[] array = (double[]) outputArray;
                for (int i = outIdx; i < num; i++, bi += 8)
                    array[i] = doubleAt(bi, bytes);
                break;
            }
        }
    }
}
