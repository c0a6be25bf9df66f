/*
 * Describes a linked blocking queue in a heap dump by reusing the linked-list walk from the head
 * field along item and next, with no stop class. Its element count is held in an object in the
 * count field, so numElements reads that object's value field instead of a plain int.
 */
package com.beltarex.collections;

import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JObject;
import com.beltarex.dump.objects.JThing;
import com.beltarex.dump.objects.JValue;

class LinkedBlockingQueueCIDFactory extends LinkedListCIDFactory {

    /**
     * Index of the int value field inside the count field's object, resolved from the class passed
     * as atomicIntClazz.
     */
    private int atomicIntValueFieldIdx;

    LinkedBlockingQueueCIDFactory(JClass queueClazz, JClass nodeClazz, JClass atomicIntClazz) {
        // With no stop class, the walk ends only at a missing next, a self-linked node or a node
        // already marked.
        super(queueClazz, "count", "head", nodeClazz, "item", "next", null);
        markCollImpl(nodeClazz);
        atomicIntValueFieldIdx = atomicIntClazz.getLastDefinedFieldIdxForName("value");
    }

    @Override
    public CID newCID(JObject object, JThing[] things) {
        return new LinkedBlockingQueueCID(object, things);
    }

    private class LinkedBlockingQueueCID extends LinkedListCID {

        LinkedBlockingQueueCID(JObject object, JThing[] things) {
            super(object, things, LinkedBlockingQueueCIDFactory.this);
        }

        @Override
        public int numElements() {
            // A count field that does not hold an object gives 0; otherwise the object's value
            // field must be an int for the cast to hold.
            JThing sizeValue = fields[sizeFieldIdx];
            return sizeValue instanceof JObject ?
                ((JValue.JInt) (((JObject) sizeValue).readFields()[atomicIntValueFieldIdx])).value : 0;
        }
    }
}
