package com.beltarex.stats;

import com.beltarex.dump.objects.HeapGCRoot;
import com.beltarex.stats.objclusters.AccumulatingCluster;
import com.beltarex.stats.objclusters.SelfMemCluster;
import com.beltarex.support.ObjTreeNode;
import com.beltarex.support.ObjTreeNode.Field;
import com.beltarex.support.ObjTreeNode.GCRoot;
import com.beltarex.util.JFormatter;
import com.beltarex.util.MemNumbers;
import com.beltarex.util.MiscUtils;
import com.beltarex.util.MutableInteger;
import com.beltarex.util.Pair;
import com.beltarex.util.Refr;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

/**
 * Builds the final list of object clusters.
 * <p>
 * Live clusters with identical reference chains are merged, expensive fields are detected, and for each
 * reported cluster that is not live, a few similar live clusters are looked up and attached to it.
 * </p><p>
 * The main entry point in this class is the {@link #getFinalClusters()} method.
 * </p>
 */
class FinalObjClusterBuilder {
    private List<AccumulatingCluster> clusters;
    private final ProblemKind problemKind;
    private final MemNumbers memNums;
    private final HeapStats hs;
    private final JFormatter f;

    private final int numInitialClusters;
    /**
     * Written by merger threads under the clusters lock and read by getProgressPercentage;
     * volatile lets progress polls see recent counts.
     */
    private volatile int mergedClusterIdx;

