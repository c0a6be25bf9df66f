/*
 * Builds an HTML report from an analyzed heap dump's HeapStats by running a fixed sequence of
 * section printers, all writing into one shared FormattedOutputBuffer. Each section is opened and
 * closed through CriticalChecker, which also receives the overhead amounts and issue texts found
 * while the section is printed. Three pieces of state connect the sections. Advisers' texts are
 * gathered in easyToFixIssuesToPrintOnTop and prepended once every section is done. Stack-trace
 * buttons register their GC roots in straceIdToGCRoot so the matching modal contents can be
 * appended after the last section. oomThreadFound, set by the OOM section, gates one
 * humongous-object adviser. For that reason generateReport's call order matters: section printers
 * run first, then stack traces, then the prepend and top-of-buffer inserts, and finally the header
 * and footer.
 */
package com.beltarex.report;

import com.beltarex.dump.objects.Heap;
import com.beltarex.dump.objects.HeapGCRoot;
import com.beltarex.dump.objects.JHeapObject;
import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.dump.objects.JThread;
import com.beltarex.report.ThreadStackAggregator.ThreadInfo;
import com.beltarex.report.ThreadStackAggregator.ThreadStatus;
import com.beltarex.report.ThreadStackAggregator.ThreadsWithSameStackTrace;
import com.beltarex.report.advice.Adviser;
import com.beltarex.report.advice.BadCollsAdviser;
import com.beltarex.report.advice.CharBackedStringsAdviser;
import com.beltarex.report.advice.DupStringAdviser;
import com.beltarex.report.advice.G1HumongousOOMAdviser;
import com.beltarex.report.advice.GarbageDBBsFixAdviser;
import com.beltarex.report.advice.JacksonCodecFixAdviser;
import com.beltarex.report.advice.JettyBuffersFixAdviser;
import com.beltarex.report.advice.NettyBuffersFixAdviser;
import com.beltarex.report.advice.NioDBBCacheFixAdviser;
import com.beltarex.report.advice.SslBuffersFixAdviser;
import com.beltarex.report.advice.StackTraceStringsAdviser;
import com.beltarex.stats.BadContainerStats;
import com.beltarex.stats.BadContainerStats.BadContainerRec;
import com.beltarex.stats.BoxedNumStats;
import com.beltarex.stats.ClassStats;
import com.beltarex.stats.DupObjStats;
import com.beltarex.stats.DupObject;
import com.beltarex.stats.DupStringStats;
import com.beltarex.stats.FinalObjCluster;
import com.beltarex.stats.FinalObjClusterBundle;
import com.beltarex.stats.HeapStats;
import com.beltarex.stats.HumongousObjStats;
import com.beltarex.stats.ProblemKind;
import com.beltarex.stats.SelfMemObjClusterBuilder;
import com.beltarex.support.Constants;
import com.beltarex.support.ObjTreeNode;
import com.beltarex.support.ObjTreeNode.GCRoot;
import com.beltarex.support.ObjTreeNode.GCRootAggregated;
import com.beltarex.support.ObjTreeNode.GCRootSingle;
import com.beltarex.support.ObjTreeNode.GCRootUnreachable;
import com.beltarex.support.RandomSeries;
import com.beltarex.util.Flags;
import com.beltarex.util.MemNumFormatter;
import com.beltarex.util.MemNumbers;
import com.beltarex.util.Pair;

import it.unimi.dsi.fastutil.ints.IntArraySet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.beltarex.report.ElementFormatter.bigger;
import static com.beltarex.report.ElementFormatter.bold;

/**
 * Report generator for beltarex
 */
public class ReportGenerator {
  /**
   * Percent-of-heap thresholds that sections pass to fmtOverhead and to
   * CriticalChecker.startSection. Each section picks its own: duplicate strings, bad collections
   * and boxed numbers use CRIT_PCT_LOW (2.0), bad primitive arrays use CRIT_PCT_MED (5.0), and
   * direct byte buffers and heap configuration use CRIT_PCT_HIGH (10.0).
   */
  private static final double CRIT_PCT_LOW = 2.0;
  private static final double CRIT_PCT_MED = 5.0;
  private static final double CRIT_PCT_HIGH = 10.0;
  private static final double CRIT_PCT_15 = 15.0;
  private static final double CRIT_PCT_VERY_HIGH = 20.0;
  private static final double CRIT_PCT_30 = 30.0;

  private final HeapStats heapStats;
  private final Flags flags;
  private final String toolVersion;
  /**
   * Size cutoff in bytes, derived from total used heap through Flags. It filters table rows, "top"
   * container records and duplicate values, and it is the default reporting threshold inside
   * memNums.
   */
  private final long minReportedSize;
  /**
   * How many duplicate values below minReportedSize filterTopDupObjects still lets through before
   * it stops.
   */
  private final int minDupObjValsToPrint;
  /**
   * Pairs total used heap with minReportedSize and is passed to object-tree and cluster builders.
   * Sections that need another threshold build their own MemNumbers from memNums.totalObjSize
   * instead of changing this one.
   */
  private final MemNumbers memNums;
  private final MemNumFormatter memFormatter;
  private final FormattedOutputBuffer output;
  private final ElementFormatter elementFormatter;
  private final CriticalChecker criticalChecker;

  /**
   * Adviser texts gathered by generateAndPrintAdviceIfPossible during the section printers. They
   * are handed to criticalChecker.prependToMainOutputBuf only after every section has run.
   */
  private final List<String> easyToFixIssuesToPrintOnTop = new ArrayList<>();

  /**
   * Filled by getRootStackTraceButtonIfPossible whenever a stack-trace button is emitted, and
   * drained by printStackTracesForJavaLocalRoots at the end of the report. Because it is a
   * HashMap, the modal contents come out in no particular order.
   */
  private final HashMap<String, GCRoot> straceIdToGCRoot = new HashMap<>();

  private final ThreadStackAggregator threadStackAggregator;

  /**
   * Set only by printOOMThreadIfAny and read by printHumongousObjStats, so the OOM section must
   * run before the humongous-object section.
   */
  private boolean oomThreadFound;

  /**
   * Create a new report generator
   * @param heapStats Stats of the analyzed heap dump
   * @param flags misc flags
   */
  public ReportGenerator(final HeapStats heapStats, final Flags flags) {
    this.heapStats = heapStats;
    this.flags = flags;

    toolVersion = flags.toolVersion;
    // minReportedSize must be computed before memNums, because memNums takes it as its threshold.
    minReportedSize = getMinReportedSize(heapStats, flags);
    minDupObjValsToPrint = flags.minDupObjValsToPrint;
    memNums = new MemNumbers(heapStats.totalUsedHeapSize(), minReportedSize);
    memFormatter = new MemNumFormatter(heapStats.totalUsedHeapSize(), ElementFormatter.htmlLessThanSymbol());
    // The buffer is created before criticalChecker because the checker is given this same buffer.
    // Sections it starts and rows printed here therefore land in one place.
    output = new FormattedOutputBuffer();
    elementFormatter = new ElementFormatter(memNums, memFormatter);
    criticalChecker = new CriticalChecker(output, elementFormatter, memFormatter);
    // The thread aggregator shares this elementFormatter, so thread names and stacks are formatted
    // the same way as the rest of the report.
    threadStackAggregator = new ThreadStackAggregator(heapStats, elementFormatter);
  }

  /**
   * Generate report from the collected stats.
   * @return HTML report
   */
  public String generateReport() {
    // Sections appear in the report in exactly this call order.
    printTopLevelStats();
    printOOMThreadIfAny();
    printObjHistogram();
    printObjectTrees();
    printLiveAndGarbageObjHistogram();
    printObjHeaderHistogram();
    printObjsAwaitingFinalization();
    printDuplicateStringStats();
    printBadCollectionStats();
    printBadObjArrayStats();
    printBadPrimitiveArrayStats();
    printBoxedNumberStats();
    printDupNonContainerObjStats();
    printDupPrimitiveArrayStats();
    printDupObjArrayStats();
    printDupListsStats();
    printBadWeakHashMapStats();
    printDirectByteBufferStats();
    printHumongousObjStats();
    printHeapConfigStats();
    printVeryLongRefChains();
    printThreadStacks();
    printSystemProperties();

    // Closes the section structure in the buffer before the stack-trace modal contents are
    // appended after it.
    output.endSection();
    // Must follow every section printer, because straceIdToGCRoot is filled only while those
    // sections print object trees and reference chains.
    printStackTracesForJavaLocalRoots();

    // Runs after all section printers, so easyToFixIssuesToPrintOnTop already holds advice from
    // every adviser that produced output.
    criticalChecker.prependToMainOutputBuf(easyToFixIssuesToPrintOnTop);
    // Runs after the prepend, so its insert at offset 0 puts the incomplete-dump warning ahead of
    // everything already in the buffer, including the prepended advice.
    printIncompleteDumpWarningIfNeeded();

    // Called last, after every insert into the buffer, so the header and footer wrap the final
    // content.
    output.addHtmlHeaderAndFooter(heapStats.heap.hprofFileName, elementFormatter);

    return output.getOutput();
  }

  /**
   * Get progress of the reporting phase in percentage (0-100)
   * @return progress in percentage
   */
  public int getProgressPercentage(){
    // Delegates to HeapStats, which tracks progress during this reporting phase.
    return heapStats.getProgressPercentageInReportingPhase();
  }


  /**
   * Get min size of a section we report
   * @param stats Heap stats
   * @param flags Flags
   * @return Min size of section we report
   */
  public static long getMinReportedSize(HeapStats stats, Flags flags) {
    // Static so that the same cutoff can be computed without a ReportGenerator instance; the
    // constructor also uses it to set minReportedSize.
    return flags.getMinReportedSizeCommon(stats.totalUsedHeapSize());
  }

  private void printTopLevelStats() {
    // This section has no problem description or threshold; it only reports totals.
    criticalChecker.startSection("Top-Level Stats", "", "", "", "#top_level_stats", false, true);

    output.formatln("Generated by BeltaRex version %s", toolVersion);
    output.println();
    // creationDate is passed to Date, so it is interpreted as milliseconds since the epoch.
    output.formatln("Heap dump %s created on %s", heapStats.heap.hprofFileName, new Date(heapStats.heap.creationDate));
    // The property comes from the dump and is placed in HTML, so it is escaped. If java.version is
    // absent, escapeHtml returns null.
    output.formatln("JVM version: %s", escapeHtml(heapStats.getSystemProperties().get("java.version")));

    // Two rows (object counts and bytes) across instances, object arrays, primitive arrays and
    // their total.
    output.startTable(false, 0, "", "Instances", "Object arrays",
                      "Primitive arrays", "Total");
    output.printTableRow(
        bold("Objects"), elementFormatter.numInst(heapStats.numInstances), elementFormatter.numInst(heapStats.numObjArrays),
        elementFormatter.numInst(heapStats.numPrimitiveArrays), elementFormatter.numInst(heapStats.numAllObjs()));
    output.printTableRow(
        bold("Bytes"), elementFormatter.k(heapStats.totalInstSize), elementFormatter.k(heapStats.totalObjArrSize),
        elementFormatter.k(heapStats.totalPrimitiveArrSize), elementFormatter.k(heapStats.totalUsedHeapSize()));
    output.endTable();

    output.startTable(false, 0, "", "Live", "Garbage", "Total");
    output.printTableRow(bold("Objects"), elementFormatter.numInst(heapStats.numLiveObjs),
                         elementFormatter.numInst(heapStats.numGarbageObjs()), elementFormatter.numInst(heapStats.numAllObjs()));
    output.printTableRow(bold("Bytes"), elementFormatter.k(heapStats.totalLiveObjSize),
                         elementFormatter.k(heapStats.totalGarbageObjSize()), elementFormatter.k(heapStats.totalUsedHeapSize()));
    output.endTable();

    output.startTable(false, 0, "Number of classes", "Number of threads");
    output.printTableRow(elementFormatter.numInst(heapStats.numClasses()), elementFormatter.numInst(heapStats.heap.threadTable.size()));
    output.endTable();

    output.startTable(false, 0, "JVM pointer size", "Object header size");
    output.printTableRow(
        elementFormatter.numInst(heapStats.pointerSize), elementFormatter.numInst(heapStats.objHeaderSize));
    output.endTable();

    criticalChecker.endSection();
  }

  private static final String[] THREAD_ID_NAME_AND_DAEMON_HEADER = {"Thread ID", "Name", "Daemon"};

