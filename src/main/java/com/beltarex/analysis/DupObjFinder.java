/*
 * Finds objects of the same class whose contents are equal, for one group of classes per finder,
 * and builds per-class duplicate statistics. Each object passed to add is hashed by its bytes. The
 * first object with a given hash is kept as a cheap candidate that maps the hash to an
 * object-table index. A second object with that hash moves the entry into a chain of UniqueObj
 * nodes, one per distinct content. Each class carries its finder and slot packed in
 * checkForDupsIdx, and a class is pruned once its overhead can no longer reach the threshold;
 * dupObjects turns the remaining chains into DupObject records, and sumOfDupObjects merges several
 * finders' results.
 */
package com.beltarex.analysis;

import com.beltarex.dump.objects.Heap;
import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.stats.ClassStats;
import com.beltarex.stats.DupObjStats;
import com.beltarex.stats.DupObject;
import com.beltarex.stats.HeapStats;
import com.beltarex.support.Hash;
import com.beltarex.util.Flags;
import com.beltarex.util.MiscUtils;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

abstract class DupObjFinder {
    /**
     * The class slot lives in the low 20 bits of checkForDupsIdx and the finder index sits above
     * them; finder 3, slot 5 gives 3 * 1048576 + 5 = 3145733.
     */
    private static final int FINDER_IDX_SHIFT = 20;
    /**
     * Low 20 bits set (1048575); masking recovers the slot, so slots at or above 1048576 would
     * spill into the finder bits.
     */
    private static final int CLZ_IDX_MASK = (1 << FINDER_IDX_SHIFT) - 1;
    private final JClass[] classesToCheckForDups;
    private final HeapStats hs;
    private final Heap heap;
    private final long threshold;
    private final Flags flags;
    private final int finderIdx;
    private final int nClasses;

    /**
     * Per class slot: hash to the head of a chain of distinct contents sharing that hash, each
     * with its instance count; set to null when the class is pruned.
     */
    private final Int2ObjectOpenHashMap<UniqueObj>[] dupAndSuspiciousObjMaps;
    /**
     * Per class slot: hash to the object-table index of the only object seen so far with that
     * hash; a get result of 0 means no candidate.
     */
    private final Int2IntOpenHashMap[] candidateObjMaps;
    /**
     * Objects of each class not yet passed to add: starts at the class's instance count and goes
     * down by one per add.
     */
    protected final int[] numUnprocessedObjs;
    protected final int[] numDupObjs;
    /**
     * Per class slot, the summed size of every instance beyond the first of each content; add
     * compares it with threshold for pruning, and dupObjects compares it with the minimum reported
     * size.
     */
    protected final long[] dupObjOvhd;
    /**
     * Candidates discarded when a candidate map was replaced; dupObjects still includes them in
     * the candidate total.
     */
    protected final int[] nDroppedCandidateObjs;
    /**
     * Incremented atomically, so ids stay distinct even when several finders are given the same
     * counter.
     */
    private final AtomicInteger currentId;
    private final DupObjCreator dupObjCreator;

    /**
     * Gives each class its packed finder/slot index and empty maps; this overwrites any earlier
     * checkForDupsIdx, so a class given to two finders ends up belonging to the one built last.
     */
    protected DupObjFinder(JClass[] classesToCheckForDups, HeapStats s, long threshold, Flags flags, int finderIdx, AtomicInteger currentId, DupObjCreator dupObjCreator) {
        this.classesToCheckForDups = classesToCheckForDups;
        this.hs = s;
        this.heap = hs.heap;
        this.threshold = threshold;
        this.flags = flags;
        this.finderIdx = finderIdx;
        this.currentId = currentId;
        this.dupObjCreator = dupObjCreator;
        this.nClasses = classesToCheckForDups.length;
        dupAndSuspiciousObjMaps = new Int2ObjectOpenHashMap[nClasses];
        candidateObjMaps = new Int2IntOpenHashMap[nClasses];
        numUnprocessedObjs = new int[nClasses];
        numDupObjs = new int[nClasses];
        dupObjOvhd = new long[nClasses];
        nDroppedCandidateObjs = new int[nClasses];
        for (int i = 0; i < nClasses; i++) {
            ClassStats cs = classesToCheckForDups[i].getClassStats();
            cs.checkForDupsIdx = (finderIdx << FINDER_IDX_SHIFT) + i;
            dupAndSuspiciousObjMaps[i] = new Int2ObjectOpenHashMap<>();
            candidateObjMaps[i] = new Int2IntOpenHashMap();
            numUnprocessedObjs[i] = cs.numInstances;
        }
    }

