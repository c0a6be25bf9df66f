/*
 * Builds the bad-collections section of a heap report from cluster statistics. generateAdvice
 * first checks garbage, then splits the expensive-field clusters into a JDK-referenced group and a
 * remaining group. The remaining group goes through an "All" pass and then a "Some" pass. Each
 * pass tries every combination of the empty, single-element and small problems, then many-null
 * lists and sparse collections. The selection helpers return BadCollClstrsAndOvhd, which pairs
 * each chosen cluster with the ContainerClassAndProblem entries that matched. When that type
 * reaches the overridden printSampleRefs, those entries become per-class counts and waste,
 * followed by the referrer chain. A summary, the sorted problem list and an article link close the
 * section only if something was reported.
 */
package com.beltarex.report.advice;

import com.beltarex.report.ElementFormatter;
import com.beltarex.report.FormattedOutputBuffer;
import com.beltarex.stats.BadContainerStats;
import com.beltarex.stats.ContainerClassAndProblem;
import com.beltarex.stats.FinalObjCluster;
import com.beltarex.stats.FinalObjClusterBundle;
import com.beltarex.stats.HeapStats;
import com.beltarex.stats.ProblemKind.BadContainer;
import com.beltarex.support.ObjTreeNode;
import com.beltarex.util.Flags;
import com.beltarex.util.StringUtils;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import static com.beltarex.stats.ProblemKind.BadContainer.EMPTY;
import static com.beltarex.stats.ProblemKind.BadContainer.MANY_NULLS;
import static com.beltarex.stats.ProblemKind.BadContainer.SINGLE_ELEM;
import static com.beltarex.stats.ProblemKind.BadContainer.SMALL;
import static com.beltarex.stats.ProblemKind.BadContainer.SPARSE;

/**
 * Generates textual recommendations regarding bad collections.
 * <p>
 * Method {@link BadCollsAdviser#generateAdvice()} in this class generates a report about various categories
 * of bad collections (empty, containing just a few elements, sparse, or lists with many null elements).
 * The report is grouped by whether the problem is found with all or just some of the collections referenced
 * by the given data structures. Collections managed by JDK classes are reported separately.
 */
public class BadCollsAdviser extends Adviser {
    /**
     * Supplies the total bad-container overhead (ovhd), the count of bad objects (nBadObjs) and
     * per-kind records (badContainerRecs). These feed the garbage check, the summary lines and the
     * final overhead comparison.
     */
    private final BadContainerStats bc;

    /**
     * The empty/single-element/small kinds. The "Some" selection rejects a cluster holding any of
     * these beyond the requested set, so a cluster's ESS problems must equal the requested subset
     * in either pass. Since all seven non-empty subsets are tried, each cluster matches at most
     * one of them per pass.
     */
    private static final EnumSet<BadContainer> ESS_PROBS = EnumSet.of(EMPTY, SINGLE_ELEM, SMALL);
    private static final String ADVICE_TITLE = "What can I do to fix Bad Collections?";

    public BadCollsAdviser(HeapStats stats, BadContainerStats bc, FinalObjClusterBundle clstrBundle,
                           ElementFormatter formatter, long minReportedSize, Flags scriptOptions)
    {
        // The label "collections" and the minimum size are handed to the base class, and
        // ADVICE_TITLE fills both title arguments.
        super(stats, clstrBundle, formatter, minReportedSize, "collections", scriptOptions, ADVICE_TITLE,
              ADVICE_TITLE);
        this.bc = bc;
    }

