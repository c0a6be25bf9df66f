/*
 * Computes 32-bit hashes of byte, char and int arrays and of chunked byte arrays. Each 4-byte
 * block runs through mixK1 then mixH1, and fmix finishes by folding in a length. nextHashCode
 * exposes a single block step so that callers can chain values.
 */
package com.beltarex.support;

public class Hash {
    private static final int C1 = 0xcc9e2d51;
    private static final int C2 = 0x1b873593;

    public static int hashCode(byte[] object) {
        int h1 = 0;
        int len = object.length;

        for (int i = 0; i + 4 <= len; i += 4) {
            //Little-Endian
            int k1 = getIntLittleEndian (object, i);
            h1 = mixH1(h1, mixK1(k1));
        }

        // Masking off the low two bits rounds len down to a multiple of 4, so for len 7 this
        // starts at 4 and mixes bytes 4 to 6 one at a time; each byte is sign-extended, so 0x80
        // becomes -128.
        for (int i = len & 0xfffffffc; i < len; i++) { //Excluding least significant 2 bit
            int k1 = object[i];
            h1 = mixH1(h1, mixK1(k1));
        }

        return fmix(h1, len);
    }

    public static int hashCode(char[] object) {
        int h1 = 0;

        for (int i = 1; i < object.length; i += 2) {
            // Packs two chars into one block, the even index into the low 16 bits; for 3 chars,
            // chars 0 and 1 form one block, char 2 is xored in below, and fmix receives 6.
            int k1 = object[i - 1] | (object[i] << 16);
            h1 = nextHashCode(k1, h1);
        }

        if ((object.length & 0x01) == 1) {
            h1 ^= mixK1(object[object.length - 1]);
        }
        return fmix(h1, 2 * object.length);
    }

    public static int hashCode(int[] object) {
        int h1 = 0;

        for (int i = 0; i < object.length; i++) {
            h1 = nextHashCode(object[i], h1);
        }

        return fmix(h1, 2 * object.length);
    }

    //a single chunk is hashed like a plain byte[]; multiple chunks combine the hashes of each chunk
    public static int hashCode(byte[][] object) {
        // Returning here gives a single-chunk array the same hash as its plain byte[]; several
        // chunks are chained per chunk without fmix, and an empty outer array yields 0.
        if (object.length == 1) {
            return hashCode(object[0]);
        }

        int h1 = 0;
        for (int i = 0; i < object.length; i++) {
            h1 = nextHashCode(hashCode(object[i]), h1);
        }

        return h1;
    }

    /**
     * Anything that is not a byte[] is cast to byte[][], so another type throws ClassCastException
     * and null throws NullPointerException.
     */
    public static int oneOrTwoDimByteArrayHashCode(Object object) {
        if (object instanceof byte[]) {
            return hashCode((byte[]) object);
        } else {
            return hashCode((byte[][]) object);
        }
    }

    public static int nextHashCode(int object, int prevHash) {
        return mixH1(prevHash, mixK1(object));
    }

    private static int mixK1(int k1) {
        k1 *= C1;
        k1 = Integer.rotateLeft(k1, 15);
        k1 *= C2;
        return k1;
    }

    private static int mixH1(int h1, int k1) {
        h1 ^= k1;
        h1 = Integer.rotateLeft(h1, 13);
        h1 = h1 * 5 + 0xe6546b64;
        return h1;
    }

    // finalization mix - force all bits of a hash block to avalanche
    private static int fmix(int h1, int length) {
        h1 ^= length;
        h1 ^= h1 >>> 16;
        h1 *= 0x85ebca6b;
        h1 ^= h1 >>> 13;
        h1 *= 0xc2b2ae35;
        h1 ^= h1 >>> 16;
        return h1;
    }

    /**
     * The & 0xff masks stop sign extension; bytes 01 02 03 04 give 0x04030201.
     */
    private static int getIntLittleEndian(byte[] buffer, int offset) {
        return (buffer[offset++] & 0xff)
                + ((buffer[offset++] & 0xff) << 8)
                + ((buffer[offset++] & 0xff) << 16)
                + ((buffer[offset] & 0xff) << 24);
    }
}
