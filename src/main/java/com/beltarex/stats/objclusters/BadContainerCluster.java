/*
 * Groups problem containers under one aggregation node, keeping metrics per container class and
 * problem in a ClassAndMetricList. toFinalCluster builds a header that lists, for each class,
 * every problem's object count, share of the node and overhead, and formats a sample of non-empty
 * containers. calculateSimilarity counts the class-and-problem entries two clusters share and adds
 * array length proximity and, for byte arrays, histogram similarity. split turns a non-live
 * cluster into one cluster per container class.
 */
package com.beltarex.stats.objclusters;

import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.dump.objects.ObjTable;
import com.beltarex.stats.ContainerClassAndProblem;
import com.beltarex.stats.FinalObjCluster;
import com.beltarex.stats.HeapStats;
import com.beltarex.stats.ProblemKind;
import com.beltarex.support.ObjTreeNode;
import com.beltarex.support.TextHisto;
import com.beltarex.util.JFormatter;
import com.beltarex.util.MemNumbers;
import com.beltarex.util.MutableInteger;
import com.beltarex.util.Refr;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class BadContainerCluster extends AccumulatingCluster {
  private final ClassAndMetricList classAndMetricsList;

  public BadContainerCluster(ObjTreeNode aggrParent) {
    super(aggrParent);
    classAndMetricsList = new ClassAndMetricList();
  }

  /**
   * Each container adds its overhead both to the cluster totals and to its class-and-problem
   * entry.
   */
  public void addBadContainer(JLazyReadObject obj, ProblemKind.BadContainer problem, long sizeOverhead) {
    totalSizeOrOvhd += sizeOverhead;
    nObjs++;
    classAndMetricsList.update(obj, problem, sizeOverhead);
  }

  @Override
  public FinalObjCluster toFinalCluster(MemNumbers mn, List<FinalObjCluster> liveSubObjs, HeapStats heapStats, JFormatter fmt) {
    StringBuilder finalHeaderStr = new StringBuilder(100).append(fmt.k(totalSizeOrOvhd)).append(": ");
    List<ContainerClassAndProblem> sortedEl = classAndMetricsList.asListSortedBySize();

    // Container class summary
    Stream<String> containerClassStream = sortedEl.stream().map(el -> el.clazz.name).distinct();

    IntArrayList nonEmptyObjectSampleList = new IntArrayList(40);

    // A mutable holder is used because the lambda below cannot assign to a local int.
    MutableInteger numDistinctContainerClasses = new MutableInteger();
    // distinct keeps encounter order, so classes appear in the order of their first entry in the
    // size-sorted list. For each class, the whole list is scanned to collect that class's entries
    // after one class-name prefix.
    containerClassStream.forEach(clzName -> {
      ++numDistinctContainerClasses.i;
      boolean firstProblem = true;
      for (ContainerClassAndProblem el : sortedEl) {
        if (!el.clazz.name.equals(clzName)) continue;
        int perc = (int) (el.nObjects * 100.0 / aggrParent.getNumObjsForAllGens());
        if (firstProblem) {
          finalHeaderStr.append(fmt.clsName(el.clazz.humanFriendlyName)).append(": ");
          firstProblem = false;
        }
        finalHeaderStr.append(fmt.numInst(el.nObjects)).append(" / ").append(perc).append("%");
        finalHeaderStr.append(" of ").append(el.problem).append(" ");
        finalHeaderStr.append(fmt.k(el.sizeOrOvhd)).append(", ");
        // Zero indices in an entry's sample are left out of the combined sample.
        int objs[] = el.getFinalObjSample();
        if (objs != null)
          for (int obj : objs)
            if (obj != 0)
              nonEmptyObjectSampleList.add(obj);
      }
    });
    finalHeaderStr.setLength(finalHeaderStr.length() - 2); // remove last comma and space

    // Object sample summary
    int[] nonEmptyObjectSample = nonEmptyObjectSampleList.size() > 0 ? nonEmptyObjectSampleList.toIntArray() : null;
    // The last flag is true only when every entry belongs to a single container class.
    ArrayList<String[]> lines = nonEmptyObjectSample != null ?
            heapStats.objFmt.formatObjSample(nonEmptyObjectSample, fmt, "Random sample of non-empty containers",
                    numDistinctContainerClasses.i == 1) :
            null;

    return new FinalObjCluster(totalSizeOrOvhd, nObjs, finalHeaderStr.toString(), lines, aggrParent, liveSubObjs, sortedEl);
  }

  @Override
  public boolean isMergeable() { return true; }

  @Override
  public void mergeWith(AccumulatingCluster el) {
    BadContainerCluster c = (BadContainerCluster) el;
    doBaseMerge(c);
    classAndMetricsList.mergeWith(c.classAndMetricsList);
  }

  @Override
  public int calculateSimilarity(AccumulatingCluster el, HeapStats heapStats, Refr metricRef) {
    ClassAndMetricList other = ((BadContainerCluster) el).classAndMetricsList;
    int matchingClasses = 0, sizeSimilarity = 0;
    ObjTable objTable = heapStats.heap.objTable;
    List<ContainerClassAndProblem> thisElList = classAndMetricsList.asList();
    for (ContainerClassAndProblem thisEl : thisElList) {
      // An entry matches when the other cluster has the same class and problem; each match adds to
      // the class share.
      ContainerClassAndProblem otherEl = other.findSameClassAndMetric(thisEl.clazz, thisEl.problem);
      if (otherEl != null) {
        matchingClasses++;
        // Only array classes whose problem is not length zero or one get the length comparison.
        if (!thisEl.problem.isLenZeroOrOne() && thisEl.clazz.isArray()) {
          int[] myObjSample = thisEl.getFinalObjSample();
          int[] otherObjSample = otherEl.getFinalObjSample();
          int sizeProx = TextHisto.calcNumberProximityInPercent(
                  TextHisto.calcAvgArrayLen(myObjSample, objTable),
                  TextHisto.calcAvgArrayLen(otherObjSample, objTable));
          sizeSimilarity += sizeProx;
          // The byte histogram is compared only when average lengths are at least 95 percent
          // close. The other side's histogram is taken from metricRef if already set, otherwise
          // built and stored there for later calls.
          if (sizeProx >= 95 && thisEl.clazz.humanFriendlyName.equals("byte[]")) {
            TextHisto myHisto = TextHisto.createFromPrimitiveArrays(myObjSample, objTable);
            TextHisto otherHisto;
            if (metricRef.ref != null)
              otherHisto = (TextHisto) metricRef.ref;
            else {
              otherHisto = TextHisto.createFromPrimitiveArrays(otherObjSample, objTable);
              metricRef.ref = otherHisto;
            }
            sizeSimilarity += otherHisto.calcSimilarityInPercent(myHisto);
          }
        }
      }
    }
    // The result can exceed 100. For example, 2 of 2 entries matched, with one byte[] entry at 97
    // proximity and 80 histogram similarity, gives 100 + 97 + 80 = 277.
    return matchingClasses * 100 / thisElList.size() + sizeSimilarity;
  }

  @Override
  public List<AccumulatingCluster> split(HeapStats heapStats) {
    // Live clusters are never split.
    if (isLive()) return null;
    List<ContainerClassAndProblem> sortedEl = classAndMetricsList.asListSortedBySize();
    String[] classes = sortedEl.stream().map(el -> el.clazz.name).distinct().toArray(String[]::new);
    if (classes.length == 1)
      return null; // nothing to split
    List<AccumulatingCluster> elocList = new ArrayList<>(classes.length);
    for(String clzName : classes) {
      // Each piece keeps this cluster's node and gets only the entries for its class name, with
      // their sizes and counts added.
      BadContainerCluster bc = new BadContainerCluster(aggrParent);
      elocList.add(bc);
      for (ContainerClassAndProblem el : sortedEl) {
        if (!el.clazz.name.equals(clzName)) continue;
        bc.classAndMetricsList.updateWithEl(el);
        bc.totalSizeOrOvhd += el.sizeOrOvhd;
        bc.nObjs += el.nObjects;
      }
    }
    return elocList;
  }

  @Override
  public BadContainerCluster deepCloneForMerging() {
    // Cloning is a merge into a fresh cluster, so the clone has its own ClassAndMetricList object.
    BadContainerCluster bc = new BadContainerCluster(aggrParent);
    bc.mergeWith(this);
    return bc;
  }
}
