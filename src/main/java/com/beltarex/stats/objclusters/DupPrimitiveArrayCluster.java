/*
 * Groups duplicate primitive arrays under one aggregation parent; accumulation, merging and report
 * building come from AbstractDupObjCluster. This class only supplies the "arrays" label for the
 * report and the way to create new instances of its own type.
 */
package com.beltarex.stats.objclusters;

import com.beltarex.stats.FinalObjCluster;
import com.beltarex.stats.HeapStats;
import com.beltarex.support.ObjTreeNode;
import com.beltarex.util.JFormatter;
import com.beltarex.util.MemNumbers;

import java.util.List;

public class DupPrimitiveArrayCluster extends AbstractDupObjCluster
{
    public DupPrimitiveArrayCluster(ObjTreeNode aggregationParent) { super(aggregationParent); }

    @Override
    public FinalObjCluster toFinalCluster(MemNumbers mainSizeNums, List<FinalObjCluster> finalSummaryClusters,
                                          HeapStats heapStats, JFormatter jf)
    {
        return getObjCluster(heapStats, mainSizeNums, jf, finalSummaryClusters, "arrays");
    }

    @Override
    public DupPrimitiveArrayCluster deepCloneForMerging()
    {
        // This clone will be used to combine with other DupPrimitiveArrayCluster, but only to create a new instance
        DupPrimitiveArrayCluster rv = new DupPrimitiveArrayCluster(aggrParent);
        // Merging this cluster into a new, empty one with the same parent is how the copy gets
        // this cluster's accumulated state.
        rv.mergeWith(this);
        return rv;
    }

    @Override protected AbstractDupObjCluster createCluster(ObjTreeNode aggrParent)
    { return new DupPrimitiveArrayCluster(aggrParent); }
}