    @Override
    protected void generateAdvice() {
        // The result of the garbage check seeds anythingReported, so the closing summary is
        // printed even when only garbage was reported.
        boolean anythingReported = checkAndReportGarbage(bc.ovhd, "bad collections", "collections");
        final List<FinalObjCluster> clustersSortedDescByOvhd = clusters.expensiveFields;

        // The same cluster list is filtered twice: with the flag true for the group reported as
        // managed by JDK classes, and with false for the group analysed problem by problem.
        final ClstrsAndOvhd jdkManagedColls = filterJdkReferers(clustersSortedDescByOvhd, true);
        if (notEmptyAndEnoughOvhd(jdkManagedColls)) {
            anythingReported = true;

            // The copying constructor takes every entry of each cluster's extra list, so
            // JDK-managed clusters are printed with all their problems rather than a matching
            // subset.
            reportAllJdkManagedColls(new BadCollClstrsAndOvhd(jdkManagedColls));
        }

        final ClstrsAndOvhd nonJdkManagedColls = filterJdkReferers(clustersSortedDescByOvhd, false);
        if (notEmptyAndEnoughOvhd(nonJdkManagedColls)) {
            anythingReported = true;

            List<FinalObjCluster> clusters = nonJdkManagedColls.clstrs;

            // Pass false reports clusters whose problem set equals the requested one and that
            // cover all objects of their aggregate parent ("All"). Pass true reports partial
            // matches ("Some"). The loop variable is effectively final per iteration, so each hint
            // lambda captures that pass's value.
            for (boolean some: new boolean[] {false, true}) {
                String allSomeStr = some ? "Some" : f.bold("All");

                BadCollClstrsAndOvhd clustersAndOvhd;

                // Each call filters the full non-JDK list anew; no cluster is removed after being
                // reported.
                clustersAndOvhd = getClustersForESSProbSubset(clusters, EnumSet.of(EMPTY), some);
                // Each message holds one %s for reportProblemIfExists to fill. The hint is passed
                // as a lambda that calls the matching hint builder with this pass's flag.
                reportProblemIfExists(clustersAndOvhd,
                                      allSomeStr +
                                      " of the collections referenced by the data structures "
                                      + "below are " + f.bold("empty") + ".<br>\n" +
                                      "They waste %s. Does your app really use/need them?",
                                      () -> hintsOnFixingAllEmptyColls(some));

                clustersAndOvhd = getClustersForESSProbSubset(clusters, EnumSet.of(SINGLE_ELEM), some);
                reportProblemIfExists(clustersAndOvhd,
                                      allSomeStr +
                                      " of the collections referenced by the data structures "
                                      + "below contain " + f.bold("only one element") + " each.<br>\n" +
                                      "They waste %s. Does your app really need to use collections for this data?",
                                      () -> hintsOnFixingAllOneElementColls(some));

                // A SMALL-only set passes false to the hint builder, so its text reads "2..4"; the
                // SINGLE_ELEM+SMALL case below passes true and reads "1..4".
                clustersAndOvhd = getClustersForESSProbSubset(clusters, EnumSet.of(SMALL), some);
                reportProblemIfExists(clustersAndOvhd,
                                      allSomeStr +
                                      " of the collections referenced by the data structures "
                                      + "below contain " + f.bold("between 2 and 4 elements") + " each.<br>\n" +
                                      "They waste %s. Can they be initialized with appropriate capacity?",
                                      () -> hintsOnFixingAllOneElementOrSmallColls(false, some));

                clustersAndOvhd = getClustersForESSProbSubset(clusters, EnumSet.of(EMPTY, SINGLE_ELEM), some);
                reportProblemIfExists(clustersAndOvhd,
                                      allSomeStr +
                                      " of the collections referenced by the data structures "
                                      + "below are either " + f.bold("empty") + " or contain " +
                                      f.bold("only one element") + " each.<br>\n" +
                                      "They waste %s. Does your app really need to use collections for this data?",
                                      () -> hintsOnFixingAllEmptyOrOneElementColls(some));

                clustersAndOvhd = getClustersForESSProbSubset(clusters, EnumSet.of(SINGLE_ELEM, SMALL), some);
                reportProblemIfExists(clustersAndOvhd,
                                      allSomeStr +
                                      " of the collections referenced by the data structures " +
                                      "below contain " + f.bold("between 1 and 4 elements") + " each.<br>\n" +
                                      "They waste %s. Can they be initialized with appropriate capacity?",
                                      () -> hintsOnFixingAllOneElementOrSmallColls(true, some));

                clustersAndOvhd = getClustersForESSProbSubset(clusters, EnumSet.of(EMPTY, SMALL), some);
                reportProblemIfExists(clustersAndOvhd,
                                      allSomeStr +
                                      " of the collections referenced by the data structures " +
                                      "below are either " + f.bold("empty") + " or contain " +
                                      f.bold("just 2..4 elements") +
                                      " each.<br>\n" +
                                      "They waste %s. Can they be initialized lazily and with appropriate capacity?",
                                      () -> hintsOnFixingAllEmptyOrOneElementOrSmallColls(false, some));

                clustersAndOvhd = getClustersForESSProbSubset(clusters, EnumSet.of(EMPTY, SINGLE_ELEM, SMALL), some);
                reportProblemIfExists(clustersAndOvhd,
                                      allSomeStr +
                                      " of the collections referenced by the data structures " +
                                      "below are either " + f.bold("empty") + " or contain " +
                                      f.bold("just 1..4 elements") + " each.<br>\n" +
                                      "They waste %s. Can they be initialized lazily and with appropriate capacity?",
                                      () -> hintsOnFixingAllEmptyOrOneElementOrSmallColls(true, some));
            }

            // Many-null and sparse problems are matched one kind at a time. A cluster with {EMPTY,
            // SPARSE} therefore shows up both in the "Some … empty" report and the "Some … sparse"
            // report. Each report counts only the overhead of its own matching entries.
            for (boolean some: new boolean[] {false, true}) {
                String allSomeStr = some ? "Some" : f.bold("All");

                final BadCollClstrsAndOvhd manyNullsClustersAndOvhd = getClustersForProblem(clusters, MANY_NULLS, some);
                reportProblemIfExists(
                        manyNullsClustersAndOvhd,
                        allSomeStr +
                        " of the lists referenced by the data structures below contain too many " +
                        "(more than 25%) " + "null elements" + ".<br>\n" +
                        "They waste %s. You may need to check whether the code that populates these lists is correct," +
                        "<br>\n" +
                        "and/or whether the data is stored optimally there.",
                        () -> "");

                final BadCollClstrsAndOvhd sparseClustersAndOvhd = getClustersForProblem(clusters, SPARSE, some);
                reportProblemIfExists(
                        sparseClustersAndOvhd,
                        allSomeStr + " of the collections referenced by the data structures below are " +
                        f.bold("sparse") + ".<br>\n" +
                        "In a sparse collection, just 1/3 or less of the backing array slots contain elements, " +
                        "and the rest are " + f.methodName("null") + "s." + "<br>\n" +
                        "These collections waste %s. Maybe too many elements are deleted from these collections," +
                        "<br>\n" +
                        "or they are initialized with wrong (too big) capacity?",
                        () -> hintsOnFixingSparseColls(some));
            }
        }

        // The closing block also runs when the inherited probList already holds entries, even if
        // this method reported nothing itself.
        if (anythingReported || !probList.isEmpty()) {
            printBadCollProblemsOverview();

            sortAndPrintProbList();

            checkForReportedVsTotalOvhdMismatch(bc.ovhd, "bad collections");

            b.println(
                    "For detailed information about bad collections in this dump, check the tables below.<br>\n" +
                    "To learn more about fixing bad collections, check " + linkToArticle());
        }
    }