  private void printOOMThreadIfAny() {
    String title = "Thread throwing OutOfMemoryError";
    // Returns null when no thread threw OutOfMemoryError. Otherwise el0 is the thread and el1 is
    // an array of alternating stack lines and local-variable texts, which
    // printThreadStackWithLocalVars consumes.
    Pair<ThreadInfo, String[]> threadWithOOM = threadStackAggregator.getThreadWithOOM(elementFormatter);
    if (threadWithOOM != null) {
      // Recorded here so that printHumongousObjStats can later decide whether to run
      // G1HumongousOOMAdviser.
      oomThreadFound = true;
      ThreadInfo oomThread = threadWithOOM.el0;
      // Level 0 marks the "found" text as severe. The not-found branch below uses level 2.
      String ovhdText = elementFormatter.fmtOverheadText("found", 0, false);
      criticalChecker.startSection(
          title, ovhdText, title,
          "This dump was generated after the thread below threw <cd>OutOfMemoryError</cd>.<br>\n" +
          "This may be caused by one or more of the following things:<br>\n" +
          "- your heap is too small<br>\n" +
          "- your app wastes memory somewhere<br>\n" +
          "- your app has a memory leak<br>\n" +
          "- your app tries to allocate an array bigger than the JVM limit<br>\n" +
          "See other report sections for more concrete clues and solutions.",
          "#thread_throwing_oom", false, true);
      //noinspection ConstantConditions
      criticalChecker.addBooleanCriticalIssue("thread with name: " + escapeHtml(oomThread.name));
      // The thread name is escaped inside printThreadNameAndDaemon, so the raw name is passed.
      output.println(bold("This dump was created after OutOfMemoryError in the following thread:"));
      output.println();
      printThreadNameAndDaemon(oomThread.name, oomThread.isDaemon);
      printThreadStackWithLocalVars(threadWithOOM.el1);
    }
    else {
      // With no OOM thread, the status text is appended to the title itself and the section has no
      // problem text or explanation.
      String ovhdText = elementFormatter.fmtOverheadText("not found", 2, false);
      criticalChecker.startSection(title + ovhdText, "", "", "", "#thread_throwing_oom", false, false);
    }
    criticalChecker.endSection();
  }

  private void printObjHistogram() {
    criticalChecker.startSection("Where Memory Goes, by Class",
                   "", "High percentage of memory is used by instances of some class(es).",
                   "Instances of some class(es) take up a big percentage of memory.<br>\n" +
                   "That can happen when the number of instances is very high, or their size<br>\n" +
                   "is very large (e.g. for arrays). Depending on whether all these instances<br>\n" +
                   "are really necessary or not, and also whether they are live or garbage,<br>\n" +
                   "this may or may not be a problem. See other report sections for more details<br>\n" +
                   "about these objects.",
                   "Objects of class", "#where_memory_goes_by_class",
                   CRIT_PCT_HIGH, false);

    // Per-class cutoff from Flags. It is separate from minReportedSize and is used both to filter
    // the histogram and to derive the reference-chain cutoff below.
    long minReportedSizeForClass = flags.getMinReportedSizeForClass(heapStats.totalUsedHeapSize());
    long refChainMinSize = minReportedSizeForClass / Constants.COLLECT_REF_CHAINS_FACTOR; // ref chains use a tenth of the min reported class size
    SelfMemObjClusterBuilder builder = new SelfMemObjClusterBuilder(heapStats);
    // Encoding is switched on only while reference chains are calculated and switched off right
    // after, so the rest of this section is formatted without it.
    elementFormatter.setEncodeStrings(true);
    builder.calculateRefChains(memNums, refChainMinSize, elementFormatter);
    elementFormatter.setEncodeStrings(false);

    // Classes ranked by implementation-inclusive size, with minReportedSizeForClass as the cutoff.
    // This list is extended below and printed as the table.
    List<ClassStats> classStats =
        heapStats.objHistogram().sortedByClassStatsMetrics(minReportedSizeForClass, classStatsMetrics -> classStatsMetrics.totalImplInclusiveSize.get());

    // Also list classes with high retained memory that are not in the list above

    IdentityHashMap<ClassStats, ClassStats> map = new IdentityHashMap<>();
    // The identity map serves as a set of ClassStats already chosen, so the retained-memory pass
    // does not list a class twice.
    for (ClassStats cs : classStats) {
      map.put(cs, cs);
    }

    // A second ranking of the same histogram, this time by retained memory, used to add classes
    // that retain a lot without being large themselves.
    List<ClassStats> statsByRetainedMem =
        heapStats.objHistogram().sortedByClassStatsMetrics(minReportedSizeForClass, classStatsMetrics -> classStatsMetrics.totalRetainedMem);
    int numRetainedMemObjs = 0;
    for (ClassStats cs : statsByRetainedMem) {
      // A class qualifies only if it retains at least 50 times the per-class cutoff. For example,
      // with a 1 MB cutoff it must retain at least 50 MB.
      if (cs.totalRetainedMem < 50 * minReportedSizeForClass) {
        continue; // Don't print objects with small overhead
      }
      if (map.containsKey(cs)) { // Don't add objects to 2 lists
        continue;
      }
      classStats.add(cs);
      // Pre-increment caps additions at 50: the 50th added class triggers the break.
      if (++numRetainedMemObjs >= 50) { // Don't print too many objects
        break;
      }
    }

    // String advice
    Adviser stringAdviser = new CharBackedStringsAdviser(heapStats, elementFormatter, minReportedSize, flags);
    // Character-backed string advice is printed before the table. Any text it produces also goes
    // to the top-of-report list.
    generateAndPrintAdviceIfPossible(stringAdviser);
    // String clusters come from the builder that just calculated reference chains, so the
    // stack-trace-string adviser sees the same chains the table shows.
    FinalObjClusterBundle strings = builder.getClustersForClass(heapStats.heap.getClassForName("java.lang.String"));
    Adviser stackTraceStringAdviser =
        new StackTraceStringsAdviser(heapStats, strings, elementFormatter, minReportedSize, flags);
    generateAndPrintAdviceIfPossible(stackTraceStringAdviser);

    // The five header columns here match the span of 5 used for the reference-chain rows below.
    output.startTable(true, classStats.size(),
                      elementFormatter.tt("# instances |",
                                     "How many instances of the given class there are in this dump."),
                      elementFormatter.tt("Shallow size |",
                                     "How much memory is used by all instances of the given class."),
                      elementFormatter.tt("Impl-incl. size |",
                                     "Implementation-inclusive size. This is bigger than shallow size for collections, " +
                                     "Strings and a few other classes. It includes the size of implementation, for example memory used " +
                                     "by internal HashMap$Node objects in HashMap, internal char[] array in String, etc."),
                      elementFormatter.tt("Retained memory |",
                                     "How much memory is used by instances of the given class, plus all other objects " +
                                     "that those instances reference, transitively."),
                      "Class name");
    for (ClassStats clStats : classStats) {
      // Each class's implementation-inclusive size is checked against this section's CRIT_PCT_HIGH
      // threshold, labelled with the class name.
      criticalChecker.criticalCheck(clStats.totalImplInclusiveSize.get(), elementFormatter.clsName(clStats.clazz.humanFriendlyName));
      String printout = null;
      FinalObjClusterBundle bundle = builder.getClustersForClass(clStats.clazz);
      // When the builder has no clusters for a class, printout stays null and no reference-chain
      // row follows that class's row.
      if (bundle != null) {
        printout = getHighSelfMemClustersPrintout(bundle);
      }
      output.printTableRow(
          elementFormatter.numInst(clStats.numInstances), elementFormatter.k(clStats.totalShallowInstanceSize),
          elementFormatter.k(clStats.totalImplInclusiveSize.get()),
          elementFormatter.k(clStats.totalRetainedMem), elementFormatter.clsName(clStats.clazz.humanFriendlyName));
      if (printout != null) {
        // The collapsible reference-chain row spans all 5 columns, directly under its class row.
        output.printSpanTableRow(
            elementFormatter.summaryAndDetails("Reference chains", printout), 5, false);
      }
    }
    output.endTable();

    criticalChecker.endSection();
  }

  /**
   * Renders clusters into a throwaway buffer so the result can be embedded as a string inside a
   * table row rather than appended to the main output.
   */
  private String getHighSelfMemClustersPrintout(FinalObjClusterBundle clusters) {
    FormattedOutputBuffer nestedOutput = new FormattedOutputBuffer();
    printBadObjClusters(clusters, nestedOutput);
    return nestedOutput.getOutput();
  }

  private void printObjectTrees() {
    // The header is not printed here; it is emitted later by printSectionHeader, once the tree
    // output shows whether a leak was found.
    criticalChecker.startSection("Where Memory Goes, by GC Root", "",
                   "High percentage of memory retained by one or more GC roots, or memory leak.",
                   PE.ML, "", "#where_memory_goes_by_gc_root",
                   CRIT_PCT_VERY_HIGH, false, false, true);
    // Trees go to a temporary buffer first, because whether the section starts open depends on the
    // leak flag printObjTreesWithRetainedMem returns. The header is then printed before the
    // buffered trees.
    FormattedOutputBuffer tmpOutput = new FormattedOutputBuffer();
    boolean curInitiallyOpen = printObjTreesWithRetainedMem(heapStats.sortedAggrRoots, false, memNums, true, tmpOutput);
    criticalChecker.setCurInitiallyOpen(curInitiallyOpen);
    criticalChecker.printSectionHeader();
    output.print(tmpOutput.getOutput());

    // The old-gen subsection is shown only when the dump has objects in more than one generation.
    if (heapStats.heap.maxGenWithObjs > 1) {
      criticalChecker.startSubsection("Reference Chains with High Retained Memory - Old Gen");
      // Old-gen trees use 1% of old-gen size as their threshold; for example, 8 GB of old-gen
      // objects gives an 80 MB cutoff.
      MemNumbers oldGenMemNums = new MemNumbers(memNums.totalObjSize, heapStats.allObjSizeForGen(Constants.GEN_OLD) / 100);

      printObjTreesWithRetainedMem(heapStats.sortedAggrRoots, true, oldGenMemNums, true, output);
    }
    criticalChecker.endSection();
  }

  /**
   * Prints one collapsible row per GC root, then a summary row for the rest, and optionally a
   * random sample of the rest. It returns true if any printed tree held leak candidates. When
   * oldGenOnly is set, only old-gen retained memory is counted.
   */
  private boolean printObjTreesWithRetainedMem(
      List<GCRoot> roots, boolean oldGenOnly, MemNumbers memNums, boolean tryToPrintRemaining,
      FormattedOutputBuffer output) {
    output.startTable(true, 0);
    ObjTreeProcessor processor = new ObjTreeProcessor(heapStats, elementFormatter, memNums, oldGenOnly);
    int numRootsToProcess = 0;
    long totalRetainedMem = 0;
    boolean leakFound = false;

    for (GCRoot gcRoot : roots) {
      long retainedMem = oldGenOnly ? gcRoot.getRetainedMemInGen(Constants.GEN_OLD) : gcRoot.getRetainedMemForAllGens();
      // Stops at the first root below the threshold unless it is the only root left. With retained
      // sizes 50, 5, 1 and a threshold of 10, only the first is printed; a single root of size 1
      // is still printed, because 1 - 0 is not greater than 1. Roots after the break are not
      // examined.
      if (retainedMem < memNums.minReportedSize && roots.size() - numRootsToProcess > 1) {
        break;
      }
      numRootsToProcess++;
      totalRetainedMem += retainedMem;
      String rootName = getRootNameString(gcRoot);
      String rootPrintout = elementFormatter.k(retainedMem) + " " + rootName;

      criticalChecker.criticalCheck(retainedMem, rootName);

      ArrayList<ObjTreeProcessor.PrintObjTreeNode> objTreeNodes = new ArrayList<>();
      // Fills objTreeNodes with the formatted tree and returns true if the processor marked any
      // node as suspicious.
      boolean foundSuspicious = processor.formatObjTreeNodesRecursive(gcRoot, objTreeNodes);
      if (foundSuspicious) {
        leakFound = true;
        String leakCandidates = elementFormatter.fmtOverheadText("Leak candidate(s) found", 0, false);
        rootPrintout += elementFormatter.doubleSpace() + leakCandidates;
        // The section's overhead text becomes the leak-candidate label, replacing whatever
        // startSection set.
        criticalChecker.setCurOvhd(leakCandidates);
        criticalChecker.addFreeFormCriticalIssue("Found leak candidate(s) in " + rootName);
      }

      FormattedOutputBuffer detailOutput = new FormattedOutputBuffer();
      // Unreachable objects have no root objects to show, so only their tree is printed.
      if (!(gcRoot instanceof GCRootUnreachable)) {
        printRootObjects(gcRoot, detailOutput);
      }

      detailOutput.printObjTree(objTreeNodes);
      output.printTableRow(
          elementFormatter.summaryAndDetailsPreopen(rootPrintout, detailOutput.getOutput(), foundSuspicious));
    }

    int numLeftOut = roots.size() - numRootsToProcess;
    // The summary row appears only when at least one root was printed and some were left out. It
    // sums the retained memory of the left-out roots with the same generation rule.
    if (numRootsToProcess > 0 && numLeftOut > 0) {
      long totalRetainedMem2 = 0;
      for (int i = numRootsToProcess; i < roots.size(); i++) {
        GCRoot gcRoot = roots.get(i);
        totalRetainedMem2 += oldGenOnly ? gcRoot.getRetainedMemInGen(Constants.GEN_OLD) : gcRoot.getRetainedMemForAllGens();
      }
      output.printTableRow("... and " + numLeftOut + " more GC roots together retaining " +
                           elementFormatter.k(totalRetainedMem2));
    }
    output.endTable();

    // Sampling happens only in the top-level all-generations call, and only when the printed roots
    // cover less than 95% of total memory. For example, with 1000 MB total and 900 MB printed, 900
    // < 950, so a sample is added.
    if (tryToPrintRemaining && !oldGenOnly && totalRetainedMem < memNums.totalObjSize * 95 / 100) {
      output.println();
      output.println("Random sample of the remaining " + numLeftOut + " GC roots");
      // Each sampled index goes into slot i % 40, and a later sample overwrites an earlier one in
      // the same slot, so at most 40 roots are kept.
      int maxRemainingToPrint = 40;
      GCRoot[] rootsToPrint = new GCRoot[maxRemainingToPrint];
      for (int i = numRootsToProcess; i < roots.size(); i++) {
        if (RandomSeries.shouldSample(i, maxRemainingToPrint)) {
          rootsToPrint[i % maxRemainingToPrint] = roots.get(i);
        }
      }
      // Compacts the fixed array by dropping slots no sample landed in.
      ArrayList<GCRoot> rootsToPrint2 = new ArrayList<>();
      for (GCRoot r : rootsToPrint) {
        if (r != null) {
          rootsToPrint2.add(r);
        }
      }
      // Largest retained memory first. Long.signum turns the long difference into an int without
      // the truncation a plain cast could cause.
      Collections.sort(rootsToPrint2,
                       (r1, r2) -> Long.signum(r2.getRetainedMemForAllGens() - r1.getRetainedMemForAllGens()));

      // The recursive call uses threshold 0, so no sampled root hits the size break. Passing false
      // for tryToPrintRemaining stops further sampling, and with every root printed no "... and
      // more" row appears.
      printObjTreesWithRetainedMem(rootsToPrint2, false, new MemNumbers(memNums.totalObjSize, 0), false, output);
    }
    return leakFound;
  }

