/*
 * Matches objects met during a heap walk against a known set of duplicates by internal id. Each
 * match, with the overhead its copy adds, goes to a recorder supplied by the caller.
 */
package com.beltarex.analysis;

import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.stats.DupObjStats;
import com.beltarex.stats.DupObject;
import com.beltarex.support.ObjTreeNode;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

// Records copies of the duplicate objects listed in the given DupObjStats
class DupObjAnalyzer {
    private final Int2ObjectOpenHashMap<DupObject> internalIdToDupObj;
    private final DupObjRecorder dupObjRecorder;

    DupObjAnalyzer(DupObjStats dupObjStats, DupObjRecorder dupObjRecorder) {
        this.dupObjRecorder = dupObjRecorder;
        internalIdToDupObj = new Int2ObjectOpenHashMap<>(dupObjStats.nUniqObjs);
        for (DupObject dupObj : dupObjStats.dupObjs) {
            internalIdToDupObj.put(dupObj.internalId, dupObj);
        }
    }

    void analyze(JLazyReadObject obj, ObjTreeNode referrer) {
        DupObject dupObj;
        int objInternalId = obj.getInternalId();
        // An internal id of 0 is never looked up and is treated as having no duplicate entry.
        if (objInternalId != 0) {
            dupObj = internalIdToDupObj.get(objInternalId);
        }
        else {
            dupObj = null;
        }
        if (dupObj == null) {
            return;
        }
        long ovhdForNextCopy;
        // The overhead is read under the duplicate's own lock, so calls on the same duplicate do
        // not interleave.
        synchronized (dupObj) {
            ovhdForNextCopy = dupObj.getOvhdForNextCopy();
        }
        dupObjRecorder.record(dupObj.objIdxInObjTable, obj, ovhdForNextCopy, referrer);
    }

    @FunctionalInterface
    interface DupObjRecorder {
        void record(int objIdxInObjTable, JLazyReadObject s, long ovhdForNextCopy, ObjTreeNode referrer);
    }
}
