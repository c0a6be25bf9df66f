/*
 * Detects oversized key arrays in Jetty's ArrayTernaryTrie objects and suggests a smaller header
 * cache size, together with the memory it would save. generateAdvice picks the expensive-field
 * cluster for the trie's _key field. It samples that cluster's arrays through the heap's object
 * table to find the shortest length and the largest number of filled slots, then derives a new
 * size from them. Each step can end the method early, and output is printed only when the
 * estimated saving reaches twoPercOfUsedHeap.
 */
package com.beltarex.report.advice;

import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.dump.objects.JObjectArray;
import com.beltarex.report.ElementFormatter;
import com.beltarex.stats.ContainerClassAndProblem;
import com.beltarex.stats.FinalObjCluster;
import com.beltarex.stats.FinalObjClusterBundle;
import com.beltarex.stats.HeapStats;
import com.beltarex.support.ObjTreeNode;
import com.beltarex.util.Flags;

import java.util.List;

// Reports underutilized arrays of Jetty's ArrayTernaryTrie (HTTP header cache)
public class JettyBuffersFixAdviser extends Adviser {
  public JettyBuffersFixAdviser(HeapStats heapStats, FinalObjClusterBundle clusters, ElementFormatter formatter,
                                long minReportedSize, Flags flags) {
    super(heapStats, clusters, formatter, minReportedSize, "arrays", flags,
        "Easy-to-fix problem found: underutilized Jetty HTTP Header Cache",
        "Easy-to-fix problem found: underutilized cache somewhere");
  }

  @Override
  protected void generateAdvice() {
    FinalObjCluster kc = null;

    // The first matching cluster wins, and clusters for other fields or classes are skipped.
    for (FinalObjCluster c: clusters.expensiveFields) {
      ObjTreeNode aggr = c.aggrParent;
      if (aggr instanceof ObjTreeNode.Field) {
        ObjTreeNode.Field aggrFld = (ObjTreeNode.Field) aggr;
        if (aggrFld.clazz.name.equals("org.eclipse.jetty.util.ArrayTernaryTrie") &&
            aggrFld.getField().name.equals("_key")) {
          kc = c;
          break;
        }
      }
    }
    if (kc == null) return;

    long totalSize = kc.totalSizeOrOvhd;
    if (totalSize < twoPercOfUsedHeap) return;

    int minOldN = Integer.MAX_VALUE;
    int oldMaxNonNullCount = 0;

    // kc.extra is cast unchecked to a list of ContainerClassAndProblem. A null sample is skipped,
    // and within a sample an id of 0 is treated as empty.
    for (ContainerClassAndProblem cp: (List<ContainerClassAndProblem>) kc.extra) {
      int oid[] = cp.getFinalObjSample();
      if (oid == null) continue;
      for (int o: oid) {
        if (o == 0) continue;
        // Only object arrays are measured, and zero-length arrays are left out so they cannot set
        // minOldN to 0.
        JLazyReadObject obj1 = hs.heap.getObjectForObjTableIdx(o);
        if (!(obj1 instanceof JObjectArray)) continue;
        JObjectArray arr = (JObjectArray) obj1;
        int len = arr.length;
        if (len > 0) {
          if (len < minOldN) minOldN = len;
          int nonNullElems = 0;
          // Each non-zero element id counts as one filled slot.
          for (int o1: arr.readElements())
            if (o1 != 0) nonNullElems++;
          if (nonNullElems > oldMaxNonNullCount) oldMaxNonNullCount = nonNullElems;
        }
      }
    }

    // No advice without a sampled array, or when the fullest sample is at least half full.
    if (minOldN == Integer.MAX_VALUE || oldMaxNonNullCount >= minOldN/2) return;

    // Let's allow for the new size of the key array to be 128 at minimum
    int minNewN = oldMaxNonNullCount * 2;
    // Any count of 63 or fewer filled slots is raised to the floor of 128. For example, with
    // minOldN 512 and a fullest sample holding 100 elements, 100 < 256 passes the check above and
    // minNewN becomes 200.
    if (minNewN < 128) minNewN = 128;
    // There is no saving when the new size meets or exceeds the shortest array. For example, with
    // minOldN 100 and fewer than 50 filled slots, the floor of 128 ends the method here.
    if (minNewN >= minOldN) return;

    // The product is computed in double rather than long, then truncated. Continuing the example
    // with totalSize 10,000,000: 10,000,000 × 312 / 512 = 6,093,750, which times four gives
    // 24,375,000.
    long savings = (long) ((double) totalSize * (minOldN - minNewN)  / minOldN);
    savings *= 4;
    if (savings < twoPercOfUsedHeap) return;

    String savingStr = fmtMem(savings);

    // minNewN is printed as the recommended headerCacheSize value, next to the estimated saving.
    b.println("We found a problem with objects managed by the Jetty framework."+ "<br>\n" +
        "If you fix it, you will save about " + savingStr + "<br>\n" +
        "<br>\n" +
        "To address this problem, you should set the" + "<br>\n" +
        f.code("httpConfig.headerCacheSize") + " Jetty property to the new value of " + f.bold(Integer.toString(minNewN)) + "<br>\n" +
        "<br>\n" +
        "In more details:" + "<br>\n" +
        "This problem is due to under-utilized arrays referenced by" + "<br>\n" +
        "instances of " + f.clsName("org.eclipse.jetty.util.ArrayTernaryTrie") + " class." + "<br>\n" +
        "These data structures are used to speed up parsing of HTTP headers." + "<br>\n" +
        "One such object is created per each Jetty-managed network connection," + "<br>\n" +
        "so the more connections you have, the more memory is wasted." + "<br>\n" +
        "<br>\n" +
        "The problematic arrays managed by " + f.clsName("org.eclipse.jetty.util.ArrayTernaryTrie") + " are:" + "<br>\n" +
        f.clsName("String[] ") + f.fieldName("_key") + ", " + f.clsName("Object[] ") + f.fieldName("_value") + ", " + f.clsName("char[] ") + f.fieldName("_tree") + "<br>\n" +
        "<br>\n" +
        "See " + f.link("https://www.eclipse.org/jetty/documentation/current/quick-start-configure.html", "An Introduction to Jetty Configuration", true) + " for more information about Jetty."
    );
  }
}
