/*
 * Aggregates bad-container overhead across all container classes of one container type. It
 * produces totals and a list of records, one per class and problem kind, sorted largest overhead
 * first. The constructor does all the work from an array of ClassStats, and topBadContainers only
 * filters that sorted list.
 */
package com.beltarex.stats;

import com.beltarex.dump.objects.JClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class BadContainerStats {

    /**
     * One report row: the bytes of overhead and the object count for a single class and a single
     * bad-container kind.
     */
    public static class BadContainerRec {
        public final long ovhd;
        public final ProblemKind.BadContainer kind;
        public final int nObjects;
        public final JClass clazz;

        BadContainerRec(long ovhd, ProblemKind.BadContainer kind, int nObjs, JClass clazz) {
            this.ovhd = ovhd;
            this.kind = kind;
            this.nObjects = nObjs;
            this.clazz = clazz;
        }

        @Override public String toString() {
            return "Kind = "      + kind +
                 ",  className = " + clazz.humanFriendlyName +
                 ", ovhd = "      + ovhd +
                 ", nObjs = "     + nObjects;
        }
    }

    public final int nObjs;
    public final int nBadObjs;
    public final long ovhd;
    public final BadContainerRec[] badContainerRecs;

    /**
     * Only Container stats whose type equals the requested one are counted; plain ClassStats and
     * other container types are ignored.
     */
    BadContainerStats(ClassStats[] css, ClassStats.Container.Type type) {
        int n = 0;
        int nb = 0;
        long ovhd = 0;
        ArrayList<BadContainerRec> bcRecs = new ArrayList<>(css.length / 100);
        for (ClassStats cs : css) {
            if (cs instanceof ClassStats.Container &&
                ((ClassStats.Container) cs).type == type) {
                ClassStats.Container cl = (ClassStats.Container) cs;
                n += cl.numInstances;
                nb += cl.numBadObjs;
                // Adds one record per kind for every matching class, even when that kind's
                // overhead is zero. The arrays are indexed by kind ordinal; e.g. ovhdBadObjsByKind
                // {100, 0, 40} adds three records and 140 to ovhd.
                for (int i = 0; i < ProblemKind.BadContainer.values().length; i++) {
                    long ovhdByType = cl.ovhdBadObjsByKind[i];
                    ovhd += ovhdByType;
                    bcRecs.add(new BadContainerRec(ovhdByType, ProblemKind.BadContainer.values()[i],
                                                   cl.numBadObjsByKind[i], cs.clazz));
                }
            }
        }
        // Descending by overhead, and topBadContainers relies on this order.
        Collections.sort(bcRecs, (r1, r2) -> Long.signum(r2.ovhd - r1.ovhd));

        nObjs = n;
        nBadObjs = nb;
        this.ovhd = ovhd;
        badContainerRecs = bcRecs.toArray(new BadContainerRec[bcRecs.size()]);
    }

    /**
     * Keeps records whose ovhd is at or above minToReport, in descending order; a threshold of 0
     * keeps all of them, including zero-overhead records.
     */
    public BadContainerRec[] topBadContainers(long minToReport) {
        return Arrays.stream(badContainerRecs).filter(r -> r.ovhd >= minToReport).
                   toArray(BadContainerRec[]::new);
    }
}
