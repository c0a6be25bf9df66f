/*
 * Carries the result of final cluster building: ranked reference-chain clusters, expensive-field
 * clusters split by whether their overhead reaches the minimum reported size, and a total
 * expensive-field count. The constructor swaps null lists for empty ones, so readers of the final
 * fields never need null checks.
 */
package com.beltarex.stats;

import java.util.Collections;
import java.util.List;

public class FinalObjClusterBundle {
    public final List<FinalObjCluster> refChains;
    public final List<FinalObjCluster> expensiveFields;
    /**
     * Trailing expensive fields below the minimum reported size; empty when no such split was
     * made.
     */
    public final List<FinalObjCluster> expensiveFieldsSmallOvhd;
    public final int totalNumOfExpFields;

    public FinalObjClusterBundle(List<FinalObjCluster> refChains,
                                  List<FinalObjCluster> expensiveFields,
                                  List<FinalObjCluster> expensiveFieldsSmallOvhd,
                                  int totalNumOfExpFields)
    {
        this.refChains = argOrEmptyList(refChains);
        this.expensiveFields = argOrEmptyList(expensiveFields);
        this.expensiveFieldsSmallOvhd = argOrEmptyList(expensiveFieldsSmallOvhd);
        this.totalNumOfExpFields = totalNumOfExpFields;
    }

    private static List<FinalObjCluster> argOrEmptyList(List<FinalObjCluster> list) {
        return list != null ? list : Collections.emptyList();
    }
}
