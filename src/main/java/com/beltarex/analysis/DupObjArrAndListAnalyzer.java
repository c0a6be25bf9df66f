/*
 * Counts duplicate object arrays, and lists backed by such arrays, during a heap walk, then
 * rebuilds the two duplicate statistics in the heap stats. The constructor seeds a zeroed entry
 * for each array class in the earlier duplicate-array stats. analyzeArray and analyzeList run per
 * object under locks and group each duplicate under a UniqueObj. updateHeapStats comes last: it
 * turns the groups into per-type overhead, drops types below the reporting threshold and replaces
 * hs.dupObjectArrays and hs.dupArrayBasedLists.
 */
package com.beltarex.analysis;

import com.beltarex.dump.objects.Heap;
import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.dump.objects.JObject;
import com.beltarex.dump.objects.JObjectArray;
import com.beltarex.dump.objects.ObjTable;
import com.beltarex.stats.DupObjStats;
import com.beltarex.stats.DupObject;
import com.beltarex.stats.HeapStats;
import com.beltarex.stats.ObjClusterStats;
import com.beltarex.stats.ProblemKind;
import com.beltarex.support.ObjTreeNode;
import com.beltarex.util.Flags;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

class DupObjArrAndListAnalyzer {
    /**
     * Holds the duplicate arrays from the earlier stats by internal id; every entry there must be
     * a ListOrArray, or the constructor's cast fails.
     */
    private final Int2ObjectOpenHashMap<DupObject.ListOrArray> internalIdToDupObj;
    private final HeapStats hs;
    private final ObjClusterStats badObjs;
    private final IdentityHashMap<JClass, DupObjStats.DupObjType> arrClzToDupObjType = new IdentityHashMap<>();
    private final IdentityHashMap<JClass, DupObjStats.DupObjType> listClzToDupObjType = new IdentityHashMap<>();
    /**
     * Groups identical arrays by internal id, while lists are grouped by the object-table index of
     * the first list sharing their contents.
     */
    private final Int2ObjectOpenHashMap<UniqueObj> internalIdToUniqArray;
    private final Int2ObjectOpenHashMap<UniqueObj> firstListObjIdxToUniqList;

    DupObjArrAndListAnalyzer(HeapStats hs) {
        this.hs = hs;
        badObjs = hs.badObjs;
        DupObjStats dupArrays = hs.dupObjectArrays;
        for (DupObjStats.DupObjType ot : dupArrays.dupObjTypes) {
            // Fresh counters start at zero, so counts from the earlier stats are not carried into
            // this pass.
            arrClzToDupObjType.put(ot.objClazz, new DupObjStats.DupObjType(ot.objClazz, 0, 0));
        }
        internalIdToDupObj = new Int2ObjectOpenHashMap<>(dupArrays.nUniqObjs);
        for (DupObject oa : dupArrays.dupObjs) {
            internalIdToDupObj.put(oa.internalId, (DupObject.ListOrArray) oa);
        }
        // Sized to half the known duplicates but never below 16, so 10 duplicates give 16 and 100
        // give 50.
        int internalIdToUniqArraysDefaultCapacity = Math.max(dupArrays.dupObjs.size() / 2, 16);
        internalIdToUniqArray =
            new Int2ObjectOpenHashMap<>(internalIdToUniqArraysDefaultCapacity);
        firstListObjIdxToUniqList =
            new Int2ObjectOpenHashMap<>(internalIdToUniqArraysDefaultCapacity);
    }

    void analyzeArray(JLazyReadObject arr, ObjTreeNode referrer) {
        JClass arrClz = arr.getClazz();
        DupObjStats.DupObjType ot = arrClzToDupObjType.get(arrClz);
        // Arrays of classes not in the earlier duplicate stats are ignored entirely.
        if (ot == null) {
            return;
        }
        int internalId = arr.getInternalId();
        DupObject.ListOrArray dao;
        if (internalId != 0) {
            dao = internalIdToDupObj.get(internalId);
        }
        else {
            dao = null;
        }
        // An array with no duplicate entry, internal id 0 included, only adds to its type's unique
        // count.
        if (dao == null) {
            synchronized (ot) {
                ++ot.nUniqObjs;
            }
            return;
        }
        long ovhdForNextCopy;
        synchronized (dao) {
            ovhdForNextCopy = dao.getOvhdForNextCopy();
        }
        synchronized (internalIdToUniqArray) {
            UniqueObj uniqArr = internalIdToUniqArray.get(internalId);
            if (uniqArr == null) {
                // The first array seen for an id fixes the group's table index and size, and every
                // copy, the first included, raises the instance count.
                uniqArr = new UniqueObj(arr.idxInObjTable, arr.getSize());
                internalIdToUniqArray.put(internalId, uniqArr);
            }
            ++uniqArr.nInstances;
        }
        // The duplicate's own table index is recorded, not this array's, so all copies cluster
        // under one object.
        badObjs.recordDupObjectArray(dao.objIdxInObjTable, arr, ovhdForNextCopy, referrer);
    }

