/*
 * Adds lookup of a collection's backing object array, through the field index that its factory
 * resolves once per class.
 */
package com.beltarex.collections;

import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JObjectArray;
import com.beltarex.dump.objects.JThing;

interface ArrayBasedCID extends WithSizeFieldCID {

    /**
     * Yields null whenever the elements field holds anything other than an object array, such as a
     * null reference.
     */
    default JObjectArray elementsArray() {
        int elsFieldIdx = (((Factory) factory()).elsFieldIdx);
        JThing elsThing = fields()[elsFieldIdx];
        return !(elsThing instanceof JObjectArray) ? null : ((JObjectArray) elsThing);
    }

    abstract class Factory extends WithSizeFieldCID.Factory {
        protected final int defaultNumEls;
        protected final int elsFieldIdx;

        Factory(JClass clazz, String sizeFieldName, String elsFieldName, int defaultNumEls) {
            super(clazz, sizeFieldName);
            this.defaultNumEls = defaultNumEls;
            // Resolved once per collection class, so each object's lookup is a plain index into
            // fields().
            this.elsFieldIdx = clazz.getLastDefinedFieldIdxForName(elsFieldName);
        }

    }

}
