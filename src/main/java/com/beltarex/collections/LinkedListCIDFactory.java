/*
 * Describes list-like collections in a heap dump whose nodes are chained through a next field. The
 * constructor turns the given field names into indexes on the list class and the node class.
 * foreach starts at the start field and follows next, marking each node as an implementation
 * object and passing each element to the consumer, and numElements reads the list's own size
 * field.
 */
package com.beltarex.collections;

import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JHeapObject;
import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.dump.objects.JObject;
import com.beltarex.dump.objects.JThing;
import com.beltarex.dump.objects.JValue;

import java.util.function.Consumer;

/**
 * This can be used for collections based on linked lists connected via Node.next field:
 * <p>
 * - LinkedBlockingQueue
 */
class LinkedListCIDFactory extends CID.Factory {

    /**
     * Node class that ends the walk when reached; null means no class ends it.
     */
    protected final JClass stopElemClazz;

    protected final int sizeFieldIdx;
    protected final int startFieldIdx;
    protected final int elemFieldIdx;
    protected final int nextFieldIdx;

    LinkedListCIDFactory(JClass listClazz, String sizeFieldName, String startFieldName,
                         JClass elemClazz, String elemFieldName, String nextFieldName,
                         JClass stopElemClazz) {
        super(listClazz, elemClazz);
        this.stopElemClazz = stopElemClazz;

        sizeFieldIdx = listClazz.getLastDefinedFieldIdxForName(sizeFieldName);
        startFieldIdx = listClazz.getLastDefinedFieldIdxForName(startFieldName);

        elemFieldIdx = elemClazz.getLastDefinedFieldIdxForName(elemFieldName);
        nextFieldIdx = elemClazz.getLastDefinedFieldIdxForName(nextFieldName);
    }

    @Override
    public CID newCID(JObject object, JThing[] things) {
        return new LinkedListCID(object, things);
    }

    protected class LinkedListCID extends AbstractCID implements CID.List {

        LinkedListCID(JObject object, JThing[] things) {
            super(object, things, LinkedListCIDFactory.this);
        }

        /**
         * Lets subclasses pass their own factory, so the descriptor is tied to that factory and
         * not to this one.
         */
        LinkedListCID(JObject object, JThing[] things, CID.Factory factory) {
            super(object, things, factory);
        }

        @Override
        public int numElements() {
            // The size field must hold an int value, or the cast fails.
            return ((JValue.JInt) (fields[sizeFieldIdx])).value;
        }

        @Override
        public int capacity() {
            return -1;
        }

        @Override
        public void foreach(CID.SigConsumer<JHeapObject> consumer, Consumer<JLazyReadObject> lazyConsumer) {
            implSizeValue = obj.getSize();
            JThing startValue = fields[startFieldIdx];
            if (!(startValue instanceof JObject)) return;
            JObject current = (JObject) startValue;
            // A node already marked, by this walk or an earlier one, ends the walk, so a chain
            // that loops back stops instead of running forever.
            while ((stopElemClazz == null || !stopElemClazz.equals(current.getClazz()))
                && !current.isVisitedAsImpl()) {
                markObjAsImplAndUpdateImplSize(current);
                lazyConsumer.accept(current);

                JThing[] currentFields = current.readFields();
                JThing elemValue = currentFields[elemFieldIdx];
                // The element is passed as null when it is not a heap object; a false return from
                // the consumer ends the walk.
                if (!consumer.accept(elemValue instanceof JHeapObject ? (JHeapObject) elemValue : null)) return;

                JThing nextValue = currentFields[nextFieldIdx];
                if (!(nextValue instanceof JObject)) return;
                JObject nextNode = (JObject) nextValue;

                // Stop on a node whose next field points to itself
                if (nextNode.idxInObjTable == current.idxInObjTable) return;

                current = nextNode;
            }
        }
    }
}
