/*
 * Keeps up to a fixed number of object-table indexes (20 by default) with the largest object sizes
 * seen, in two parallel arrays sorted from largest to smallest size. sampleObj binary-searches the
 * insertion point and shifts entries right, and once the arrays are full the smallest entry drops
 * off. mergeWith joins two such samples with a two-way merge, and getSample returns the indexes in
 * that order.
 */
package com.beltarex.support;

import com.beltarex.dump.objects.JLazyReadObject;

/**
 * A fixed-size sample of objects, kept sorted by object size in descending order.
 */

public class ObjSampleSortedBySize {
    private static final int SAMPLE_SIZE = RandomSeries.STANDARD_SAMPLE_SIZE;

    /**
     * Parallel to objSizes; only the first curSampleSize entries are valid.
     */
    public final int[] objIdxsInObjTable;
    public int curSampleSize;
    /**
     * Sizes in descending order; the sort key for both arrays.
     */
    private final long[] objSizes;

    public ObjSampleSortedBySize() {
        this(SAMPLE_SIZE);
    }

    ObjSampleSortedBySize(int sampleSize) {
        objIdxsInObjTable = new int[sampleSize];
        objSizes = new long[sampleSize];
    }

    public void sampleObj(JLazyReadObject obj) {
        sampleObj(obj.idxInObjTable, obj.getSize());
    }

    /**
     * Initializes this empty sample with entries from sourceSample
     */
    public void initializeFrom(ObjSampleSortedBySize sourceSample) {
        curSampleSize = sourceSample.curSampleSize;
        // The destination must have room for curSampleSize entries, or arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(sourceSample.objIdxsInObjTable, 0, objIdxsInObjTable, 0, curSampleSize);
        System.arraycopy(sourceSample.objSizes, 0, objSizes, 0, curSampleSize);
    }

    void sampleObj(int objIdx, long objSize) {
        if (curSampleSize == 0) {
            objIdxsInObjTable[0] = objIdx;
            objSizes[0] = objSize;
            ++curSampleSize;
            return;
        }

        // The search narrows lo and hi until they are adjacent, and at that point mid equals lo.
        // Example: with sizes [100, 50], a size of 70 stops with mid 0 and hi 1, lies between the
        // two, and goes to index 1, giving [100, 70, 50]; a size of 30 goes after hi, to index 2.
        int lo = 0, hi = curSampleSize - 1, mid;
        long valMid;
        while (true) {
            mid = (lo + hi) / 2;
            valMid = objSizes[mid];
            if (objSize == valMid) {
                if (curSampleSize < objSizes.length) {
                    insertObjAtIdx(mid, objIdx, objSize);
                }
                return;
            }
            if (hi - lo <= 1) {
                break;
            }
            if (objSize > valMid) {
                hi = mid;
            } else {
                lo = mid;
            }
        }
        final long valHi = objSizes[hi];

        if (objSize == valHi) {
            if (curSampleSize < objSizes.length) {
                insertObjAtIdx(hi, objIdx, objSize);
            }
            // else the sample is full and already holds an object of this size
        } else if (objSize > valMid) {
            insertObjAtIdx(mid, objIdx, objSize);
        } else if (objSize < valHi) {
            // When the sample is full and the new size is below every stored size, nothing is
            // stored.
            if (hi < (objSizes.length - 1)) {
                insertObjAtIdx(hi + 1, objIdx, objSize);
            }
        } else if (objSize < valMid) {
            insertObjAtIdx(hi, objIdx, objSize);
        }
    }

    public void mergeWith(ObjSampleSortedBySize other) {
        int[] otherValues = other.objIdxsInObjTable;
        long[] otherKeys = other.objSizes;
        int otherSz = other.curSampleSize;
        int[] mergedValues = new int[SAMPLE_SIZE];
        long[] mergedKeys = new long[SAMPLE_SIZE];

        int curIdxInThis = 0, curIdxInOther = 0;
        int curIdxInMerged = 0;
        while (curIdxInThis < curSampleSize || curIdxInOther < otherSz) {
            // On equal sizes this sample's entry is taken first.
            if (objSizes[curIdxInThis] < otherKeys[curIdxInOther] && curIdxInOther != otherSz) {
                mergedValues[curIdxInMerged] = otherValues[curIdxInOther];
                mergedKeys[curIdxInMerged] = otherKeys[curIdxInOther];
                ++curIdxInOther;
            } else {
                mergedValues[curIdxInMerged] = objIdxsInObjTable[curIdxInThis];
                mergedKeys[curIdxInMerged] = objSizes[curIdxInThis];
                ++curIdxInThis;
            }
            ++curIdxInMerged;

            if (curIdxInMerged == SAMPLE_SIZE) {
                break;
            }

            if (curIdxInThis == curSampleSize && curIdxInOther == otherSz) {
                break;
            }
        }

        // The merged result replaces this sample's contents; the other sample is left unchanged.
        int safeMergedSz = Math.min(curIdxInMerged, objIdxsInObjTable.length);
        System.arraycopy(mergedValues, 0, objIdxsInObjTable, 0, safeMergedSz);
        System.arraycopy(mergedKeys, 0, objSizes, 0, safeMergedSz);

        curSampleSize = safeMergedSz;
    }

    public int[] getSample() {
        if (curSampleSize == objIdxsInObjTable.length) {
            // This is the backing array itself, so later sampleObj or mergeWith calls change what
            // the caller holds; a shorter sample is copied instead.
            return objIdxsInObjTable; // no need to truncate
        }

        int[] ret = new int[curSampleSize];
        System.arraycopy(objIdxsInObjTable, 0, ret, 0, curSampleSize);
        return ret;
    }

    private void insertObjAtIdx(int idx, int objIdx, long objSize) {
        final boolean fullCap = (curSampleSize == objSizes.length);
        // When full, one fewer entry is shifted so the last, smallest one is overwritten: with 20
        // slots and idx 5, entries 5 to 18 move to 6 to 19 and the old entry 19 is lost.
        int nToMove = curSampleSize - idx - (fullCap ? 1 : 0);
        if (nToMove > 0) {
            System.arraycopy(objIdxsInObjTable, idx, objIdxsInObjTable, idx + 1, nToMove);
            System.arraycopy(objSizes, idx, objSizes, idx + 1, nToMove);
        }

        objIdxsInObjTable[idx] = objIdx;
        objSizes[idx] = objSize;

        if (!fullCap) {
            ++curSampleSize;
        }
    }
}
