/*
 * Mutable per-class counters for a heap dump: instance counts and shallow sizes, overall and per
 * generation, live and garbage, plus array element totals. The Container subclass adds a breakdown
 * of bad objects by kind. The fields are filled from outside, and the helpers here derive totals
 * from them, so call the helpers only after counting is complete.
 */
package com.beltarex.stats;

import com.beltarex.dump.objects.JClass;
import com.beltarex.support.Constants;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public class ClassStats {
    public final JClass clazz;
    public int numInstances;
    public long totalShallowInstanceSize;

    public ClassStats(JClass clazz) {
        this.clazz = clazz;
    }

    /**
     * Uses numInstances as it stands, so call this after counting; the long cast keeps the product
     * from overflowing int.
     */
    public void setTotalShallowInstanceSize() {
        totalShallowInstanceSize = (long)numInstances * clazz.instanceSize;
    }

    public long totalNumElements;  // Only for arrays
    public long totalUnalignedArrayShallowSize;  // instanceSize is not filled for array classes, so this is computed for the whole class

    public AtomicLong totalImplInclusiveSize = new AtomicLong(0L);
    public long totalRetainedMem;

    public int numLiveInstancesByGen[] = new int[Constants.GEN_TOTAL_NUM];
    public long liveShallowSizeByGen[] = new long[Constants.GEN_TOTAL_NUM];

    public int numGarbageInstancesByGen[] = new int[Constants.GEN_TOTAL_NUM];
    public long garbageShallowSizeByGen[] = new long[Constants.GEN_TOTAL_NUM];

    public long ovhd;  // for boxed nums and other derivatives

    public int checkForDupsIdx = -1;  // -1 means current class is never checked for duplicates
    public int gatherMemInfo = 0;
    public int numHumInstances;
    public long totalHumInstSize;

    public void setTotalUnalignedShallowArraySize(int elementSize) {
        // Each array counts its object header plus 4 bytes, then elements times elementSize, with
        // no alignment; e.g. 10 arrays, header 12, and 100 two-byte elements give 10*16 + 200 =
        // 360.
        this.totalUnalignedArrayShallowSize = (long)numInstances * (clazz.heap.objHeaderSize + 4) + (totalNumElements * elementSize);
    }

    public int avgObjSize() {
        // For array classes, divides the class total by the count, so an array class with zero
        // instances throws ArithmeticException.
        return clazz.isArray() ? (int)(totalShallowInstanceSize / numInstances) : clazz.instanceSize;
    }

    public int numLiveInstances() {
        return Arrays.stream(numLiveInstancesByGen).sum();
    }

    public long totalLiveShallowInstanceSize() {
        return Arrays.stream(liveShallowSizeByGen).sum();
    }

    public int numGarbageInstances() {
        return Arrays.stream(numGarbageInstancesByGen).sum();
    }

    public long totalGarbageShallowInstanceSize() {
        return Arrays.stream(garbageShallowSizeByGen).sum();
    }

    public static class Container extends ClassStats {
        public enum Type {COLL, OBJ_ARRAY, PRIM_ARRAY}

        public Type type;
        public int numBadObjs;
        /**
         * Both arrays are indexed by ProblemKind.BadContainer ordinal.
         */
        public int numBadObjsByKind[] = new int[ProblemKind.BadContainer.values().length];
        public long ovhdBadObjsByKind[] = new long[ProblemKind.BadContainer.values().length];

        /**
         * Side effect: marks the shared JClass as a container.
         */
        public Container(JClass clazz, Type type) {
            super(clazz);
            clazz.isContainer = true;
            this.type = type;
        }
    }
}
