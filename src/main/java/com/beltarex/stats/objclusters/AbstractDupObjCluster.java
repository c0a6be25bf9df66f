/*
 * Collects duplicate objects that fall under one aggregation-tree node. Each added object raises
 * the instance count of its object table index, the object count, the summed overhead and the set
 * of classes seen. mergeWith combines these counts and sets, and calculateSimilarity scores how
 * many indices two clusters share. getObjCluster turns the counts into a report row listing the
 * ten most duplicated values. split breaks a cluster that spans several classes into one cluster
 * per class, built through the subclass's createCluster.
 */
package com.beltarex.stats.objclusters;

import com.beltarex.dump.objects.Heap;
import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.stats.FinalObjCluster;
import com.beltarex.stats.HeapStats;
import com.beltarex.support.ObjTreeNode;
import com.beltarex.util.DataUtils;
import com.beltarex.util.JFormatter;
import com.beltarex.util.MemNumbers;
import com.beltarex.util.Refr;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

abstract class AbstractDupObjCluster extends AccumulatingCluster {
  /**
   * addTo adds to the count already stored for an index, so repeated calls with one index raise
   * that index's instance count.
   */
  protected Int2IntOpenHashMap objTableIdxToNumInstances; // key is objTableIdx, value is num of instances
  /**
   * Class list indices of every added or merged object's class; split checks its size to decide
   * whether this cluster spans more than one class.
   */
  public IntOpenHashSet clzSet;

  protected AbstractDupObjCluster(ObjTreeNode aggrParent) {
    super(aggrParent);
    objTableIdxToNumInstances = new Int2IntOpenHashMap(5);
    clzSet = new IntOpenHashSet(4);
  }

  /**
   * The overhead is added exactly as the caller passes it, so the caller decides what each
   * duplicate costs.
   */
  public void addDupObject(int objTableIdx, JLazyReadObject obj, long sizeOverHead) {
    objTableIdxToNumInstances.addTo(objTableIdx, 1);
    nObjs++;
    totalSizeOrOvhd += sizeOverHead;
    clzSet.add(obj.getClazz().classListIdx);
  }

  @Override
  public boolean isMergeable() { return false;}

  @Override
  public void mergeWith(AccumulatingCluster el) {
    AbstractDupObjCluster dupObjCluster = (AbstractDupObjCluster) el;
    doBaseMerge(dupObjCluster);
    // An empty map is replaced by a clone of the other cluster's map, so later addTo calls here
    // leave the other cluster's map untouched; otherwise the two maps are combined through the
    // DataUtils helper.
    if (objTableIdxToNumInstances.isEmpty())
      objTableIdxToNumInstances = dupObjCluster.objTableIdxToNumInstances.clone();
    else
      objTableIdxToNumInstances = DataUtils.fastMergeObject2IntMaps(objTableIdxToNumInstances,
              dupObjCluster.objTableIdxToNumInstances);
    clzSet.addAll(dupObjCluster.clzSet);
  }

  @Override
  public int calculateSimilarity(AccumulatingCluster el, HeapStats heapStats, Refr metricRef) {
    Int2IntOpenHashMap om = ((AbstractDupObjCluster) el).objTableIdxToNumInstances;
    int ovlCount = 0;
    for(int elObjTableIdx : objTableIdxToNumInstances.keySet())
      if (om.containsKey(elObjTableIdx))
        ovlCount++;
    // The percentage is relative to this cluster's key count only, so it is not symmetric: 2
    // shared keys give 50 against this side's 4 keys, but 100 from a 2-key side.
    return ovlCount * 100 / objTableIdxToNumInstances.size();
  }

