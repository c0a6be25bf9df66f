/*
 * Describes a duplicated value: the object-table index of one copy, the number of copies and their
 * total overhead. A running counter hands that overhead out copy by copy. Subclasses add the
 * backing-array count for strings and, for lists or arrays, track the first list seen for each
 * class.
 */
package com.beltarex.stats;

import com.beltarex.dump.objects.JObject;

import it.unimi.dsi.fastutil.ints.Int2IntArrayMap;

public class DupObject {
    public final int objIdxInObjTable;
    public final int nInstances;
    public final long ovhd;
    public final int internalId;
    protected int runningRemainingNInstances;
    private long runningRemainingOvhd;

    /**
     * Spreads the remaining overhead evenly over the remaining copies using integer division, so
     * remainders move to later calls; e.g. ovhd 10 with 3 copies yields 3, 3, 4, then 0 on every
     * later call.
     */
    public long getOvhdForNextCopy() {
        if (runningRemainingNInstances == 0)
            return 0;
        long n = runningRemainingOvhd / runningRemainingNInstances;
        runningRemainingOvhd -= n;
        --runningRemainingNInstances;
        return n;
    }

    public static class String extends DupObject {
        public final int nBackingArrays;

        public String(int objIdxInObjTable, int nInstances, int nBackingArrays, long ovhd, int internalId) {
            super(objIdxInObjTable, nInstances, ovhd, internalId);
            this.nBackingArrays = nBackingArrays;
        }
    }

    public static class ListOrArray extends DupObject {
        private Int2IntArrayMap clzIdxToFirstListIdxInObjTable;

        public ListOrArray(int objIdxInObjTable, int nInstances, long ovhd, int internalId) {
            super(objIdxInObjTable, nInstances, ovhd, internalId);
        }

        /**
         * Each call uses up one copy's overhead, and hasOvhd is true only while copies remain
         * after that; with 3 copies the calls report true, true, false. A map get returning 0
         * means no list of this class has been seen yet, so this list's index is stored and reused
         * later.
         */
        public NextListUpdate hasOvhdForNextListCopy(JObject list) {
            if (clzIdxToFirstListIdxInObjTable == null)
                clzIdxToFirstListIdxInObjTable = new Int2IntArrayMap(2);

            int clzIdx = list.getClazz().classListIdx;
            int firstListIdxInObjTable = clzIdxToFirstListIdxInObjTable.get(clzIdx);
            if (firstListIdxInObjTable == 0) {
                firstListIdxInObjTable = list.idxInObjTable;
                clzIdxToFirstListIdxInObjTable.put(clzIdx, firstListIdxInObjTable);
            }

            boolean hasOvhd = false;
            if (runningRemainingNInstances > 0) {
                getOvhdForNextCopy();
                hasOvhd = runningRemainingNInstances > 0;
            }

            return new NextListUpdate(firstListIdxInObjTable, hasOvhd);
        }
    }

    public static class NextListUpdate {
        public final int firstListIdxInObjTable;
        public final boolean hasOvhd;

        NextListUpdate(int firstListIdxInObjTable, boolean hasOvhd) {
            this.firstListIdxInObjTable = firstListIdxInObjTable;
            this.hasOvhd = hasOvhd;
        }
    }

    public DupObject(int objIdxInObjTable, int nInstances, long ovhd, int internalId) {
        this.objIdxInObjTable = objIdxInObjTable;
        this.nInstances = nInstances;
        this.ovhd = ovhd;
        this.internalId = internalId;
        runningRemainingOvhd = ovhd;
        runningRemainingNInstances = nInstances;
    }
}
