package com.beltarex.util;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.Arrays;

/**
 * Helpers for comparing and merging data read from the dump.
 */
public class DataUtils {

    /**
     * @return true if the two arrays, in chunks as JPrimitiveArray.readBytes() and
     * JObjectArray.readBytes() return them, hold the same bytes
     */
    public static boolean arrayContentsEqual(byte[][] a, byte[][] b) {
        // Arrays cut into a different number of chunks count as unequal, even when their joined
        // bytes would match.
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (!Arrays.equals(a[i], b[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds the counts of other to those of mine, key by key.
     *
     * @return the merged map: mine, never other
     */
    public static Int2IntOpenHashMap fastMergeObject2IntMaps(Int2IntOpenHashMap mine, Int2IntOpenHashMap other) {
        // A key missing from mine starts at the map's default return value, so it takes other's
        // count. Mine is changed in place; other is only read.
        for (Int2IntMap.Entry e : other.int2IntEntrySet()) {
            mine.addTo(e.getIntKey(), e.getIntValue());
        }
        return mine;
    }
}
