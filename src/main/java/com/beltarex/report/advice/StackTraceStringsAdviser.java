package com.beltarex.report.advice;

import com.beltarex.report.ElementFormatter;
import com.beltarex.stats.FinalObjCluster;
import com.beltarex.stats.FinalObjClusterBundle;
import com.beltarex.stats.HeapStats;
import com.beltarex.support.ObjTreeNode;
import com.beltarex.util.Flags;
import com.beltarex.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for giving advice regarding excessive amounts of strings that look like stack traces
 */
public class StackTraceStringsAdviser extends Adviser {

  private static final String MAY_SIGNAL_DEEPER_PROBLEM =
    "What's more important, the presence of these strings may signal<br>\n" +
    "that your app has a deeper problem and requires urgent attention.";

  public StackTraceStringsAdviser(HeapStats stats,
                        FinalObjClusterBundle clusters,
                        ElementFormatter formatter,
                        long minReportedSize,
                        Flags flags) {
    super(stats, clusters, formatter, minReportedSize,
      "strings",
      flags,
      "Preventable problem found: numerous strings looking like exception stack traces",
      "Preventable problem found: suspicious strings somewhere");
  }

  @Override
  protected void generateAdvice() {
    List<FinalObjCluster> suspiciousClusters = new ArrayList<>();

    String exampleSuspiciousStr = null;

    // By searching expensive fields, we make sure we have a non-trivial number of suspicious strings
    for (FinalObjCluster c : clusters.expensiveFields) {
      List<String[]> table = c.table;
      // A cluster without a sampled string table cannot be judged, so it is skipped.
      if (table == null) continue;

      // For each expensive fields, count how many strings in table look like stack traces
      int numSuspicious = 0;
      String exampleStr = null;
      for (String[] pair : table) {
        // The first element of each row is the string content that gets tested.
        String content = pair[0];
        if (StringUtils.containsStackTrace(content)) {
          numSuspicious++;
          if (exampleStr == null) exampleStr = content;
        }
      }
      // Half is rounded down, so 2 of 5 strings qualify. The > 0 guard stops a one-row table with
      // no match from passing as 0 >= 0.
      if (numSuspicious > 0 && numSuspicious >= table.size() / 2) { // XXX We could fine-tyne this number if needed
        suspiciousClusters.add(c);
        // Since numSuspicious > 0, exampleStr is non-null here. The example therefore comes from
        // the first accepted cluster, the same one whose path is printed below.
        if (exampleSuspiciousStr == null) exampleSuspiciousStr = exampleStr;
      }
    } // for

    if (suspiciousClusters.isEmpty()) return;

    // Calculate the total memory used by the strings, and the
    // exact number of strings
    long totalSize = 0;
    int nObj = 0;
    for (FinalObjCluster fc : suspiciousClusters) {
      totalSize += fc.totalSizeOrOvhd;
      // Object counts are summed across all accepted clusters, so the message calls the count
      // approximate.
      nObj += fc.nObjects;
    }

    // If the total size is small, ignore this suggestion
    if (totalSize < twoPercOfUsedHeap) return;

    // Only the first suspicious cluster's path is shown, even when several clusters qualify.
    ObjTreeNode root = suspiciousClusters.get(0).aggrParent;
    String path = root.asString(hs.heap, f);

    String totalMem = fmtMem(totalSize);

    // We found a concrete suggestion
    b.println("We found a problem: there are strings in this dump that contain exception stack traces." + "<br>\n" +
      "There are approximately " + nObj + " such strings, and they take about " + totalMem + "." + "<br>\n" +
      "Such objects waste memory, and may also make GC performance worse." + "<br>\n" +
      MAY_SIGNAL_DEEPER_PROBLEM + "<br>\n" +
      "<br>\n" +
      "Here is an example of such a string:" + "<br>\n" +
      exampleSuspiciousStr + "<br>\n" +
      "Is is referenced by data field" + "<br>\n" +
      path + "<br>\n" +
      "<br>\n" +
      "You need to investigate your app and see how to prevent these exceptions from happening");
  }
}
