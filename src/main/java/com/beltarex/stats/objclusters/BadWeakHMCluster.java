/*
 * Collects weak hash maps reported as bad under one aggregation node. It counts maps, overhead and
 * bad key-value pairs, and keeps a fixed-size random sample of key, value and reference-index
 * triples. toFinalCluster prints each sampled pair and how the key is reached from the value.
 * calculateSimilarity returns 100 only when each cluster's sample holds a single key class and a
 * single value class and both pairs match. This class rejects mergeWith; deepCloneForMerging
 * returns a Merging subclass that combines samples through ObjSampleMerger and reports those
 * instead.
 */
package com.beltarex.stats.objclusters;

import com.beltarex.dump.objects.Heap;
import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.ObjTable;
import com.beltarex.stats.FinalObjCluster;
import com.beltarex.stats.HeapStats;
import com.beltarex.support.ObjSampleMerger;
import com.beltarex.support.ObjTreeNode;
import com.beltarex.support.RandomSeries;
import com.beltarex.util.JFormatter;
import com.beltarex.util.MemNumbers;
import com.beltarex.util.Pair;
import com.beltarex.util.Refr;

import java.util.ArrayList;
import java.util.List;

public class BadWeakHMCluster extends AccumulatingCluster {
  /**
   * Three parallel arrays: slot j of each holds the key, value and reference index of one sampled
   * pair.
   */
  private final int[] keySample = new int[RandomSeries.STANDARD_SAMPLE_SIZE];
  private final int[] valSample = new int[RandomSeries.STANDARD_SAMPLE_SIZE];
  private final int[] vToKIdxSample = new int[RandomSeries.STANDARD_SAMPLE_SIZE];
  protected int totalNumBadKVPairs;
  /**
   * Counts every pair offered for sampling, chosen or not. It is passed to the sampling test, and
   * modulo the sample length it picks the slot, so later chosen pairs overwrite earlier ones.
   */
  private int nSampledKVPairs;

  public BadWeakHMCluster(ObjTreeNode aggrParent) {
    super(aggrParent);
  }

  /**
   * refsSample is read as consecutive triples of key, value and reference index, stopping at the
   * first zero key. i advances by one in the loop header and by two inside either branch, so it
   * moves three places per triple.
   */
  public void addBadWeakHM(int brokenValuesCount, int[] refsSample, long sizeOverhead) {
    nObjs += 1;
    totalSizeOrOvhd += sizeOverhead;
    totalNumBadKVPairs += brokenValuesCount;
    for (int i = 0; i < refsSample.length; i++) {
      if (refsSample[i] == 0) break;
      if (RandomSeries.shouldSampleStandard(nSampledKVPairs)) {
        int j = nSampledKVPairs % keySample.length;
        keySample[j] = refsSample[i++];
        valSample[j] = refsSample[i++];
        vToKIdxSample[j] = refsSample[i];
      } else
        i+=2;
      nSampledKVPairs++;
    }
  }

  @Override
  public FinalObjCluster toFinalCluster(MemNumbers mn, List<FinalObjCluster> liveSubObjs, HeapStats heapStats, JFormatter fmt) {
    ObjTable objTable = heapStats.heap.objTable;
    StringBuilder sb = new StringBuilder(100).append(fmt.k(totalSizeOrOvhd)).append(": ");
    sb.append(fmt.numInst(nObjs)).append(" bad maps, ");
    sb.append(fmt.numInst(totalNumBadKVPairs)).append(" bad key-value pairs");

    int objSamples[][] = getFinalObjSamples();
    // Triples are compacted before formatting, so that row i of each formatted list lines up with
    // triple i - 1; row 0 is skipped as the heading.
    removeZerosFromSamples(objSamples);
    ArrayList<String[]> keysLines = heapStats.objFmt.formatObjSample(objSamples[0], fmt, "", false);
    ArrayList<String[]> valuesLines = heapStats.objFmt.formatObjSample(objSamples[1], fmt, "", false);

    ArrayList<String[]> lines = new ArrayList<>();
    String heading[] = {"Random sample"};
    lines.add(heading);

    for(int i = 1; i < keysLines.size(); i++) {
      int refIdx = objSamples[2][i - 1];
      JClass valueClass = objTable.getClassOfObjAtIdx(objSamples[1][i - 1]);
      String referenceDesc;
      // A reference index of -1 means the key is the value itself. Otherwise it is an element
      // number for an array value, or a defined instance field index for any other value.
      if (refIdx == -1)
        referenceDesc = " same as value";
      else if (valueClass.isArray())
        referenceDesc = " referenced by value array element # " + refIdx;
      else
        referenceDesc = " referenced from value's field " + fmt.fieldName(valueClass.getDefinedInstanceField(refIdx).name);
      String text = "key: " + keysLines.get(i)[0] + referenceDesc + fmt.lineSep() +
              "value: " + valuesLines.get(i)[0];
      String line[] = {text};
      lines.add(line);
    }
    return new FinalObjCluster(totalSizeOrOvhd, nObjs, sb.toString(), lines, aggrParent, liveSubObjs, null);
  }

