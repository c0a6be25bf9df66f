/*
 * Sums, over every boxed-number class in the heap stats, what boxing costs compared with storing
 * the bare value, and lists those classes by that cost, largest first.
 */
package com.beltarex.stats;

import com.beltarex.dump.objects.JClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BoxedNumStats {

    public final int nObjs;
    public final long ovhd;
    public final List<ClassStats> boxedNumByType;

    BoxedNumStats(HeapStats hs) {
        ArrayList<ClassStats> boxedNums = new ArrayList<>(8);
        int nTotal = 0;
        long ovhdTotal = 0;
        for (ClassStats cs : hs.classStatses) {
            if (cs.clazz.specialType == JClass.SpecialType.BOXED_NUM) {
                // Per instance, the cost is the object plus the pointer to it, minus the payload;
                // e.g. size 16, pointer 4 and payload 4 give 16 bytes each. The result is also
                // written into the shared cs.ovhd.
                long ovhd = (long)cs.numInstances * (cs.clazz.instanceSize + hs.pointerSize - cs.clazz.boxedNumberSize());
                cs.ovhd= ovhd;
                nTotal += cs.numInstances;
                ovhdTotal += ovhd;
                boxedNums.add(cs);
            }
        }
        Collections.sort(boxedNums, (bn1, bn2) -> Long.signum(bn2.ovhd - bn1.ovhd));

        nObjs = nTotal;
        ovhd = ovhdTotal;
        boxedNumByType = boxedNums;
    }
}