    /**
     * Prints one "you could save this if there were no …" line per problem kind whose record
     * reaches minReportedSize. EnumSet iteration follows the enum's declaration order. For
     * example, records EMPTY 2 MB, SINGLE_ELEM 3 MB and SMALL 5 MB with a 1 MB threshold give the
     * empty line plus a single "1..4 elements" line.
     */
    private void printBadCollProblemsOverview() {
        b.println("The overhead (waste) of all " + f.numInst(bc.nBadObjs) + " bad collections is " +
                  fmtMem(bc.ovhd) + ".");
        b.println("That's how much memory you could save if:");

        boolean printedSmallProbMsg = false;

        final EnumSet<BadContainer> badContainerProblems = EnumSet.noneOf(BadContainer.class);
        // Problems whose overhead is below the reporting threshold are ignored
        Arrays.stream(bc.badContainerRecs).filter(rec -> rec.ovhd >= this.minReportedSize).
                forEach(rec -> badContainerProblems.add(rec.kind));

        for (BadContainer prob: badContainerProblems) {
            switch (prob) {
                case EMPTY:
                    b.println(" - There were no empty collections");
                    break;

                case SINGLE_ELEM:
                // SINGLE_ELEM and SMALL share one message; the flag keeps it from printing twice
                // when both kinds pass the threshold.
                case SMALL:
                    if (!printedSmallProbMsg) {
                        b.println(" - There were no collections with just 1..4 elements");
                        printedSmallProbMsg = true;
                    }
                    break;

                case SPARSE:
                    b.println(" - There were no collections with big capacity and small size (sparse)");
                    break;

                case MANY_NULLS:
                    b.println(" - There were no lists with many null elements");
                    break;

                // Any other kind adds no line.
                default:
            }
        }

        b.println();
    }

    /**
     * Summarises every problem kind found in JDK-managed clusters as one phrase such as "empty or
     * contain 1..4 elements or sparse". It then reports the group with a single fixed hint. Only
     * clusters at or above minReportedSize contribute kinds to the phrase, while the whole group
     * is passed on for reporting.
     */
    private void reportAllJdkManagedColls(BadCollClstrsAndOvhd clustersAndOvhd) {
        final EnumSet<BadContainer> badContainerProblems = EnumSet.noneOf(BadContainer.class);
        // Clusters whose overhead is below the reporting threshold are ignored
        clustersAndOvhd.clstrs.stream().filter(cl -> cl.totalSizeOrOvhd >= this.minReportedSize).forEach(cl -> {
            // Each cluster's extra field holds the list of its ContainerClassAndProblem entries,
            // as read by every selection method here.
            for (ContainerClassAndProblem cp: (List<ContainerClassAndProblem>)cl.extra) {
                badContainerProblems.add(cp.problem);
            }
        });

        boolean printedSmallProbMsg = false;

        List<String> probNames = new ArrayList<>();

        for (BadContainer prob: badContainerProblems) {
            switch (prob) {
                case EMPTY:
                    probNames.add("empty");
                    break;

                case SINGLE_ELEM:
                case SMALL:
                    // Both small-size kinds collapse into one phrase, mirroring the summary lines.
                    if (!printedSmallProbMsg) {
                        probNames.add("contain 1..4 elements");
                        printedSmallProbMsg = true;
                    }
                    break;

                case SPARSE:
                    probNames.add("sparse");
                    break;

                case MANY_NULLS:
                    probNames.add("many null elements");
                    break;

                default:
            }
        }


        // The names are joined with " or " and bolded as one phrase.
        reportProblemIfExists(clustersAndOvhd,
                              "Some or all of the collections referenced by the data structures below are " +
                              f.bold(StringUtils.mkString(probNames, "", " or ", "")) + ".<br>\n" +
                              "These collections waste %s. However, they are managed by " +
                              f.bold("JDK classes") + ".",
                              this::hintsOnFixingCollsManagedByJdk);
    }


