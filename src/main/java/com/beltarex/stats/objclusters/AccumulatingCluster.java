/*
 * Base for clusters that gather objects under one aggregation-tree node, keeping a total size or
 * overhead and an object count. Subclasses define merging, similarity, splitting, cloning for
 * merges and conversion into a FinalObjCluster. splitClustersWherePossible runs split over a list
 * and puts each splittable cluster's pieces in its place.
 */
package com.beltarex.stats.objclusters;

import com.beltarex.stats.FinalObjCluster;
import com.beltarex.stats.HeapStats;
import com.beltarex.support.ObjTreeNode;
import com.beltarex.util.JFormatter;
import com.beltarex.util.MemNumbers;
import com.beltarex.util.Refr;

import java.util.ArrayList;
import java.util.List;

public abstract class AccumulatingCluster {
  // The node in the aggregation tree that corresponds to the cluster.
  public ObjTreeNode aggrParent;
  /**
   * Subclasses add to it as objects arrive, and doBaseMerge adds to it during merges; rank returns
   * it unless overridden.
   */
  protected long totalSizeOrOvhd;
  protected int nObjs;
  /**
   * Zero means the hash has not been computed yet. A computed hash of zero is therefore recomputed
   * on every call.
   */
  private int refChainHashCode;

  AccumulatingCluster(ObjTreeNode p) { this.aggrParent = p; }

  public final long getTotalSizeOrOvhd() {
    return totalSizeOrOvhd;
  }

  public long rank() { return totalSizeOrOvhd; }

  /**
   * Only a positive chain hash counts as live; zero or negative does not.
   */
  public boolean isLive() { return getRefChainHashCode() > 0; }

  public int getRefChainHashCode() {
    if (refChainHashCode == 0)
      refChainHashCode = aggrParent.calculateChainHashCode();
    return refChainHashCode;
  }

  public abstract FinalObjCluster toFinalCluster(MemNumbers mn, List<FinalObjCluster> liveSubClusters,
                                                 HeapStats heapStats, JFormatter fmt);

  public abstract boolean isMergeable();

  public abstract void mergeWith(AccumulatingCluster el);

  protected void doBaseMerge(AccumulatingCluster ac) {
    totalSizeOrOvhd += ac.totalSizeOrOvhd;
    nObjs += ac.nObjs;
  }

  public abstract int calculateSimilarity(AccumulatingCluster el, HeapStats heapStats, Refr metricRef);

  // null result means the cluster doesn't need split
  public List<AccumulatingCluster> split(HeapStats heapStats) { return null; }

  public abstract AccumulatingCluster deepCloneForMerging();

  /**
   * A new list is created only at the first split, and the clusters before that one are copied
   * into it. When no cluster splits, the input list itself is returned. The 1.1 factor only sets
   * the starting capacity to leave room for extra pieces.
   */
  public static List<AccumulatingCluster> splitClustersWherePossible(List<AccumulatingCluster> elist, HeapStats hs) {
    List<AccumulatingCluster> finalList = null;
    for (int outerIdx = 0; outerIdx < elist.size(); outerIdx++) {
      AccumulatingCluster outerAcCluster = elist.get(outerIdx);
      List<AccumulatingCluster> splitResult = outerAcCluster.split(hs);
      if (splitResult != null) {
        if (finalList == null) {
          finalList = new ArrayList<>((int) (elist.size() * 1.1));
          for (int i = 0; i < outerIdx; i++)
            finalList.add(elist.get(i));
        }
        finalList.addAll(splitResult);
      } else if (finalList != null)
        finalList.add(outerAcCluster);
    }
    return finalList != null ? finalList : elist;
  }
}
