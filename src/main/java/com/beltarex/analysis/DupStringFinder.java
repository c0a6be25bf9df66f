/*
 * Finds strings with equal characters and estimates the memory their copies take, counting String
 * instances and distinct backing arrays. Each string's chars are hashed, and the first string with
 * a hash is kept only as a candidate index. A second string with that hash moves the entry into a
 * map keyed by the actual text, so hash collisions become separate entries rather than chains.
 * Backing arrays are marked visited when recorded, so an array shared by several strings is
 * attributed once; dupStrings turns texts seen more than once into sorted DupObject.String
 * records.
 */
package com.beltarex.analysis;

import com.beltarex.dump.objects.Heap;
import com.beltarex.dump.objects.JObject;
import com.beltarex.dump.objects.JPrimitiveArray;
import com.beltarex.dump.objects.StringReader;
import com.beltarex.stats.DupObject;
import com.beltarex.stats.DupStringStats;
import com.beltarex.stats.HeapStats;
import com.beltarex.support.Hash;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class DupStringFinder
{
    private final HeapStats hs;
    private final Heap heap;
    private final int stringInstShallowSize;
    private final StringReader stringReader;
    /**
     * Text to its aggregate; keyed by content, so equal strings meet whatever their hash.
     */
    private final Map<String, UniqueString> dupAndSuspiciousStrings;
    /**
     * Hash of the chars to the object-table index of the only string seen with it; a get result of
     * 0 means absent.
     */
    private final Int2IntOpenHashMap candidateStrings;
    private int nTotalStrings;
    private int nBackingCharArrays;
    /**
     * A plain counter starting at 1, not shared with other finders.
     */
    private int currentId = 1;

    DupStringFinder(HeapStats hs) {
        this.hs = hs;
        this.heap = hs.heap;
        this.stringInstShallowSize = heap.javaLangStringClass.instanceSize;
        this.stringReader = heap.stringReader;
        dupAndSuspiciousStrings = new Object2ObjectOpenHashMap<>((int) (heap.totalNumObjects / 128));
        candidateStrings = new Int2IntOpenHashMap((int) (heap.totalNumObjects / 128));
        candidateStrings.defaultReturnValue(0);
    }

    void add(JObject object) {
        // Counted before the null check, so strings without a value still appear in the total.
        nTotalStrings++;

        StringReader.JString jstr = stringReader.readJString(object);
        if (jstr.value == null)
            return;
        JPrimitiveArray backingArr = jstr.backingArr;
        // Read before recordBackingArr can mark the array, so it tells whether an earlier string
        // already recorded it.
        boolean backingArrNotVisited = backingArr.isVisitedAsImpl() == false;

        char[] value = jstr.value;
        // For this format, a value with any char above 255 adds its full length to the heap-wide
        // count.
        if (stringReader.formatJdk8Minus) {
            boolean nonAscii = false;
            for (char ch : value) {
                nonAscii = ch > 255;
                if (nonAscii)
                    break;
            }
            if (nonAscii) {
                hs.nonAsciiBackingCharNum += value.length;
            }
        }
        int hash = Hash.hashCode(value);
        int hashMapIdx = candidateStrings.get(hash);

        UniqueString us;
        if (hashMapIdx == 0) {
            // No candidate with this hash; the text may still have an entry from an earlier
            // promotion.
            us = dupAndSuspiciousStrings.get(new String(value));
            if (us == null) {
                // not present in any maps, put only in the candidate map
                object.setInternalId(currentId++);
                candidateStrings.put(hash, object.idxInObjTable);
            } else {
                us.nInstances++;
                object.setInternalId(us.uniqueId);
            }

            // With us null the array is only marked and counted; its size is added later only if
            // this string is promoted from candidate.
            if (backingArrNotVisited)
                recordBackingArr(backingArr, us, value);
        } else {
            candidateStrings.remove(hash);
            // the candidate becomes a duplicate object, we add both objects in the
            // non-candidate map
            JObject candidate = (JObject) heap.getObjectForObjTableIdx(hashMapIdx);
            StringReader.JString candidateJStr = stringReader.readJString(candidate);
            if (Arrays.equals(value, candidateJStr.value)) {
                // the candidate and the current object are identical
                int uniqueId = candidate.getInternalId();
                object.setInternalId(uniqueId);
                // The aggregate points at the candidate's table index and starts at 2 instances.
                us = new UniqueString(uniqueId, hashMapIdx);
                us.nInstances = 2;
                dupAndSuspiciousStrings.put(new String(value), us);

                JPrimitiveArray candBackingArr = candidateJStr.backingArr;
                long candidateBackingArrSize;
                us.nBackingArrs++;
                // A backing array used in full counts its whole size; otherwise only the used part
                // counts, so 10 chars of a larger array with 2-byte elements give 20 bytes.
                if (candBackingArr.length == value.length)
                    candidateBackingArrSize = candBackingArr.getSize();
                else
                    candidateBackingArrSize = candBackingArr.elementSize() * value.length;
                us.totalBackingArrSize += candidateBackingArrSize;

                if (backingArrNotVisited)
                    recordBackingArr(backingArr, us, value);
            } else {
                // the candidate and the current object are similar but not equal
                us = new UniqueString(candidate.getInternalId(), candidate.idxInObjTable);
                us.nInstances++;
                dupAndSuspiciousStrings.put(new String(candidateJStr.value), us);

                JPrimitiveArray candBackingArr = candidateJStr.backingArr;
                long candidateBackingArrSize;
                us.nBackingArrs++;
                if (candBackingArr.length == candidateJStr.value.length)
                    candidateBackingArrSize = candBackingArr.getSize();
                else
                    candidateBackingArrSize = candBackingArr.elementSize() * candidateJStr.value.length;
                us.totalBackingArrSize += candidateBackingArrSize;

                String currStr = new String(value);
                UniqueString currUs = dupAndSuspiciousStrings.get(currStr);
                if (currUs == null) {
                    int id = currentId++;
                    object.setInternalId(id);
                    currUs = new UniqueString(id, object.idxInObjTable);
                    dupAndSuspiciousStrings.put(currStr, currUs);
                } else {
                    object.setInternalId(currUs.uniqueId);
                }
                currUs.nInstances++;

                if (backingArrNotVisited)
                    recordBackingArr(backingArr, currUs, value);
            }
        }
    }

    /**
     * Marks the array visited and counts it; when us is given, adds its size by the same
     * full-or-used-part rule used for promoted candidates.
     */
    private void recordBackingArr(JPrimitiveArray backingArr, UniqueString us, char[] value) {
        backingArr.setVisitedAsImpl();
        nBackingCharArrays++;
        if (us != null) {
            long backingArrSize;
            us.nBackingArrs++;
            if (backingArr.length == value.length) {
                backingArrSize = backingArr.getSize();
                us.totalBackingArrSize += backingArrSize;
            } else {
                backingArrSize = backingArr.elementSize() * value.length;
                us.totalBackingArrSize += backingArrSize;
            }
        }
    }

    /**
     * Overhead per text is the shallow size of each extra String plus the average backing size for
     * each extra backing array: 3 instances of shallow size 24 with 2 backing arrays totalling 80
     * bytes give 48 + 40 = 88.
     */
    synchronized DupStringStats dupStrings() {
        List<DupObject.String> duplicateStrings = new ArrayList<>(dupAndSuspiciousStrings.size() / 20);
        long totalOvhd = 0;

        for (UniqueString us : dupAndSuspiciousStrings.values()) {
            if (us.nInstances > 1) {
                long ovhd;
                ovhd = (us.nInstances - 1) * stringInstShallowSize;
                if (us.nBackingArrs > 1)
                    ovhd += (us.totalBackingArrSize / us.nBackingArrs) * (us.nBackingArrs - 1);
                totalOvhd += ovhd;
                DupObject.String dupStr = new DupObject.String(us.idxInObjTable,
                        us.nInstances,
                        us.nBackingArrs,
                        ovhd,
                        us.uniqueId);
                duplicateStrings.add(dupStr);
            }
        }

        Collections.sort(duplicateStrings, (a, b) -> Long.signum(b.ovhd - a.ovhd));
        // The candidate total counts promoted texts plus strings still waiting as candidates.
        return new DupStringStats(nTotalStrings, dupAndSuspiciousStrings.size() + candidateStrings.size(),
                nBackingCharArrays,
                totalOvhd, duplicateStrings);
    }

    /**
     * Aggregate for one text; nBackingArrs can be lower than nInstances when strings share an
     * array.
     */
    static class UniqueString {
        final int uniqueId;
        final int idxInObjTable;
        int nInstances;
        int nBackingArrs;
        long totalBackingArrSize;

        UniqueString(int uniqueId, int idxInObjTable) {
            this.uniqueId = uniqueId;
            this.idxInObjTable = idxInObjTable;
        }

        public String toString() {
            return "uniqueId = " + uniqueId + ", nObjs = " + nInstances +
                    ", nBackingArrs = " + nBackingArrs;
        }
    }
}