    /**
     * Selects from the given <tt>candidateClusters</tt> the clusters whose collections have the requested subset of
     * empty/single-element/small problems.
     * <p>
     * If <tt>noAdditionalProbs</tt> is <tt>false</tt>, a cluster is selected only if its set of problems is exactly
     * <tt>probSet</tt> and it covers all objects of its aggregate parent.
     * <p>
     * Otherwise, a cluster is selected if its problems include all of <tt>probSet</tt> and no other problem from
     * ESS_PROBS, unless it has no other problems at all and covers all objects of its aggregate parent.
     *
     * @param candidateClusters clusters to be checked and selected based on the rules outlined above
     * @param probSet specifies a subset of collection problems we are trying to extract from candidate clusters
     * @param noAdditionalProbs flag indicating whether the selected clusters may have additional problems besides
     *                           those specified in <tt>probSet</tt>
     * @return container with matching clusters, their problems as well as total overhead (waste) for all those clusters
     */
    private BadCollClstrsAndOvhd getClustersForESSProbSubset(List<FinalObjCluster> candidateClusters,
                                                             EnumSet<BadContainer> probSet,
                                                             boolean noAdditionalProbs)
    {
        // Capacity 5 is only an initial size; the lists grow as clusters match. The two lists are
        // filled in step, so index i of one belongs to index i of the other.
        List<FinalObjCluster> resultClusters = new ArrayList<>(5);
        List<List<ContainerClassAndProblem>> probsInResultClusters = new ArrayList<>(5);

        long totalOvhdOfResultCls = 0;

        EnumSet<BadContainer> allProbs = EnumSet.noneOf(BadContainer.class);

        for (FinalObjCluster clstr : candidateClusters) {
            final List<ContainerClassAndProblem> containerClsAndProbs = (List<ContainerClassAndProblem>) clstr.extra;
            // The set is reused across clusters and is also shrunk by removeAll further down, so
            // it must be cleared before each cluster.
            allProbs.clear();

            // Only entries whose kind is in probSet are kept and summed. These are the entries
            // printSampleRefs later shows, and the cluster's contribution to the returned
            // overhead.
            List<ContainerClassAndProblem> foundProblems = new ArrayList<>(2);
            // The overhead of the problems in this cluster that match the requested problem list
            long ovhdOfClstrProbs = 0;

            for (ContainerClassAndProblem cp : containerClsAndProbs) {
                allProbs.add(cp.problem);
                if (probSet.contains(cp.problem)) {
                    foundProblems.add(cp);
                    ovhdOfClstrProbs += cp.sizeOrOvhd;
                }
            }

            if (noAdditionalProbs) {
                // A cluster holding only part of probSet is never taken, e.g. {EMPTY} alone when
                // {EMPTY, SMALL} is requested.
                if (allProbs.containsAll(probSet)) {
                    // After removal, allProbs holds the cluster's problems outside probSet, which
                    // decide whether the cluster is excluded.
                    allProbs.removeAll(probSet);

                    // Clusters with any other empty/single-element/small problem are skipped
                    boolean hasESSProb = false;
                    allProbsLoop:
                    for (BadContainer prob : allProbs) {
                        if (ESS_PROBS.contains(prob)) {
                            hasESSProb = true;
                            break allProbsLoop;
                        }
                    }
                    if (!hasESSProb) {
                        // Skip clusters that have no other problems and cover all objects of their aggregate parent
                        if (! (clstr.nObjects >= clstr.aggrParent.getNumObjsForAllGens() && allProbs.isEmpty())) {
                            resultClusters.add(clstr);
                            probsInResultClusters.add(foundProblems);

                            totalOvhdOfResultCls += ovhdOfClstrProbs;
                        }
                    }
                }
            } else {
                // Exact equality: a cluster with {EMPTY, SMALL} is not taken for probSet {EMPTY}
                // in this pass.
                if (allProbs.equals(probSet)) {
                    // Only clusters that cover all objects of their aggregate parent
                    if (!(clstr.nObjects < clstr.aggrParent.getNumObjsForAllGens())) {
                        resultClusters.add(clstr);
                        probsInResultClusters.add(foundProblems);

                        totalOvhdOfResultCls += ovhdOfClstrProbs;
                    }
                }
            }
        }

        return new BadCollClstrsAndOvhd(resultClusters, probsInResultClusters, totalOvhdOfResultCls);
    }