    /**
     * Builds the report record for one distinct content from its representative's object-table
     * index, instance count, overhead and shared id.
     */
    @FunctionalInterface
    interface DupObjCreator {
        DupObject create(int idxInObjTable, int nInstances, long totalObjOvhd, int uniqueId);
    }

    /**
     * Integer division: totals of 250 bytes give 2.
     */
    protected static long calcOnePercOfEstimatedHeapSize(HeapStats hs) {
        return (hs.totalInstSize + hs.totalUnalignedObjArrSize + hs.totalUnalignedPrimitiveArrSize) / 100;
    }

    /**
     * True only for a valid class that is not yet pruned (pruning sets the index to -1) and whose
     * high bits name this finder; add relies on this check, because a pruned class has null maps
     * and its masked -1 index is slot 1048575.
     */
    boolean shouldBeCheckedByThis(JClass clz) {
        if (!isValidClazz(clz))
            return false;
        int idx = clz.getClassStats().checkForDupsIdx;
        if (idx < 0) {
            return false;
        }
        int finderIdx = idx >> FINDER_IDX_SHIFT;
        return finderIdx == this.finderIdx;
    }

    protected abstract boolean isValidClazz(JClass clz);

    void add(JLazyReadObject obj) {
        JClass clz = obj.getClazz();
        int idx = clz.getClassStats().checkForDupsIdx & CLZ_IDX_MASK;
        Int2ObjectOpenHashMap<UniqueObj> dupAndSuspiciousObjMap = dupAndSuspiciousObjMaps[idx];
        Int2IntOpenHashMap candidateMap = candidateObjMaps[idx];
        Object contents = obj.readBytes();
        int hash = Hash.oneOrTwoDimByteArrayHashCode(contents);
        // Lookup is by hash alone; objectsEqual confirms equal contents below before anything is
        // counted as a duplicate.
        int hashMapIdx = candidateMap.get(hash);

        UniqueObj uo = null;
        // No candidate with this hash: either a new hash, one already moved into the chain map, or
        // a dropped candidate.
        if (hashMapIdx == 0) {
            uo = dupAndSuspiciousObjMap.get(hash);
            if (uo == null) {
                // The first object with this hash gets a fresh id and becomes the candidate.
                obj.setInternalId(currentId.incrementAndGet());
                try {
                    candidateMap.put(hash, obj.idxInObjTable);
                } catch (IllegalArgumentException ex) {
                    // the candidate map cannot grow any further; count its entries as dropped and start over
                    nDroppedCandidateObjs[idx] += candidateMap.size();
                    // Objects dropped with the old map can no longer be matched, so a later equal
                    // object starts a new candidate with a new id.
                    candidateMap = new Int2IntOpenHashMap(64000);
                    candidateObjMaps[idx] = candidateMap;
                    candidateMap.put(hash, obj.idxInObjTable);
                }
            } else {
                UniqueObj prev = null;
                // Walks the chain looking for equal contents; when the walk runs off the end, prev
                // holds the tail, and it is non-null because the head was non-null.
                for (; uo != null && !objectsEqual(uo, contents); uo = uo.next) {
                    prev = uo;
                }
                if (uo == null) {
                    // New distinct content under this hash: it is appended at the tail with a
                    // fresh id, and its count goes from 0 to 1 on the next line.
                    uo = new UniqueObj(obj, currentId.incrementAndGet());
                    prev.next = uo;
                }
                uo.nInstances++;
                obj.setInternalId(uo.uniqueId);
            }
        } else {
            // The hash moves from the candidate map to the chain map, so later objects with it
            // take the branch above.
            candidateMap.remove(hash);
            // the candidate becomes a duplicate object, we add both objects in the
            // non-candidate map
            JLazyReadObject candidate = heap.getObjectForObjTableIdx(hashMapIdx);
            if (objectsEqual(candidate, contents)) {
                int uniqueId = candidate.getInternalId();
                obj.setInternalId(uniqueId);
                // Equal to the candidate: both objects share the candidate's id, and the node
                // holds the current object with count 2.
                uo = new UniqueObj(obj, uniqueId);
                uo.nInstances = 2;
                dupAndSuspiciousObjMap.put(hash, uo);
            } else {
                // Only the hash collided: the candidate becomes the chain head and the current
                // object a second node, each with count 1, so no overhead is added below.
                uo = new UniqueObj(candidate, candidate.getInternalId());
                uo.nInstances++;
                dupAndSuspiciousObjMap.put(hash, uo);

                UniqueObj duplicatedUo = new UniqueObj(obj, currentId.incrementAndGet());
                obj.setInternalId(duplicatedUo.uniqueId);
                duplicatedUo.nInstances++;
                uo.next = duplicatedUo;
            }
        }
        // Each instance past the first is counted at its own size, which for an array includes its
        // elements, so the first duplicate pair adds one size, not two.
        if (uo != null && uo.nInstances > 1) {
            numDupObjs[idx]++;
            dupObjOvhd[idx] += obj.getSize();
        }
        numUnprocessedObjs[idx]--;
        // Prunes when even the largest overhead still possible cannot reach threshold: 40 bytes
        // counted plus 100 possible is 140, below a threshold of 200, so the class loses its maps
        // and is marked -1 under the class lock.
        if (dupObjOvhd[idx] + remainingBiggestPossibleOvhdForClazz(clz, idx, obj)  < threshold) {
            dupAndSuspiciousObjMaps[idx] = null;
            candidateObjMaps[idx] = null;
            synchronized (clz) {
                clz.getClassStats().checkForDupsIdx = -1;
            }
        }
    }