  /**
   * Shows the objects behind a GC root: nothing if none, one collapsible object if exactly one,
   * otherwise a table of all of them under the first object's class name.
   */
  private void printRootObjects(GCRoot gcRoot, FormattedOutputBuffer output) {
    List<HeapGCRoot> heapGCRoots = gcRoot.getHeapGCRoots();
    List<JLazyReadObject> rootObjects = new ArrayList<>();
    // A small int set of object-table indexes, so the same object reached through several heap
    // roots is listed once.
    IntArraySet visitedObjTableIdxs = new IntArraySet(4);
    for (HeapGCRoot heapGCRoot : heapGCRoots) {
      JHeapObject obj = heapGCRoot.getRootObj(heapStats.heap);
      // Roots whose object cannot be resolved from the heap are skipped.
      if (obj == null) {
        continue;
      }
      if (obj instanceof JLazyReadObject) {
        int idxInObjTable = ((JLazyReadObject) obj).idxInObjTable;
        if (visitedObjTableIdxs.contains(idxInObjTable)) {
          continue;
        }
        visitedObjTableIdxs.add(idxInObjTable);
        // Only objects from the object table are collected; any other root object is skipped.
        rootObjects.add((JLazyReadObject) obj);
      }
    }

    if (rootObjects.isEmpty()) {
      return;
    }
    if (rootObjects.size() == 1) {
      // A single object gets a shallow one-line summary with its full formatted form as the
      // expandable details.
      JLazyReadObject rootObj = rootObjects.get(0);
      output.print(elementFormatter.lineSep() + elementFormatter.summaryAndDetails(
          "Root object " + rootObj.asStringShallow(elementFormatter, true),
          heapStats.objFmt.formatObject(rootObj, elementFormatter)));
      return;
    }

    // The label uses the first object's class for the whole table, even though each row is
    // formatted from its own object.
    String className = rootObjects.get(0).getClazz().humanFriendlyName;
    FormattedOutputBuffer subBuf = new FormattedOutputBuffer();
    subBuf.printTable(
        rootObjects.stream().map(obj -> new String[]{heapStats.objFmt.formatObject(obj, elementFormatter)}).collect(
            Collectors.toList()), false);
    output.print(
        elementFormatter.lineSep() + elementFormatter.summaryAndDetails("Root objects of type " +
                                                                        elementFormatter.clsName(className),
                                                                        subBuf.getOutput()));
  }

  private void printLiveAndGarbageObjHistogram() {
    // The overhead text is judged at 30% of heap, while the section threshold passed below is 5%.
    String ovhdText = elementFormatter.fmtOverhead(heapStats.totalGarbageObjSize(), CRIT_PCT_30);
    criticalChecker.startSection("Live vs Garbage Objects",
                                 ovhdText, "High percentage of memory is used by unreachable (garbage) objects.",
                                 PE.GO, "Garbage instances of", "#live_vs_garbage_objects",
                                 CRIT_PCT_MED, false);

    output.startTable(false, 0, "", "Live", "Garbage", "Total");
    output.printTableRow(
        bold("Objects"), elementFormatter.numInst(heapStats.numLiveObjs),
        elementFormatter.numInst(heapStats.numGarbageObjs()), elementFormatter.numInst(heapStats.numAllObjs()));
    output.printTableRow(
        bold("Bytes"), elementFormatter.k(heapStats.totalLiveObjSize),
        elementFormatter.k(heapStats.totalGarbageObjSize()), elementFormatter.k(heapStats.totalUsedHeapSize()));
    output.endTable();

    output.println("Details:");
    // Classes above minReportedSize, ranked by total shallow size. Each row splits that size into
    // garbage and live parts.
    List<ClassStats> classStats =
        heapStats.objHistogram().sortedByClassStatsMetrics(minReportedSize, classStatsMetrics -> classStatsMetrics.totalShallowInstanceSize);

    printLGHistogramTableHeader(classStats.size());
    for (ClassStats clStats : classStats) {
      long garbageSize = clStats.totalGarbageShallowInstanceSize();
      String className = elementFormatter.clsName(clStats.clazz.humanFriendlyName);
      output.printTableRow(
          elementFormatter.numInst(clStats.numGarbageInstances()), elementFormatter.k(garbageSize),
          elementFormatter.numInst(clStats.numLiveInstances()), elementFormatter.k(clStats.totalLiveShallowInstanceSize()),
          className);
      // Garbage shallow size is what gets checked per class, labelled with the class name.
      criticalChecker.criticalCheck(garbageSize, className);
    }
    output.endTable();

    if (heapStats.heap.maxGenWithObjs > 0) {
      // Generations are numbered from 1 up to maxGenWithObjs, and index 0 is not printed.
      // Generation names come from GEN_NAMES_CAPITAL at the same index.
      for (int i = 1; i <= heapStats.heap.maxGenWithObjs; i++) {
        criticalChecker.startSubsection("LIVE VS GARBAGE OBJECTS - " + Constants.GEN_NAMES_CAPITAL[i] + " GEN");
        printTableForGen(i);
      }
    }
    criticalChecker.endSection();
  }

  private void printLGHistogramTableHeader(int numClasses) {
    output.startTable(true, numClasses,
                      "#instances<br>\ngarbage", "Shallow size garbage", "#instances<br>\nlive", "Shallow size live", "Class name");
  }

  /**
   * Prints one generation's totals followed by a per-class live/garbage table restricted to that
   * generation's arrays.
   */
  private void printTableForGen(int gen) {
    output.formatln("Live objects: %s, garbage objects: %s, total objects: %s",
                    elementFormatter.numInst(heapStats.numLiveObjsForGen(gen)),
                    elementFormatter.numInst(heapStats.numGarbageObjsForGen(gen)),
                    elementFormatter.numInst(heapStats.numAllObjsForGen(gen)));
    output.formatln("Live bytes: %s, garbage bytes: %s, total bytes: %s",
                    elementFormatter.k(heapStats.liveObjSizeForGen(gen)),
                    elementFormatter.k(heapStats.garbageObjSizeForGen(gen)),
                    elementFormatter.k(heapStats.allObjSizeForGen(gen)));
    output.println();
    // Ranks classes by their combined live and garbage shallow size in this generation only.
    List<ClassStats> classStatsByGen = heapStats.objHistogram().sortedByClassStatsMetrics(
        minReportedSize, classStatsMetrics -> classStatsMetrics.liveShallowSizeByGen[gen] +
                                                             classStatsMetrics.garbageShallowSizeByGen[gen]);
    printLGHistogramTableHeader(classStatsByGen.size());
    for (ClassStats clStats : classStatsByGen) {
      output.printTableRow(
          elementFormatter.numInst(clStats.numGarbageInstancesByGen[gen]), elementFormatter.k(
              clStats.garbageShallowSizeByGen[gen]),
          elementFormatter.numInst(clStats.numLiveInstancesByGen[gen]), elementFormatter.k(
              clStats.liveShallowSizeByGen[gen]),
          elementFormatter.clsName(clStats.clazz.humanFriendlyName));
    }
    output.endTable();
  }

  private void printObjHeaderHistogram() {
    // Fixed header bytes per object. Total overhead is this times the object count; for example,
    // 10,000,000 objects at 12 bytes each give 120,000,000 bytes.
    int fixedPerObjectOverheadPerGC = heapStats.fixedPerObjectOvhd();
    long totalOvhd = heapStats.numAllObjs() * fixedPerObjectOverheadPerGC;
    String ovhdText = elementFormatter.fmtOverhead(totalOvhd, CRIT_PCT_15);
    criticalChecker.startSection("Fixed per-object overhead", ovhdText,
                   "Memory is wasted due to per-object overhead of instances of some class(es).",
                   PE.POO, "Per-object overhead of", "#object_headers",
                   CRIT_PCT_MED, true);

    output.startTable(false, 0, "Fixed per-object overhead", "Total overhead");
    output.printTableRow(
        elementFormatter.kPlain(fixedPerObjectOverheadPerGC), elementFormatter.k(totalOvhd));
    output.endTable();

    output.println("Details:");
    List<ClassStats> classStats =
        heapStats.objHistogram().sortedByClassStatsMetrics(minReportedSize, classStatsMetrics -> (long) classStatsMetrics.numInstances * fixedPerObjectOverheadPerGC);
    output.startTable(true, classStats.size(),
                      "#instances", "(Average) object<br>\nsize", "Total overhead<br>\nper class", "Class name");
    for (ClassStats clStats : classStats) {
      // Recomputes the same per-class product used for ranking, so the printed value matches the
      // sort key.
      long totalOvhdPerClass = (long) clStats.numInstances * fixedPerObjectOverheadPerGC;
      output.printTableRow(
          elementFormatter.numInst(clStats.numInstances), elementFormatter.kPlain(clStats.avgObjSize()),
          elementFormatter.k(totalOvhdPerClass),
          elementFormatter.clsName(clStats.clazz.humanFriendlyName));
      criticalChecker.criticalCheck(totalOvhdPerClass, elementFormatter.clsName(clStats.clazz.humanFriendlyName));
    }
    output.endTable();

    criticalChecker.endSection();
  }

