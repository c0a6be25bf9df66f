/*
 * Holds duplicate-object results: overall counts and overhead, overhead per class, and one entry
 * per duplicated value. The constructor sorts both lists in place, largest overhead first. add
 * combines two results by concatenating the lists and summing the counters.
 */
package com.beltarex.stats;

import com.beltarex.dump.objects.JClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DupObjStats {
    public final int nObjs;
    public final int nUniqObjs;
    public final long dupObjsOvhd;
    public final List<DupObjType> dupObjTypes;
    public final List<DupObject> dupObjs;

    public int nUniqueDupObjValues() {
        return dupObjs.size();
    }

    public static class DupObjType {
        public final JClass objClazz;
        /**
         * Read from the class's ClassStats when the record is created, so it reflects numInstances
         * at that moment.
         */
        public final int nObjs;  // all instances
        public int nUniqObjs;
        public long ovhd;

        public DupObjType(JClass objClazz, int nUniqObjs, long ovhd) {
            this.objClazz = objClazz;
            this.nObjs = objClazz.getClassStats().numInstances;
            this.nUniqObjs = nUniqObjs;
            this.ovhd = ovhd;
        }
    }

    public DupObjStats(int nObjs, int nUniqObjs, long dupObjsOvhd, List<DupObjType> dupObjTypes, List<DupObject> dupObjs) {
        this.nObjs = nObjs;
        this.nUniqObjs = nUniqObjs;
        this.dupObjsOvhd = dupObjsOvhd;
        this.dupObjTypes = dupObjTypes;
        this.dupObjs = dupObjs;

        // Sorts the caller's own lists, so they must be mutable and the caller sees the new order.
        Collections.sort(this.dupObjTypes, (t1, t2) -> Long.signum(t2.ovhd - t1.ovhd));
        Collections.sort(this.dupObjs, (o1, o2) -> Long.signum(o2.ovhd - o1.ovhd));
    }

    /**
     * Returns a new object and leaves both inputs unchanged. Entries for the same class are not
     * merged, so a class present in both gives two DupObjType rows; the constructor re-sorts the
     * combined lists.
     */
    public DupObjStats add(DupObjStats s) {
        List<DupObjType> newTypes = new ArrayList<>(dupObjTypes.size() + s.dupObjTypes.size());
        newTypes.addAll(this.dupObjTypes);
        newTypes.addAll(s.dupObjTypes);

        List<DupObject> newObjs = new ArrayList<>(dupObjs.size() + s.dupObjs.size());
        newObjs.addAll(this.dupObjs);
        newObjs.addAll(s.dupObjs);

        return new DupObjStats(nObjs + s.nObjs, nUniqObjs + s.nUniqObjs, dupObjsOvhd + s.dupObjsOvhd, newTypes, newObjs);
    }
}
