package com.beltarex.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HumongousObjStats
{
    public final int nObjs;
    public final long totalSize;

    public final List<ClassStats> humObjsByType;

    HumongousObjStats(HeapStats aStats)
    {
        List<ClassStats> htl = new ArrayList<>(8);

        int hoc = 0;
        long hos = 0;

        for (ClassStats cs : aStats.classStatses)
        {
            if (cs.numHumInstances > 0)
            {
                hoc += cs.numHumInstances;
                hos += cs.totalHumInstSize;

                htl.add(cs);
            }
        }

        // Largest total humongous size first. The subtraction sign is exact here because sizes are
        // non-negative, so the difference cannot overflow.
        Collections.sort(htl, (a,b) -> Long.signum(b.totalHumInstSize - a.totalHumInstSize));

        nObjs = hoc;
        totalSize = hos;

        humObjsByType = htl;
    }
}