  private void printObjsAwaitingFinalization() {
    String title = "Objects Awaiting Finalization";
    long retainedMem = heapStats.unfinalizedObjsRetainedMemory;
    long numObjs = heapStats.unfinalizedObjsNumber;
    double critPct = CRIT_PCT_MED;
    // 10000 objects and half of that (5000) are the count thresholds for how severe the object
    // count is rated.
    int maxObjCount = 10000;
    int highCountLimit = maxObjCount / 2;
    String ovhdText, shortText, title2;
    // The memory-based wording is chosen when retained memory is at least 5% or fewer than 5000
    // objects wait. Otherwise the count wording applies, with level 0 from 10000 objects and level
    // 1 from 5000. For example, 2% retained with 12000 objects gives level 0 and "Number of
    // objects: 12000".
    if (memFormatter.percentNum(retainedMem) >= critPct || numObjs < highCountLimit) {
      ovhdText = elementFormatter.fmtOverhead(retainedMem, critPct);
      shortText = "High percentage of memory is used by objects awaiting finalization.";
      title2 = "High overhead";
    } else {
      int level;
      if (numObjs >= maxObjCount) {
        level = 0;
      } else if (numObjs >= highCountLimit) {
        level = 1;
      } else {
        level = 2;
      }
      ovhdText = elementFormatter.fmtOverheadText("Number of objects: " + numObjs, level, false);
      shortText = "Large number of objects awaiting finalization.";
      title2 = "Large number of objects";
    }
    criticalChecker.startSection(title, ovhdText, shortText,
                   "There are unreachable objects in this dump that override <cd>Object.finalize()</cd> method,<br>\n" +
                   "but that method hasn't been called for them yet. These objects either take a lot of memory,<br>\n" +
                   "or there are too many of them.<br>\n" +
                   "The <cd>finalize()</cd> method is typically overwritten to close/clean up some resources associated<br>\n" +
                   "with the given object before this object is GCed. If the number of such objects is small<br>\n" +
                   "and their finalizers run quickly, it all works well. However, all the objects awaiting finalization<br>\n" +
                   "are managed by a single queue and thread. Thus, if there are many such objects, and/or their<br>\n" +
                   "finalizers take a long time, or just one finalizer hangs (e.g. because of a deadlock), the<br>\n" +
                   "finalization queue builds up. In the worst case, it may use up all the memory.",
                   title2, "#memory_retained_by_objects_awaiting_finalization", critPct, false);

    if (heapStats.unfinalizedObjsRetainedMemory <= 0) {
      return; // Nothing retained, don't print an empty table
    }

    // 0: big overhead 1: too many objects 2: ok
    int overheadKind =
        memFormatter.percentNum(retainedMem) >= critPct ? 0 : (numObjs > highCountLimit ? 1 : 2);
    if (overheadKind == 0) {
      criticalChecker.criticalCheck(heapStats.unfinalizedObjsRetainedMemory, "caused by objects awaiting finalization.");
    } else if (numObjs > highCountLimit) {
      criticalChecker.addFreeFormCriticalIssue("There are " + numObjs + " objects awaiting finalization.");
    }
    // For many small objects the tree threshold is 1% of their retained memory (200 MB retained
    // gives 2 MB). Otherwise it is a tenth of the report-wide cutoff.
    MemNumbers unfinalizedMemNums =
        overheadKind == 1 ? new MemNumbers(memNums.totalObjSize, retainedMem / 100) :
        new MemNumbers(memNums.totalObjSize, memNums.minReportedSize / 10);
    printObjTreesWithRetainedMem(heapStats.unfinalizedObjRoots, false, unfinalizedMemNums, false, output);

    criticalChecker.endSection();
  }

  private void printDuplicateStringStats() {
    double critPct = CRIT_PCT_LOW;
    Heap heap = heapStats.heap;
    DupStringStats dupStringStats = heapStats.dupStrings;

    // Overhead is the memory that would be saved if each distinct string value had one copy.
    String ovhdText = elementFormatter.fmtOverhead(dupStringStats.ovhd, critPct);
    criticalChecker.startSection("Duplicate Strings", ovhdText, "Memory is wasted by duplicate strings.",
                   PE.DS, "Copies of string", "#duplicate_strings",
                   critPct, true);

    output.startTable(false, 0,
                      elementFormatter.tt("Total strings",
                                     "Total number of String objects in this dump. " +
                                     "E.g. 4 for objects &quot;a&quot;, &quot;b&quot;, &quot;c&quot;, &quot;a&quot;."),
                      elementFormatter.tt("Unique strings",
                                     "Number of unique string values in this dump. " +
                                     "E.g. 3 for objects &quot;a&quot;, &quot;b&quot;, &quot;c&quot;, &quot;a&quot;."),
                      elementFormatter.tt("Duplicate values",
                                     "Number of unique strings with _more than one copy_ in this dump. E.g. " +
                                     "2 for objects &quot;a&quot;, &quot;b&quot;, &quot;c&quot;, &quot;a&quot;, &quot;b&quot; " +
                                     "(only values &quot;a&quot; and &quot;b&quot; have multiple copies)"),
                      elementFormatter.tt("Overhead",
                                     "How much memory you will save if you get rid of all string duplicates, i.e. " +
                                     "if each unique string has only one copy."));
    output.printTableRow(
        elementFormatter.numInst(dupStringStats.nStrings), elementFormatter.numInst(dupStringStats.nUniqueStringValues),
        elementFormatter.numInst(dupStringStats.nUniqueDupStringValues()), elementFormatter.k(dupStringStats.ovhd));
    output.endTable();

    // Clusters are fetched before the adviser because both the adviser and the reference-chain
    // subsection at the end of this section use them.
    FinalObjClusterBundle dupStringClusters =
        heapStats.getBadObjectClusters(ProblemKind.DUP_STRINGS, memNums, elementFormatter);
    // The duplicate-string adviser runs only at 2% overhead or more. Its text is printed directly
    // and is not added to the top-of-report list.
    if (memFormatter.percentNum(dupStringStats.ovhd) >= critPct) {
      Adviser adviser =
          new DupStringAdviser(heapStats, dupStringStats, dupStringClusters, elementFormatter, minReportedSize, flags);
      FormattedOutputBuffer advice = adviser.getAdvice();
      if (!advice.isEmpty()) {
        output.print(advice.getOutput());
      }
    }

    if (!dupStringStats.dupStrings.isEmpty()) {
      List<DupObject.String> filteredStrings = new ArrayList<>();
      // Caps the table using minReportedSize and minDupObjValsToPrint; see filterTopDupObjects.
      filterTopDupObjects(dupStringStats.dupStrings, filteredStrings);
      FormattedOutputBuffer tableOutput = new FormattedOutputBuffer();
      tableOutput.startTable(true, filteredStrings.size(),
                             elementFormatter.tt("Overhead",
                                            "How much memory you will save if you get rid of all copies of the " +
                                            "given string except one."),
                             elementFormatter.tt("# char[]s", "Number of char[] arrays backing the copies of the " +
                                                         "given string. Usually the same as the number of String objects, but " +
                                                         "can be smaller if several String objects are backed by a single char[] array."),
                             elementFormatter.tt("# objects", "How many separate String objects (duplicate copies) exist " +
                                                        "for the given string value"),
                             "Value");
      for (DupObject.String jObject : filteredStrings) {
        // Each entry stores only an object-table index, so the object is fetched from the heap and
        // formatted to show its value.
        String value = heapStats.objFmt.formatObject(heap.getObjectForObjTableIdx(jObject.objIdxInObjTable),
                                                     elementFormatter);
        tableOutput.printTableRow(
            elementFormatter.k(jObject.ovhd), elementFormatter.numInst(jObject.nBackingArrays),
            elementFormatter.numInst(jObject.nInstances), value);
        criticalChecker.criticalCheck(jObject.ovhd, value);
      }
      tableOutput.endTable();
      // The section total is checked only when foundCriticalIssuesInCurSection reports nothing for
      // this section after the per-string checks.
      if (!criticalChecker.foundCriticalIssuesInCurSection()) {
        criticalChecker.criticalCheck(dupStringStats.ovhd);
      }
      output.println(elementFormatter.summaryAndDetails("Top duplicate strings", tableOutput.getOutput()));
    }
    criticalChecker.startSubsection("Reference Chains for Duplicate Strings");
    printBadObjClusters(dupStringClusters);
    criticalChecker.endSection();
  }

  private void printBadCollectionStats() {
    double critPct = CRIT_PCT_LOW;
    BadContainerStats badCollStats = heapStats.badCollections();
    String ovhdText = elementFormatter.fmtOverhead(badCollStats.ovhd, critPct);
    // Only records whose overhead reaches minReportedSize. When there are none, topBadClasses is
    // null, which PE.fClNames receives as is.
    BadContainerRec[] topBadColls = badCollStats.topBadContainers(minReportedSize);
    List<String> topBadClasses =
        topBadColls.length > 0
        ? Arrays.asList(topBadColls).stream()
            .map(col -> col.clazz.humanFriendlyName)
            .collect(Collectors.toList())
        : null;
    criticalChecker.startSection(
        "Bad Collections", ovhdText, "Memory is wasted by bad (underutilized or otherwise suboptimal) collections.",
        PE.fClNames(PE.BC, topBadClasses), "Instances of", "#bad_collections",
        critPct, true);

    output.startTable(false, 0,
                      elementFormatter.tt("Total collections",
                                     "Total number of collection objects in this dump. Only " +
                                     "collections recognized by BeltaRex, such as HashMap, ArrayList etc, are considered."),
                      elementFormatter.tt("Bad collections",
                                     "How many of the collections have problems. For example, empty, contain only one element, etc."),
                      elementFormatter.tt("Overhead:",
                                     "How much memory you would save if you fixed problems with all bad collections."));
    output.printTableRow(
        elementFormatter.numInst(badCollStats.nObjs), elementFormatter.numInst(badCollStats.nBadObjs),
        elementFormatter.k(badCollStats.ovhd));
    output.endTable();

    // When overhead reaches 2%, this remembers the buffer position right after the summary table.
    // Advice computed later is inserted there, above the top-collections table; -1 means no
    // advice.
    int aposLen = memFormatter.percentNum(badCollStats.ovhd) >= critPct ? output.currentPos() : -1;

    if (topBadColls.length > 0) {
      output.println(
          elementFormatter.tt("Top bad collections:", "How many collections of specific type (e.g. HashMap) with a specific " +
                                                 "problem (e.g. empty) are present in this dump, and how much waste each such combination causes."));
      output.startTable(
          true, 0,
          elementFormatter.tt("Overhead",
                         "How much memory you will save if you fixed the given problem for the given collection type"),
          elementFormatter.tt("Problem",
                         "Problem types: empty: no elements; 1-elem: has only one element; small: has 2..4 elements; " +
                         "sparse: capacity much bigger than size; many nulls: list with >25% null elements."),
          elementFormatter.tt("# objects",
                         "The number of collections of the given type with the given problem. A line like '10/50% HashMap' means " +
                         "10 HashMaps have the given problem out of the total of 20 HashMaps in this dump."),
          "Type");
      for (BadContainerRec rec : topBadColls) {
        output.printTableRow(
            elementFormatter.k(rec.ovhd), rec.kind.toString(),
            getNumObjAndPercent(rec),
            elementFormatter.clsName(rec.clazz.humanFriendlyName));
        // Each record is checked with a label combining its problem kind and class name.
        criticalChecker.criticalCheck(
            rec.ovhd, rec.kind + " " + elementFormatter.clsName(rec.clazz.humanFriendlyName));
      }
      output.endTable();
    }

    if (!criticalChecker.foundCriticalIssuesInCurSection()) {
      criticalChecker.criticalCheck(badCollStats.ovhd);
    }
    criticalChecker.startSubsection("Reference Chains for Bad Collections");
    // The clusters are needed both for the reference-chain output and for BadCollsAdviser below,
    // so they are fetched once.
    FinalObjClusterBundle badCollClusters =
        heapStats.getBadObjectClusters(ProblemKind.BAD_COLLECTIONS, memNums, elementFormatter);
    printBadObjClusters(badCollClusters);

    if (aposLen >= 0) {
      Adviser badCollAdviser =
          new BadCollsAdviser(heapStats, badCollStats, badCollClusters, elementFormatter, minReportedSize, flags);
      FormattedOutputBuffer advice = badCollAdviser.getAdvice();
      if (!advice.isEmpty()) {
        // Inserted at the saved position instead of appended, so the advice ends up ahead of
        // output printed after the summary table.
        output.insert(aposLen, advice.getOutput());
      }
    }
    criticalChecker.endSection();
  }

