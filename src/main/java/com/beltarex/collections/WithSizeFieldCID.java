/*
 * Gives the element count for collections that keep their size in an int field. The factory
 * resolves that field's index once per class from the given name pattern, and numElements reads
 * the int at that index from the object's field array.
 */
package com.beltarex.collections;

import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JValue;
import com.beltarex.util.JFormatter;

interface WithSizeFieldCID extends CID {
    @Override
    default int numElements() {
        int sizeFieldIdx = ((Factory) factory()).sizeFieldIdx;

        int res = ((JValue.JInt) fields()[sizeFieldIdx]).value;
        // A negative size is reported on stderr and replaced by 0, so callers never receive a
        // negative count.
        if (res < 0) {
            System.err.println("Warning: for " + obj().asStringShallow(JFormatter.noFormat(), true) + "the 'size' field has negative value: " + res);
            System.err.println("The dump may be corrupt.");
            res = 0;
        }
        return res;
    }

    abstract class Factory extends CID.Factory {
        protected final int sizeFieldIdx;

        Factory(JClass jc, String sizeFieldNames) {
            super(jc);
            this.sizeFieldIdx = jc.getLastDefinedFieldIdxForName(sizeFieldNames);
        }
    }
}
