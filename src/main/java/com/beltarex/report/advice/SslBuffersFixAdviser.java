/*
 * Reports wasted space in the SSL engine input buffers, sun.security.ssl.EngineInputRecord.buf, in
 * heap dumps from JDK 8 or earlier, and recommends upgrading to JDK 9 or newer. The superclass
 * receives the class and field names, and its findBadArrays locates the underutilized arrays;
 * generateAdvice then applies a JDK version check and a size threshold before printing.
 */
package com.beltarex.report.advice;

import com.beltarex.report.ElementFormatter;
import com.beltarex.stats.FinalObjClusterBundle;
import com.beltarex.stats.HeapStats;
import com.beltarex.util.Flags;

public class SslBuffersFixAdviser extends AbstractPrimitiveArrAdviser {

  public SslBuffersFixAdviser(HeapStats stats,
                    FinalObjClusterBundle clusters,
                    ElementFormatter formatter,
                    long minReportedSize,
                    Flags flags) {
    super(stats,
      clusters,
      formatter,
      minReportedSize,
      flags,
      "Preventable problem found: underutilized SSL Engine buffers",
      "Preventable problem found: underutilized buffers somewhere",
      "sun.security.ssl.EngineInputRecord",
      "buf");
  }

  @Override
  protected void generateAdvice() {
    // See if the jdk version is 8 or below
    String jdk = hs.getJdkVersion();
    // Dumps from JDK 9 or newer get no advice, since the message recommends upgrading to exactly
    // those versions.
    if (!HeapStats.isJdk8OrBelow(jdk)) return;

    // Check if we have enough suspicious objects
    BadArrData badData = findBadArrays();
    // A null result means findBadArrays found no qualifying arrays, so there is nothing to report.
    if (badData == null) return;

    // The whole size of the cluster reached through the buf field is taken as the savings, not
    // only the trailing zeros.
    long totalSavings = badData.arrFieldRef.totalSizeOrOvhd;

    // Advice is printed only when that size is at least twice twoPercOfUsedHeap.
    if (totalSavings < twoPercOfUsedHeap * 2) return;

    String savedMem = fmtMem(totalSavings);

    // We found a concrete suggestion
    b.println("TL;DR: we estimate that if you switch to JDK 9 or newer," + "<br>\n" +
      "your application will save " + savedMem + "." + "<br>\n" +
      "<br>\n" +
      "The app that generated this heap dump runs on JDK version " + jdk + "." + "<br>\n" +
      "We found a problem with buffers managed by JDK SSL Engine code." + "<br>\n" +
      "This problem has been fixed in JDK 9 and newer." + "<br>\n" +
      "<br>\n" +
      "In more details:" + "<br>\n" +
      "<br>\n" +
      "The " + f.code("byte[]") + " buffers managed by " + f.clsName("sun.security.ssl.EngineInputRecord") + f.fieldName(".buf") + "<br>\n" +
      "contain handshake messages. The size of these buffers is hardcoded to 16921" + "<br>\n" +
      "and cannot be changed. Thus when handshake messages are short, and the number of" + "<br>\n" +
      "open SSL connections is high, a lot of memory can be wasted by the unused portions" + "<br>\n" +
      "of these buffers (trailing zeroes).");
  }
}