    /**
     * Selects from the given <tt>candidateClusters</tt> the clusters whose collections have the specified problem.
     * <p>
     * If <tt>containerProblems</tt> is <tt>false</tt>, a cluster is selected only if the specified problem is its
     * only problem and the cluster contains exactly as many objects as its aggregate parent.
     * <p>
     * Otherwise, a cluster is selected if it has the specified problem, unless that is its only problem and
     * it covers all objects of its aggregate parent.
     *
     * @param candidateClusters clusters to be checked and selected based on the rules outlined above
     * @param containerProblem the type of problem that the selected clusters must have
     * @param containerProblems whether to select clusters where only some of the collections have this problem,
     *                          rather than clusters where all of them have it
     * @return container with matching clusters, their problems as well as total overhead (waste) for all those clusters
     */
    private BadCollClstrsAndOvhd getClustersForProblem(List<FinalObjCluster> candidateClusters,
                                                       BadContainer containerProblem, boolean containerProblems)
    {
        // The same parallel-list layout as the ESS selection: clusters and their matching entries
        // share indexes, and the overhead sums only entries of the requested kind.
        List<FinalObjCluster> resultClusters = new ArrayList<>(5);
        List<List<ContainerClassAndProblem>> probsInResultClusters = new ArrayList<>(5);

        long totalOvhdOfResultCls = 0;

        EnumSet<BadContainer> allProbsOfObjects = EnumSet.noneOf(BadContainer.class);

        for (FinalObjCluster clstr : candidateClusters) {
            final List<ContainerClassAndProblem> containerClsAndProbs = (List<ContainerClassAndProblem>) clstr.extra;
            allProbsOfObjects.clear();

            List<ContainerClassAndProblem> foundProblems = new ArrayList<>(2);
            // The overhead of the problems in this cluster that match the requested problem
            long ovhdOfRequestedProblem = 0;

            for (ContainerClassAndProblem cp : containerClsAndProbs) {
                allProbsOfObjects.add(cp.problem);
                if (cp.problem == containerProblem) {
                    foundProblems.add(cp);
                    ovhdOfRequestedProblem += cp.sizeOrOvhd;
                }
            }

            if (allProbsOfObjects.contains(containerProblem)) {
                if (containerProblems) {
                    // Because the set contains the requested kind, a size of at most one means
                    // that kind is the cluster's only problem. Example, SPARSE only: 30 of 50
                    // parent objects is taken here, while 50 of 50 is left for the "All" pass.
                    if (allProbsOfObjects.size() <= 1) {
                        // Skip clusters that cover all objects of their aggregate parent
                        if (clstr.nObjects < clstr.aggrParent.getNumObjsForAllGens()) {
                            resultClusters.add(clstr);
                            probsInResultClusters.add(foundProblems);
                            totalOvhdOfResultCls += ovhdOfRequestedProblem;
                        }
                    } else {
                        resultClusters.add(clstr);
                        probsInResultClusters.add(foundProblems);
                        totalOvhdOfResultCls += ovhdOfRequestedProblem;
                    }
                } else {
                    // The "All" case needs the requested kind to be the sole problem and the
                    // cluster's object count to equal the parent's exactly.
                    if (allProbsOfObjects.size() == 1 && clstr.nObjects == clstr.aggrParent.getNumObjsForAllGens()) {
                        resultClusters.add(clstr);
                        probsInResultClusters.add(foundProblems);
                        totalOvhdOfResultCls += ovhdOfRequestedProblem;
                    }
                }
            }
        }

        return new BadCollClstrsAndOvhd(resultClusters, probsInResultClusters, totalOvhdOfResultCls);
    }

    /**
     * In addition to top-level aggregates of clusters from the cluster set that the caller needs to print here,
     * we also print the details of the bad collections found in the respective clusters, followed by the chain
     * of referrers of each top-level aggregate.
     */
    @Override
    protected void printSampleRefs(FormattedOutputBuffer buf, ClstrsAndOvhd clstrsAndOvhd) {
        // Cluster sets without per-cluster problem lists fall back to the base printing.
        if (! (clstrsAndOvhd instanceof BadCollClstrsAndOvhd)) {
            super.printSampleRefs(buf, clstrsAndOvhd);
            return;
        }

        BadCollClstrsAndOvhd ovhd = (BadCollClstrsAndOvhd) clstrsAndOvhd;
        List<FinalObjCluster> clusters = ovhd.clstrs;
        List<List<ContainerClassAndProblem>> cpsInCluster = ovhd.cpsInClstr;

        // clstrIdx walks cpsInClstr in step with the clusters, relying on the two lists having
        // been filled together.
        int clstrIdx = 0;
        for (FinalObjCluster clstr: clusters) {
            buf.indent(2);
            // The aggregate parent is printed at indent 2, followed by its per-class waste summary
            // on the same line.
            buf.print( clstr.aggrParent.asString(hs.heap, f)  );

            List<ContainerClassAndProblem> cps = cpsInCluster.get(clstrIdx);

            buf.print(" : reference ");
            buf.print(wasteDetailsToString(cps));
            buf.println();

            // Walks up the referrer tree until a null parent, indenting 4, 8, 12 … for successive
            // levels so the chain reads as nested reverse references.
            ObjTreeNode parent = clstr.aggrParent.getParent();
            int indentMul = 1;

            while (parent != null) {
                buf.indent(2 * 2 * indentMul);
                buf.println(f.revRefChainArrow() + parent.asString(hs.heap, f));
                parent = parent.getParent();
                indentMul++;
            }

            clstrIdx++;
        }
    }

