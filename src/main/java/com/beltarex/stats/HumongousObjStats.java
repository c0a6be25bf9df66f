/*
 * Collects every class that has humongous instances, sums their counts and sizes, and keeps those
 * classes ordered by total humongous size, largest first.
 */
package com.beltarex.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HumongousObjStats
{
    public final int nObjs;
    public final long totalSize;

    public final List<ClassStats> humObjsByType;

    HumongousObjStats(HeapStats hs)
    {
        List<ClassStats> humObjs = new ArrayList<>(8);

        int nTotal = 0;
        long sizeTotal = 0;

        for (ClassStats cs : hs.classStatses)
        {
            if (cs.numHumInstances > 0)
            {
                nTotal += cs.numHumInstances;
                sizeTotal += cs.totalHumInstSize;

                humObjs.add(cs);
            }
        }

        // Long.signum of b minus a puts larger totals first, so a class with 5 MB sorts before one
        // with 2 MB.
        Collections.sort(humObjs, (a,b) -> Long.signum(b.totalHumInstSize - a.totalHumInstSize));

        nObjs = nTotal;
        totalSize = sizeTotal;

        humObjsByType = humObjs;
    }
}