  private void printBadObjArrayStats() {
    double critPct = CRIT_PCT_LOW;
    BadContainerStats badObjArrayStats = heapStats.badObjArrays();
    // Records at or above minReportedSize. Their class names feed the %s in the explanation
    // template.
    BadContainerRec[] topBadObjArrays = badObjArrayStats.topBadContainers(minReportedSize);
    String ovhdText = elementFormatter.fmtOverhead(badObjArrayStats.ovhd, critPct);
    List<String> topBadClasses =
        topBadObjArrays.length > 0
        ? Arrays.asList(topBadObjArrays).stream()
            .map(arr -> arr.clazz.humanFriendlyName)
            .collect(Collectors.toList())
        : null;
    criticalChecker.startSection(
        "Bad Object Arrays", ovhdText, "Memory is wasted by bad (underutilized or otherwise suboptimal) object arrays.",
        PE.fClNames(
            "There are some object arrays, such as %s, with high overhead per element.<br>\n" +
            "Each object array has a fixed-size internal, JVM-managed header, with most common<br>\n" +
            "size of 16 bytes in HotSpot JVM and 12 bytes in Android. Each array slot,<br>\n" +
            "whether it points to an object or is null, takes memory as well (4 bytes is most common).<br>\n" +
            "Thus an empty array (with all elements null) wastes all its memory. Consider creating such<br>\n" +
            "arrays lazily. When an array contains just one or two objects, you may in some situations<br>\n" +
            "be able to store these elements more economically, e.g. as data fields in the enclosing class,<br>\n" +
            "or at least make sure you create the array with the correct (small) size. Otherwise, the<br>\n" +
            "memory used by the array internals vs its payload is disproportionally high. See the report<br>\n" +
            "section below for concrete findings.",
            topBadClasses),
        "", "#bad_object_arrays", critPct, true);

    output.startTable(false, 0,
                      elementFormatter.tt("Total object arrays",
                                     "Total number of object arrays, such as String[] or File[], in this dump"),
                      elementFormatter.tt("Bad object arrays",
                                     "How many of the object arrays have problems. For example, length 0 or 1, " +
                                     "all or most elements equal to null, etc."),
                      elementFormatter.tt("Overhead:",
                                     "How much memory you would save if you fixed problems with all bad object arrays."));
    output.printTableRow(
        elementFormatter.numInst(badObjArrayStats.nObjs), elementFormatter.numInst(badObjArrayStats.nBadObjs),
        elementFormatter.k(badObjArrayStats.ovhd));
    output.endTable();

    FinalObjClusterBundle badObjArrClusters =
        heapStats.getBadObjectClusters(ProblemKind.BAD_OBJ_ARRAYS, memNums, elementFormatter);

    // The Jetty-buffer adviser runs only at 2% overhead or more. Its text is printed inline and
    // also added to the top-of-report list.
    if (memFormatter.percentNum(badObjArrayStats.ovhd) >= critPct) {
      Adviser jettyBuffersFixAdviser =
          new JettyBuffersFixAdviser(heapStats, badObjArrClusters, elementFormatter, minReportedSize, flags);
      generateAndPrintAdviceIfPossible(jettyBuffersFixAdviser);
    }

    if (topBadObjArrays.length > 0) {
      output.println(elementFormatter.tt("Top bad object arrays:",
                                    "How many arrays of specific type (e.g. Object[]) with a specific " +
                                    "problem (e.g. length 0) are present in this dump, and how much waste each combination causes."));
      output.startTable(
          true, 0,
          elementFormatter.tt("Overhead",
                         "How much memory you will save if you fix the given problem for the given array type."),
          elementFormatter.tt("Problem",
                         "empty: only null elements; 0-length: has length 0; 1-length: has length 1; 1-elem: " +
                         "has only one non-null element; sparse: contains too many nulls"),
          elementFormatter.tt("# objects",
                         "The number of arrays of the given type with the given problem. " +
                         "A line like '10/50% String[]' means 10 String[] arrays have the given problem out of the " +
                         "total of 20 String[] arrays in this dump."),
          "Type");
      for (BadContainerRec rec : topBadObjArrays) {
        output.printTableRow(
            elementFormatter.k(rec.ovhd), rec.kind.toString(),
            getNumObjAndPercent(rec),
            elementFormatter.clsName(rec.clazz.humanFriendlyName));
        criticalChecker.criticalCheck(
            rec.ovhd, rec.kind + " " + elementFormatter.clsName(rec.clazz.humanFriendlyName) + " arrays");
      }
      output.endTable();
    }

    if (!criticalChecker.foundCriticalIssuesInCurSection()) {
      criticalChecker.criticalCheck(badObjArrayStats.ovhd);
    }
    criticalChecker.startSubsection("Reference Chains for Bad Object Arrays");
    printBadObjClusters(badObjArrClusters);
    criticalChecker.endSection();
  }

  private void printBadPrimitiveArrayStats() {
    // Primitive arrays use the 5% threshold rather than 2%.
    double critPct = CRIT_PCT_MED;
    BadContainerStats badPrimitiveArrayStats = heapStats.badPrimitiveArrays();
    BadContainerRec[] topBadPrimitiveArrays = badPrimitiveArrayStats.topBadContainers(minReportedSize);
    String ovhdText = elementFormatter.fmtOverhead(badPrimitiveArrayStats.ovhd, critPct);
    List<String> topBadClasses =
        topBadPrimitiveArrays.length > 0
        ? Arrays.asList(topBadPrimitiveArrays).stream()
            .map(arr -> arr.clazz.humanFriendlyName)
            .collect(Collectors.toList())
        : null;
    criticalChecker.startSection(
        "Bad Primitive Arrays", ovhdText, "Memory is wasted by primitive arrays with many zeroes and/or other problems.",
        PE.fClNames(
            "There are some primitive arrays, such as %s, with high overhead per element.<br>\n" +
            "Each primitive array has a fixed-size internal, JVM-managed header, with most common<br>\n" +
            "size of 16 bytes in HotSpot JVM and 12 bytes in Android. Each array slot takes<br>\n" +
            "memory as well. Thus an empty array (with all elements equal to 0) wastes all its memory.<br>\n" +
            "Consider creating such arrays lazily. Another common problem is underutilized buffers:<br>\n" +
            "arrays where less than a half of the capacity is ever used. See if such buffers can be<br>\n" +
            "allocated with more appropriate capacity. When an array contains just one or two elements,<br>\n" +
            "you may in some situations be able to store these elements more economically, e.g. as<br>\n" +
            "data fields in the enclosing class, or at least make sure you create the array with the<br>\n" +
            "correct (small) size. Otherwise, the memory used by the array internals vs its payload is<br>\n" +
            "disproportionally high. See the report section below for concrete findings.",
            topBadClasses),
        "", "#bad_primitive_arrays", critPct, true);

    output.startTable(false, 0,
                      elementFormatter.tt("Total primitive arrays",
                                     "Total number of primitive arrays, such as int[], double[] or char[], in this dump."),
                      elementFormatter.tt("Bad primitive arrays",
                                     "How many of the primitive arrays have problems, e.g. length 0 or 1, all elements equal to 0, etc."),
                      elementFormatter.tt("Overhead",
                                     "How much memory you would save if you fixed problems with all bad primitive arrays."));
    output.printTableRow(
        elementFormatter.numInst(badPrimitiveArrayStats.nObjs), elementFormatter.numInst(badPrimitiveArrayStats.nBadObjs),
        elementFormatter.k(badPrimitiveArrayStats.ovhd));
    output.endTable();

    FinalObjClusterBundle badPrimitiveArrClusters =
        heapStats.getBadObjectClusters(ProblemKind.BAD_PRIMITIVE_ARRAYS, memNums, elementFormatter);

    if (memFormatter.percentNum(badPrimitiveArrayStats.ovhd) >= critPct) {
      // The two Netty advisers get the same inputs and differ only in their final boolean
      // argument.
      Adviser nettyBuffersFixAdviser =
          new NettyBuffersFixAdviser(heapStats, badPrimitiveArrClusters, elementFormatter, minReportedSize, flags, false);
      Adviser couchbaseNettyBuffersFixAdviser =
          new NettyBuffersFixAdviser(heapStats, badPrimitiveArrClusters, elementFormatter, minReportedSize, flags, true);
      Adviser sslBuffersFixAdviser =
          new SslBuffersFixAdviser(heapStats, badPrimitiveArrClusters, elementFormatter, minReportedSize, flags);

      // Advisers run in array order, so their texts print, and are added to the top list, in that
      // order.
      Adviser[] advisers = {nettyBuffersFixAdviser, couchbaseNettyBuffersFixAdviser, sslBuffersFixAdviser};
      for (Adviser adviser : advisers) {
        generateAndPrintAdviceIfPossible(adviser);
      }
    }

    if (topBadPrimitiveArrays.length > 0) {
      output.println(
          elementFormatter.tt("Top bad primitive arrays:",
                         "How many arrays of specific type (e.g. int[]) with a specific " +
                         "problem (e.g. length 1) are present in this dump, and how much waste each combination causes."));
      output.startTable(true, 0,
                        elementFormatter.tt("Overhead",
                                       "How much memory you will save if you fix the given problem for the given array type."),
                        elementFormatter.tt("Problem",
                                       "empty: contains only zeroes; 0-length: has length 0; 1-length: has length 1; " +
                                       "trail-0s - 25% or more last elements are zeroes; sparse: too many zeroes; " +
                                       "hi-bits-0s - too many elements don't utilize their high bits."),
                        elementFormatter.tt("# objects",
                                       "The number of arrays of the given type with the given problem. A line like " +
                                       "'10/50% long[]' means 10 long[] arrays have the given problem out of the total of 20 " +
                                       "long[] arrays in this dump."),
                        "Type");
      for (BadContainerRec rec : topBadPrimitiveArrays) {
        output.printTableRow(
            elementFormatter.k(rec.ovhd), rec.kind.toString(),
            getNumObjAndPercent(rec), elementFormatter.clsName(rec.clazz.humanFriendlyName));
        criticalChecker.criticalCheck(
            rec.ovhd, rec.kind + " " + elementFormatter.clsName(rec.clazz.humanFriendlyName) + " arrays");
      }
      output.endTable();
    }

    if (!criticalChecker.foundCriticalIssuesInCurSection()) {
      criticalChecker.criticalCheck(badPrimitiveArrayStats.ovhd);
    }
    criticalChecker.startSubsection("Reference Chains for Bad Primitive Arrays");
    printBadObjClusters(badPrimitiveArrClusters);
    criticalChecker.endSection();
  }

  /**
   * Formats something like "10 / 50%"
   * @param rec container record
   * @return "10 / 50%"
   */
  private String getNumObjAndPercent(BadContainerRec rec) {
    // The total comes from the class's own instance count, looked up by name. The percent is
    // truncated to int, so 10 bad out of 30 prints as "10 / 33%".
    int totalNum = heapStats.heap.getClassForName(rec.clazz.name).getClassStats().numInstances;
    return elementFormatter.numInst(rec.nObjects) + " / " + ((int) (rec.nObjects * 100.0 / totalNum)) + "%";
  }

  private void printBoxedNumberStats() {
    double critPct = CRIT_PCT_LOW;
    BoxedNumStats boxedNumStats = heapStats.boxedNumbers();
    String ovhdText = elementFormatter.fmtOverhead(boxedNumStats.ovhd, critPct);
    criticalChecker.startSection("Boxed Numbers", ovhdText,
                                 "High percentage of memory is used by boxed number objects",
                                 PE.fbn(boxedNumStats), "Instances of", "#boxed_numbers", critPct, true);

    output.startTable(false, 0,
                      elementFormatter.tt("Total boxed objects",
                                     "How many boxed number objects, e.g. java.lang.Integer, java.lang.Double etc., " +
                                     "are present in this dump."),
                      elementFormatter.tt("Overhead",
                                     "How much memory you would save if you replace each boxed number object " +
                                     "with the respective primitive value."));
    output.printTableRow(elementFormatter.numInst(boxedNumStats.nObjs),
                         elementFormatter.k(boxedNumStats.ovhd));
    output.endTable();

    // Don't print the next section when all boxed number objects take very little space
    boolean topBoxedNumStatsPresent = false;
    // A pre-scan so the "Top boxed number objects" header is printed only if at least one type
    // passes the same filter the row loop applies.
    for (ClassStats t : boxedNumStats.boxedNumByType) {
      if (t.ovhd >= minReportedSize) {
        topBoxedNumStatsPresent = true;
        break;
      }
    }
    if (topBoxedNumStatsPresent) {
      output.println("Top boxed number objects:");
      output.startTable(true, 0,
                        elementFormatter.tt("Overhead",
                                       "How much memory you will save if you get rid of all boxed numbers of the given " +
                                       "type, replacing them with the respective primitive values."),
                        elementFormatter.tt("Size", "How much memory all the objects of the given boxed type take."),
                        elementFormatter.tt("# objects", "Number of objects of the given boxed type."), "Type");
      for (ClassStats t : boxedNumStats.boxedNumByType) {
        if (t.ovhd >= minReportedSize) {
          output.printTableRow(
              elementFormatter.k(t.ovhd), elementFormatter.k(t.totalShallowInstanceSize),
              elementFormatter.numInst(t.numInstances), elementFormatter.clsName(t.clazz.humanFriendlyName));
          // Only types that passed the minReportedSize filter are checked here; the section total
          // is checked below if none of them is flagged.
          criticalChecker.criticalCheck(t.ovhd, elementFormatter.clsName(t.clazz.humanFriendlyName));
        }
      }
      output.endTable();
    }

    if (!criticalChecker.foundCriticalIssuesInCurSection()) {
      criticalChecker.criticalCheck(boxedNumStats.ovhd);
    }
    criticalChecker.startSubsection("Reference Chains for Boxed Numbers");
    FinalObjClusterBundle boxedNumClusters =
        heapStats.getBadObjectClusters(ProblemKind.BOXED_NUMBERS, memNums, elementFormatter);
    printBadObjClusters(boxedNumClusters);
    criticalChecker.endSection();
  }

