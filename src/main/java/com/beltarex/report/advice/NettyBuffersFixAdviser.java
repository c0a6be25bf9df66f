package com.beltarex.report.advice;

import com.beltarex.report.ElementFormatter;
import com.beltarex.stats.FinalObjClusterBundle;
import com.beltarex.stats.HeapStats;
import com.beltarex.util.Flags;
import com.beltarex.util.MiscUtils;

/**
 * Suggests a smaller io.netty.allocator.maxOrder when PoolChunk.memory byte arrays are mostly
 * trailing zeros, so the chunks could be much smaller.
 */
public class NettyBuffersFixAdviser extends AbstractPrimitiveArrAdviser {

  private static final String NETTY_MAX_ORDER_PROPERTY = "io.netty.allocator.maxOrder";
  /**
   * Used by both the class name and the property name when useCouchbase is set, so the advised
   * flag names the same Netty copy whose chunks were measured.
   */
  private static final String COUCHBASE_PREFIX = "com.couchbase.client.deps.";

  private final String maxOrderProperty;
  private final String cmdLineFlag;

  public NettyBuffersFixAdviser(HeapStats stats,
                        FinalObjClusterBundle clusters,
                        ElementFormatter formatter,
                        long minReportedSize,
                        Flags flags,
                        boolean useCouchbase) {
    super(stats,
      clusters,
      formatter,
      minReportedSize,
      flags,
      "Easy-to-fix problem found: underutilized Netty I/O buffers",
      "Easy-to-fix problem found: underutilized buffers somewhere",
      useCouchbase ? COUCHBASE_PREFIX + "io.netty.buffer.PoolChunk" : "io.netty.buffer.PoolChunk",
      "memory");
    this.maxOrderProperty = useCouchbase ? COUCHBASE_PREFIX + NETTY_MAX_ORDER_PROPERTY : NETTY_MAX_ORDER_PROPERTY;
    // Ends with "=" because the advised maxOrder value is appended when the message is printed.
    this.cmdLineFlag = "-D" + maxOrderProperty + "=";
  }

  @Override
  protected void generateAdvice() {
    // Check if we have enough suspicious objects
    BadArrData badData = findBadArrays();
    // Null means findBadArrays did not find enough suspicious PoolChunk.memory arrays to justify
    // advice.
    if (badData == null) return;

    // Check if we are 50% underutilized (this number can be fine-tuned if needed)
    if (badData.minTrailingZeros <= badData.minLen / 2) return;

    // Consider only the most under-utilized arrays
    int len = (int)MiscUtils.nextPowerOfTwo(badData.minLen - badData.minTrailingZeros);

    // Our goal is to set -Dio.netty.allocator.maxOrder=<numPagesPowerOfTwo> such that PoolChunk.memory size will equal or
    // slightly larger than len. Note that the value that we choose will affect all application buffers, not just <len>.
    // So to be on the safe side, we make PoolChunk.memory size not less than 128KB.
    // We then check that the new size needs fewer pages than the actual one, and that the savings
    // are at least 2% of the used heap.

    final int chunkSizeLimit = 131072; // 128KB
    // Example: 16MB arrays with 15MB of trailing zeros leave 1MB in use, giving len 1048576, which
    // is 128 pages of 8192 bytes, so maxOrder 7. The 128KB floor keeps the new size from shrinking
    // chunks for all other buffers too far.
    len = Math.max(len, chunkSizeLimit);

    // Assumes every chunk shrinks from minLen to len. Ten 16MB chunks cut to 1MB each save 15MB,
    // for 150MB in total.
    final long estimatedSavings = badData.arrFieldRef.nObjects * (badData.minLen - len);

    // Power of two of the number of 8192-byte pages in the new chunk size
    final int numPages = MiscUtils.asPowerOfTwo(len / 8192);

    // Same for the actual PoolChunk.memory array size
    final int actualNumPages = MiscUtils.asPowerOfTwo(badData.minLen / 8192);

    // If our expected savings exceed a certain threshold, and the calculated -Dio.netty.allocator.maxOrder will make
    // PoolChunk.memory smaller than the actual PoolChunk.memory array size, then suggest this solution.
    if (estimatedSavings >= twoPercOfUsedHeap && numPages < actualNumPages) {
      String savedMem = fmtMem(estimatedSavings);
      // We found a concrete suggestion
      b.println("We found a problem with I/O buffers managed by the Netty framework." + "<br>\n" +
        "If you fix it, you will save about " + savedMem + "<br>\n" + "<br>\n" +
        "This problem is due to under-utilized arrays referenced by" + "<br>\n" +
        f.clsName(probClassName) + f.fieldName(".memory") + " data fields." + "<br>\n" +
        "To fix it, we suggest to run your application's JVM with the following command line flag:" + "<br>\n" +
        "<br>\n" +
        f.code(cmdLineFlag + numPages) + "<br>\n" +
        "<br>\n" +
        "In more details:" + "<br>\n" +
        "<br>\n" +
        "Netty manages its own “memory pools”. It allocates some number of " + f.code("PoolChunk") + " objects," + "<br>\n" +
        "each of which has its own fixed-size " + f.code("byte[] memory") + " array. Actual buffers for Netty" + "<br>\n" +
        "messages are reserved and un-reserved within these arrays. The size of " + f.link(
          "https://github.com/netty/netty/blob/4.1/buffer/src/main/java/io/netty/buffer/PoolChunk.java#L149",
          "PoolChunk.memory", true) + "<br>\n" +
        "is determined by " + f.link(
          "https://github.com/netty/netty/blob/4.1/buffer/src/main/java/io/netty/buffer/PooledByteBufAllocator.java#L84",
          "PooledByteBufAllocator.DEFAULT_MAX_ORDER", true) + " constant as " +
          f.code("8192 << maxOrder") + "." + "<br>\n" +
        "The latter is set as " +
          f.code("int defaultMaxOrder = SystemPropertyUtil.getInt(\"" + maxOrderProperty + "\", 11);") + "." + "<br>\n" +
        "Thus by default PoolChunk.memory size equals " + f.code("8192 << 11 = 16MB") + ". It can be reduced by" + "<br>\n" +
        "setting the " + f.code(maxOrderProperty) + " Java system property to less than 11, for example" + "<br>\n" +
        "to 8 for 1MB PoolChunks.");
    } // if
  }
}
