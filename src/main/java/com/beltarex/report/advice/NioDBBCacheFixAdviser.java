/*
 * Detects the per-thread caches of temporary NIO direct buffers in the heap and, when they are
 * large enough, prints advice recommending -Djdk.nio.maxCachedBufferSize. generateAdvice narrows
 * clusters.refChains to clusters whose aggregation parent is a ByteBuffer[] held by the buffers
 * field of sun.nio.ch.Util$BufferCache, which in turn sits among the values of a
 * ThreadLocal$ThreadLocalMap. The sizes and object counts of the matching clusters are then
 * summed, both to decide whether to report and to derive the suggested flag value.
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

public class NioDBBCacheFixAdviser extends Adviser {

  public NioDBBCacheFixAdviser(HeapStats stats,
                        FinalObjClusterBundle clusters,
                        ElementFormatter formatter,
                        long minReportedSize,
                        Flags flags) {
    super(stats, clusters, formatter, minReportedSize,
      "DirectByteBuffers",
      flags,
      "Easy-to-fix problem found: special kind of DirectByteBuffers taking much off-heap memory",
      "Easy-to-fix problem found: special kind of buffers taking much memory");
  }

  @Override
  protected void generateAdvice() {
    // Collects every cluster that passes all the structural checks below; the initial capacity of
    // 2 is only a sizing hint.
    List<FinalObjCluster> buffers = new ArrayList<>(2);
    for (FinalObjCluster c : clusters.refChains) {
      ObjTreeNode aggrParent = c.aggrParent;
      // Only clusters aggregated under an array node can be the BufferCache array, so every other
      // node shape is skipped.
      if (!(aggrParent instanceof ObjTreeNode.Array)) continue;

      ObjTreeNode.Array arr = (ObjTreeNode.Array) aggrParent;
      // A class with no element type name fails the null check here and is skipped before equals
      // is called on that name.
      if (arr.clazz.arrayElTypeName == null) continue;
      if (!arr.clazz.arrayElTypeName.equals("java.nio.ByteBuffer")) continue;

      // The array must be referenced directly by the buffers field of sun.nio.ch.Util$BufferCache,
      // so its parent node must be a Field with that class and field name.
      ObjTreeNode field = aggrParent.getParent();
      if (!(field instanceof ObjTreeNode.Field)) continue;
      ObjTreeNode.Field f = (ObjTreeNode.Field) field;
      if (!f.clazz.name.equals("sun.nio.ch.Util$BufferCache")) continue;
      if (!f.getField().name.equals("buffers")) continue;

      // The BufferCache must in turn sit on the value side of a ThreadLocalMap, which makes it a
      // per-thread cache; nodes that stand for map keys are rejected through isKeys.
      ObjTreeNode map = field.getParent();
      if (!(map instanceof ObjTreeNode.Map)) continue;
      ObjTreeNode.Map m = (ObjTreeNode.Map)map;
      if (!m.clazz.name.equals("java.lang.ThreadLocal$ThreadLocalMap")) continue;
      if (m.isKeys) continue;

      buffers.add(c);
    }

    // Returning here also keeps the reduce(...).get() calls below from throwing
    // NoSuchElementException on an empty stream.
    if (buffers.isEmpty()) return;

    // Calculate the total memory used by the buffers
    final Long totalSize = buffers.stream().
      map(c -> c.totalSizeOrOvhd).
      reduce((a, b) -> a + b).
      get();

    // If the total size is large enough, tell people about it
    if (totalSize < twoPercOfUsedHeap * 4) return;

    // Format the total memory size for output
    String totalMem = fmtMem(totalSize);

    // This line is reached only when the summed size is at least four times twoPercOfUsedHeap; any
    // smaller total returns earlier.
    final String totalLine = "Total memory used by these buffers is " + totalMem + "<br>\n";

    // Calculate the value for jdk.nio.maxCachedBufferSize: 1/2 of average DirectByteBuffer size
    long maxCachedBufferSize = (
      totalSize /
      buffers.stream().
        map(c -> c.nObjects).
        reduce((a, b) -> a + b).
        get()
      ) /
      2;

    // If the suggested value is too long, round it down to the nearest 1000
    if (maxCachedBufferSize > 1000)
      maxCachedBufferSize = (maxCachedBufferSize / 1000) * 1000;

    // The flag value is half the average buffer size, rounded down to a multiple of 1000 when it
    // is above 1000; for example, a total of 10,000,001 bytes over 3 objects gives 3,333,333,
    // which is halved to 1,666,666 and reported as 1,666,000.
    final String cmdLineFlag = "-Djdk.nio.maxCachedBufferSize=";

    // We found a concrete suggestion
    b.println("We found a potential problem: native (off-heap) memory allocated by temporary " +
        f.clsName("DirectByteBuffer") + "s" + "<br>\n" +
      "that are created behind the scenes by threads performing I/O." + "<br>\n" +
      totalLine + "<br>\n" +
      "To reduce memory taken by these DirectByteBuffers, use the following JVM flag:" + "<br>\n" +
      "<br>\n" +
      f.code(cmdLineFlag + maxCachedBufferSize) + "<br>\n" +
      "<br>\n" +
      "In more details:" + "<br>\n" +
      "When Java NIO APIs are used by a thread to read/write data into " + f.clsName("HeapByteBuffer") + "s," + "<br>\n" +
      "the JDK code automatically creates one or more " + f.clsName("DirectByteBuffer") + " for the same thread." + "<br>\n" +
      "They are needed because the OS can read/write data only from/to DirectByteBuffers." + "<br>\n" +
      "These DirectByteBuffers hold native memory outside the heap of your application." + "<br>\n" +
      "They are cached by the JDK and released only after the thread terminates and GC is performed." + "<br>\n" +
      "Therefore in the worst case the above buffers may create an equivalent of a memory leak." + "<br>\n" +
      "The problematic " + f.clsName("DirectByteBuffer") + " objects are referenced by " + f.clsName("java.nio.ByteBuffer[]") + " array," + "<br>\n" +
      "which in turn is referenced by " + f.clsName("sun.nio.ch.Util$BufferCache") + f.fieldName(".buffers") + "<br>\n" +
      "<br>\n" +
      "Fortunately, starting from JDK 1.8u102, the " + f.code("-Djdk.nio.maxCachedBufferSize") + " JVM property" + "<br>\n" +
      "mentioned above allows you to limit the per-thread " + "DirectByteBuffer size." + "<br>\n" +
      "You may also conside reducing the number of I/O threads, if possible." + "<br>\n" +
      "<br>\n" +
      "See " + f.link(
        "https://dzone.com/articles/troubleshooting-problems-with-native-off-heap-memo",
        "this article", true) + " for details about I/O threads that use ByteBuffers");
  }
}
