package com.beltarex.analysis;

import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.stats.DupObjStats;
import com.beltarex.stats.DupObject;
import com.beltarex.support.ObjTreeNode;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

// Records copies of the duplicate objects listed in the given DupObjStats
class DupObjAnalyzer {
    /**
     * Keyed by internal id; id 0 is never looked up, because analyze treats it as not duplicated.
     */
    private final Int2ObjectOpenHashMap<DupObject> internalIdToDupObj;
    private final DupObjRecorder dupObjRecorder;

    DupObjAnalyzer(DupObjStats dupStrings, DupObjRecorder dupObjRecorder) {
        this.dupObjRecorder = dupObjRecorder;
        internalIdToDupObj = new Int2ObjectOpenHashMap<>(dupStrings.nUniqObjs);
        for (DupObject oa : dupStrings.dupObjs) {
            internalIdToDupObj.put(oa.internalId, oa);
        }
    }

    void analyze(JLazyReadObject obj, ObjTreeNode referrer) {
        DupObject dos;
        int objInternalId = obj.getInternalId();
        if (objInternalId != 0) {
            dos = internalIdToDupObj.get(objInternalId);
        }
        else {
            dos = null;
        }
        if (dos == null) {
            return;
        }
        long ovhdForNextCopy;
        // The copy counter inside a DupObject is shared between scan threads, so each
        // read-and-advance is locked on that object.
        synchronized (dos) {
            ovhdForNextCopy = dos.getOvhdForNextCopy();
        }
        dupObjRecorder.record(dos.objIdxInObjTable, obj, ovhdForNextCopy, referrer);
    }

    @FunctionalInterface
    interface DupObjRecorder {
        void record(int objIdxInObjTable, JLazyReadObject s, long ovhdForNextCopy, ObjTreeNode referrer);
    }
}
