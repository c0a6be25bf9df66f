/*
 * Represents a heap object whose contents stay in the hprof file. It keeps the file offset and its
 * slot in an ObjTable, reads its id from the file on demand, and forwards visited, internal-id and
 * bad-array flags to that table slot.
 */
package com.beltarex.dump.objects;

import com.beltarex.dump.read.HprofFileCache;

public abstract class JLazyReadObject extends JHeapObject {
    protected final JClass clazz;
    /**
     * Points at the object's id in the file.
     */
    public final long ofsInHprofFile;
    public final int idxInObjTable;
    public final ObjTable objTable;

    JLazyReadObject(JClass clazz, long ofsInHprofFile, int idxInObjTable, ObjTable objTable) {
        this.clazz          = clazz;
        this.ofsInHprofFile = ofsInHprofFile;
        this.idxInObjTable  = idxInObjTable;
        this.objTable = objTable;
    }

    @Override
    public JClass getClazz() {
        return clazz;
    }

    @Override
    public final long readId() {
        // Uses the class's heap, so the class's heap must already be set.
        Heap h = clazz.heap;
        return readId(h.hprofFileCache, h.hprofPointerSize);
    }

    public long readId(HprofFileCache hprofFileCache, byte hprofPointerSize) {
        // 4-byte ids are masked to unsigned: an int read as -1 becomes 4294967295.
        return hprofPointerSize == 4? hprofFileCache.getInt(ofsInHprofFile) & 0xFFFFFFFFL: hprofFileCache.getLong
            (ofsInHprofFile);
    }

    public abstract Object readBytes();

    public byte getHeapGenCode() {
        return objTable.heapGenCode(idxInObjTable);
    }

    public boolean isVisited() {
        return objTable.isVisited(idxInObjTable);
    }

    public boolean setVisitedIfNot() {
        return objTable.setVisitedIfNot(idxInObjTable);
    }

    public boolean isVisitedAsImpl() {
        return objTable.isVisitedAsImpl(idxInObjTable);
    }

    public void setVisitedAsImpl() {
        objTable.setVisitedAsImpl(idxInObjTable);
    }

    public boolean setVisitedAsImplIfNot() {
        return objTable.setVisitedAsImplIfNot(idxInObjTable);
    }

    public int getInternalId() {
        return objTable.getInternalId(idxInObjTable);
    }

    public void setInternalId(int id) {
        objTable.setInternalId(idxInObjTable, id);
    }

    public void setBadArray() {
        objTable.setBadArray(idxInObjTable);
    }

    public boolean isBadArray() {
        return objTable.isBadArray(idxInObjTable);
    }
}