    /**
     * Reports only classes that were not pruned and whose overhead reaches the common minimum
     * size; returns null when the total overhead of those classes is 0.
     */
    DupObjStats dupObjects() {
        List<DupObjStats.DupObjType> typeList = new ArrayList<>(nClasses);
        List<DupObject> dupObjs = new ArrayList<>(100);
        int totalInfo = 0;
        long totalOvhd = 0;
        int nCandidateObjs = 0;
        long minReportedSizeCommon = flags.getMinReportedSizeCommon(hs.totalUsedHeapSize());
        for (int i = 0; i < nClasses; i++) {
            Int2ObjectOpenHashMap<UniqueObj> dupAndSuspiciousObjMap = dupAndSuspiciousObjMaps[i];
            if (dupAndSuspiciousObjMap == null)
                continue;
            long ovhd = dupObjOvhd[i];
            if (ovhd < minReportedSizeCommon)
                continue;
            JClass clz = classesToCheckForDups[i];
            totalInfo += clz.getClassStats().numInstances;
            totalOvhd += ovhd;
            // A class's candidate count covers live candidates, dropped ones and every chain node
            // counted in the loop below.
            int nClassCandidateObjs = candidateObjMaps[i].size() + nDroppedCandidateObjs[i];
            nCandidateObjs += nClassCandidateObjs;
            for (UniqueObj uo : dupAndSuspiciousObjMap.values()) {
                while (uo != null) {
                    nClassCandidateObjs++;
                    nCandidateObjs++;
                    if (uo.nInstances > 1) {
                        // Each instance past the first counts at full size: size 24 with 4
                        // instances gives 72.
                        long totalObjOvhd = uo.jObj.getSize() * (uo.nInstances - 1);
                        DupObject dupObj = dupObjCreator.create(uo.jObj.idxInObjTable, uo.nInstances, totalObjOvhd, uo.uniqueId);
                        dupObjs.add(dupObj);
                    }
                    uo = uo.next;
                }
            }
            typeList.add(new DupObjStats.DupObjType(classesToCheckForDups[i], nClassCandidateObjs, ovhd));
        }
        if (totalOvhd == 0)
            return null;
        else
            return new DupObjStats(totalInfo, nCandidateObjs, totalOvhd, typeList, dupObjs);
    }

