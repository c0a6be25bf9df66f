/*
 * Reports one long chain of references as a single cluster, keeping the chain length and the total
 * size given at construction. It ranks by chain length instead of size and gives only a one-line
 * summary without object rows. It is not mergeable: mergeWith and deepCloneForMerging throw, and
 * calculateSimilarity always returns 0.
 */
package com.beltarex.stats.objclusters;

import com.beltarex.stats.FinalObjCluster;
import com.beltarex.stats.HeapStats;
import com.beltarex.support.ObjTreeNode;
import com.beltarex.util.JFormatter;
import com.beltarex.util.MemNumbers;
import com.beltarex.util.Refr;

import java.util.List;

/**
 * This represents a long chain of references
 */
public class LongRefChainCluster extends AccumulatingCluster
{
    /** Length of the reference chain for this cluster */
    private final int refChainLen;

    public LongRefChainCluster(ObjTreeNode aggregationParent, long totalSize, int refChainLen)
    {
        super(aggregationParent);
        this.refChainLen = refChainLen;
        this.totalSizeOrOvhd = totalSize;
    }

    /**
     * Rank is the chain length, not the size.
     */
    @Override public long rank() { return refChainLen; }

    @Override
    public FinalObjCluster toFinalCluster(MemNumbers numbers , List<FinalObjCluster> finalSummaryOfClusters,
                                          HeapStats st, JFormatter jf)
    {
        String sizeInfo = jf.k(totalSizeOrOvhd) + ", ref chain length: " + refChainLen;
        // No object descriptions or table indexes are given, and nObjs is never set by this class.
        return new FinalObjCluster(totalSizeOrOvhd, nObjs, sizeInfo, null, aggrParent, finalSummaryOfClusters, null);
    }


    // Following methods "should never be called", as there is no merging into this cluster
    @Override public boolean isMergeable() { return false; }

    @Override
    public void mergeWith(AccumulatingCluster otherClusterRaw)
    {
        throw new RuntimeException("mergeWith operation is not supported");
    }

    @Override
    public int calculateSimilarity(AccumulatingCluster otherClusterRaw, HeapStats heapStats, Refr refr)
    {
        return 0;
    }

    @Override
    public AccumulatingCluster deepCloneForMerging()
    {
        throw new RuntimeException("deepCloneForMerging() not supported in this class");
    }
}