  private void printDupNonContainerObjStats() {
    ProblemKind pKind = ProblemKind.DUP_OTHER_OBJECTS;
    // The first-column header carries a tooltip, because the count covers all instances of types
    // that have duplicates, not only the duplicates.
    printDuplicateObjStats(heapStats.dupNonContainerObjects, pKind, "Duplicate Objects", "objects other than Strings.",
                           PE.DO, "#duplicate_objects",
                           elementFormatter.tt("Total objects of types" + "<br>\n" +
                                          "with duplicates",
                                          "If instances of class A and B have duplicates, this is the _total_ number " +
                                          "of instances of A and B."),
                           "objects");
  }

  private void printDupPrimitiveArrayStats() {
    printDuplicateObjStats(heapStats.dupPrimitiveArrays, ProblemKind.DUP_PRIMITIVE_ARRAYS,
                           "Duplicate Primitive Arrays", "primitive arrays.", PE.DPA,
                           "#duplicate_primitive_arrays",
                           elementFormatter.tt("Total primitive arrays",
                                          "The number of _all_ primitve arrays (byte[], int[], double[] etc.) in this dump."),
                           "arrays");
  }

  private void printDupObjArrayStats() {
    printDuplicateObjStats(heapStats.dupObjectArrays, ProblemKind.DUP_OBJECT_ARRAYS,
                           "Duplicate Object Arrays", "object arrays.", PE.DOA,
                           "#duplicate_obj_arrays",
                           elementFormatter.tt("Total object arrays" + "<br>\n" +
                                          "of types with duplicates",
                                          "If arrays of type A[] and B[] have duplicates, this is the _total_ number " +
                                          "of A[] and B[] arrays."),
                           "arrays");
  }

  private void printDupListsStats() {
    ProblemKind pKind = ProblemKind.DUP_ARRAY_BASED_LISTS;
    // This wrapper passes a plain first-column header with no tooltip.
    printDuplicateObjStats(heapStats.dupArrayBasedLists, pKind, "Duplicate Lists", "lists such as java.util.ArrayList",
                           PE.DL, "#duplicate_lists", "Total lists" + "<br>\n" +
                           "of types with duplicates", "lists");
  }

  /**
   * Shared printer for the four duplicate-object sections: summary table, per-type table, top
   * duplicate values, then reference-chain clusters for pKind. textArg is the explanation template
   * and firstColName the header of the first summary column.
   */
  private void printDuplicateObjStats(DupObjStats dupObjStats,
                                      ProblemKind pKind, String title, String objDescription, String textArg,
                                      String anchor, String firstColName, String objectPlural) {
    double critPct = CRIT_PCT_LOW;

    // A null stats object counts as zero overhead with no class names, and only the section header
    // is started.
    long ovhd = dupObjStats != null ? dupObjStats.dupObjsOvhd : 0;
    String ovhdText = elementFormatter.fmtOverhead(ovhd, critPct);
    List<String> topBadClasses = dupObjStats != null
                                 ? dupObjStats.dupObjTypes.stream().map(t -> t.objClazz.humanFriendlyName).collect(
                                     Collectors.toList())
                                 : null;
    criticalChecker.startSection(title, ovhdText,
                                 "Memory is wasted by duplicate " + objDescription,
                                 PE.fClNames(textArg, topBadClasses), "Copies of", anchor,
                                 critPct, true);

    if (dupObjStats == null) {
      return;
    }

    output.startTable(false, 0, firstColName,
                      elementFormatter.tt("Unique " + objectPlural,
                                     "Number of unique objects of the given type(s). For example, when there are " +
                                     "5 objects with values a, b, c, a, b, there are 3 unique objects (a, b, c)."),
                      elementFormatter.tt("Duplicate values",
                                     "Number of unique objects with _more than one copy_ in this dump. " +
                                     "E.g. 2 for objects a, b, c, d, a, b (only a and b have multiple copies)."),
                      elementFormatter.tt("Overhead",
                                     "How much memory you will save if you get rid of all the duplicates, i.e. " +
                                     "if each unique object has only one copy."));
    output.printTableRow(
        elementFormatter.numInst(dupObjStats.nObjs), elementFormatter.numInst(dupObjStats.nUniqObjs),
        elementFormatter.numInst(dupObjStats.nUniqueDupObjValues()), elementFormatter.k(dupObjStats.dupObjsOvhd));
    output.endTable();

    // Per-type breakdown printed before the individual duplicate values.
    printDupObjTypes(dupObjStats.dupObjTypes);

    if (!dupObjStats.dupObjs.isEmpty()) {
      List<DupObject> filteredDupObjects = new ArrayList<>();
      filterTopDupObjects(dupObjStats.dupObjs, filteredDupObjects);
      FormattedOutputBuffer tableOutput = new FormattedOutputBuffer();
      tableOutput.startTable(true, filteredDupObjects.size(),
                             elementFormatter.tt("Overhead",
                                            "How much memory you will save if you get rid of all duplicates of the " +
                                            "object with the given value."),
                             elementFormatter.tt("# objects",
                                            "The number of objects with the given value in this dump."),
                             "Value");
      for (DupObject dupObj : filteredDupObjects) {
        String value =
            heapStats.objFmt.formatObject(heapStats.heap.getObjectForObjTableIdx(dupObj.objIdxInObjTable),
                                          elementFormatter);
        tableOutput.printTableRow(elementFormatter.k(dupObj.ovhd), elementFormatter.numInst(dupObj.nInstances), value);
        // The label combines the plural noun and the formatted value, for example "arrays with
        // value ...".
        criticalChecker.criticalCheck(dupObj.ovhd, objectPlural + " with value " + value);
      }
      tableOutput.endTable();
      output.println(elementFormatter.summaryAndDetails("Top duplicate " + objectPlural, tableOutput.getOutput()));
    }
    if (!criticalChecker.foundCriticalIssuesInCurSection()) {
      criticalChecker.criticalCheck(dupObjStats.dupObjsOvhd);
    }
    criticalChecker.startSubsection("Reference Chains for " + title);
    FinalObjClusterBundle objClusters = heapStats.getBadObjectClusters(pKind, memNums, elementFormatter);
    printBadObjClusters(objClusters);
    criticalChecker.endSection();
  }

  private void printBadWeakHashMapStats() {
    double critPct = CRIT_PCT_LOW;
    // Three counts in a fixed order: bad maps, bad key-value pairs, and overhead in bytes.
    long[] numAndOvhd = heapStats.badWeakHMNumAndOvhd();
    long mapCount = numAndOvhd[0];
    long objCount = numAndOvhd[1];
    long ovhd = numAndOvhd[2];

    String ovhdText = elementFormatter.fmtOverhead(ovhd, critPct);

    criticalChecker.startSection("WeakHashMaps with hard references from values to keys", ovhdText,
                                 "Many WeakHashMaps with hard references from values to keys",
                                 "There are <cd>WeakHashMap</cd>s where value objects have hard references to the key objects.<br>\n" +
                                 "A <cd>WeakHashMap</cd> with such contents is a mistake, since such key-value pairs can never<br>\n" +
                                 "be removed from the map by the GC, even when there are no references to the respective keys<br>\n" +
                                 "from anywhere else. In other words, such a <cd>WeakHashMap</cd> is, in effect, no different<br>\n" +
                                 "than an ordinary <cd>HashMap</cd>, but takes much more space. See the report section below<br>\n" +
                                 "for concrete findings.",
                                 "Instances of",
                                 "#bad_weak_hashmaps", critPct, false);

    // With zero overhead the section has only its header and no tables.
    if (ovhd == 0) {
      return;
    }

    output.startTable(false, 0, "# of bad WeakHashMaps", "# of bad key-value pairs",
                      "Total overhead");
    output.printTableRow(
        elementFormatter.numInst(mapCount), elementFormatter.numInst(objCount), elementFormatter.k(ovhd));
    output.endTable();
    criticalChecker.criticalCheck(ovhd, "of WeakHashMaps with hard references from values to keys");

    criticalChecker.startSubsection("Reference Chains for bad WeakHashMaps");
    FinalObjClusterBundle badWeakHMClusters =
        heapStats.getBadObjectClusters(ProblemKind.BAD_WEAK_HM, memNums, elementFormatter);
    printBadObjClusters(badWeakHMClusters);

    criticalChecker.endSection();
  }

  private void printDirectByteBufferStats() {
    double critPct = CRIT_PCT_HIGH;
    // Array layout: [0] total capacity, [1] total size, [2] number of buffers. Capacity is what
    // the overhead text and adviser gate use.
    long[] capSizeNum = heapStats.totalDirectBBCapSizeNum();
    long ovhd = capSizeNum[0];
    String ovhdText = elementFormatter.fmtOverhead(ovhd, critPct);

    criticalChecker.startSection("Off-heap memory used by java.nio.DirectByteBuffers", ovhdText,
                                 "High amount of off-heap memory allocated via java.nio.DirectByteBuffer objects.",
                                 PE.DBB, "Instances of",
                                 "#direct_byte_buffers", critPct, false);

    // Compares off-heap capacity with used Java heap size and notes when off-heap is larger.
    if (ovhd > heapStats.totalUsedHeapSize()) {
      output.println("This app allocated more off-heap (native) memory than its used Java heap size");
    }

    output.startTable(false, 0,
                      "# objects", "Total capacity", "Total size");
    output.printTableRow(
        elementFormatter.numInst(capSizeNum[2]), elementFormatter.k(capSizeNum[0]), elementFormatter.k(capSizeNum[1]));
    output.endTable();

    // The check uses total size (index 1), while the overhead text above is based on capacity
    // (index 0).
    criticalChecker.criticalCheck(capSizeNum[1]);
    FinalObjClusterBundle dbbClusters =
        heapStats.getBadObjectClusters(ProblemKind.DIRECT_BBS, memNums, elementFormatter);
    // Both DirectByteBuffer advisers need at least 10% of heap in capacity and share the same
    // clusters.
    if (memFormatter.percentNum(ovhd) >= critPct) {
      Adviser adviser =
          new NioDBBCacheFixAdviser(heapStats, dbbClusters, elementFormatter, minReportedSize, flags);
      generateAndPrintAdviceIfPossible(adviser);
      adviser =
          new GarbageDBBsFixAdviser(heapStats, dbbClusters, elementFormatter, minReportedSize, flags);
      generateAndPrintAdviceIfPossible(adviser);
    }

    criticalChecker.startSubsection("Reference Chains for java.nio.DirectByteBuffers");
    printBadObjClusters(dbbClusters);

    criticalChecker.endSection();
  }

  private void printHumongousObjStats() {
    double critPct = CRIT_PCT_LOW;
    HumongousObjStats humObjStats = heapStats.humongousObjs();
    String ovhdText = elementFormatter.fmtOverhead(humObjStats.totalSize, critPct);

    criticalChecker.startSection("Humongous (bigger than 1MB) objects", ovhdText,
                                 "Some potentially humongous objects are found",
                                 PE.fho(humObjStats), "Instances of", "#humongous_objs", critPct,
                                 true);
    output.startTable(false, 0,
                      elementFormatter.tt("Total humongous objects",
                                     "How many potentially humongous objects (those bigger than 1MB) are present in this dump."),
                      elementFormatter.tt("Total size",
                                     "How much memory is used by all potentially humongous (bigger than 1MB) objects."));
    output.printTableRow(elementFormatter.numInst(humObjStats.nObjs), elementFormatter.k(humObjStats.totalSize));
    output.endTable();

    FinalObjClusterBundle humObjClusters =
        heapStats.getBadObjectClusters(ProblemKind.HUMONGOUS_OBJS, memNums, elementFormatter);

    // A pre-scan so the table, and the Jackson adviser tied to it, appear only if some type has at
    // least minReportedSize of humongous instances.
    boolean topHumObjsFound = false;
    for (ClassStats t : humObjStats.humObjsByType) {
      if (t.totalHumInstSize >= minReportedSize) {
        topHumObjsFound = true;
        break;
      }
    }
    if (topHumObjsFound) {
      output.println("Top potentially humongous objects:");
      output.startTable(true, 0, elementFormatter.tt("Humongous obj size",
                                                "How much memory all the potentially humongous objects of the given type take."),
                        elementFormatter.tt("# humongous objects",
                                       "Number of potentially humongous objects of the given type."),
                        "Type");
      for (ClassStats t : humObjStats.humObjsByType) {
        if (t.totalHumInstSize >= minReportedSize) {
          output.printTableRow(elementFormatter.k(t.totalHumInstSize), elementFormatter.numInst(t.numHumInstances),
                               elementFormatter.clsName(t.clazz.humanFriendlyName));
          criticalChecker.criticalCheck(t.totalHumInstSize, elementFormatter.clsName(t.clazz.humanFriendlyName));
        }
      }
      output.endTable();
      Adviser adviser =
          new JacksonCodecFixAdviser(heapStats, humObjClusters, elementFormatter, minReportedSize, flags);
      generateAndPrintAdviceIfPossible(adviser);
    }

    if (!criticalChecker.foundCriticalIssuesInCurSection()) {
      criticalChecker.criticalCheck(humObjStats.totalSize);
    }

    // The G1 humongous adviser also needs an OOM thread found by printOOMThreadIfAny, which runs
    // earlier in generateReport.
    if (topHumObjsFound && oomThreadFound) {
      Adviser adviser = new G1HumongousOOMAdviser(heapStats, elementFormatter, minReportedSize, flags);
      generateAndPrintAdviceIfPossible(adviser);
    }

    criticalChecker.startSubsection("Reference Chains for potentially humongous objects");
    printBadObjClusters(humObjClusters);
    criticalChecker.endSection();
  }

