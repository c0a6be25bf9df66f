/*
 * Finds DirectByteBuffer reference-chain clusters that are garbage and, when their combined size
 * is large enough, prints an HTML advice block. generateAdvice classifies each cluster in
 * clusters.refChains by its aggregated parent node and collects the garbage ones. It then sums
 * their sizes and compares the sum with four times the inherited twoPercOfUsedHeap. Nothing is
 * printed when no cluster qualifies or when the sum is below that limit.
 */
package com.beltarex.report.advice;

import com.beltarex.report.ElementFormatter;
import com.beltarex.stats.FinalObjCluster;
import com.beltarex.stats.FinalObjClusterBundle;
import com.beltarex.stats.HeapStats;
import com.beltarex.support.ObjTreeNode;
import com.beltarex.util.Flags;

import java.util.ArrayList;
import java.util.List;

// Reports unreachable DirectByteBuffers that still hold off-heap memory
public class GarbageDBBsFixAdviser extends Adviser {
  public GarbageDBBsFixAdviser(HeapStats heapStats, FinalObjClusterBundle clusters, ElementFormatter formatter,
                               long minReportedSize, Flags flags) {
    super(heapStats, clusters, formatter, minReportedSize, "DirectByteBuffers", flags,
          "Easy-to-fix problem found: unreachable DirectByteBuffers holding off-heap memory",
          "Easy-to-fix problem found: special kind of buffers taking much memory");
  }

  @Override
  protected void generateAdvice() {
    // Collect the garbage DBB cluster elements from clusters.refChains:

    List<FinalObjCluster> garbageDBBClusters = new ArrayList<>(2);

    // A cluster counts as garbage if it is referenced by "sun.misc.Cleaner.referent",
    // or if its GC root is not live.

    for (FinalObjCluster c: clusters.refChains) {
      ObjTreeNode node = c.aggrParent;
      // The continue skips the liveness test, so a cluster matched here is added exactly once,
      // whatever its GC root is.
      if (node instanceof ObjTreeNode.Field) {
        ObjTreeNode.Field nodeF = (ObjTreeNode.Field) node;
        if (nodeF.clazz.name.equals("sun.misc.Cleaner") &&nodeF.getField().name.equals("referent")) {
          garbageDBBClusters.add(c);
          continue;
        }
      }
      // Any other parent, including a Field of some other class, is judged by whether its GC root
      // is live.
      ObjTreeNode.GCRoot gcRoot = node.getGCRoot();
      if (!gcRoot.isLive()) garbageDBBClusters.add(c);
    }

    if (garbageDBBClusters.isEmpty()) return;

    // reduce yields an Optional, and the emptiness check above ensures get() finds a value. For
    // example, clusters of 30 MiB and 15 MiB sum to 45 MiB, which passes the next check only if
    // twoPercOfUsedHeap is at most 11.25 MiB.
    long totalSize = garbageDBBClusters.stream().map(c -> c.totalSizeOrOvhd).reduce((a, b) -> a + b).get();
    if (totalSize < twoPercOfUsedHeap * 4L) return;

    String theMem = fmtMem(totalSize);
    long dbbCount = garbageDBBClusters.stream().map(c -> c.nObjects).reduce((a, b) -> a + b).get();

    // The message is a single HTML println, theMem is the only figure inserted, and class names go
    // through f.clsName.
    b.println(
        "We found a potential problem: " + f.clsName("DirectByteBuffer") + " objects, that are" + "<br>\n" +
        "unreachable (garbage), still hold native (off-heap) memory." + "<br>\n" +
        "Total memory used by these buffers is " + theMem + "<br>\n" +
        "<br>\n" +
        "To reduce off-heap memory wasted by these DirectByteBuffers, you may need to" + "<br>\n" +
        "reduce the heap size for your application (specified via the -Xmx JVM flag)" + "<br>\n" +
        "so that GC happens more frequently and the problematic DirectByteBuffer" + "<br>\n" +
        "objects are GCed sooner, or you may try to reduce the number of DirectByteBuffers." + "<br>\n" +
        "<br>\n" +
        "In more details:" + "<br>\n" +
        "When a " + f.clsName("DirectByteBuffer") + " object is created, it allocates the requested" + "<br>\n" +
        "amount of off-heap memory and stores the address of that memory block. When the given" + "<br>\n" +
        "DirectByteBuffer is no longer in use by your application and becomes unreachable, it still" + "<br>\n" +
        "holds its off-heap memory block. Only when the GC collects that DirectByteBuffer object," + "<br>\n" +
        "its off-heap memory block is finally released. This may result in a nasty situation when" + "<br>\n" +
        "a Java app that performs GC rarely (typically because it has a big heap), uses (and wastes)" + "<br>\n" +
        "a lot of off-heap memory just because there are too many unreachable DirectByteBuffers in its heap." + "<br>\n" +
        "<br>\n" +
        "Note that unused and thus effectively unreachable DirectByteBuffers are sometimes" + "<br>\n" +
        "still referenced by special, JDK-internal " + f.clsName("sun.misc.Cleaner") + " objects." + "<br>\n" +
        "BeltaRex always checks all other references first, so if a given DirectByteBuffer is pointed" + "<br>\n" +
        "to only by a " + f.clsName("sun.misc.Cleaner") + ", it can be considered garbage. It's definitely" + "<br>\n" +
        "not in use anymore, and will be cleaned up next time the GC runs." + "<br>\n" +
        "<br>\n" +
        "To address this problem, you may try to reduce your app's heap (the -Xmx JVM flag)." + "<br>\n" +
        "You may also check what code in your app allocates DirectByteBuffers, and see if their" + "<br>\n" +
        "number and/or size can be reduced."
    );
  }
}