    /**
     * Sums nObjects per class name with addTo, which starts a missing key at zero, and adds up the
     * overhead of all entries. The result reads like "<n> of bad <class>, <m> of bad <class> ,
     * waste <size>". Class order follows the hash map's iteration, not the input order.
     */
    private String wasteDetailsToString(List<ContainerClassAndProblem> cps) {
        Object2IntOpenHashMap<String> nInstPerClass = new Object2IntOpenHashMap<>(4);
        long totalOvhd = 0;
        for (ContainerClassAndProblem cp: cps) {
            nInstPerClass.addTo(cp.clazz.humanFriendlyName, cp.nObjects);
            totalOvhd += cp.sizeOrOvhd;
        }

        StringBuilder msgBld = new StringBuilder(100);
        String suffix = ", ";
        for (Object2IntMap.Entry<String> e: nInstPerClass.object2IntEntrySet()) {
            msgBld.append(f.numInst(e.getIntValue())).append(" of bad ").
                   append(f.clsName(e.getKey())).append(suffix);
        }
        // Cuts the separator after the last class. Selected clusters always carry at least one
        // matching entry, so the builder holds at least one suffix to remove.
        msgBld.setLength(msgBld.length() - suffix.length());
        msgBld.append(" , waste ").append(fmtMem(totalOvhd));

        return msgBld.toString();
    }

    /**
     * With some false, the text first suggests removing the collections as dead code, then falls
     * back to lazy initialisation; with some true it goes straight to lazy initialisation.
     */
    private String hintsOnFixingAllEmptyColls(boolean some) {
        String allOrSomePrefix = getAllOrSomePrefix(some);

        return allOrSomePrefix + " of the collections above are empty." + "<br>\n" +
               "It means that these collections are initialized, but likely never used." + "<br>\n" +
               "Every initialized collection uses some memory even when it's empty." + "<br>\n" +
               "For example, you may have a class such as:" + "<br>\n" +
               exampleClassWithColls() +
               "but " + f.methodName("addToMap()") + " is never" +
               " called." + "<br>\n<br>\n" +
               (some?
                   "Such collections should be"
                 : "So, if the collections above are not used at all, the respective code " +
                   "is dead and should be removed." +
                   "<br>\n" + "Otherwise, such collections should be") +
                   " initialized lazily in method(s) that access them, e.g." +
                   "<br>\n" + exampleLazyCollInit();
    }

    /**
     * With some false, the text adds the option of replacing each one-element collection with
     * direct fields before suggesting a small initial capacity.
     */
    private String hintsOnFixingAllOneElementColls(boolean some) {
        String allOrOnePrefix = some ? "Some of the collections above contain only one element (or one key-value pair) each."
                                     : "Each collection above contains only one element (or one key-value pair).";

        return allOrOnePrefix + "<br>\n" +
               "Such collections are wasteful, because their internal implementation consumes memory" +
               "<br>\n" + "(sometimes hundreds of bytes per collection), but it's not needed when there is only " +
               "one element inside." + "<br>\n" + "For example, you may have a class such as:" + "<br>\n" +
               exampleClassWithColls() + "but " +
               f.methodName("addToMap()") + " is called only once" +
               " for each " + f.clsName("Foo") + " instance, possibly in the constructor." +
               "<br>\n" + "<br>\n" +
               (some?
                   "Such collections should be"
                 : "If the collections above always (maybe by design) contain " +
                   "only one element each," + "<br>\n" +
                   "they should be removed and replaced with " +
                   "direct references to the contained objects." + "<br>\n" +
                   exampleClassWithCollRemoved() +
                   "Otherwise, such collections should be"
                 ) +
               " initialized with small capacity to reduce waste, e.g." +
               "<br>\n" + exampleSmallCapCollInit();
    }

    /**
     * justOneElem picks the lower bound of the size range. For example, (true, false) yields "Each
     * of the collections above contains just 1..4 elements"; with false the range reads "2..4".
     */
    private String hintsOnFixingAllOneElementOrSmallColls(boolean justOneElem, boolean some) {
        String capacStr = justOneElem ? "1" : "2";
        String allOrOnePrefix = some ? "Some of the collections above contain just "
                                     : "Each of the collections above contains just ";

        return allOrOnePrefix + capacStr + "..4 elements (or key-value pairs)." +
                "<br>\n" + "Such collections are wasteful, because their internal implementation consumes memory" +
                "<br>\n" + "(sometimes hundreds of bytes per collection), but it's not fully amortized" +
                " when there are just a few" + "<br>\n" + "elements inside." +
                " Furthermore, if a collection backed by array is allocated with default capacity," +
                "<br>\n" + "such as 10 for " + f.clsName("ArrayList") + " or 16 for " + f.clsName("HashMap") + "," +
                "<br>\n" + "the unused backing array slots containing " + f.methodName("nulls") +
                " waste memory as well." +
                "<br>\n" + "For example, you may have a class such as:" +
                "<br>\n" + exampleClassWithColls() + "but " +
                f.methodName("addToMap()") + " is called just a few times" +
                " for each " + f.clsName("Foo") + " instance." +
                "<br>\n<br>\n" + "To address the problem, such collections should be initialized with " +
                "small capacity, e.g.<br>\n" + exampleSmallCapCollInit();
    }