  /**
   * Empty advice is dropped. Otherwise the plain text goes into the current section and a variant
   * formatted with the current section reference is queued for the top of the report.
   */
  private void generateAndPrintAdviceIfPossible(Adviser adviser) {
    FormattedOutputBuffer advice = adviser.getAdvice();
    if (!advice.isEmpty()) {
      String adviceText = advice.getOutput();
      output.println(adviceText);
      String newAdviceText = adviser.formatAdviceWithExtra(criticalChecker.getCurSectionRef()).getOutput();
      easyToFixIssuesToPrintOnTop.add(newAdviceText);
    }
  }

  private void printDupObjTypes(List<DupObjStats.DupObjType> dupObjTypes) {
    output.println("Types of duplicate objects:");
    output.startTable(
        true, 0, elementFormatter.tt("Overhead",
                                "How much memory you will save if you get rid of all duplicates of the given object type."),
        elementFormatter.tt("# objects", "Total number of objects of the given type."),
        elementFormatter.tt("Unique objects", "Number of unique objects of the given type. For example, when there are " +
                                         "5 objects with values a, b, c, a, b, there are 3 unique objects (a, b, c)."),
        "Class name");
    // One row per duplicate type in the given order, with no size filter.
    for (DupObjStats.DupObjType dupObjType : dupObjTypes) {
      output.printTableRow(
          elementFormatter.k(dupObjType.ovhd), elementFormatter.numInst(dupObjType.nObjs),
          elementFormatter.numInst(dupObjType.nUniqObjs), elementFormatter.clsName(dupObjType.objClazz.humanFriendlyName));
    }
    output.endTable();
    output.println();
  }

  private void printBadObjClusters(FinalObjClusterBundle clusters) {
    printBadObjClusters(clusters, output);
  }

  /**
   * Encoding is turned on for the whole rendering, and both exit paths switch it back off.
   * Expensive fields and full reference chains each become their own collapsible block, and an
   * empty list produces no block.
   */
  private void printBadObjClusters(FinalObjClusterBundle clusters, FormattedOutputBuffer destOutput) {
    elementFormatter.setEncodeStrings(true);
    List<FinalObjCluster> esClusters = clusters.expensiveFields;
    if (!esClusters.isEmpty()) {
      FormattedOutputBuffer tableOutput = new FormattedOutputBuffer();
      tableOutput.println();
      tableOutput.startTable(true, esClusters.size());
      for (FinalObjCluster cluster : esClusters) {
        tableOutput.printTableRow(elementFormatter.summaryAndDetails(cluster.summary, cluster.table));
        // Each cluster's row is followed by the chain from its aggregated parent back toward its
        // root, without a sub-table.
        tableOutput.printReverseRefChain(cluster.aggrParent.getReverseChain(heapStats.heap, elementFormatter), null, false);
      }
      tableOutput.endTable();
      destOutput.println(
          elementFormatter.summaryAndDetailsWithCCN("Expensive data fields", tableOutput.getOutput()));
    }

    List<FinalObjCluster> refChainClusters = clusters.refChains;
    if (refChainClusters.isEmpty()) {
      elementFormatter.setEncodeStrings(false);
      return;
    }

    FormattedOutputBuffer tableOutput = new FormattedOutputBuffer();
    tableOutput.println();
    tableOutput.startTable(true, refChainClusters.size());
    for (FinalObjCluster cluster : refChainClusters) {
      String subRefsTable;
      boolean subrefsOvhd;
      // Clusters with matching clusters get a nested table of those matches, flagged true.
      // Otherwise a stack-trace button is used, flagged false, and that call registers the root in
      // straceIdToGCRoot.
      if (cluster.matchingClusters != null) {
        subRefsTable = getMatchingClustersTablePrintout(cluster);
        subrefsOvhd = true;
      }
      else {
        subRefsTable = getRootStackTraceButtonIfPossible(cluster.aggrParent.getGCRoot());
        subrefsOvhd = false;
      }
      tableOutput.printTableRow(elementFormatter.summaryAndDetails(cluster.summary, cluster.table));
      tableOutput.printReverseRefChain(
          cluster.aggrParent.getReverseChain(heapStats.heap, elementFormatter), subRefsTable, subrefsOvhd);
    }
    tableOutput.endTable();
    destOutput.println(
        elementFormatter.summaryAndDetailsWithCCN("Full reference chains", tableOutput.getOutput()));
    elementFormatter.setEncodeStrings(false);
  }

  /**
   * Builds an indented nested table of matching clusters, each with its own reverse chain and
   * stack-trace button. The result is embedded into the parent cluster's chain.
   */
  private String getMatchingClustersTablePrintout(FinalObjCluster cluster) {
    FormattedOutputBuffer out = new FormattedOutputBuffer();
    out.println();
    out.indent(2);
    out.println("All or some objects may start live as:");
    out.startTable(true, 0);
    for (FinalObjCluster m : cluster.matchingClusters) {
      out.printTableRow(elementFormatter.summaryAndDetails(m.summary, m.table));
      String subRefsTable = getRootStackTraceButtonIfPossible(m.aggrParent.getGCRoot());
      boolean subrefsOvhd = false;
      out.printReverseRefChain(
          m.aggrParent.getReverseChain(heapStats.heap, elementFormatter), subRefsTable, subrefsOvhd);
    }
    out.endTable();
    return out.getOutput();
  }

  private String getRootNameString(GCRoot gcRoot) {
    // The button is computed before the type test, so any stack-trace registration happens even
    // when the unreachable label is returned.
    String stackTraceButton = getRootStackTraceButtonIfPossible(gcRoot);
    return gcRoot instanceof GCRootUnreachable
           ? "Unreachable (garbage) objects"
           : "Object tree for GC root(s) " + gcRoot.asString(heapStats.heap, elementFormatter) + stackTraceButton;
  }

  private String getRootStackTraceButtonIfPossible(GCRoot gcRoot) {
    // Associate the stack trace with the root
    HeapGCRoot firstHeapGCRoot = gcRoot.getFirstHeapGCRoot();
    // Only roots whose first heap root is a Java local variable can link to a thread's stack
    // trace; other roots get an empty string.
    if (firstHeapGCRoot != null && (firstHeapGCRoot instanceof HeapGCRoot.JavaLocal)) {
      HeapGCRoot.JavaLocal javaLocal = (HeapGCRoot.JavaLocal) firstHeapGCRoot;
      int threadSerialNo = javaLocal.threadSerialNo;
      int frameNum = javaLocal.frameNumInStackTrace;
      // A negative frame number means there is no frame to point at, so no button is made.
      if (frameNum < 0) {
        return "";
      }

      // For example, thread 5, frame 2 and hash 12345 give "strace_5_2_12345". The hash separates
      // distinct roots on the same frame, while repeat calls for one root reuse the same id and
      // map entry.
      String stackTraceId = "strace_" + threadSerialNo + "_" + frameNum + "_" + gcRoot.hashCode();
      // put it to a temp map, the stack traces are all printed at the end of the report
      straceIdToGCRoot.put(stackTraceId, gcRoot);
      // The button shows the number of lines in the stack trace; the trace itself is written later
      // under the same id.
      return " " + elementFormatter.straceButton(stackTraceId, javaLocal.getNumLinesInStackTrace(heapStats.heap));
    }
    return "";
  }

  private void printHeapConfigStats() {
    String vmName = heapStats.getSystemProperties().get("java.vm.name");
    // Any VM name containing "zing" in any letter case selects the Zing wording. A missing
    // property counts as not Zing.
    boolean isZing = vmName != null ? vmName.toLowerCase().contains("zing") : false;

    long currentHeapSize = heapStats.totalUsedHeapSize();
    long expectedNarrowPtrHeapSize = heapStats.expectedNarrowPtrHeapSize;
    long possibleSavings;
    // Narrow (4-byte) pointers are only possible with a heap below 32G
    boolean savingPossible = expectedNarrowPtrHeapSize > 0 && expectedNarrowPtrHeapSize < Constants.HEAP_MX_THRESHOLD;
    if (savingPossible) {
      // Example with a 32G threshold: an expected size of 30G leaves 2G of headroom, under 3.2G,
      // giving 1. An expected size of 20G with a current size of 30G gives savings of 10G.
      long headroomBelow32G = Constants.HEAP_MX_THRESHOLD - expectedNarrowPtrHeapSize;
      // 1 marks a working set that would be within 10% of the 32G threshold
      if (headroomBelow32G < Constants.HEAP_MX_THRESHOLD / 10) {
        // The value 1 is a sentinel for "possible but borderline". It is above 0, so the
        // misconfiguration text still prints, and the possibleSavings == 1 branch below adds the
        // caveat.
        possibleSavings = 1;
      } else {
        possibleSavings = currentHeapSize - expectedNarrowPtrHeapSize;
      }
    } else {
      // Zero means no narrow-pointer estimate, or one at or above the threshold; the "configured
      // properly" text then prints.
      possibleSavings = 0;
    }

    String headline = isZing ? "Zing JVM uses more memory than HotSpot would have used" :
                       "The JVM uses more memory than needed due to heap size misconfiguration";
    String title2 = "Bigger than needed memory footprint";
    String explanation;
    if (isZing) {
      explanation =
          "This dump was generated by the Zing JVM.<br>\n" +
          "This JVM always uses wide (8-byte) pointers (references between objects on the heap),<br>\n" +
          "whereas the HotSpot JVM implements an optimization that allows it to use narrow (4-byte)<br>\n" +
          "pointers when the max heap size (<cd>-Xmx</cd>) is smaller than 32G. Thus, if a set of objects<br>\n" +
          "takes <cd>N</cd> bytes in the HotSpot JVM with heap smaller than 32GB, an exactly the same<br>\n" +
          "set of objects would require <cd>~1.5*N</cd> bytes in Zing JVM heap. Therefore if you don't have<br>\n" +
          "a compelling reason, such as much shorter GC pauses, to run your app on Zing JVM, you<br>\n" +
          "may be able to save memory by switching to the HotSpot JVM. See the report section below<br>\n" +
          "for concrete findings.";
    } else {
      // The HotSpot explanation comes from the shared PE text rather than an inline string.
      explanation = PE.HC;
    }

    double critPct = CRIT_PCT_HIGH;
    String ovhdText = elementFormatter.fmtOverhead(possibleSavings, critPct);
    criticalChecker.startSection("Heap Size Configuration", ovhdText, headline, explanation,
                                 title2, "#heap_size_configuration", critPct, true);

    if (possibleSavings > 0) {
      printMisconfiguredHeap(currentHeapSize, expectedNarrowPtrHeapSize, isZing);
      // Only the borderline marker adds the "too close to 32G" caveat after the misconfiguration
      // text.
      if (possibleSavings == 1) {
        String s = isZing ? "Thus switching to HotSpot JVM may or may not help you." : "Thus reducing -Xmx may or may not help you.";
        output.println("However, the new working set size will be too close to the 32G threshold.");
        output.println(s);
      }
    } else {
      String s = isZing ? "We estimate that running Zing JVM is fine" : "We estimate that the maximum heap size (-Xmx) is configured properly";
      output.println(s + " for your current working set = " + elementFormatter.kPlain(currentHeapSize));
    }

    String criticalText = isZing ? "due to using Zing JVM instead of HotSpot" :
                           "due to likely misconfigured max heap size (-Xmx)";
    // possibleSavings is checked as an overhead amount. The borderline value 1 is a single byte,
    // so it counts for almost nothing here.
    criticalChecker.criticalCheck(possibleSavings, criticalText);

    criticalChecker.endSection();
  }

