/*
 * Finds duplicate non-collection object arrays whose classes each take more than one percent of
 * the estimated heap, and splits those classes into groups that each get their own finder. The
 * superclass drives the scan. It calls back into the two equality checks and into the overhead
 * bound, which this class keeps per class by counting down the elements not yet visited. All
 * finders made in one call share a single unique-object counter and create ListOrArray duplicates.
 */
package com.beltarex.analysis;

import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.dump.objects.JObjectArray;
import com.beltarex.stats.DupObject;
import com.beltarex.stats.HeapStats;
import com.beltarex.util.DataUtils;
import com.beltarex.util.Flags;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

class ArrObjDupFinder extends DupObjFinder {
    /**
     * Indexed like the constructor's class array: each entry is the class's element total minus
     * the lengths of the arrays already passed to the overhead bound.
     */
    protected final long[] numUnprocessedElements;
    private final int arrHeaderSize;
    private final int ptrSize;

    static ArrObjDupFinder[] createIfNeeded(HeapStats hs, Flags flags) {
        long onePercOfEstimatedHeapSize = calcOnePercOfEstimatedHeapSize(hs);

        // Look for non-collection Object[] classes taking more than one percent of estimated heap size
        JClass[] validArrClasses = Arrays.stream(hs.classStatses)
                .filter(cs -> cs.clazz.isTrueObjArray() &&
                              !cs.clazz.isCollectionImpl &&
                              cs.totalUnalignedArrayShallowSize > onePercOfEstimatedHeapSize)
                .map(cs -> cs.clazz)
                .toArray(JClass[]::new);

        // With no qualifying class an empty array is returned, so the caller gets no finders at
        // all.
        if (validArrClasses.length == 0) {
            return new ArrObjDupFinder[0];
        }

        JClass[][] groups = divideIntoGroups(validArrClasses,
                                             flags.maxObjGraphScanThreads,
                                             hs.heap.getHprofFileSize(),
                                             hs.heap.getHprofFileCacheSize());
        ArrObjDupFinder[] result = new ArrObjDupFinder[groups.length];
        // One counter is shared by every group and starts at 1; elsewhere in this package an
        // internal id of 0 is treated as having no duplicate entry.
        AtomicInteger nUniqueObjs = new AtomicInteger(1);
        for (int i = 0; i < groups.length; i++) {
            result[i] = new ArrObjDupFinder(groups[i],
                                            hs,
                                            onePercOfEstimatedHeapSize,
                                            flags,
                                            i,
                                            nUniqueObjs,
                                            DupObject.ListOrArray::new);
        }
        return result;
    }

    private ArrObjDupFinder(JClass[] validClazzes,
        HeapStats hs,
        long onePercOfEstimatedHeapSize,
        Flags flags,
        int idx,
        AtomicInteger nUniqueObjs,
        DupObjCreator objCreator) {
        super(validClazzes, hs, onePercOfEstimatedHeapSize, flags, idx, nUniqueObjs, objCreator);

        var nClasses = validClazzes.length;
        numUnprocessedElements = new long[nClasses];
        for (int i = 0; i < nClasses; i++) {
            numUnprocessedElements[i] = validClazzes[i].getClassStats().totalNumElements;
        }
        arrHeaderSize = hs.heap.arrayHeaderSize;
        ptrSize = hs.heap.pointerSize;
    }

    @Override
    protected boolean isValidClazz(JClass clazz) {
        return clazz.isTrueObjArray();
    }

    @Override
    protected boolean objectsEqual(UniqueObj uniqueObj, Object obj) {
        // Both sides are cast to arrays of byte arrays and compared element by element through
        // DataUtils.
        return DataUtils.arrayContentsEqual((byte[][]) uniqueObj.jObj.readBytes(), (byte[][]) obj);
    }

    @Override
    protected boolean objectsEqual(JLazyReadObject jObj, Object obj) {
        return DataUtils.arrayContentsEqual((byte[][]) jObj.readBytes(), (byte[][]) obj);
    }

    @SuppressWarnings({"AutoUnboxing", "UnnecessaryUnboxing"})
    @Override
    protected long remainingBiggestPossibleOvhdForClazz(JClass clazz, int classIdx, JLazyReadObject obj) {
        // This array's length is subtracted first, so the bound covers only what is still to come,
        // and the superclass counter supplies the arrays left. Example: 10 arrays left, a 16-byte
        // header, 100 elements left and 4-byte pointers give 10*16 + 100*4 = 560 bytes. The cast
        // makes the first product long, so it cannot overflow int.
        int objLen = ((JObjectArray) obj).length;
        numUnprocessedElements[classIdx] -= objLen;
        return (long) numUnprocessedObjs[classIdx] * arrHeaderSize
               + numUnprocessedElements[classIdx] * ptrSize;
    }
}