    /**
     * Shared immutable bundle returned whenever there are no input clusters.
     */
    private static final FinalObjClusterBundle EMPTY_FC_BUNDLE =
        new FinalObjClusterBundle(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), 0);
    /**
     * Shared placeholder for "no expensive fields"; it is never mutated, because the trimming
     * below builds new lists instead.
     */
    private static final ArrayList<FinalObjCluster> EMPTY_ARRAY_LIST = new ArrayList<>(0);


    FinalObjClusterBuilder(List<AccumulatingCluster> clusters,
                                 ProblemKind problemKind, MemNumbers memNums, HeapStats hs, JFormatter f)
    {
        this.clusters = clusters;
        this.problemKind = problemKind;
        this.memNums = memNums;
        this.hs = hs;
        this.f = f;
        // Captured before trimming and merging, so progress is measured against the original
        // cluster count and the divisor is non-zero whenever merging can run.
        numInitialClusters = clusters.size();
    }

    /**
     * Merges live clusters, detects expensive fields (unless the problem kind is a long ref chain),
     * splits clusters where possible, and converts the top-ranked clusters into final clusters.
     *
     * @return Final clusters bundle
     */
    FinalObjClusterBundle getFinalClusters() {
        if (clusters.isEmpty())
            return EMPTY_FC_BUNDLE;

        final int maxClusters = 1_000_000;
        // Above one million clusters, only the top million by rank survive; everything later works
        // on this reduced list.
        if (clusters.size() > maxClusters) {
            // Keep only the top-ranked clusters
            clusters.sort((cluster, cluster1) -> Long.signum(cluster1.rank() - cluster.rank()));
            List<AccumulatingCluster> allClusters = clusters;
            clusters = new ArrayList<>(maxClusters);
            for (int idx = 0; idx < maxClusters; idx++) {
                clusters.add(allClusters.get(idx));
            }
        }
        // Merging must happen before expensive-field detection and splitting, which both work on
        // the merged list.
        mergeLiveClusters();

        List<FinalObjCluster> expensiveFields = EMPTY_ARRAY_LIST;
        int totalNumOfExpFields = 0;
        if (problemKind != ProblemKind.LONG_REF_CHAIN) {
            final Pair<List<FinalObjCluster>, Integer> pair = detectExpensiveFields();
            expensiveFields = pair.el0;
            totalNumOfExpFields = pair.el1;
        }

        // The split result replaces the list, so the matching-cluster search below only sees
        // clusters after splitting.
        clusters = AccumulatingCluster.splitClustersWherePossible(clusters, hs);

        // Matching clusters are converted with a zero minimum size, so attached similar clusters
        // are never filtered out by size.
        final MemNumbers numbers = new MemNumbers(memNums.totalObjSize, 0);
        final MutableInteger clusterCounter = new MutableInteger();
        final Object2IntOpenHashMap<String> classCounts = new Object2IntOpenHashMap<>();

        List<FinalObjCluster> refChains = clusters.stream()
            .sorted((cluster, cluster1) -> Long.signum(cluster1.rank() - cluster.rank()))
            .filter(cluster -> {
                // For self-memory problems the top-3 allowance is per class name; otherwise a
                // single shared counter across all clusters is used.
                if (problemKind == ProblemKind.HIGH_SELF_MEM) {
                    String className = ((SelfMemCluster) cluster).getClassName();
                    int seenCount = classCounts.getInt(className);
                    if (seenCount == 0) {
                        // Accept the first occurrence of the given class
                        classCounts.put(className, 1);
                        return true;
                    }
                    classCounts.put(className, ++seenCount);

                    // Accept further occurrences if they still represent non-negligible overhead,
                    // or if they are among the top 3 occurrences with any overhead
                    final long totalSizeOrOvhd = cluster.getTotalSizeOrOvhd();
                    // For example, with minReportedSize 1000, the 2nd and 3rd clusters of a class
                    // with 500 bytes are kept, but the 4th with 500 bytes is dropped.
                    return totalSizeOrOvhd > memNums.minReportedSize  ||  seenCount <= 3  &&  totalSizeOrOvhd > 0;
                }
                // The stream is sequential, so this counter is incremented in sorted order and the
                // first three survivors by rank get the allowance.
                int seenCount = ++clusterCounter.i;
                final long totalSizeOrOvhd = cluster.getTotalSizeOrOvhd();
                return totalSizeOrOvhd > memNums.minReportedSize  ||  seenCount <= 3  &&  totalSizeOrOvhd > 0;
            })
            .map(cluster -> {
                // Only non-live clusters get similar live clusters attached; a null result means
                // none were found.
                final List<AccumulatingCluster> matchingClusters = !cluster.isLive() ? findMatchingClusters(cluster) : null;
                final List<FinalObjCluster> matchingFinalClusters = matchingClusters != null
                    ? matchingClusters.stream()
                            .map(cluster1 -> cluster1.toFinalCluster(numbers, null, hs, f))
                            .collect(Collectors.toList())
                    : null;
                return cluster.toFinalCluster(memNums, matchingFinalClusters, hs, f);
            })
            .collect(Collectors.toList());

        ArrayList<FinalObjCluster> expensiveFieldsSmallOvhd = null;
        if (!expensiveFields.isEmpty()) {
            // Move trailing fields whose overhead is below the minimum reported size into a separate list
            long minReportedSize = memNums.minReportedSize;
            int cutIdx;
            // Scans from the end while the trailing field is below the minimum; at least the first
            // field always stays in the main list.
            for (cutIdx = expensiveFields.size(); cutIdx > 1 && expensiveFields.get(cutIdx-1).totalSizeOrOvhd < minReportedSize; cutIdx--)
                ;
            // The split happens only when two or more fields fall below the threshold; a single
            // small trailing field stays in the main list.
            if (cutIdx < expensiveFields.size() - 1) {
                expensiveFieldsSmallOvhd = new ArrayList<>(expensiveFields.subList(cutIdx, expensiveFields.size()));
                expensiveFields = new ArrayList<>(expensiveFields.subList(0, cutIdx));
            }
        }
        return new FinalObjClusterBundle(refChains, expensiveFields, expensiveFieldsSmallOvhd, totalNumOfExpFields);
    }

    int getProgressPercentage() {
        synchronized (this) {
            // Uses long arithmetic so that mergedClusterIdx * 100 cannot overflow int.
            return (int) (mergedClusterIdx * 100L / numInitialClusters);
        }
    }

    /**
     * Returns a pair of 1) the list of expensive field final clusters and 2) the total number
     * of expensive fields
     */
    private Pair<List<FinalObjCluster>, Integer> detectExpensiveFields() {
        // The aggregator receives the clusters in descending rank order.
        clusters.sort((cluster, cluster1) -> Long.signum(cluster1.rank() - cluster.rank()));
        return new ExpensiveFieldAggregator(clusters, memNums, hs, f).detectExpensiveFields();
    }

    private void mergeLiveClusters() {
        MiscUtils.debug("Pre-merge clusters.size() = " + clusters.size());
        // Concurrent merging of live clusters with identical ref chains.
        if (clusters.size() == 0)  return;
        // Mergeability is decided from the first cluster only, so all clusters in the list are
        // assumed to share that property.
        if (!clusters.get(0).isMergeable())  return;

        final AccumulatingCluster[] clusterArr = clusters.toArray(new AccumulatingCluster[clusters.size()]);
        // The clusters list is emptied and refilled by the merger threads under its own lock.
        clusters.clear();

        // Sort by ref chain hash codes, so that candidates for merging are adjacent
        Arrays.sort(clusterArr, (cluster, cluster1) -> {
            final int h1 = cluster.getRefChainHashCode();
            final int h2 = cluster1.getRefChainHashCode();
            // Compared explicitly rather than by subtraction, which could overflow for hash codes
            // of opposite sign.
            return h1 > h2 ? 1 : h1 < h2 ? -1 : 0;
        });

        final int processors = Runtime.getRuntime().availableProcessors();
        // Each slice holds at least 512 clusters; for example, 10,000 clusters on 8 processors
        // gives max(1251, 512) = 1251 per slice, and 10000/1251+1 = 8 tasks.
        final int bunchSize = Math.max(clusterArr.length / processors + 1, 512);
        final int numMergeTasks = clusterArr.length / bunchSize + 1;
        // One thread per planned task. Hash-boundary extension below may create fewer slices than
        // this, never more.
        final ExecutorService service = Executors.newFixedThreadPool(numMergeTasks);

        final List<Future> futures = new ArrayList<>(numMergeTasks);

        class Merger implements Runnable {
            private int startIdx;    // inclusive
            private int endIdx;      // exclusive

            Merger(int startIdx, int endIdx) {
                this.startIdx = startIdx;
                this.endIdx = endIdx;
            }

            @Override
            public void run() {
                int i = startIdx;
                List<GCRoot> roots = new ArrayList<>();  // reused for every merged chain
                while (i != endIdx) {  // no ++i, we'll ++i only if the cluster wasn't deleted
                    if (clusterArr[i] == null) {
                        ++i;
                        continue;
                    }
                    int numObjs = 0;
                    long retainedMem = 0;
                    AccumulatingCluster cluster = clusterArr[i];
                    boolean cloned = false;
                    // Nulling the slot marks the cluster as consumed, so later scans within this
                    // slice skip it.
                    clusterArr[i] = null;  // the cluster is now held in the "cluster" variable
                    int j = i;
                    ++i;
                    final int hash = cluster.getRefChainHashCode();
                    while (++j < endIdx) {
                        final AccumulatingCluster cluster1 = clusterArr[j];
                        if (cluster1 == null)
                            continue;  // There's no point to compare with clusters that were removed earlier
                        // The array is sorted by hash, so once a larger hash appears no later
                        // cluster can match. Equal hashes still need a full chain comparison.
                        if (cluster1.getRefChainHashCode() > hash) {
                            break;
                        }
                        final GCRoot root = refChainsIdentical(cluster.aggrParent, cluster1.aggrParent);
                        if (root != null) {
                            // The cluster is merged into the current one
                            clusterArr[j] = null;
                            if (roots.isEmpty()) {
                                // Very first time: add root of the first matching cluster as it's yet to be built
                                roots.add(cluster.aggrParent.getGCRoot());
                                numObjs = cluster.aggrParent.getNumObjsForAllGens();
                                retainedMem = cluster.aggrParent.getRetainedMemForAllGens();
                            }
                            roots.add(root);
                            if (!cloned) {
                                // Clone the cluster before the first merge into it
                                cluster = cluster.deepCloneForMerging();
                                cloned = true;
                            }
                            cluster.mergeWith(cluster1);
                            numObjs += cluster1.aggrParent.getNumObjsForAllGens();
                            retainedMem += cluster1.aggrParent.getRetainedMemForAllGens();
                        }
                    }
                    // We've merged a chain, this requires creating a new GCRoot that combines the roots of
                    // all the merged chains. Also, we know the total number of objects and retained memory
                    // across all the merged clusters.
                    if (!roots.isEmpty()) {
                        // Flatten list of GCRoots into heap roots
                        final ArrayList<HeapGCRoot> heapRoots = new ArrayList<>(roots.size());
                        for (final GCRoot root : roots) {
                            root.addHeapRootsToList(heapRoots);
                        }
                        GCRoot root = GCRoot.create(heapRoots, hs.heap);
                        // Reset list, so that it could be reused further.
                        roots.clear();
                        cluster.aggrParent = cluster.aggrParent
                                .cloneReverseChainWithNewRoot(root, numObjs, retainedMem);
                    }
                    // Insert into clusters
                    synchronized (clusters) {
                        clusters.add(cluster);
                        mergedClusterIdx++;
                    }
                }
            }
        }

        // With a single task the hash-boundary scan is unnecessary.
        if (numMergeTasks != 1) {
            // Parallelize merging
            for (int startIdx = 0, endIdx = bunchSize; ; ) {
                // Move end to include all clusters with identical hash codes,
                // this guarantees that every slice will be self-contained.
                // Merging threads don't need to synchronize on the array.
                if (endIdx == clusterArr.length || clusterArr[endIdx - 1].getRefChainHashCode() != clusterArr[endIdx].getRefChainHashCode()) {
                    futures.add(service.submit(new Merger(startIdx, endIdx)));
                    startIdx = endIdx;
                    if (endIdx == clusterArr.length)  break;
                    endIdx = endIdx + bunchSize;
                    if (endIdx > clusterArr.length)
                        endIdx = clusterArr.length;
                }
                else {
                    ++endIdx;
                }
            }
        }
        else {  // numMergeTasks is 1
            // Don't parallelize
            futures.add(service.submit(new Merger(0, clusterArr.length)));
        }

        // Waits for all slices before the merged list is used; a failure in any merger is rethrown
        // unchecked.
        for (final Future future : futures) {
            try {
                future.get();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        MiscUtils.debug("After-merge clusters.size() = " + clusters.size());
        service.shutdown();
    }

    // Returns the GC root of the second chain if both ref chains are identical, otherwise null.
    // Java local roots must have equal types and stack traces; other roots only match if the chain
    // contains at least one field.
    private GCRoot refChainsIdentical(ObjTreeNode node1, ObjTreeNode node2) {
        boolean hasFields = false;
        while (true) {
            if (node1 instanceof GCRoot  &&  node2 instanceof GCRoot) {
                HeapGCRoot root1 = ((GCRoot) node1).getFirstHeapGCRoot();
                HeapGCRoot root2 = ((GCRoot) node2).getFirstHeapGCRoot();
                if (root1.rootType == HeapGCRoot.RootType.JAVA_LOCAL  &&  root2.rootType == HeapGCRoot.RootType.JAVA_LOCAL) {
                    // Roots with the same java locations might actually contain objects of different types
                    HeapGCRoot.JavaLocal r1 = (HeapGCRoot.JavaLocal) root1;
                    HeapGCRoot.JavaLocal r2 = (HeapGCRoot.JavaLocal) root2;
                    // Two Java local roots match only when both type and stack trace are equal.
                    if (r1.typeEquals(hs.heap, r2) && r1.stackTraceEquals(hs.heap, r2))
                        return (GCRoot) node2;
                } else if (hasFields)
                    return (GCRoot) node2;
                return null;
            }
            // The walk compares nodes one by one toward the root; any mismatch before both chains
            // reach a root means the chains differ.
            if (!node1.equals(node2))
                return null;
            if (node1 instanceof Field)
                hasFields = true;
            node1 = node1.getParent();
            node2 = node2.getParent();
        }
    }

    private List<AccumulatingCluster> findMatchingClusters(AccumulatingCluster cluster) {
        // The hop count is the chain length without its root, which is the depth needed for a full
        // match.
        int hops = numNodesInRefChainExcludingRoot(cluster.aggrParent);

        // Stop collecting once more than this many similar clusters are found
        final int GOOD = 100;
        final ArrayList<SimilarityAndCluster> similarClusters = new ArrayList<>();
        Refr refr = new Refr();
        for (int i = 0, clustSize = clusters.size(); i < clustSize; i++) {
            AccumulatingCluster cluster1 = clusters.get(i);
            if (cluster1 != cluster  &&  cluster1.isLive()) {
                int sim = calculateSimilarity(cluster, cluster1, hops, refr);
                if (sim > 0)  {
                    similarClusters.add(new SimilarityAndCluster(sim, cluster1));
                    if (similarClusters.size() > GOOD) {
                        break;
                    }
                }
            }
            // The scan looks at no more than about 10,000 candidates, regardless of how many
            // matches have been found.
            if (i > 10000)
                break;  // To limit the number of iterations in search of just a few similar-enough clusters
        }
        if (similarClusters.isEmpty())
            return null;

        // Sort by similarity, show similar clusters with greatest similarity
        Collections.sort(similarClusters, (sc1, sc2) -> sc2.similarity - sc1.similarity);
        pruneClustersWithSimilarRefChains(similarClusters);

        final int MAX_CLUSTERS = 4;
        List<AccumulatingCluster> result = new ArrayList<>(MAX_CLUSTERS);
        for (int i = 0, e = Math.min(similarClusters.size(), MAX_CLUSTERS); i < e; i++)
            result.add(similarClusters.get(i).cluster);
        return result;
    }

    private int calculateSimilarity(AccumulatingCluster cluster, AccumulatingCluster cluster1, int hops, Refr rs) {
        int nc2 = 0;
        if (hops > 0) {
            nc2 = numMatchingParentsUpTo(cluster.aggrParent, cluster1.aggrParent, hops);
            // Every node of the chain must match up to its full length. Two or more matching nodes
            // give the maximum score; MAX_VALUE, meaning both chains end together, also counts
            // here.
            if (nc2 < hops) return 0;
            if (nc2 >= 2) return 1000;
        }
        int sim = cluster1.calculateSimilarity(cluster, hs, rs);
        // The score is zero when hops is 0 or 1 plus the cluster's own similarity; it is 20 per
        // matching node otherwise.
        return sim > 0 ? 20*nc2 + sim : 0;
    }

    /**
     * For each cluster with a long enough ref chain, removes the following clusters whose ref chains
     * share the first few nodes with it.
     */
    private void pruneClustersWithSimilarRefChains(ArrayList<SimilarityAndCluster> similarClusters) {
        for (int i = 0; i < similarClusters.size(); i++) {
            final AccumulatingCluster cluster = similarClusters.get(i).cluster;
            final ObjTreeNode parent = cluster.aggrParent;

            int numHops = numNodesInRefChainExcludingRoot(parent);
            // Only chains with at least 8 non-root nodes are pruned, so shorter chains are always
            // kept.
            if (numHops < 8) {
                continue;
            }

            final int numHopsToCheckForSimilarity = 4;
            for (int j = i+1; j < similarClusters.size(); ) {
                int nc = numMatchingParentsUpTo(parent,
                                                similarClusters.get(j).cluster.aggrParent,
                                                numHopsToCheckForSimilarity);
                if (nc >= numHopsToCheckForSimilarity) {
                    // The index is not advanced after a removal, so the next element, now at j, is
                    // checked. Lower-similarity near-duplicates are dropped.
                    similarClusters.remove(j);
                }
                else {
                    j++;
                }
            }
        }
    }

    /**
     * @param node1 First ref chain
     * @param node2 Ref chain to compare
     * @param hops Maximum number of nodes to compare
     * @return Number of matching nodes, or Integer.MAX_VALUE if both chains reach their roots together
     */
    private int numMatchingParentsUpTo(ObjTreeNode node1, ObjTreeNode node2, int hops) {
        int i = 0;
        while (true) {
            if (i >= hops)
                return i;
            if (node1 instanceof GCRoot  &&  node2 instanceof GCRoot)
                return Integer.MAX_VALUE;
            if (node1 instanceof GCRoot  ||  node2 instanceof GCRoot || !node1.equals(node2))
                return i;
            node1 = node1.getParent();
            node2 = node2.getParent();
            i++;
        }
    }

    private int numNodesInRefChainExcludingRoot(ObjTreeNode node) {
        int i = 0;
        while (true) {
            // The loop assumes every chain ends in a GCRoot; otherwise getParent would eventually
            // fail.
            if (node instanceof GCRoot)
                return i;
            i++;
            node = node.getParent();
        }
    }

    private static class SimilarityAndCluster {
        final int similarity;
        final AccumulatingCluster cluster;

        SimilarityAndCluster(int similarity, AccumulatingCluster cluster) {
            this.similarity = similarity;
            this.cluster = cluster;
        }

    }
}