    /**
     * As for one-element collections, the "All" variant offers replacing the collection with
     * direct fields; both variants then suggest small capacity and lazy initialisation.
     */
    private String hintsOnFixingAllEmptyOrOneElementColls(boolean some) {
        String allOrOnePrefix = some ? "Some of the collections above are either empty or contain"
                                     : "Each of the collections above is either empty or contains";
        return allOrOnePrefix + " only one element (or one key-value pair).<br>\n" +
               "Such collections are wasteful, because their internal implementation consumes memory" +
               "<br>\n" + "(sometimes hundreds of bytes per collection), but it's not needed when " +
               "there are no elements,<br>\n" + "or only one element inside. " +
               "For example, you may have a class such as:<br>\n" +
               exampleClassWithColls() + "but " +
               f.methodName("addToMap()") + " is either never called or called only once" +
               " for each " + f.clsName("Foo") + " instance." + "<br>\n<br>\n" +
               (some?
                   "Such collections should be"
                 : "If the collections above always (maybe by design) contain between zero and one element each," +
                   "<br>\n" +
                   "they should be removed and replaced with " +
                   "direct references to the contained objects." + "<br>\n" +
                   exampleClassWithCollRemoved() +
                   "Otherwise, they should be"
                 ) +
               " initialized with small capacity to reduce waste, e.g." +
               "<br>\n" + exampleSmallCapCollInit() + "and/or initialized " +
               "lazily, e.g.<br>\n" + exampleLazyCollWithSmallCapInit();
    }

    /**
     * The lower bound works as in the small-collection hint. Both variants end with the lazy,
     * small-capacity example only.
     */
    private String hintsOnFixingAllEmptyOrOneElementOrSmallColls(boolean justOneElem, boolean some) {
        String capacStr = justOneElem ? "1" : "2";
        String allOrOnePrefix = some ? "Some of the collections above are either empty or contain"
                                     : "Each of the collections above is either empty or contains";

        return allOrOnePrefix + " just " + capacStr + "..4 elements (or key-value pairs)." + "<br>\n" +
               "Such collections are wasteful. Their internal implementation consumes memory" +
               "<br>\n" + "(sometimes hundreds of bytes per collection), but it's either not used" +
               " at all (in empty collections)" + "<br>\n" +
               "or not fully amortized (in small-size collections). Furthermore, if a collection backed by array" +
               "<br>\n" + "is allocated with default capacity, such as 10 for " + f.clsName("ArrayList") +
               " or 16 for " + f.clsName("HashMap") + "," +
               "<br>\n" + "the unused backing array slots containing " + f.methodName("nulls") +
               " waste memory as well." +
               "<br>\n" + "For example, you may have a class such as:" +
               "<br>\n" + exampleClassWithColls() + "but " +
               f.methodName("addToMap()") + " is either never called or called " +
               "just a few times for each " + f.clsName("Foo") + " instance." +
               "<br>\n<br>\n" + "To address the problem, you should initialize these collections " +
               "lazily and with small capacity, e.g." +
               "<br>\n" + exampleLazyCollWithSmallCapInit();
    }

    /**
     * The same explanation is given for both variants; only the "All"/"Some" prefix changes.
     */
    private String hintsOnFixingSparseColls(boolean some) {
        String allOrSomePrefix = getAllOrSomePrefix(some);

        return allOrSomePrefix + " of the collections above are sparse." + "<br>\n" +
               "This problem can only occur with collections that are backed by arrays, " +
               "such as " + f.clsName("ArrayList") + " or " + f.clsName("HashMap") + "." +
               "<br>\n" +
               "It means that the collection has capacity N, " +
               "but contains just N/3 or fewer elements" + "<br>\n(in other words, its backing array has size N, " +
               "but less than N/3 entries are non-null).<br>\n" +
               "This usually happens when either:" + "<br>\n" +
               "(a) Many elements are removed from the collection (backing arrays don't \"" +
               "shrink" + "\" automatically);" + "<br>\n" +
               "(b) A collection is allocated with high capacity, but then only a few elements are added to it." +
               "<br>\n<br>\n" +
               "Problem (b) is easy to address by checking the code and decreasing initial capacity.<br>\n" +
               "Problem (a) doesn't have a simple general solution. " +
               "Class " + f.clsName("ArrayList") + " provides" +
               "<br>\n" + "the " + f.methodName("trimToSize()") + " method, that trims the capacity of " +
               "the given " + f.clsName("ArrayList") +
               "<br>\n" + "to be the list's current size. However, most other container classes" +
               " don't provide a similar method." + "<br>\n" + "If sparse collections waste a lot of memory, " +
               "you may consider changing the code so that,<br>\n" +
               "for example, instead of deleting data from existing collections, the (small amount of) \"live\" data" +
               "<br>\n" +
               "is copied to the new, small collections, and then the old collections are deleted completely.";
    }

