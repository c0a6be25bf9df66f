/*
 * Builds list views of collections that keep their elements directly in an object array. A
 * traversal counts the array as implementation and hands it to the lazy consumer, then passes each
 * non-empty slot's object to the consumer.
 */
package com.beltarex.collections;

import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JHeapObject;
import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.dump.objects.JObject;
import com.beltarex.dump.objects.JObjectArray;
import com.beltarex.dump.objects.JThing;
import com.beltarex.dump.objects.ObjTable;

import java.util.function.Consumer;

class ArrayBasedNoEntryListCIDFactory extends ArrayBasedCID.Factory {

    ArrayBasedNoEntryListCIDFactory(JClass clazz, String sizeFieldName, String elsFieldName, int defaultNumEls) {
        super(clazz, sizeFieldName, elsFieldName, defaultNumEls);
    }

    @Override
    public CID newCID(JObject obj, JThing[] fields) {
        return new ArrayBasedNoEntryListCID(obj, fields);
    }

    class ArrayBasedNoEntryListCID extends AbstractCID implements CID.List, ArrayBasedCID {

        private int capacity;

        ArrayBasedNoEntryListCID(JObject obj, JThing[] fields) {
            super(obj, fields, ArrayBasedNoEntryListCIDFactory.this);
        }

        public int capacity() {
            return capacity;
        }

        public void foreach(SigConsumer<JHeapObject> consumer, Consumer<JLazyReadObject> lazyConsumer) {
            // Resets the total to the list object's own size; only the array is added after that,
            // because the elements themselves are not marked as implementation.
            implSizeValue = obj.getSize();
            JObjectArray array = elementsArray();
            if (array == null) {
                return;
            }
            // Capacity is the full array length, including empty slots.
            capacity = array.length;
            markObjAsImplAndUpdateImplSize(array);
            lazyConsumer.accept(array);

            if (numElements() == 0) {
                return;
            }

            int[] objIds = array.readElements();
            ObjTable objTable = array.objTable;
            for (int objId : objIds) {
                // Object id 0 marks an empty slot and is skipped, so for example [a, 0, b] reports
                // a and then b.
                if (objId != 0) {
                    boolean cont = consumer.accept(objTable.getObject(objId));
                    // A false return from the consumer ends the traversal early.
                    if (!cont) {
                        return;
                    }
                }
            }
        }

    }

}
