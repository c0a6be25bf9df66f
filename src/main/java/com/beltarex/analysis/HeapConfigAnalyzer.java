/*
 * Estimates how large the heap would be if its 8-byte references were 4-byte narrow pointers, and
 * stores the total in heapStats.expectedNarrowPtrHeapSize. It sums per-class estimates from the
 * heap statistics. Arrays are estimated from their average shallow size, other classes from their
 * field layout with narrow pointers.
 */
package com.beltarex.analysis;

import com.beltarex.dump.objects.Heap;
import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JField;
import com.beltarex.stats.ClassStats;
import com.beltarex.stats.HeapStats;

class HeapConfigAnalyzer {

    private final HeapStats heapStats;

    HeapConfigAnalyzer(HeapStats heapStats) {
        this.heapStats = heapStats;
    }

    // Analyze, if a given heap can be turned into an equivalent smaller compressed-ptr heap - in theory.
    void checkHeapSize() {
        final int pointerSize = heapStats.pointerSize;
        // Heaps with pointers under 8 bytes are skipped, leaving expectedNarrowPtrHeapSize
        // unchanged.
        if (pointerSize < 8)
            return;
        final Heap heap = heapStats.heap;

        final int CLASS_HEADER_SIZE = 12;
        final int UNCOMPRESSED_PTR_SIZE = 8;
        final int ARRAY_HEADER_SIZE_8 = 16;
        final int NARROW_PTR_SIZE = 4;
        final int ARRAY_LEN_FLD_SIZE = 4;

        long smallerHeapSize = 0;
        for (ClassStats clazzStats : heapStats.classStatses) {
            final JClass clazz = clazzStats.clazz;
            // A class with no instances adds nothing; its average array size would be 0/0 = NaN.
            if (clazzStats.numInstances == 0)
                continue;
            if (clazz.isArray()) {
                final double avgTotalArraySize  = ((double) clazzStats.totalShallowInstanceSize) / clazzStats.numInstances;
                double avgTotalSmallerArraySize;
                if (clazz.isSingleDimPrimitiveArray()) {
                    // Primitive arrays keep their element sizes; only the length field size is
                    // subtracted.
                    avgTotalSmallerArraySize = avgTotalArraySize - ARRAY_LEN_FLD_SIZE;
                } else {
                    // The element count is derived from the average size. E.g. an average of 56
                    // bytes gives (56-16-4)/8 = 4.5 elements, which are re-sized as 4.5*4+12+4 =
                    // 34 bytes.
                    final double avgNumOfElemsInObjArray = (avgTotalArraySize - ARRAY_HEADER_SIZE_8 - ARRAY_LEN_FLD_SIZE) / UNCOMPRESSED_PTR_SIZE;
                    avgTotalSmallerArraySize = avgNumOfElemsInObjArray * NARROW_PTR_SIZE + CLASS_HEADER_SIZE + ARRAY_LEN_FLD_SIZE;
                }
                // The compound assignment truncates the double product to long.
                smallerHeapSize += avgTotalSmallerArraySize * clazzStats.numInstances;
            } else {
                int smallerSumOfFieldSizes = 0;
                final var fields = clazz.getDefinedInstanceFields();
                for (JField field : fields) {
                    // Each field is sized as it would be with 4-byte references.
                    smallerSumOfFieldSizes += field.sizeInInstance((byte) NARROW_PTR_SIZE);
                }
                // Header plus fields is rounded by Heap.getAlignedObjectSize to the heap's object
                // alignment, then multiplied by the instance count as a long.
                int alignedObjectSize = (int) Heap.getAlignedObjectSize(CLASS_HEADER_SIZE + smallerSumOfFieldSizes, heap.objAlignment);
                smallerHeapSize += (long) alignedObjectSize * clazzStats.numInstances;
            }
        }
        heapStats.expectedNarrowPtrHeapSize = smallerHeapSize;
    }
}
