/*
 * Detects primitive arrays with equal element type, length and contents, using one pair of
 * hash-keyed maps for every primitive array type. The first array with a hash is recorded as a
 * candidate pointing at its object-table index. A second array with that hash promotes the entry
 * to a chain of UniqueArray nodes, one per distinct content. Per-type counts of distinct contents
 * are kept in doTypes as arrays arrive, and dupArrays combines this finder's chains with another
 * finder's into one sorted report.
 */
package com.beltarex.analysis;

import com.beltarex.dump.objects.Heap;
import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JPrimitiveArray;
import com.beltarex.stats.DupObjStats;
import com.beltarex.stats.DupObject;
import com.beltarex.support.Hash;
import com.beltarex.util.DataUtils;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class DupPrimitiveArrayFinder
{
    private final Heap heap;
    /**
     * Hash to the head of a chain of distinct arrays; arrays of different types can share a chain,
     * because the key is only the hash.
     */
    private final Int2ObjectOpenHashMap<UniqueArray> dupAndSuspiciousArrs;
    /**
     * Hash to the object-table index of the only array seen with that hash; a get result of 0
     * means absent.
     */
    private final Int2IntOpenHashMap candidateArrs;
    /**
     * One entry per primitive array type, indexed by primitiveArrSigId; add increases nUniqObjs
     * and dupArrays increases ovhd.
     */
    private final DupObjStats.DupObjType[] doTypes;
    private int nTotalArrays;
    private final AtomicInteger currentId;

    public DupPrimitiveArrayFinder(Heap heap, AtomicInteger currentId) {
        this.heap = heap;
        this.currentId = currentId;
        this.doTypes = new DupObjStats.DupObjType[8];
        // Initial capacity is one slot per 128 objects in the heap.
        dupAndSuspiciousArrs = new Int2ObjectOpenHashMap<>((int) (heap.totalNumObjects / 128));
        candidateArrs = new Int2IntOpenHashMap((int) (heap.totalNumObjects / 128));
        candidateArrs.defaultReturnValue(0);
        for (int i = 0; i < 8; i++) {
            doTypes[i] = new DupObjStats.DupObjType(JClass.PRIMITIVE_ARR_CLASSES[i], 0, 0);
        }
    }

    void add(JPrimitiveArray arr) {
        nTotalArrays++;
        int type = arr.getClazz().primitiveArrSigId;
        DupObjStats.DupObjType doType = doTypes[type];
        byte[][] contents = arr.readBytes();
        int hash = Hash.hashCode(contents);
        int hashMapIdx = candidateArrs.get(hash);

        if (hashMapIdx == 0) {
            UniqueArray ua = dupAndSuspiciousArrs.get(hash);
            if (ua == null) {
                // not present in any maps, put only in the candidate map
                arr.setInternalId(currentId.incrementAndGet());
                // Distinct contents are counted when first seen, so promoting a candidate whose
                // contents match adds nothing.
                doType.nUniqObjs++;
                candidateArrs.put(hash, arr.idxInObjTable);
            } else {
                // does not collide in candidate map,
                // collides in duplicate map
                UniqueArray prev = null;
                // When the walk ends without a match, prev is the tail, and it is non-null because
                // the head was non-null.
                for (; ua != null && !arraysEqual(ua, arr, contents); ua = ua.next) {
                    prev = ua;
                }
                if (ua == null) {
                    // the array is not present in the supposedly unique array map
                    ua = new UniqueArray(arr, currentId.incrementAndGet());
                    prev.next = ua;
                    doType.nUniqObjs++;
                }
                ua.nInstances++;
                arr.setInternalId(ua.uniqueId);
            }
        } else {
            candidateArrs.remove(hash);
            // the candidate becomes a duplicate object, we add both objects in the
            // non-candidate map
            JPrimitiveArray candidate = (JPrimitiveArray) heap.getObjectForObjTableIdx(hashMapIdx);
            // Equal arrays share the candidate's id in one node with count 2; otherwise only the
            // hash collided, so the candidate heads the chain and the current array follows it,
            // each with count 1.
            if (arraysEqual(candidate, arr, contents)) {
                // the candidate and the current object are identical
                int uniqueId = candidate.getInternalId();
                arr.setInternalId(uniqueId);
                UniqueArray ua = new UniqueArray(arr, uniqueId);
                ua.nInstances = 2;
                dupAndSuspiciousArrs.put(hash, ua);
            } else {
                // the candidate and the current object are similar but not equal
                UniqueArray ua = new UniqueArray(candidate, candidate.getInternalId());
                ua.nInstances++;
                dupAndSuspiciousArrs.put(hash, ua);

                UniqueArray newUa = new UniqueArray(arr, currentId.incrementAndGet());
                doType.nUniqObjs++;
                arr.setInternalId(newUa.uniqueId);
                newUa.nInstances++;
                ua.next = newUa;
            }
        }
    }

    /**
     * Combines this finder with o: counts every chain node of both, adds each node's overhead of
     * size times extra instances (size 40 seen 3 times gives 80) to the totals and to the owning
     * finder's type entry, and reports the types with positive overhead.
     */
    DupObjStats dupArrays(DupPrimitiveArrayFinder o) {

        List<DupObject> duplicateArrays = new ArrayList<>(dupAndSuspiciousArrs.size() / 20);
        long totalOvhd = 0;
        int nObjs = 0;
        List<DupObjStats.DupObjType> typeList = new ArrayList<>();

        for (DupPrimitiveArrayFinder finder : new DupPrimitiveArrayFinder[] {this, o}) {

            for (UniqueArray ua : finder.dupAndSuspiciousArrs.values()) {
                while (ua != null) {
                    nObjs++;
                    JClass clz = ua.arrObj.getClazz();
                    DupObjStats.DupObjType t = finder.doTypes[clz.primitiveArrSigId];
                    if (ua.nInstances > 1) {
                        long objOvhd = ua.arrObj.getSize() * (ua.nInstances - 1);
                        totalOvhd += objOvhd;
                        t.ovhd += objOvhd;
                        DupObject a = new DupObject(ua.arrObj.idxInObjTable, ua.nInstances, objOvhd,
                                ua.uniqueId);
                        duplicateArrays.add(a);
                    }
                    ua = ua.next;
                }
            }
            // Types are taken from each finder separately, so the same array class can appear once
            // per finder.
            for (DupObjStats.DupObjType t : finder.doTypes) {
                if (t.ovhd > 0)
                    typeList.add(t);
            }
        }

        // Both lists are sorted by overhead, largest first.
        Collections.sort(typeList, (a, b) -> Long.signum(b.ovhd - a.ovhd));
        Collections.sort(duplicateArrays, (a, b) -> Long.signum(b.ovhd - a.ovhd));
        // The candidate total counts chain nodes plus the arrays still waiting as candidates in
        // both finders.
        return new DupObjStats(nTotalArrays + o.nTotalArrays,
                nObjs + candidateArrs.size() + o.candidateArrs.size(), totalOvhd, typeList,
                duplicateArrays);
    }

    /**
     * Class and length are compared first, so the stored array's bytes are read only when they
     * could match; those bytes are read again on every comparison.
     */
    private boolean arraysEqual(UniqueArray ua, JPrimitiveArray arr, byte[][] contents) {
        return ua.arrObj.getClazz() == arr.getClazz() && ua.arrObj.length == arr.length
                && DataUtils.arrayContentsEqual(ua.bytes(), contents);
    }

    private boolean arraysEqual(JPrimitiveArray arr, JPrimitiveArray arr2, byte[][] contents) {
        return arr.getClazz() == arr2.getClazz() && arr.length == arr2.length
                && DataUtils.arrayContentsEqual(arr.readBytes(), contents);
    }

    private static class UniqueArray {
        final int uniqueId;
        int nInstances;
        final JPrimitiveArray arrObj;
        UniqueArray next;

        UniqueArray(JPrimitiveArray arrObj, int uniqueId) {
            this.arrObj = arrObj;
            this.uniqueId = uniqueId;
        }

        byte[][] bytes() {
            return arrObj.readBytes();
        }
    }
}
