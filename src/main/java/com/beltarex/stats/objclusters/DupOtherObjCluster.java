package com.beltarex.stats.objclusters;

import com.beltarex.stats.FinalObjCluster;
import com.beltarex.stats.HeapStats;
import com.beltarex.support.ObjTreeNode;
import com.beltarex.util.JFormatter;
import com.beltarex.util.MemNumbers;

import java.util.List;

/**
 * This represents a set of non-String duplicate objects that have the same class and serialized state
 */
public class DupOtherObjCluster extends AbstractDupObjCluster
{
    /**
     * Holds non-String duplicates; all merging and formatting comes from AbstractDupObjCluster.
     */
    public DupOtherObjCluster(ObjTreeNode aggregationParent) { super(aggregationParent); }

    @Override
    public FinalObjCluster toFinalCluster(MemNumbers mainSizeNums, List<FinalObjCluster> finalSummaryClusters,
                                          HeapStats heapStats, JFormatter jf)
    {
        // The word "objects" is the unit label passed into the shared report text.
        return getObjCluster(heapStats, mainSizeNums, jf, finalSummaryClusters, "objects");
    }

    @Override
    public DupOtherObjCluster deepCloneForMerging()
    {
        // This clone will be used to combine with other DupOtherObjCluster, but only to create a new instance
        DupOtherObjCluster rv = new DupOtherObjCluster(aggrParent);
        // Merging into a fresh empty cluster gives a copy whose state is separate from this one,
        // so later merges into the copy leave this cluster unchanged.
        rv.mergeWith(this);
        return rv;
    }

    /**
     * Factory the base class uses to create clusters of this same subtype.
     */
    @Override protected AbstractDupObjCluster createCluster(ObjTreeNode aggrParent)
    { return new DupOtherObjCluster(aggrParent); }
}
