/*
 * Base class for report sections that turn heap statistics into HTML advice. A subclass's
 * generateAdvice writes into the shared buffer b, usually by filtering FinalObjCluster lists,
 * turning each into a probList entry through reportProblemIfExists, and printing them with
 * sortAndPrintProbList. getAdvice runs generateAdvice and returns b untouched when nothing was
 * written. Otherwise it saves a copy of the body and wraps b in a framed, collapsible section
 * titled adviceTitle. formatAdviceWithExtra relies on a getAdvice call that produced text, since
 * savedBuffer is only assigned there.
 */
package com.beltarex.report.advice;

import com.beltarex.report.ElementFormatter;
import com.beltarex.report.FormattedOutputBuffer;
import com.beltarex.stats.FinalObjCluster;
import com.beltarex.stats.FinalObjClusterBundle;
import com.beltarex.stats.HeapStats;
import com.beltarex.support.ObjTreeNode;
import com.beltarex.util.Flags;
import com.beltarex.util.MiscUtils;
import com.beltarex.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public abstract class Adviser {
    protected HeapStats hs;
    protected final FinalObjClusterBundle clusters;
    protected final FormattedOutputBuffer b;
    protected final ElementFormatter f;
    protected final long minReportedSize;
    protected final long twoPercOfUsedHeap;
    protected final String objType;
    protected final Flags flags;
    protected final String adviceTitle;

    /**
     * One entry per reported problem: the wasted bytes, used as the sort key, paired with the
     * already rendered text of that problem's section.
     */
    protected final List<Pair<Long, String>> probList = new ArrayList<>();

    protected static final String LS = "<br>\n";
    protected static final String HOW_TO_FIX = ElementFormatter.bold("How to fix?");
    protected static final String SUCH_OBJS_WASTE_MEMORY_AND_GC = "Such objects waste memory, and may also make GC performance worse.";
    protected static final String THIS_PROB_IS_TRIVIAL_TO_FIX_BY_CFG_CHANGE = "This problem is extremely easy to fix, by making one configuration property change.";
    protected static final String FIXING_REQUIRES_MODERATE_EFFORT = "Fixing this type of problem usually requires moderate effort.";
    protected static final String RERUN_IN_PAID_MODE =
            LS +
                    "To get actionable, detailed advice on how to address this problem,"+LS+
                    "please rerun BeltaRex in paid mode. To learn about our payment options,"+LS+
                    "visit " + ElementFormatter.link("https://beltarex.com/buy", "our web site", true);
    protected static final String HUM_ORACLE_DOC = "https://www.oracle.com/technical-resources/articles/java/g1gc.html#:~:text=Humongous%20Objects%20and%20Humongous%20Allocations,generation%20into%20%22Humongous%20regions%22.&text=A%20full%20garbage%20collection%20cycle%20compacts%20Humongous%20objects%20in%20place.";
    protected static final String HUM_OBJ_DETAILS =
            "In more details:"+LS+"The G1 GC manages the heap by dividing it into a number of same-size regions."+LS+"Any object that is bigger than half the region size is called <i>Humongous</i>, and"+LS+"requires a special Humongous region. To accommodate a Humongous object bigger than"+LS+"a single region, several regions need to be merged. All this slows down the GC."+LS+"However, another problem with Humongous objects is that a single Humongous region"+LS+"can contain only <i>one</i> Humongous object and nothing else. The remaining memory in"+LS+"this region cannot be used by any other objects. This may result in a lot of memory wasted."+LS;

    /**
     * Copy of the advice body taken after the start formatting is prepended but before
     * formatAdvice appends the end marker to b, so extra text can still go in before closing.
     */
    private FormattedOutputBuffer savedBuffer;

    protected Adviser(HeapStats heapStats, FinalObjClusterBundle clusters,
                      ElementFormatter formatter,
                      long minReportedSize, String objType, Flags flags, String adviceTitle, String adviceSummary) {
        this.hs = heapStats;
        this.clusters = clusters;
        this.b = new FormattedOutputBuffer(10_000);
        this.minReportedSize = minReportedSize;
        // Integer division comes first, so the value is rounded down to whole hundredths: a used
        // heap of 1,050 bytes gives 1050 / 100 * 2 = 20.
        this.twoPercOfUsedHeap = heapStats.totalUsedHeapSize() / 100 * 2;
        this.f = formatter;
        this.objType = objType;
        this.flags = flags;
        this.adviceTitle = adviceTitle;
    }

    public final FormattedOutputBuffer getAdvice() {
        // Subclasses report nothing by leaving b empty; that case is returned as is, so no empty
        // frame or title appears.
        generateAdvice();
        if (b.isEmpty()) {
            return b;
        }
        b.prependStartAdviceFormatting();
        savedBuffer = new FormattedOutputBuffer(b);
        return formatAdvice(adviceTitle);
    }

    public FormattedOutputBuffer formatAdviceWithExtra(String extra) {
        // Checks b rather than savedBuffer, because when getAdvice left b empty it also left
        // savedBuffer unset. The extra text is appended to savedBuffer itself and stays there.
        if (b.isEmpty()) {
            return b;
        }
        savedBuffer.println();
        savedBuffer.println(extra);
        return formatAdvice(savedBuffer, adviceTitle);
    }

    protected abstract void generateAdvice();

    /**
     * Reports how much of the overhead is garbage, meaning clusters whose GC root is not live.
     * Returns true only when that garbage reaches a tenth of the used heap or half the overhead.
     * Example: overhead 1,000, garbage 600, used heap 100,000: 600 passes the 50 threshold, misses
     * 10,000 but reaches 500, so the second message is printed and true is returned.
     */
    protected boolean checkAndReportGarbage(long overhead, String what, String objectsDetail) {
        var result = false;
        var totalGarbageSize = calcGarbageMemOrOvhdFromClusters();
        // Below a twentieth of the overhead nothing is printed and false is returned.
        if (totalGarbageSize >= overhead / 20) {
            b.println("Of these " + what + ", " + fmtMem(totalGarbageSize) + ", are garbage.");
            if (totalGarbageSize >= hs.totalUsedHeapSize() / 10) {
                result = true;
                b.println("This is a considerable part of your total used heap size.");
                b.println("If your app experiences long GC pauses, these " + objectsDetail + " may be");
                b.println("at least partially responsible for that.");
            } else if (totalGarbageSize >= overhead * 5 / 10) {
                result = true;
                b.println("This is a considerable part of all the " + what + ".");
                b.println("However, since this is not very much in absolute terms,");
                b.println("you probably need not worry about these " + objectsDetail + ".");
            } else {
                b.println("This is a small amount, so you most likely don't need to worry about these " + objectsDetail + ".");
            }
            b.println();
        }
        return result;
    }

    protected FormattedOutputBuffer formatAdvice(String title) {
        return formatAdvice(b, title);
    }

    /**
     * Mutates the given buffer by appending the end marker, then puts its framed content into a
     * new buffer as a collapsible block whose summary is the title in bold, enlarged type.
     */
    protected FormattedOutputBuffer formatAdvice(FormattedOutputBuffer buffer, String title) {
        buffer.endAdvice();
        buffer.println();

        FormattedOutputBuffer resultBuffer = new FormattedOutputBuffer();
        var summary = ElementFormatter.bigger(ElementFormatter.bold(title));
        resultBuffer.println(ElementFormatter.summaryAndDetails(
                summary,
                frame(buffer, false).getOutput()));

        return resultBuffer;
    }

    protected String fmtMem(long size) {
        return ElementFormatter.bold(f.fmtSizePlainLg(size));
    }

    /**
     * Sums totalSizeOrOvhd over the reference-chain clusters whose aggregated parent's GC root is
     * not live.
     */
    protected long calcGarbageMemOrOvhdFromClusters() {
        return clusters.refChains.stream().filter(cls -> !cls.aggrParent.getGCRoot().isLive())
                .mapToLong(fc -> fc.totalSizeOrOvhd).sum();
    }

    protected long calcProbListOvhd() {
        return probList.stream().mapToLong(pair -> pair.el0).sum();
    }

    protected List<FinalObjCluster> filterDirectDataFields() {
        return clusters.expensiveFields.stream().filter(cl -> cl.aggrParent instanceof ObjTreeNode.Field).collect(Collectors.toList());
    }


    protected List<FinalObjCluster> filterCollsAndArrays() {
        return clusters.expensiveFields.stream().filter(cl -> {
            var refNode= cl.aggrParent;
            return refNode instanceof ObjTreeNode.Array || refNode instanceof ObjTreeNode.List || refNode instanceof ObjTreeNode.Map;
        }).collect(Collectors.toList());
    }

    /**
     * Splits clusters by the class at the top of each reference chain. With jdkOnly false it keeps
     * non-JDK tops; with jdkOnly true it keeps JDK tops unless that node is a list or map, so
     * those appear in neither result. Example: app field 100, JDK field 50, JDK-rooted map 30 give
     * ([app], 100) and ([JDK field], 50).
     */
    protected ClstrsAndOvhd filterJdkReferers(List<FinalObjCluster> clstrs, boolean jdkOnly) {
        List<FinalObjCluster> filteredClstrs = new ArrayList<>(5);
        long totalOvhd = 0;
        for (var cl : clstrs) {
            var refNode= cl.aggrParent;
            // Climb to the outermost referrer; the JDK test is made on that node, not on the
            // direct holder.
            while (refNode.getParent() != null) {
                refNode = refNode.getParent();
            }
            var isJdkCls = MiscUtils.isJdkClassName(refNode.clazz.name);
            if (isJdkCls == jdkOnly) {
                if (!jdkOnly || (!(refNode instanceof ObjTreeNode.List) && !(refNode instanceof ObjTreeNode.Map))) {
                    filteredClstrs.add(cl);
                    totalOvhd += cl.totalSizeOrOvhd;
                }
            }
        }
        return new ClstrsAndOvhd(filteredClstrs, totalOvhd);
    }

    /**
     * Only the first cluster's overhead is compared with minReportedSize, unlike the overload
     * below, which compares the summed overhead.
     */
    protected boolean notEmptyAndEnoughOvhd(List<FinalObjCluster> clstrs) {
        return !clstrs.isEmpty() && clstrs.get(0).totalSizeOrOvhd >= minReportedSize;
    }

    protected boolean notEmptyAndEnoughOvhd(ClstrsAndOvhd clstrsAndOvhd) {
        return !clstrsAndOvhd.clstrs.isEmpty() && clstrsAndOvhd.ovhd >= minReportedSize;
    }

    /**
     * Builds one problem section only when the combined overhead reaches minReportedSize. title is
     * a format string whose single %s receives the bold total. The section goes to probList rather
     * than b, so sortAndPrintProbList can order all sections later.
     */
    protected void reportProblemIfExists(ClstrsAndOvhd clstrsAndOvhd, String title, Supplier<String> hint) {
        if (notEmptyAndEnoughOvhd(clstrsAndOvhd)) {
            FormattedOutputBuffer buffer = new FormattedOutputBuffer(3000);
            buffer.println(String.format(title, fmtMem(clstrsAndOvhd.ovhd)));
            printSampleRefs(buffer, clstrsAndOvhd);

            buffer.println();
            // The supplier runs only for problems that are reported; an empty hint omits the How
            // to fix block.
            var hintTxt = hint.get();
            if (!hintTxt.isEmpty())
                buffer.println(formatHint(hintTxt));
            probList.add(new Pair<>(clstrsAndOvhd.ovhd, buffer.getOutput()));
        }
    }


    /**
     * For each cluster prints its holder with instance count and waste, then each referrer up to
     * the chain's top at indents 4, 8, 12 and so on. The ovhd of coo is not read.
     */
    protected void printSampleRefs(FormattedOutputBuffer buffer, ClstrsAndOvhd coo) {
        for (var cl : coo.clstrs) {
            buffer.indent(2);
            buffer.print(cl.aggrParent.asString(hs.heap, f));
            buffer.println(" (" + f.numInst(cl.nObjects) + " " + objType + ", waste " + fmtMem(cl.totalSizeOrOvhd) + ")");
            var refToThisObj = cl.aggrParent.getParent();
            int i = 1;
            while (refToThisObj != null) {
                buffer.indent(4 * i);
                buffer.println(f.revRefChainArrow() + refToThisObj.asString(hs.heap, f));
                refToThisObj = refToThisObj.getParent();
                i++;
            }
        }
    }

    protected void sortAndPrintProbList() {
        probList.sort((p1, p2) -> Long.signum(p2.el0 - p1.el0));
        for (var el : probList) {
            b.println(el.el1);
        }
    }

    protected String formatHint(String hint) {
        var buf = new FormattedOutputBuffer(1000);
        buf.println(hint);
        return ElementFormatter.summaryAndDetails(HOW_TO_FIX, frame(buf, true).getOutput());
    }

    protected FormattedOutputBuffer frame(FormattedOutputBuffer buf, boolean hint) {
        FormattedOutputBuffer buffer2 = new FormattedOutputBuffer(2000);
        buffer2.printFrame(buf.getOutput(), hint);
        return buffer2;
    }

    /**
     * Must run after probList is filled. Skipped unless the unreported gap exceeds both twice
     * minReportedSize and a tenth of totalOvhd: total 1,000, reported 700 and minimum 100 give a
     * gap of 300, above 200 and 100, so the note is printed.
     */
    protected void checkForReportedVsTotalOvhdMismatch(long totalOvhd, String objName) {
        long sumOfOvhds = calcProbListOvhd();

        var diff=totalOvhd-sumOfOvhds;
        if (diff<=minReportedSize*2 || diff<=totalOvhd/10)
            return;

        var hiddenFieldCount = clusters.totalNumOfExpFields - clusters.expensiveFields.size();
        b.println("Note: the overhead from the sources reported above (" + fmtMem(sumOfOvhds) + ")" + LS +
                "and the total overhead of all " + objName + " (" + fmtMem(totalOvhd) + ") don't match," + LS +
                "because there are " + hiddenFieldCount + " more of other data structures (not shown above)," + LS +
                "each of which points to a small number of " + objName + ", and wastes less than " + flags.minReportedPercent + "% of used heap.");
        b.println();

        var list = clusters.expensiveFieldsSmallOvhd;
        if (!list.isEmpty()) {
            var buffer = new FormattedOutputBuffer(2000);
            buffer.println();
            printSampleRefs(buffer, new ClstrsAndOvhd(list, 0));
            b.println(ElementFormatter.summaryAndDetails(
                    ElementFormatter.bold("Sample of remaining sources"),
                    buffer.getOutput()));
            b.println();
        }
    }

    /**
     * A filtered cluster list together with the summed overhead of its clusters.
     */
    protected static class ClstrsAndOvhd{
        final List<FinalObjCluster> clstrs;
        final long ovhd;

        protected ClstrsAndOvhd(List<FinalObjCluster> clstrs, long ovhd) {
            this.clstrs = clstrs;
            this.ovhd = ovhd;
        }
    }
}
