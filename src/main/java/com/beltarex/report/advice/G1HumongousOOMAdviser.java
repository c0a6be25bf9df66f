/*
 * Decides whether a heap dump looks like an OutOfMemoryError made worse by G1 humongous
 * allocations and, if so, prints an HTML explanation through the inherited output b and formatter
 * f. generateAdvice runs a chain of early-return checks: enough humongous objects by count and
 * size, enough garbage overall, and an unreachable root among the aggregated roots. Only after all
 * of these pass does it look for garbage int arrays to build an optional extra paragraph, then it
 * prints everything in one call.
 */
package com.beltarex.report.advice;

import com.beltarex.report.ElementFormatter;
import com.beltarex.stats.HeapStats;
import com.beltarex.stats.HumongousObjStats;
import com.beltarex.support.JTypes;
import com.beltarex.support.ObjTreeNode;
import com.beltarex.util.Flags;

public class G1HumongousOOMAdviser extends Adviser {
  public G1HumongousOOMAdviser(HeapStats heapStats, ElementFormatter formatter, long minReportedSize, Flags flags) {
    // Passes null for the cluster bundle, which generateAdvice never reads, along with two
    // alternative headline strings.
    super(heapStats, null, formatter, minReportedSize, "", flags,
        "Preventable problem found: OutOfMemoryError likely exacerbated by G1 Garbage Collector",
        "Preventable problem found: OutOfMemoryError");
  }

  @Override
  protected void generateAdvice() {
    // All three limits must hold: at least 40 MiB in total, at least 40 objects, and a total of at
    // least five times twoPercOfUsedHeap. For example, with twoPercOfUsedHeap at 10 MiB, 60
    // humongous objects totalling 45 MiB still fail the last test, which needs 50 MiB.
    HumongousObjStats humongousStats = hs.humongousObjs();

    // Check if OOM cause may be G1 Humongous objects
    if (humongousStats.totalSize < 40L * 1024 * 1024
        || humongousStats.nObjs < 40
        || humongousStats.totalSize < 5 * twoPercOfUsedHeap) return;

    // Garbage must reach four times twoPercOfUsedHeap, so at 10 MiB the dump needs at least 40 MiB
    // of garbage.
    long totalGarbageSize = hs.totalGarbageObjSize();
    // Check if this dump is likely to come from a OOMed application.
    // If too little garbage, reject it.
    if ((totalGarbageSize < 4 * twoPercOfUsedHeap)) return;

    // Find the garbage tree
    ObjTreeNode.GCRootUnreachable unreachableTree = null;
    // Takes the first unreachable root in sortedAggrRoots order. Without one there is no garbage
    // tree to inspect, and no advice is printed even though the garbage size check passed.
    for (ObjTreeNode.GCRoot root : hs.sortedAggrRoots)
      if (root instanceof ObjTreeNode.GCRootUnreachable) {
        unreachableTree = (ObjTreeNode.GCRootUnreachable) root;
        break;
      }

    if (unreachableTree == null) return;

    long intArrGarbageSize = 0;
    int nIntArrGarbageObjs = 0;

    // Find the garbage "int[]" tree
    for (ObjTreeNode child : unreachableTree.getChildren())
      if (child instanceof ObjTreeNode.Leaf && child.clazz.primitiveArrSigId == JTypes.PRIM_SIG_ID_INT) {
        // Only the first int[] leaf is read, and its retained size and count over all generations
        // feed the extra paragraph. int[] nodes that are not leaves are ignored.
        intArrGarbageSize = child.getRetainedMemForAllGens();
        nIntArrGarbageObjs = child.getNumObjsForAllGens();
        break;
      }

    // Stays empty when no garbage int[] leaf was found, so the printed text simply lacks that
    // paragraph.
    String additionalAdvice = "";

    if (intArrGarbageSize > 0) {
      String clsInt = f.clsName("int[]");
      String size = fmtMem(intArrGarbageSize);

      // This is just an extra advice - we could be wrong, but it seems likely
      additionalAdvice =
          "The above theory is even more likely to be true because this dump contains" + "<br>\n" +
          nIntArrGarbageObjs + " of garbage " + clsInt + " arrays, that take " + size + "<br>\n" +
          "They are very likely generated not by your app, but by the JVM itself," + "<br>\n" +
          "to fill the void space in Humongous heap regions. Such arrays are called \"fillers\"." + "<br>\n";
    }

    // The whole report is one println of HTML text joined with <br> breaks, and additionalAdvice
    // sits just before the remedy paragraph.
    b.println(
        "TL;DR: your app crashed with " + f.code("OutOfMemoryError") + ", yet the heap is not full - it " + "<br>\n" +
        "contains quite some garbage: " + fmtMem(totalGarbageSize) + ". That's not normal." + "<br>\n" +
        "We believe that OutOfMemoryError happens (too early) due to the fact that you" + "<br>\n" +
        "use the G1 Garbage Collector, and your code allocates some big or very big objects," + "<br>\n" +
        "called " + f.link("https://www.oracle.com/technical-resources/articles/java/g1gc.html#:~:text=Humongous%20Objects%20and%20Humongous%20Allocations,generation%20into%20%22Humongous%20regions%22.&text=A%20full%20garbage%20collection%20cycle%20compacts%20Humongous%20objects%20in%20place.", "Humongous", true) + " in G1 GC terminology." + "<br>\n" +
        "<br>\n" +
        "In more details:" + "<br>\n" +
        "The G1 GC manages the heap by dividing it into a number of same-size regions." + "<br>\n" +
        "Any object that is bigger than half the region size is called <i>Humongous</i>, and" + "<br>\n" +
        "requires a special Humongous region. To accommodate a Humongous object bigger than" + "<br>\n" +
        "a single region, several regions need to be merged. All this slows down the GC." + "<br>\n" +
        "However, another problem with Humongous objects is that a single Humongous region" + "<br>\n" +
        "can contain only <i>one</i> Humongous object and nothing else. The remaining memory in" + "<br>\n" +
        "this region cannot be used by any other objects. This may result in a lot of memory wasted." + "<br>\n" +
        "As a result, an OutOfMemoryError may occur when used heap portion is much smaller" + "<br>\n" +
        "than the maximum heap size." + "<br>\n" +
        "<br>\n" +
        additionalAdvice + "<br>\n" +
        "To address this problem, follow the recommendations in " +
         f.link("https://dzone.com/articles/whats-wrong-with-big-objects-in-java", "this article", true) + "<br>\n" +
        "You may want to consider switching to a different GC, reconfiguring the G1 GC," + "<br>\n" +
        "increasing the heap or making the problematic objects (listed below) smaller," + "<br>\n" +
        "so that they are no longer treated as Humongous.");
  }
}
