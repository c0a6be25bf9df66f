package com.beltarex.util;

import java.math.BigInteger;

/**
 * Prints a BigInteger read from the dump, given its signum and mag (big-endian int[]) fields.
 */
public class BigIntegerPrinter {

    public static BigIntegerPrinter create() {
        return new BigIntegerPrinter();
    }

    /** @return the value in decimal */
    public String print(int signum, int[] mag) {
        // Each int becomes four bytes, high byte first: 0x01020304 gives 1, 2, 3, 4, the
        // big-endian order BigInteger expects.
        byte[] bytes = new byte[mag.length * 4];
        for (int i = 0; i < mag.length; i++) {
            bytes[4 * i] = (byte) (mag[i] >>> 24);
            bytes[4 * i + 1] = (byte) (mag[i] >>> 16);
            bytes[4 * i + 2] = (byte) (mag[i] >>> 8);
            bytes[4 * i + 3] = (byte) mag[i];
        }
        // An empty mag gives zero. A signum of 0 with a nonzero magnitude throws
        // NumberFormatException.
        return new BigInteger(signum, bytes).toString();
    }
}