    /**
     * The same hint is used for every JDK-managed group, whatever problems it has.
     */
    private String hintsOnFixingCollsManagedByJdk() {
        return
        "Bad collections managed by JDK classes are hard to fix, because you cannot modify" + "<br>\n" +
        "the code that creates and updates them. You will need to check the code of the respective" +
        "<br>\n" +
        "JDK classes to understand its inner workings. In some cases, it may be possible to use" +
        "<br>\n" +
        "reflection to access or modify the problematic collections.";
    }

    /**
     * The example code is HTML, indented with &nbsp entities and <br> line breaks, and wrapped in
     * f.methodName for code styling. The trailing <br> is kept outside the styled part.
     */
    private String exampleClassWithColls() {
        return f.methodName("&nbsp&nbsp" + "class Foo {" + "<br>\n" +
                           "&nbsp&nbsp" + "&nbsp&nbsp" + "Map<K, V> map = new HashMap<>();  " +
                           "// Allocated with default capacity 16" + "<br>\n" +
                           "&nbsp&nbsp" + "&nbsp&nbsp" + "void addToMap(K key, V val) { map.put(key, val); }" +
                           "<br>\n&nbsp&nbsp" + "&nbsp&nbsp" + "..." +
                           "<br>\n&nbsp&nbsp" + "}") + "<br>\n";
    }

    /**
     * Unlike the class examples, this snippet ends without a trailing line break.
     */
    private String exampleLazyCollInit() {
        return f.methodName("&nbsp&nbsp" + "void addToMap(K key, V val) {" + "<br>\n" +
                          "&nbsp&nbsp" + "&nbsp&nbsp" + "if (map == null) map = new HashMap<>();" + "<br>\n" +
                          "&nbsp&nbsp" + "&nbsp&nbsp" + "map.put(key, val);" + "<br>\n" +
                          "&nbsp&nbsp" + "}");
    }

    private String exampleLazyCollWithSmallCapInit() {
        return f.methodName("&nbsp&nbsp" + "void addToMap(K key, V val) {" + "<br>\n" +
                          "&nbsp&nbsp" + "&nbsp&nbsp" + "if (map == null) map = new HashMap<>(2);  " +
                          "// Init with capacity 2" + "<br>\n" +
                          "&nbsp&nbsp" + "&nbsp&nbsp" + "map.put(key, val);" + "<br>\n" +
                          "&nbsp&nbsp" + "}");
    }

    private String exampleClassWithCollRemoved() {
        return f.methodName("&nbsp&nbsp" + "class Foo {" + "<br>\n" +
                          "&nbsp&nbsp" + "&nbsp&nbsp" + "K key; V value;" +
                          "<br>\n&nbsp&nbsp" + "&nbsp&nbsp" + "..." +
                          "<br>\n&nbsp&nbsp" + "}") + "<br>\n";
    }

    private String exampleSmallCapCollInit() {
        return f.methodName("&nbsp&nbsp" + "class Foo {" + "<br>\n" +
                           "&nbsp&nbsp" + "&nbsp&nbsp" + "Map<K, V> map = new HashMap<>(2);  // Init with capacity 2" +
                           "<br>\n" + "&nbsp&nbsp" + "&nbsp&nbsp" + "..." +
                           "<br>\n" + "&nbsp&nbsp" + "}") + "<br>\n";
    }

    /**
     * Unlike the inline "All" in generateAdvice, this prefix is never bolded.
     */
    private String getAllOrSomePrefix(boolean some) {
        return (some) ? "Some" : "All";
    }

    /**
     * Produces the "this article" link that closes the summary block.
     */
    private String linkToArticle() {
        return f.link("https://dzone.com/articles/preventing-your-java-collections-from-wasting-memo",
                    "this article", true);
    }

    /**
     * Adds to the base cluster set a list parallel to clstrs, holding the ContainerClassAndProblem
     * entries shown for each cluster.
     */
    static class BadCollClstrsAndOvhd extends ClstrsAndOvhd {
        // Each element of this list contains problems present in one of the given clusters
        protected final List<List<ContainerClassAndProblem>> cpsInClstr;

        /**
         * Used by the selection helpers, which pass only the entries that matched the requested
         * problems.
         */
        protected BadCollClstrsAndOvhd(List<FinalObjCluster> subtrees,
                                       List<List<ContainerClassAndProblem>> cpsInClstr,
                                       long overhead)
        {
            super(subtrees, overhead);
            this.cpsInClstr = cpsInClstr;
        }

        /**
         * Takes each cluster's whole extra list by reference, so every problem of the cluster is
         * shown and the lists are shared rather than copied.
         */
        protected BadCollClstrsAndOvhd(ClstrsAndOvhd clstrsAndOvhd) {
            super(clstrsAndOvhd.clstrs, clstrsAndOvhd.ovhd);
            // The problems of each cluster are kept in its extra field
            cpsInClstr = clstrsAndOvhd.clstrs.stream().map(
                clstr -> (List<ContainerClassAndProblem>)clstr.extra).collect(Collectors.toList());
        }
    }
}