  private void printMisconfiguredHeap(long currentHeapSize, long workingSetSizeIfSwitchToNarrowPtr, boolean isZing) {
    if (isZing) {
      output.println("You are running the Zing JVM, that uses fixed-size 8-byte pointers internally.");
      output.println("We estimate that as a result your memory consumption is too high.");
      output.println("If you switch to HotSpot JVM and set maximum heap size (-Xmx) below 32G,");
      // print without a line break, so the shared "instead of the current" line below completes
      // this sentence for Zing. For HotSpot, that phrase starts on a new line.
      output.print("your working set will use " + elementFormatter.kPlain(workingSetSizeIfSwitchToNarrowPtr) + " ");
    } else {
      output.println("We estimate that the maximum heap size (-Xmx) might be set too high (above 32G).");
      output.println("If you set it below 32G, your working set will use " + elementFormatter.kPlain(workingSetSizeIfSwitchToNarrowPtr));
    }
    output.println("instead of the current " + elementFormatter.kPlain(currentHeapSize));
    // Savings are printed from the two sizes directly, not from the borderline-adjusted
    // possibleSavings.
    output.println("Memory savings will be " + elementFormatter.k(currentHeapSize - workingSetSizeIfSwitchToNarrowPtr));
  }

  private void printVeryLongRefChains() {
    // Threshold 0 keeps long-chain clusters of any size.
    FinalObjClusterBundle refChainClusters =
        heapStats.getBadObjectClusters(ProblemKind.LONG_REF_CHAIN, new MemNumbers(memNums.totalObjSize, 0),
                             elementFormatter);
    // Severity comes from whether clusters exist, while the count text below comes from
    // numOfVeryLongRefChains, so the two are computed separately.
    boolean notFound = refChainClusters.refChains.isEmpty();
    // 0: long chains are found, 2: no long chains found
    int level = notFound ? 2 : 0;
    String ovhdText = elementFormatter.fmtOverheadText(notFound ? "not found" : "found", level,
                                               false);
    String title = "Very Long (Over 1000 Elements) Reference Chains";
    criticalChecker.startSection(title, ovhdText, title,
                                 "There are some very long reference chains in memory, that is, objects pointing<br>\n" +
                                 "to each other as in linked lists. Such chains may slow down the app and/or the GC,<br>\n" +
                                 "and are generally not the most economic way to store data. See the report section<br>\n" +
                                 "below for concrete findings.",
                                 "#very_long_reference_chains");

    if (heapStats.numOfVeryLongRefChains > 0) {
      // addBooleanCriticalIssue puts "Found " before the text itself.
      String text = heapStats.numOfVeryLongRefChains + " long reference chain(s)";
      criticalChecker.addBooleanCriticalIssue(text);
      output.println("Found " + text);
      output.println();
    }

    if (!notFound) {
      printBadObjClusters(refChainClusters);
    }
    criticalChecker.endSection();
  }

  private void printThreadStacks() {
    int size = heapStats.heap.threadTable.size();
    // For example, 150 threads fall between the cut points and get level 1.
    int level = size >= 200 ? 0 :
                (size >= 100 ? 1 : 2); // 0: many threads, 1: highish numbers, 2: OK
    String sizeText = Integer.toString(size);
    String ovhdText = elementFormatter.fmtOverheadText(sizeText, level, false);
    String title = "(number of threads" + ovhdText + ")";
    criticalChecker.startSection("Thread stacks", title, "Many threads",
                                 "There is a high number of threads. This is generally not optimal, since, for one thing,<br>\n" +
                                 "when the number of threads is much bigger than the number of CPU cores, frequent context<br>\n" +
                                 "switching between threads wastes time. Each thread stack also takes memory. You may want to<br>\n" +
                                 "check the thread stacks in the section below and see whether all these threads are doing<br>\n" +
                                 "something useful and whether you really need all of them.",
                                 "#thread_stacks");

    if (level < 2) {
      // Marks the section as critical with a null text, since the title already carries the thread
      // count.
      criticalChecker.addFreeFormCriticalIssue(null);
    }

    output.println(bold("Threads by status:"));
    int[] threadCountByStatus = threadStackAggregator.getNumThreadsByStatus();
    ThreadStatus[] statuses = ThreadStatus.values();
    // Counts are indexed by ThreadStatus ordinal, so statuses[i] names count i. Statuses with zero
    // threads are skipped.
    for (int i = 0; i < threadCountByStatus.length; i++) {
      int numWithStatus = threadCountByStatus[i];
      if (numWithStatus == 0) {
        continue;
      }
      output.println(statuses[i].statusName + ": " + numWithStatus);
    }
    output.println();

    // Each group holds threads sharing one stack trace. The first thread's name and daemon flag
    // stand for the whole group.
    for (ThreadsWithSameStackTrace r : threadStackAggregator.getUniqueThreads()) {
      List<ThreadInfo> copies = r.threadInfos;
      int numCopies = copies.size();
      String firstThreadName = copies.get(0).name;
      boolean daemon = copies.get(0).isDaemon;

      if (numCopies == 1) {
        printThreadNameAndDaemon(firstThreadName, daemon);
      }
      else {
        ArrayList<String[]> table = new ArrayList<>(copies.size() + 1);
        // The header row at index 0 is followed by one row per thread with its serial, escaped
        // name and daemon flag.
        table.add(0, THREAD_ID_NAME_AND_DAEMON_HEADER);
        for (ThreadInfo info : copies) {
          table.add(new String[]{Integer.toString(info.serial), escapeHtml(info.name), Boolean.toString(info.isDaemon)});
        }
        output.println(elementFormatter.summaryAndDetails(
            bold(
                numCopies + " threads, first thread name: " + escapeHtml(firstThreadName) + ", " + "daemon: " + daemon),
            table));
      }

      // The group's stack trace is printed once, however many threads share it.
      output.println(r.stackTrace);
      output.println();
    }
    criticalChecker.endSection();
  }

  private void printThreadNameAndDaemon(String name, boolean isDaemon) {
    output.println(bold("Thread name: " + escapeHtml(name) + ", daemon: " + isDaemon));
  }

  /**
   * Replaces the five HTML-special characters with entities and copies every other character
   * unchanged. Null input returns null rather than an empty string.
   */
  private static String escapeHtml(String s) {
    if (s == null) {
      return null;
    }
    // The extra 16 characters give room for a few entities before the builder has to grow.
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Expects an even-length array of pairs: [stack line, local-variable text or null]. The loop
   * advances i once in the body and once in the header, so each iteration consumes one pair; a
   * null second element prints only the line.
   */
  private void printThreadStackWithLocalVars(String[] numLinesAndStrings) {
    for (int i = 0; i < numLinesAndStrings.length; i++) {
      output.println(numLinesAndStrings[i++]);
      if (numLinesAndStrings[i] == null) {
        continue;
      }
      output.print(
          elementFormatter.summaryAndDetails(elementFormatter.space() + bold(" Local variables"), numLinesAndStrings[i]));
    }
  }

  private void printSystemProperties() {
    criticalChecker.startSection("System Properties (result of java.lang.System.getProperties())",
                                 "", "", "", "#system_properties");

    Map<String, String> systemProperties = heapStats.getSystemProperties();
    if (systemProperties != null) {
      // Keys are copied into a list so null keys can be dropped before Collections.sort, which
      // would fail comparing a null under natural ordering.
      ArrayList<String> keys = new ArrayList<>(systemProperties.keySet());

      for (int i = 0; i < keys.size(); i++) {
        if (keys.get(i) == null) {
          keys.remove(i);
          // Removal shifts the next key into index i, so i is stepped back to examine it.
          i--;
        }
      }

      Collections.sort(keys);
      output.startTable(true, 0, "Key", "Value");
      for (String key : keys) {
        // Both keys and values come from the dump and are escaped before being placed in the
        // table.
        output.printTableRow(escapeHtml(key), escapeHtml(systemProperties.get(key)));
      }
      output.endTable();
    }
    else {
      output.println("Could not read system properties.");
    }
    criticalChecker.endSection();
  }

  private void printIncompleteDumpWarningIfNeeded() {
    Heap heap = heapStats.heap;
    // Zero means the dump was read completely and nothing is added.
    if (heap.readCompleteStatus == 0) {
      return;
    }
    // A separate buffer so the whole warning can be inserted at the very start of the report at
    // once.
    FormattedOutputBuffer out = new FormattedOutputBuffer(500);
    // Bits 1 and 2: dump too big to be read completely; bit 4: corrupt or truncated dump
    if ((heap.readCompleteStatus & 2) != 0 ||
        (heap.readCompleteStatus & 1) != 0) {
      out.println(
          bigger(bold("Warning: the dump is too big, and thus couldn't be read completely")));
      out.formatln("Skipped %d ordinary instances, %d object arrays, %d primitive arrays",
                   heap.numSkippedInstances, heap.numSkippedObjectArrays, heap.numSkippedPrimitiveArrays);
      out.println();
    }
    if ((heap.readCompleteStatus & 4) != 0) {
      out.println(
          bigger(bold("Warning: the dump is corrupt or truncated. Some information is missing.")));
      out.println();
    }
    out.println(bold("Results of analysis below are incomplete!"));
    out.println();
    out.horizLine();
    // Offset 0 puts the warning above everything else, including the advice prepended in
    // generateReport.
    output.insert(0, out.getOutput());
  }

  private void printStackTracesForJavaLocalRoots() {
    output.println();
    // An HTML comment that separates the modal stack-trace contents from the sections.
    output.println("<!---------------- Stack traces ---------------->");

    for (Map.Entry<String, GCRoot> entry : straceIdToGCRoot.entrySet()) {
      String stackTraceId = entry.getKey();
      GCRoot gcRoot = entry.getValue();
      HeapGCRoot gcRoot2 = gcRoot.getFirstHeapGCRoot();
      // The cast holds because ids are registered only for roots whose first heap root is a
      // JavaLocal.
      String stackTrace = ((HeapGCRoot.JavaLocal) gcRoot2).getStackTraceAsSingleString(heapStats.heap, elementFormatter);
      String modalContents =
          getThreadIdsAndNameFromRoots(gcRoot) + "<br>\n<br>\n" + stackTrace;
      // The modal is keyed by the same id as the button printed earlier, which is what links the
      // two.
      output.printModalContents(stackTraceId, modalContents);
    }
  }

  private String getThreadIdsAndNameFromRoots(GCRoot gcRoot) {
    ArrayList<Integer> threadIds = new ArrayList<>();
    // A single root contributes at most one thread id. Any other root is treated as aggregated,
    // and its heap roots' distinct thread ids are gathered and sorted ascending so the lowest
    // serial comes first.
    if (gcRoot instanceof GCRootSingle) {
      HeapGCRoot gcRoot2 = gcRoot.getFirstHeapGCRoot();
      addThreadIdIfRootIsJavaLocal(threadIds, gcRoot2);
    } else {
      //noinspection ConstantConditions
      for (HeapGCRoot gcRoot2 : ((GCRootAggregated) gcRoot).roots) {
        addThreadIdIfRootIsJavaLocal(threadIds, gcRoot2);
      }
      Collections.sort(threadIds);
    }
    int numThreads = threadIds.size();
    // The thread is looked up by the first (lowest) collected serial. If the thread table has no
    // entry for it, "Unknown thread" is returned.
    JThread theRealThread = heapStats.heap.threadTable.get(threadIds.get(0));
    if (theRealThread == null) {
      return "Unknown thread";
    }
    Pair<String, Boolean> nameAndDaemon = theRealThread.getNameAndDaemon(heapStats.heap);
    String threadName = '"' + escapeHtml(nameAndDaemon.el0) + '"';
    boolean isDaemon = nameAndDaemon.el1;
    // One thread gets a name line, while several get a count followed by the first thread's name
    // and daemon flag.
    if (numThreads == 1) {
      return "Thread name: " + threadName + ", " + "daemon: " + isDaemon;
    }
    return numThreads + " threads, first thread name: " + threadName + ", " + "daemon: " + isDaemon;
  }

  private void addThreadIdIfRootIsJavaLocal(ArrayList<Integer> threadIds, HeapGCRoot gcRoot2) {
    if (gcRoot2 instanceof HeapGCRoot.JavaLocal) {
      int threadId = ((HeapGCRoot.JavaLocal) gcRoot2).threadSerialNo;
      // A linear contains check keeps the list free of duplicates; the lists built here are small.
      if (!threadIds.contains(threadId)) {
        threadIds.add(threadId);
      }
    }
  }

  /**
   * Entries at or above minReportedSize are always copied. Smaller ones are copied until
   * minDupObjValsToPrint of them have been seen, and then the loop stops, leaving later entries
   * unexamined. With a limit of 3, small entries one to three pass (counter 0, 1, 2) and the
   * fourth breaks (counter 3).
   */
  private <T extends DupObject> void filterTopDupObjects(List<T> objsToFilter,
                                                          List<T> result) {
    int numDupValsSkipped = 0;
    for (T strObj : objsToFilter) {
      if (strObj.ovhd < minReportedSize && numDupValsSkipped++ >= minDupObjValsToPrint) {
        break;
      }

      result.add(strObj);
    }
  }

}
