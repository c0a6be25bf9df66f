/*
 * A reported cluster: total size or overhead, object count, a summary line, a table of string
 * rows, the parent chain and optional matching clusters. toString prints these for debugging and
 * nests matching clusters recursively.
 */
package com.beltarex.stats;

import com.beltarex.support.ObjTreeNode;

import java.util.Arrays;
import java.util.List;

public class FinalObjCluster {
    public final long totalSizeOrOvhd;
    public final long nObjects;
    public final String summary;
    public final List<String[]> table;
    public final ObjTreeNode aggrParent;
    public final List<FinalObjCluster> matchingClusters;  // May be null
    public final Object extra; // custom data for callers that post-process FinalObjClusters

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(500);
        // A null table prints as "null", and each row is rendered with Arrays.toString; aggrParent
        // must be non-null here.
        sb.append(summary).append(table == null ? null : table.stream().map(Arrays::toString).toList()).append("\n    ").append(aggrParent.getReverseChainAsSingleStringDebug(null));
        if (matchingClusters != null)
            for (FinalObjCluster c : matchingClusters)
                sb.append("\n  -- Matching cluster --\n    ").append(c.toString());
        return sb.toString();
    }

    public FinalObjCluster(long totalSizeOrOvhd, long nObjects, String summary, List<String[]> table, ObjTreeNode aggrParent, List<FinalObjCluster> matchClusters, Object extra) {
        this.totalSizeOrOvhd    = totalSizeOrOvhd;
        this.nObjects   = nObjects;
        this.summary = summary;
        this.table = table;
        this.aggrParent = aggrParent;
        this.matchingClusters = matchClusters;
        this.extra = extra;
    }
}
