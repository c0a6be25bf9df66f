/*
 * Groups high-self-memory object clusters by class name so they can be looked up per class.
 * calculateRefChains fetches the clusters from HeapStats and fills two maps: one for
 * reference-chain clusters and one for expensive-field clusters, the latter filtered by a byte
 * cutoff. Both result entries stay null until calculateRefChains has run, so getClustersForClass
 * needs that call first.
 */
package com.beltarex.stats;

import com.beltarex.dump.objects.JClass;
import com.beltarex.util.JFormatter;
import com.beltarex.util.MemNumbers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelfMemObjClusterBuilder {
    private final HeapStats hs;
    private final Map<String, List<FinalObjCluster>>[] result = new Map[2]; // 0 => ref chains, 1 => expensive fields

    public SelfMemObjClusterBuilder(final HeapStats hs) {
        this.hs = hs;
    }

    public void calculateRefChains(final MemNumbers totalNumbers, final long absoluteMemCutoffBytes, final JFormatter fmt) {
        final FinalObjClusterBundle clusters =
                hs.getBadObjectClusters(ProblemKind.HIGH_SELF_MEM, totalNumbers, fmt);
        int clustNum = -1;
        // The array order fixes clustNum: refChains fill result[0] and expensiveFields fill
        // result[1]. Each call replaces both maps.
        for (final List<FinalObjCluster> clusterList : new List[]{clusters.refChains, clusters.expensiveFields}) {
            ++clustNum;
            final Map<String, List<FinalObjCluster>> classesToObjClusters = new HashMap<>();
            result[clustNum] = classesToObjClusters;
            for (final FinalObjCluster cluster : clusterList) {
                // Relies on each cluster's extra being the class name as a String; the cast fails
                // otherwise.
                final String className = (String) cluster.extra;
                // The list is created before the cutoff check. A class whose expensive-field
                // clusters are all below the cutoff therefore maps to an empty list, not to no
                // entry.
                List<FinalObjCluster> entry = classesToObjClusters.get(className);
                if (entry == null) {
                    entry = new ArrayList<>(4);
                    classesToObjClusters.put(className, entry);
                }
                // ref chains are always kept, expensive fields only when at or above the cutoff
                if (!(cluster.totalSizeOrOvhd >= absoluteMemCutoffBytes || clustNum == 0)) {
                    continue;
                }
                entry.add(cluster);
            }
        }
    }

    public FinalObjClusterBundle getClustersForClass(final JClass jc) {
        // The lookup key is humanFriendlyName, which must match the names stored in the clusters'
        // extra.
        final List<FinalObjCluster> refChainClusters = result[0].get(jc.humanFriendlyName);
        final List<FinalObjCluster> expensiveFieldClusters = result[1].get(jc.humanFriendlyName);
        if (refChainClusters == null && expensiveFieldClusters == null) {
            return null;
        }
        // Either list may be null, but not both. The last two arguments are always null and 0
        // here.
        return new FinalObjClusterBundle(refChainClusters, expensiveFieldClusters, null, 0);
    }
}
