/*
 * Collects duplicate String objects found under one aggregation parent, counting occurrences per
 * object table index and keeping running totals of objects, size and duplicate backing arrays.
 * addDupString accumulates while the heap is scanned, calculateSimilarity and mergeWith let
 * clusters be compared and combined, and toFinalCluster turns the counts into a FinalObjCluster
 * whose table lists the ten most frequent strings.
 */
package com.beltarex.stats.objclusters;

import com.beltarex.dump.objects.Heap;
import com.beltarex.stats.FinalObjCluster;
import com.beltarex.stats.HeapStats;
import com.beltarex.support.ObjTreeNode;
import com.beltarex.util.DataUtils;
import com.beltarex.util.JFormatter;
import com.beltarex.util.MemNumbers;
import com.beltarex.util.Refr;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * This represents a set of duplicate String objects that have the same object tree.
 */
public class DupStringCluster extends AccumulatingCluster
{
    /** Maps object table index to the number of occurrences of that object */
    private Int2IntOpenHashMap strObjTableIdxToNumInstances = new Int2IntOpenHashMap(5);

    /**
     * Number of added strings flagged as backing arrays; summed across merges.
     */
    private int numDupBackingArrays;

    public DupStringCluster(ObjTreeNode aggregationParent) { super(aggregationParent); }

    public void addDupString(int objTableIdx, long sizeOrOvhd, boolean isBackingArray)
    {
        // addTo adds 1 to the index's count, starting a new index from the map's default return
        // value (0 unless changed).
        strObjTableIdxToNumInstances.addTo(objTableIdx, 1);
        this.nObjs++;
        this.totalSizeOrOvhd += sizeOrOvhd;
        if (isBackingArray)
            numDupBackingArrays++;
    }

    @Override
    public FinalObjCluster toFinalCluster(MemNumbers numbers , List<FinalObjCluster> finalSummaryOfClusters,
                                          HeapStats st, JFormatter jf)
    {
        Heap heap = st.heap;
        // Share of all objects under the aggregation parent, truncated by the int cast: 37
        // duplicates out of 400 objects gives 9.
        int percentStrings = (int)(((double)nObjs * 100d) / aggrParent.getNumObjsForAllGens());
        String sizeInfo = jf.k(totalSizeOrOvhd) + ", " + jf.numInst(nObjs) + " / " + percentStrings + "% dup strings (" + jf.numInst(strObjTableIdxToNumInstances.size()) +
                " unique), " + jf.numInst(numDupBackingArrays) + " dup backing arrays:\n";

        // Sort the strings and generate the object table indexes first
        @SuppressWarnings("unchecked")
        Int2IntMap.Entry[] sortedEntries = strObjTableIdxToNumInstances.int2IntEntrySet().toArray(new Int2IntMap.Entry[0]);
        // Descending by count, so the most frequent strings come first.
        Arrays.sort(sortedEntries, (e1, e2) -> (e2.getIntValue() - e1.getIntValue()));
        List<String[]> objDescs = null;
        int[] objectTableIndexes = null;
        // Caps the table at 10 rows, because each row needs its object fetched from the heap and
        // formatted.
        int numToProcess = Math.min(sortedEntries.length, 10);
        if (numToProcess > 0)
        {
            // If we're still here, we need to spend the time to convert to JObjects and format those.
            objectTableIndexes = new int[numToProcess];
            // The extra 2 slots hold the heading row and the optional trailing "more strings" row.
            objDescs = new ArrayList<>(numToProcess + 2);
            String[] headingRow = new String[]{"Num strings", "String value"};
            objDescs.add(headingRow);
            for (int i = 0; i < numToProcess; i++)
            {
                String[] row = new String[2];
                row[0] = jf.numInst(sortedEntries[i].getIntValue());
                int objTableIdx = sortedEntries[i].getIntKey();
                row[1] = st.objFmt.formatObject(heap.getObjectForObjTableIdx(objTableIdx), jf);
                objDescs.add(row);
                objectTableIndexes[i] = objTableIdx;
            }

            // For example, with 25 unique strings, 10 are listed and the note reports 15 more
            // unique ones, plus the sum of their counts as the remaining strings.
            if (numToProcess < sortedEntries.length) // add a message saying not all strings are listed
            {
                // Find the number of remaining unique strings
                int remainingUniqueSize = sortedEntries.length - numToProcess;
                int remainingStrings = 0;
                for (int i = numToProcess;  i < sortedEntries.length; i++)
                    remainingStrings += sortedEntries[i].getIntValue();
                String fmt = "\n." + "." + "." + " and " + jf.numInst(remainingStrings) +
                        " more strings, of which " + remainingUniqueSize + " are unique";
                // The note is a single-cell row, unlike the two-column rows above it.
                objDescs.add(new String[]{fmt});
            }
        }
        // When the map is empty, objDescs and objectTableIndexes stay null.
        return new FinalObjCluster(totalSizeOrOvhd, nObjs, sizeInfo, objDescs, aggrParent, finalSummaryOfClusters,
                objectTableIndexes);
    }

    @Override public boolean isMergeable() { return true; }

    @Override
    public void mergeWith(AccumulatingCluster otherClusterRaw)
    {
        // The cast assumes the caller only merges clusters of this same type.
        DupStringCluster otherCluster = (DupStringCluster)otherClusterRaw;
        super.doBaseMerge(otherCluster);
        numDupBackingArrays += otherCluster.numDupBackingArrays;
        // Cloning, rather than sharing, the other cluster's map keeps later updates to this
        // cluster from changing the other one.
        if (strObjTableIdxToNumInstances.isEmpty())
        {
            this.strObjTableIdxToNumInstances = otherCluster.strObjTableIdxToNumInstances.clone();
        }
        else
        {
            // The merge result is reassigned because the helper returns a map rather than filling
            // this one in place.
            strObjTableIdxToNumInstances = DataUtils.fastMergeObject2IntMaps(strObjTableIdxToNumInstances,
                    otherCluster.strObjTableIdxToNumInstances);
        }
    }

    @Override
    public int calculateSimilarity(AccumulatingCluster otherClusterRaw, HeapStats st, Refr refr)
    {
        DupStringCluster otherCluster = (DupStringCluster)otherClusterRaw;
        Int2IntOpenHashMap otherMap = otherCluster.strObjTableIdxToNumInstances;
        // A cluster holding a single distinct string scores 0 against one holding several, so it
        // is not merged into it.
        if (strObjTableIdxToNumInstances.size() == 1 && otherMap.size() > 1)
            return 0; // special case: Create a new cluster for this object

        int sum = 0;
        Iterator<Integer> iterator = strObjTableIdxToNumInstances.keySet().iterator();
        while (iterator.hasNext())
        {
            int otherKey = iterator.next();
            if (otherMap.containsKey(otherKey))
                sum += otherMap.get(otherKey);
        }
        // Percentage of the other cluster's objects whose index also appears here: this {A, B}
        // against other {A:3, C:1} with 4 objects gives 3*100/4 = 75.
        return (sum * 100) / otherCluster.nObjs;
    }

    @Override
    public DupStringCluster deepCloneForMerging()
    {
        // This clone will be used to combine with other DupStringCluster, but only to create a new instance
        DupStringCluster rv = new DupStringCluster(aggrParent);
        // Merging into a new, empty cluster copies this one's counts, including a clone of its
        // map.
        rv.mergeWith(this);
        return rv;
    }
}
