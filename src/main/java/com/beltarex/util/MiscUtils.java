package com.beltarex.util;

import com.beltarex.support.Constants;

import java.io.FileNotFoundException;
import java.io.PrintStream;

/**
 * Misc utility functions
 */
public class MiscUtils {

    /**
     * A shared array with no elements, so there is nothing in it to change.
     */
    public static final boolean[] EMPTY_BOOLEAN_ARRAY = new boolean[0];

    /**
     * Every prefix ends in a dot, so "javafx.scene" does not match "java.".
     */
    private static final String[] JDK_PACKAGE_PREFIXES = {"java.", "javax.", "jdk.", "sun.", "com.sun."};

    // Read by the progress meter threads
    private static volatile boolean debugOutput;

    public static void setDebugOutput(boolean enabled) {
        debugOutput = enabled;
    }

    public static boolean isDebugOutputEnabled() {
        return debugOutput;
    }

    /** Prints msg to System.err if debug output is on. */
    public static void debug(String msg) {
        if (debugOutput) {
            System.err.println(msg);
        }
    }

    /**
     * Opens the given file for writing, creating or truncating it. Exits the program if that is
     * not possible, as Main does for an unreadable dump.
     */
    public static PrintStream checkFileWritable(String fileName) {
        try {
            return new PrintStream(fileName);
        } catch (FileNotFoundException | SecurityException e) {
            System.err.println("File " + fileName + " is not writable");
            // Not reached, because System.exit does not return. It is there only so the method
            // compiles.
            System.exit(-1);
            return null;
        }
    }

    /** @return the size in whole GiB (2^30 bytes), rounded up */
    public static int sizeInGCeil(long bytes) {
        // Adding one byte short of a GiB rounds up: 1 byte gives 1, exactly 2^30 gives 1, and 2^30
        // + 1 gives 2.
        return (int) ((bytes + Constants.ONE_GB - 1) >> 30);
    }

    public static int getOptNumThreadsBasedOnNumCPUs() {
        return Math.max(1, Runtime.getRuntime().availableProcessors());
    }

    /**
     * Threads that scan the object graph read the dump through the file cache; when the cache
     * holds less than half of the file, they mostly wait for the disk, so half as many are used.
     */
    public static int adjustNumScanThreadsForHprofCacheSize(int nThreads, long hprofFileSize, long hprofFileCacheSize) {
        // A 10 GB dump with a 4 GB cache and 8 threads gets 4 threads. A single thread stays at 1.
        if (hprofFileCacheSize < hprofFileSize / 2) {
            return Math.max(1, nThreads / 2);
        }
        return Math.max(1, nThreads);
    }

    /**
     * @return whether a fastutil hash set of n elements fits in one array: its table, at the
     * default load factor of 0.75, may have at most 2^30 slots
     */
    public static boolean numFitsSingleHashArray(long n) {
        // Divided before multiplying, so the value stays exact: 2^30 / 4 * 3 = 805,306,368
        // elements.
        return n <= Constants.ONE_GB / 4 * 3;
    }

    public static boolean isJdkClassName(String className) {
        for (String prefix : JDK_PACKAGE_PREFIXES) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** @return the smallest power of two not below n */
    public static long nextPowerOfTwo(long n) {
        // For n = 5, highestOneBit(4) is 4, giving 8. For n = 8, highestOneBit(7) is 4, also
        // giving 8. This holds for n up to 2^62; a larger n shifts into the sign bit.
        return n <= 1 ? 1 : Long.highestOneBit(n - 1) << 1;
    }

    /** @return the exponent of the highest power of two not above n, e.g. 7 for 128; 0 for n <= 1 */
    public static int asPowerOfTwo(int n) {
        // 31 minus the leading zeros is the index of the top set bit, so 200 gives 7, rounding
        // down.
        return n <= 1 ? 0 : 31 - Integer.numberOfLeadingZeros(n);
    }
}
