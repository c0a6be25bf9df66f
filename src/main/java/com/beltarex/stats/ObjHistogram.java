/*
 * Ranks class statistics for display. sortedByClassStatsMetrics keeps classes whose chosen metric
 * reaches the threshold, or whose gatherMemInfo exceeds 1.
 */
package com.beltarex.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.ToLongFunction;

public class ObjHistogram {

    private final ClassStats[] classStatsList;

    ObjHistogram(ClassStats[] stats) {
        this.classStatsList = stats;
    }

    public List<ClassStats> sortedByClassStatsMetrics(long singleObjectSizeThreshold,
                                                      ToLongFunction<ClassStats> metrics) {

        ArrayList<ClassStats> res = new ArrayList<>(classStatsList.length / 100);
        for (ClassStats cs : classStatsList) {
            if (metrics.applyAsLong(cs) >= singleObjectSizeThreshold || cs.gatherMemInfo > 1)
                res.add(cs);
        }
        // Sorts the kept classes by metric, largest first.
        Collections.sort(res, (cs1, cs2) -> Long.signum(metrics.applyAsLong(cs2) - metrics.applyAsLong(cs1)));
        return res;
    }
}