    void analyzeList(JObject obj, JObjectArray backingArr, long overallSize, ObjTreeNode referrer) {
        JClass backingArrCls = backingArr.getClazz();
        // Only lists whose backing array class is among the duplicate array types are counted, and
        // each list class gets its counters on first sight.
        if (!arrClzToDupObjType.containsKey(backingArrCls)) {
            return;
        }
        JClass clz = obj.getClazz();
        DupObjStats.DupObjType dot;
        synchronized (listClzToDupObjType) {
            dot = listClzToDupObjType.get(clz);
            if (dot == null) {
                dot = new DupObjStats.DupObjType(clz, 0, 0);
                listClzToDupObjType.put(clz, dot);
            }
        }
        int backingArrInternalId = backingArr.getInternalId();
        DupObject.ListOrArray dlo;
        if (backingArrInternalId != 0) {
            dlo = internalIdToDupObj.get(backingArrInternalId);
        }
        else {
            dlo = null;
        }
        if (dlo == null) {
            synchronized (dot) {
                ++dot.nUniqObjs;
            }
            return;
        }
        DupObject.NextListUpdate ovhdAndFirstObjIdx;
        synchronized (dlo) {
            // The duplicate decides whether this list adds overhead and names the first list
            // sharing its contents, which becomes the grouping key.
            ovhdAndFirstObjIdx = dlo.hasOvhdForNextListCopy(obj);
        }
        long ovhd;
        if (ovhdAndFirstObjIdx.hasOvhd) {
            // A list that adds overhead counts its whole overallSize; otherwise it adds nothing.
            ovhd = overallSize;
        }
        else {
            ovhd = 0;
        }

        synchronized (firstListObjIdxToUniqList) {
            UniqueObj uniqList = firstListObjIdxToUniqList.get(ovhdAndFirstObjIdx.firstListIdxInObjTable);
            if (uniqList == null) {
                uniqList = new UniqueObj(obj.idxInObjTable, overallSize);
                firstListObjIdxToUniqList.put(ovhdAndFirstObjIdx.firstListIdxInObjTable, uniqList);
            }
            ++uniqList.nInstances;
        }

        badObjs.recordDupList(ovhdAndFirstObjIdx.firstListIdxInObjTable, obj, ovhd, referrer);
    }

    void updateHeapStats(Flags flags) {
        // One threshold, derived from the total used heap, applies to both statistics.
        long reportedSizeCommonMin = flags.getMinReportedSizeCommon(hs.totalUsedHeapSize());
        hs.dupObjectArrays = calcDupObjStats(reportedSizeCommonMin,
                                             arrClzToDupObjType,
                                             internalIdToUniqArray,
                                             ProblemKind.DUP_OBJECT_ARRAYS);
        hs.dupArrayBasedLists = calcDupObjStats(reportedSizeCommonMin,
                                                listClzToDupObjType,
                                                firstListObjIdxToUniqList,
                                                ProblemKind.DUP_ARRAY_BASED_LISTS);
    }

    private DupObjStats calcDupObjStats(long reportedSizeMin,
        IdentityHashMap<JClass, DupObjStats.DupObjType> byType,
        Int2ObjectOpenHashMap<UniqueObj> uniqueObjs,
        ProblemKind problemKind) {
        Heap heap = hs.heap;
        ObjTable objTable = heap.objTable;
        int nObjs = 0;
        long ovhd = 0;
        int nUniqObjs = 0;
        // Example: a group of 3 copies of a 40-byte array adds 40 * (3 - 1) = 80 bytes to its
        // type's overhead and 1 to its unique count.
        for (UniqueObj uniqueObj : uniqueObjs.values()) {
            DupObjStats.DupObjType dupObjType =
                byType.get(heap.getObjectForObjTableIdx(uniqueObj.firstObjIdxInObjTable).getClazz());
            ++dupObjType.nUniqObjs;
            dupObjType.ovhd += uniqueObj.objSize * (uniqueObj.nInstances - 1);
        }
        // Iterates a copy because types below the threshold are removed from byType during the
        // loop, and that removal stays in this analyzer's map.
        for (Map.Entry<JClass, DupObjStats.DupObjType> en : new ArrayList<>(byType.entrySet())) {
            DupObjStats.DupObjType dupObjType = en.getValue();
            if (dupObjType.ovhd < reportedSizeMin) {
                byType.remove(en.getKey());
            }
            else {
                nObjs += dupObjType.nObjs;
                nUniqObjs += dupObjType.nUniqObjs;
                ovhd += dupObjType.ovhd;
            }
        }
        ArrayList<DupObjStats.DupObjType> dupTypes = new ArrayList<>(byType.values());
        ArrayList<DupObject> dupObjs = new ArrayList<>(100);
        for (UniqueObj uniqueObj : uniqueObjs.values()) {
            int firstObjIdx = uniqueObj.firstObjIdxInObjTable;
            // Groups whose class was just dropped get no DupObject.
            if (!byType.containsKey(objTable.getClassOfObjAtIdx(firstObjIdx))) {
                continue;
            }
            long currOvhd = uniqueObj.objSize * (uniqueObj.nInstances - 1);
            dupObjs.add(new DupObject(firstObjIdx, uniqueObj.nInstances, currOvhd, 0));
        }
        // Null when the surviving types add no overhead, for instance when every type fell below
        // the threshold, and the caller then stores null in the heap stats.
        if (ovhd == 0) {
            return null;
        }
        ArrayList<JClass> dupArrObjTypes = new ArrayList<>(byType.keySet());
        // The surviving types and this problem kind go to badObjs, so its recorded clusters can be
        // brought in line with the reported types.
        badObjs.removeDupObjClustersOfNonmatchingObjs(dupArrObjTypes, problemKind);
        return new DupObjStats(nObjs, nUniqObjs, ovhd, dupTypes, dupObjs);
    }

    /**
     * One group of identical arrays or lists; nInstances starts at 0 and rises once for each copy
     * seen.
     */
    private static class UniqueObj {
        final int firstObjIdxInObjTable; // Index of the first object in this group of identical objects
        final long objSize;
        int nInstances; // Number of identical objects

        UniqueObj(int firstObjIdxInObjTable, long objSize) {
            this.firstObjIdxInObjTable = firstObjIdxInObjTable;
            this.objSize = objSize;
        }
    }

}