    /**
     * Merges each finder's stats and skips nulls; the result is null when every finder returned
     * null or none were given.
     */
    static DupObjStats sumOfDupObjects(DupObjFinder[] finders) {
        DupObjStats s = null;
        for (DupObjFinder finder : finders) {
            DupObjStats a = finder.dupObjects();
            if (s == null)
                s = a;
            else if (a != null)
                s = s.add(a);
        }
        return s;
    }

    /**
     * Chain node for one distinct content within a hash; jObj is the representative whose size and
     * table index are reported, and uniqueId is shared by every instance with that content.
     */
    static class UniqueObj {
        final int uniqueId;
        int nInstances;
        final JLazyReadObject jObj;
        UniqueObj next;

        UniqueObj(JLazyReadObject jObj, int uniqueId) {
            this.jObj = jObj;
            this.uniqueId = uniqueId;
        }
    }

    /**
     * Splits classes into at most numThreads groups, one per finder, balanced by instance count; a
     * single class comes back as one group.
     */
    protected static JClass[][] divideIntoGroups(JClass[] jcs, int numThreads, long hprofFileSize, long hprofFileCacheSize) {
        if (jcs.length == 1)
            return new JClass[][] {jcs};
        int nGroups;
        // A non-positive numThreads means: choose from the CPU count, then adjust for the dump
        // file and cache sizes.
        if (numThreads <= 0) {
            numThreads = MiscUtils.getOptNumThreadsBasedOnNumCPUs();
            numThreads = MiscUtils.adjustNumScanThreadsForHprofCacheSize(numThreads, hprofFileSize, hprofFileCacheSize);
        }
        int nClasses = jcs.length;
        nGroups = Math.min(nClasses, numThreads);
        MiscUtils.debug("Finding dup objs: nClasses = " + nClasses + ", nThreads = " + numThreads + ", nGroups = " + nGroups);
        ArrayList<JClass> [] arrLists = new ArrayList[nGroups];
        for (int i = 0; i < nGroups; i++) {
            arrLists[i] = new ArrayList<>();
        }
        // Sorts the caller's array in place by ascending instance count, then deals classes
        // round-robin: 5 classes over 2 groups put the 1st, 3rd and 5th smallest in group 0 and
        // the 2nd and 4th in group 1.
        Arrays.sort(jcs, (a, b) -> a.getClassStats().numInstances - b.getClassStats().numInstances);
        int idx = 0;
        for (JClass jc : jcs) {
            arrLists[idx % nGroups].add(jc);
            idx++;
        }
        JClass[][] groups = new JClass[nGroups][];
        for (int i = 0; i < nGroups; i++) {
            groups[i] = arrLists[i].toArray(new JClass[arrLists[i].size()]);
        }
        return groups;
    }

    protected abstract boolean objectsEqual(UniqueObj uo, Object contents);

    protected abstract boolean objectsEqual(JLazyReadObject o, Object contents);

    /**
     * Upper bound on the overhead the class can still add after lastObj; add prunes the class once
     * dupObjOvhd plus this bound falls below threshold.
     */
    protected abstract long remainingBiggestPossibleOvhdForClazz(JClass clz, int idx, JLazyReadObject lastObj);
}
