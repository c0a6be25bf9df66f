/*
 * Models one unit of scan work: a parent tree node plus one or more object-table indices whose
 * objects are handed out one at a time. The caller repeatedly calls next(heap) and tests done().
 * SingleElement yields its one object. MultiElement walks an int array with a cursor and can be
 * reordered by sort() before iteration starts. The create factories choose the subclass by the
 * size of the index list.
 */
package com.beltarex.analysis;

import com.beltarex.dump.objects.Heap;
import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.support.ObjTreeNode;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.Arrays;

abstract class FrontierEntry {
    /**
     * Tree node that every object yielded by this entry is attributed to; GCRootSelector casts it
     * to ObjTreeNode.GCRoot.
     */
    final ObjTreeNode aggrParent;

    private FrontierEntry(ObjTreeNode aggrParent) {
        this.aggrParent = aggrParent;
    }

    /**
     * The index is widened as unsigned, so one with the top bit set becomes a large positive long
     * rather than a negative one; e.g. -1 becomes 4294967295.
     */
    abstract long firstIdxInObjTableAsLong();

    abstract JLazyReadObject next(Heap heap);

    abstract boolean done();

    static FrontierEntry create(ObjTreeNode aggrParent, IntArrayList objOfsList) {
        // A one-element list gets the lighter SingleElement. Any other size, including zero, is
        // copied into a MultiElement. With zero elements, done() is true at once and
        // firstIdxInObjTableAsLong() has no element to read.
        if (objOfsList.size() == 1) {
            return new SingleElement(aggrParent, objOfsList.get(0));
        } else {
            return new MultiElement(aggrParent, objOfsList.toIntArray());
        }
    }

    static FrontierEntry create(ObjTreeNode aggrParent, int objIdxInObjTable) {
        return new SingleElement(aggrParent, objIdxInObjTable);
    }

    static class SingleElement extends FrontierEntry {
        private final int objIdxInObjTable;

        SingleElement(ObjTreeNode aggrParent, int objIdxInObjTable) {
            super(aggrParent);
            this.objIdxInObjTable = objIdxInObjTable;
        }

        @Override
        long firstIdxInObjTableAsLong() {
            return objIdxInObjTable & 0xFFFFFFFFL;
        }

        @Override
        JLazyReadObject next(Heap heap) {
            return heap.getObjectForObjTableIdx(objIdxInObjTable);
        }

        @Override
        boolean done() {
            // Always true, whether or not next() has been called yet.
            return true;
        }
    }

    static class MultiElement extends FrontierEntry {
        private final int[] objOffsetsInObjTable;
        /**
         * Cursor into objOffsetsInObjTable, advanced only by next(). It starts at 0 and sort()
         * does not reset it.
         */
        private int curElementIdx;

        MultiElement(ObjTreeNode aggrParent, int[] objOffsetsInObjTable) {
            super(aggrParent);
            this.objOffsetsInObjTable = objOffsetsInObjTable;
        }

        @Override
        long firstIdxInObjTableAsLong() {
            return objOffsetsInObjTable[0] & 0xFFFFFFFFL;
        }

        @Override
        JLazyReadObject next(Heap heap) {
            // Post-increment returns the current element and then advances the cursor. Calling it
            // after done() is true reads past the end of the array.
            return heap.getObjectForObjTableIdx(objOffsetsInObjTable[curElementIdx++]);
        }

        @Override
        boolean done() {
            return curElementIdx >= objOffsetsInObjTable.length;
        }

        /**
         * Orders indices as unsigned ints. Arrays.sort puts negatives (top bit set) first, so they
         * are rotated to the end. E.g. [5, -3, 2, -1] sorts to [-3, -1, 2, 5] and becomes [2, 5,
         * -3, -1]. With preferNarrowPtr false it is then reversed to [-1, -3, 5, 2].
         */
        void sort(boolean preferNarrowPtr) {
            int nValues = objOffsetsInObjTable.length;
            if (nValues <= 1)
                return;
            Arrays.sort(objOffsetsInObjTable);
            if (objOffsetsInObjTable[0] < 0 && objOffsetsInObjTable[nValues-1] >= 0) {
                // put all ofs with a '1' in the most significant bit after ofs with '0':
                int i = 0;
                // Ends because the guard above ensures the last element is non-negative. i
                // finishes as the count of negative values.
                for (; ; i++) {
                    if (objOffsetsInObjTable[i] >= 0)
                        break;
                }
                // Saves the negative prefix, shifts the non-negative tail to the front, then
                // appends the saved prefix after it.
                int[] tmp = new int[i];
                System.arraycopy(objOffsetsInObjTable, 0, tmp, 0, i);
                System.arraycopy(objOffsetsInObjTable, i, objOffsetsInObjTable, 0, nValues - i);
                System.arraycopy(tmp, 0, objOffsetsInObjTable, nValues - i, i);
            }
            if (!preferNarrowPtr) { // reverse the array
                int i = 0;
                int j = nValues - 1;
                while (i < nValues / 2) {
                    int tmp = objOffsetsInObjTable[i];
                    objOffsetsInObjTable[i] = objOffsetsInObjTable[j];
                    objOffsetsInObjTable[j] = tmp;
                    i++;
                    j--;
                }
            }
        }
    }
}