  protected FinalObjCluster getObjCluster(HeapStats heapStats, MemNumbers numbers, JFormatter fmt, List<FinalObjCluster> liveSubObjs,
                                          String clusterKindForPrinting) {
    Heap heap = heapStats.heap;
    // This is the share of the node's objects, over all generations, that are duplicates here,
    // truncated to a whole percent.
    int perc = (int) ((nObjs * 100.0) / aggrParent.getNumObjsForAllGens());
    // toArray allocates a larger array when the set has more than one entry. The header's class
    // name comes from the object at the first entry's index.
    Int2IntMap.Entry dups[] = objTableIdxToNumInstances.int2IntEntrySet().toArray(new Int2IntMap.Entry[1]);
    String clazzName = fmt.clsName(heap.getObjectForObjTableIdx(dups[0].getIntKey()).getClazz().humanFriendlyName);
    String finalHeaderStr = fmt.k(totalSizeOrOvhd) + ": " + clazzName + ": " + fmt.numInst(nObjs) +
            " / " + perc + "% dup " + clusterKindForPrinting +
            " (" + fmt.numInst(objTableIdxToNumInstances.size()) + " unique)\n";
    // Sorts by instance count, largest first, so the most duplicated values are printed and the
    // rest are summarised.
    Arrays.sort(dups, (o1, o2) -> o2.getIntValue() - o1.getIntValue());

    // shorten the list of examples printed -- we don't want too many
    ArrayList<String[]> lines = null;
    final int MAX_DUPS_TO_PRINT = 10;
    int n = Math.min(dups.length, MAX_DUPS_TO_PRINT);
    if (n > 0) {
      lines = new ArrayList<>();

      String heading[] = {"Num objects", "Object value"};
      lines.add(heading);

      int finalIndices[] = new int[n];
      for(int i = 0; i < n; i++)
        finalIndices[i] = dups[i].getIntKey();
      // Row i + 1 of the sample matches index i, so row 0 is skipped; when the sample is empty,
      // each object is formatted on its own.
      ArrayList<String[]> objSample = heapStats.objFmt.formatObjSample(finalIndices, fmt, "", true);

      for (int i = 0; i < n; i++) {
        String s = objSample.isEmpty() ?
                heapStats.objFmt.formatObject(heapStats.heap.getObjectForObjTableIdx(finalIndices[i]), fmt) :
                objSample.get(i + 1)[0];
        String[] line = { fmt.numInst(dups[i].getIntValue()), s };
        lines.add(line);
      }

      // For example, with 25 entries and 10 printed, 15 unique values remain, and their instance
      // counts summed give the "more" figure.
      if (n < dups.length) {
        int numTotalTruncatedDups = dups.length - n;
        int numTruncatedObjects = 0;
        for (int i = n; i < dups.length; i++)
          numTruncatedObjects += dups[i].getIntValue();
        String truncatedDupsLine = "\n... and " + fmt.numInst(numTruncatedObjects) + " more " + clusterKindForPrinting +
                ", of which " + numTotalTruncatedDups + " are unique";
        lines.add(new String[] {truncatedDupsLine});
      }
    }
    // lines stays null when there are no entries to print.
    return new FinalObjCluster(totalSizeOrOvhd, nObjs, finalHeaderStr, lines, aggrParent, liveSubObjs, null);
  }

  @Override
  public List<AccumulatingCluster> split(HeapStats heapStats) {
    // A null result tells splitClustersWherePossible to keep this cluster unchanged.
    if (clzSet.size() == 1)
      return null; // nothing to split

    // first, group objects by classes
    Int2ObjectOpenHashMap<AccumulatingCluster> clzToClusterMap = new Int2ObjectOpenHashMap<>();
    for(int clzIdx : clzSet)
      clzToClusterMap.put(clzIdx, createCluster(aggrParent));

    Int2IntOpenHashMap.FastEntrySet me = objTableIdxToNumInstances.int2IntEntrySet();
    for (ObjectIterator<Int2IntMap.Entry> it = me.fastIterator(); it.hasNext();) {
      Int2IntMap.Entry e = it.next();
      int firstObjTableIdx = e.getIntKey();
      JLazyReadObject obj = heapStats.heap.getObjectForObjTableIdx(firstObjTableIdx);
      int numDups = e.getIntValue();
      // Each index goes to the new cluster for its object's class. clzSet holds a class for every
      // added or merged object, so a cluster exists for each class.
      AbstractDupObjCluster dc = (AbstractDupObjCluster) clzToClusterMap.get(obj.getClazz().classListIdx);
      dc.objTableIdxToNumInstances.addTo(firstObjTableIdx, numDups);
      dc.nObjs += numDups;
      // The overhead is rebuilt as the object size times the count minus one; for example, 4
      // copies of a 24-byte object give 72.
      dc.totalSizeOrOvhd += obj.getSize() * (numDups - 1);
    }

    List<AccumulatingCluster> elOCList = new ArrayList<>(clzToClusterMap.values());
    elOCList.forEach(el -> el.aggrParent = aggrParent);
    return elOCList;
  }

  /**
   * Returns an empty cluster of the subclass's own kind for split to fill.
   */
  protected abstract AbstractDupObjCluster createCluster(ObjTreeNode aggrParent);
}
