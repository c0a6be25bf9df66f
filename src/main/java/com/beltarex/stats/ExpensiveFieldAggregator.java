/*
 * Groups object clusters by the field that holds them. For each cluster it walks up the parent
 * chain, past wrapper classes, to the first other field, then merges clusters that share that
 * chain and turns the larger groups into final clusters ranked by size. A cluster whose chain
 * reaches a GC root without such a field is kept only if it exceeds one percent of total object
 * size. detectExpensiveFields is the single entry point, and it also returns how many distinct
 * field chains were found.
 */
package com.beltarex.stats;

import com.beltarex.stats.objclusters.AccumulatingCluster;
import com.beltarex.support.ObjTreeNode;
import com.beltarex.util.JFormatter;
import com.beltarex.util.MemNumbers;
import com.beltarex.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ExpensiveFieldAggregator {

    private final List<AccumulatingCluster> clusters;
    private final MemNumbers                memNums;
    private final HeapStats                 hs;
    private final JFormatter                f;
    private final long                      clusterSizeThreshold;

    private static class ParentRec {
        final ObjTreeNode directParent;
        final int         depth;

        /**
         * depth counts nodes from aggrParent up to and including the node where the walk stops;
         * e.g. aggrParent, then a WeakReference field, then an owning field gives depth 3. Returns
         * null for small clusters that reach a root, so the caller skips them.
         */
        static ParentRec create(AccumulatingCluster cluster, long minSelfStandaloneOvhd) {
            int depth = 1;
            ObjTreeNode unwrappedDirectParent = cluster.aggrParent;
            ObjTreeNode p = unwrappedDirectParent;
            do {
                if (p instanceof ObjTreeNode.GCRoot)
                    return cluster.getTotalSizeOrOvhd() > minSelfStandaloneOvhd ? new ParentRec(unwrappedDirectParent, depth) : null;

                // Non-field nodes never stop the walk; only a field whose class is not a wrapper
                // does.
                if (p instanceof ObjTreeNode.Field) {
                    String parentClzName = p.clazz.name;
                    if (parentClzName.startsWith("java.util.Collections$Unmodifiable") ||
                        parentClzName.startsWith("java.util.Collections$Checked") ||
                        parentClzName.startsWith("java.util.Collections$Synchronized") ||
                        parentClzName.startsWith("it.unimi.dsi.fastutil.") ||
                        WRAPPERS.contains(parentClzName)) {
                        p = p.getParent();
                        ++depth;
                        continue; // Skip wrapper classes
                    }
                    break; // We have the parentRec ready
                }
                p = p.getParent();
                ++depth;
            } while (true);

            return new ParentRec(unwrappedDirectParent, depth);
        }

        private ParentRec(ObjTreeNode directParent, int depth) {
            this.directParent = directParent;
            this.depth = depth;
        }

        /**
         * Hashes the same depth-long prefix of the chain that equals compares, so equal records
         * always hash equally.
         */
        @Override
        public int hashCode() {
            int res = 0;
            ObjTreeNode p = directParent;
            for (int i = 0; i < depth; ++i) {
                res = res * 31  +  p.hashCode();
                p = p.getParent();
            }
            return res;
        }

        @Override
        public boolean equals(Object objParentRec) {
            if (objParentRec == null)
                return false;
            ParentRec pr = (ParentRec)objParentRec;
            if (depth != pr.depth)
                return false;
            ObjTreeNode p1 = directParent;
            ObjTreeNode p2 = pr.directParent;
            for (int i = 0; i < depth; ++i) {
                if (!p1.equals(p2))
                    return false;
                p1 = p1.getParent();
                p2 = p2.getParent();
            }
            return true;
        }

        /**
         * Builds a detached copy of the first depth nodes; the topmost copy gets a null parent.
         */
        public ObjTreeNode cloneAsObjTreeNode() {
            return cloneAndSetParent(directParent, depth);
        }

        private ObjTreeNode cloneAndSetParent(ObjTreeNode source, int remainingDepth) {
            return remainingDepth == 1
                    ? source.cloneAndSetNewParent(null)
                    : source.cloneAndSetNewParent(cloneAndSetParent(source.getParent(), remainingDepth - 1));
        }
    }

    // A helper class that aggregates all clusters sharing the same field parent chain
    private static class FieldClusterRec {
        AccumulatingCluster aggrAcrossParents;
        final ParentRec fieldParent;
        int numClustersWithThisField;
        long maxSingleClusterOvhd;
        long totalSizeOrOvhdGarbage;

        FieldClusterRec(AccumulatingCluster cluster, ParentRec fieldParent) {
            aggrAcrossParents = cluster;
            this.fieldParent = fieldParent;
            numClustersWithThisField = 1;
            maxSingleClusterOvhd     = cluster.getTotalSizeOrOvhd();
            if (!cluster.isLive())
                totalSizeOrOvhdGarbage = cluster.getTotalSizeOrOvhd();
        }

        /**
         * Deep-cloning when the second cluster arrives keeps the merge from changing the first
         * cluster. After that the count is above one, so cloning does not happen again.
         */
        void addCluster(AccumulatingCluster cluster) {
            if (numClustersWithThisField == 1)
                cloneClusterWithNewFieldOnlyParent();

            aggrAcrossParents.mergeWith(cluster);
            aggrAcrossParents.aggrParent.mergeMemAndObjCount(cluster.aggrParent);

            long ovhd = cluster.getTotalSizeOrOvhd();
            if (ovhd > maxSingleClusterOvhd)
                maxSingleClusterOvhd = ovhd;
            if (!cluster.isLive())
                totalSizeOrOvhdGarbage += ovhd;

            ++numClustersWithThisField;
        }

        AccumulatingCluster getCluster() {
            if (numClustersWithThisField == 1)
                cloneClusterWithNewFieldOnlyParent();
            return aggrAcrossParents;
        }

        private void cloneClusterWithNewFieldOnlyParent() {
            aggrAcrossParents = aggrAcrossParents.deepCloneForMerging();
            // Cutting the chain here leaves every merged group with just the shared field path as
            // its parent.
            aggrAcrossParents.aggrParent = fieldParent.cloneAsObjTreeNode(); // parent chain cut off at the field parent's depth
        }
    }

    // Wrapper classes that are skipped when looking for the field parent
    private static final Set<String> WRAPPERS = new HashSet<>();
    static {
        // These names are matched exactly; other wrappers are matched by name prefix in create.
        WRAPPERS.add("java.lang.ref.SoftReference");
        WRAPPERS.add("java.lang.ref.WeakReference");
        WRAPPERS.add("java.lang.ref.PhantomReference");
        WRAPPERS.add("java.util.BitSet");
        WRAPPERS.add("java.net.URL");
        WRAPPERS.add("java.net.URI");
        WRAPPERS.add("java.nio.HeapByteBuffer");
        WRAPPERS.add("com.google.protobuf.LiteralByteString");
        WRAPPERS.add("org.apache.avro.util.Utf8");
        WRAPPERS.add("java.math.BigInteger");
        WRAPPERS.add("com.google.common.collect.LinkedHashMultimap");
        WRAPPERS.add("java.util.concurrent.atomic.AtomicIntegerArray");
        WRAPPERS.add("java.util.concurrent.atomic.AtomicLongArray");
        WRAPPERS.add("java.util.concurrent.atomic.AtomicReference");
        WRAPPERS.add("java.util.concurrent.atomic.AtomicReferenceArray");

    }

    ExpensiveFieldAggregator(List<AccumulatingCluster> clusters, MemNumbers memNums, HeapStats hs, JFormatter f) {
        this.clusters  = clusters;
        this.memNums   = memNums;
        this.hs        = hs;
        this.f = f;

        // E.g. 5,000,000 bytes in total gives a threshold of 50,000.
        clusterSizeThreshold = memNums.totalObjSize / 100L;
    }

    Pair<List<FinalObjCluster>, Integer> detectExpensiveFields() {
        Map<ParentRec, FieldClusterRec> parentRecToCluster = new HashMap<>();

        for (AccumulatingCluster cluster : clusters) {
            ParentRec pr = ParentRec.create(cluster, this.clusterSizeThreshold);

            if (pr == null)
                continue;

            // ParentRec equality compares the chain nodes, so clusters under the same field chain
            // land in one record.
            FieldClusterRec existing = parentRecToCluster.get(pr);
            if (existing == null)
                parentRecToCluster.put(pr, new FieldClusterRec(cluster, pr));
            else {
                existing.addCluster(cluster);
            }
        }

        // Counted before the size filter, so this includes groups that are dropped below.
        int nFieldParents = parentRecToCluster.size();
        long minReportedSize = memNums.minReportedSize;
        // Keeps groups above half of minReportedSize, splits them where possible, orders them by
        // rank descending and formats them. getCluster is what triggers the clone and parent cut
        // for single-cluster groups.
        List<FinalObjCluster> quasiGCRootClusters = AccumulatingCluster.splitClustersWherePossible(
                parentRecToCluster.values().stream().filter(v -> v.aggrAcrossParents.getTotalSizeOrOvhd() > minReportedSize / 2).
                      map(v -> v.getCluster()).collect(Collectors.toList()), hs).stream().
                sorted((cc1, cc2) -> Long.signum(cc2.rank() - cc1.rank())).
                map(c -> c.toFinalCluster(memNums, null, hs, f)).collect(Collectors.toCollection(ArrayList::new));

        return new Pair<>(quasiGCRootClusters, nFieldParents);
    }
}