  @Override
  public boolean isMergeable() { return true; }

  @Override
  public int calculateSimilarity(AccumulatingCluster el, HeapStats heapStats, Refr metricRef) {
    BadWeakHMCluster other = (BadWeakHMCluster) el;
    // The heap is reached through the class of the aggregation node.
    Heap heap = aggrParent.clazz.heap;
    Pair<JClass, JClass> ourKVClasses = getKVClasses(this, heap);
    if (ourKVClasses == null)
      return 0;
    Pair<JClass, JClass> otherKVClasses = getKVClasses(other, heap);
    if (otherKVClasses == null)
      return 0;
    // Classes are compared by identity, not by name.
    if (ourKVClasses.el0 != otherKVClasses.el0 || ourKVClasses.el1 != otherKVClasses.el1)
      return 0;
    return 100;
  }

  @Override
  public BadWeakHMCluster deepCloneForMerging() {
    BadWeakHMCluster bc = new Merging(aggrParent);
    bc.mergeWith(this);
    return bc;
  }

  private Pair<JClass, JClass> getKVClasses(BadWeakHMCluster hmCluster, Heap heap) {
    int ourKeySample[] = hmCluster.keySample, ourValSample[] = hmCluster.valSample;
    // An empty first key slot means nothing was sampled. A mix of key classes or value classes
    // also yields null, and either case gives similarity 0.
    if (ourKeySample[0] == 0) {
      return null;
    }
    ObjTable objTable = heap.objTable;
    JClass ourKClass = objTable.getClassOfObjAtIdx(ourKeySample[0]);
    JClass ourVClass = objTable.getClassOfObjAtIdx(ourValSample[0]);
    for(int i = 1; i < ourKeySample.length; i++) {
      if (ourKeySample[i] == 0) break;
      JClass kClass = objTable.getClassOfObjAtIdx(ourKeySample[i]);
      if (kClass != ourKClass) {
        return null;
      }
      JClass vClass = objTable.getClassOfObjAtIdx(ourValSample[i]);
      if (vClass != ourVClass) {
        return null;
      }
    }
    return new Pair<>(ourKClass, ourVClass);
  }

  /**
   * Keeps the triples whose key is nonzero, moves them to the front in order, and zero-fills the
   * rest of all three arrays.
   */
  private void removeZerosFromSamples(int[][] objSamples) {
    int idx = 0, keys[] = objSamples[0];
    for(int i = 0; i < keys.length; i++) {
      if (keys[i] != 0) {
        keys[idx] = keys[i];
        objSamples[1][idx] = objSamples[1][i];
        objSamples[2][idx] = objSamples[2][i];
        idx++;
      }
    }
    for(int i = idx; i < keys.length; i++) {
      for(int j = 0; j < 3; j++)
        objSamples[j][i] = 0;
    }
  }

  @Override
  public void mergeWith(AccumulatingCluster el) { throw new UnsupportedOperationException(); }

  // overridden by Merging to return the merged samples
  protected int[][] getFinalObjSamples() {
    return new int[][]{keySample, valSample, vToKIdxSample};
  }

  /**
   * getFinalObjSamples here reports only the merger output, not the inherited sample arrays.
   */
  private static class Merging extends BadWeakHMCluster {
    private final ObjSampleMerger keySampleMerger, valSampleMerger, vToKIdxSampleMerger;

    Merging(ObjTreeNode aggrParent) {
      super(aggrParent);
      keySampleMerger = new ObjSampleMerger();
      valSampleMerger = new ObjSampleMerger();
      vToKIdxSampleMerger = new ObjSampleMerger();
    }

    @Override
    public void mergeWith(AccumulatingCluster el) {
      BadWeakHMCluster bc = (BadWeakHMCluster) el;
      // Each merger receives the source cluster's sample together with its map count.
      keySampleMerger.addSample(bc.keySample, bc.nObjs);
      valSampleMerger.addSample(bc.valSample, bc.nObjs);
      vToKIdxSampleMerger.addSample(bc.vToKIdxSample, bc.nObjs);
      doBaseMerge(bc);
      // totalNumBadKVPairs is not handled by doBaseMerge, so it is summed here.
      totalNumBadKVPairs += bc.totalNumBadKVPairs;
    }

    @Override
    protected int[][] getFinalObjSamples() {
      return new int[][] {keySampleMerger.getMergedSample(), valSampleMerger.getMergedSample(),
              vToKIdxSampleMerger.getMergedSample()};
    }
  }
}
