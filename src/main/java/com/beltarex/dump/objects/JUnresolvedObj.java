/*
 * Stands in for an object ID that has no entry in the heap's object index, and carries only that
 * ID.
 */
package com.beltarex.dump.objects;

import com.beltarex.util.JFormatter;

/**
 * Placeholder for an object not found in the object index
 */
public class JUnresolvedObj extends JHeapObject {
    public JUnresolvedObj(long id) {
        this.id = id;
    }

    /**
     * It reports zero size and the shared FAKE_CLASS, so it adds nothing to size totals.
     */
    @Override
    public long getSize() {
        return 0;
    }

    @Override
    public JClass getClazz() {
        return JClass.FAKE_CLASS;
    }

    @Override
    public long readId() {
        return id;
    }

    @Override
    public String asStringShallow(JFormatter formatter, boolean useFullPkgClassNames) {
        return "Unresolved object " + Long.toHexString(id);
    }

    // private fields
    private final long id;
}
