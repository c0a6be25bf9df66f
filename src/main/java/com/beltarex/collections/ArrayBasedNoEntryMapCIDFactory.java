package com.beltarex.collections;

import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JHeapObject;
import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.dump.objects.JObject;
import com.beltarex.dump.objects.JObjectArray;
import com.beltarex.dump.objects.JThing;
import com.beltarex.dump.objects.ObjTable;

import java.util.function.Consumer;

/**
 * Builds map views of collections whose backing object array interleaves keys and values with no
 * entry objects. A traversal counts the array as implementation and then reports consecutive id
 * pairs to the consumer.
 */
class ArrayBasedNoEntryMapCIDFactory extends ArrayBasedCID.Factory {

    ArrayBasedNoEntryMapCIDFactory(JClass clazz, String sizeFieldName, String elsFieldName, int defaultNumEls) {
        super(clazz, sizeFieldName, elsFieldName, defaultNumEls);
    }

    @Override
    public CID newCID(JObject obj, JThing[] fields) {
        return new ArrayBasedNoEntryMapCID(obj, fields);
    }

    class ArrayBasedNoEntryMapCID extends AbstractCID implements CID.Map, ArrayBasedCID {

        private int capacity;

        ArrayBasedNoEntryMapCID(JObject obj, JThing[] fields) {
            super(obj, fields, ArrayBasedNoEntryMapCIDFactory.this);
        }

        public int capacity() {
            return capacity;
        }

        /**
         * Each logical slot uses two array references, one for the key and one for the value.
         */
        public int ptrsPerSlot() {
            return 2;
        }

        public void foreach(SigBiConsumer<JHeapObject> consumer, Consumer<JLazyReadObject> lazyConsumer) {
            implSizeValue = obj.getSize();
            JObjectArray array = elementsArray();
            if (array == null) {
                return;
            }
            // Example: a 32-element array gives 16 key/value slots.
            capacity = array.length / 2;
            markObjAsImplAndUpdateImplSize(array);
            lazyConsumer.accept(array);

            if (numElements() == 0) {
                return;
            }

            int[] objIds = array.readElements();
            ObjTable objTable = array.objTable;
            JLazyReadObject key = null;
            // keys and values alternate in the array
            boolean odd = true;
            // Ids pair up in order, so [a, b, c, d] reports (a, b) and then (c, d). With an odd
            // length, the final key is never reported.
            for (int objId : objIds) {
                if (odd) {
                    key = objTable.getObject(objId);
                } else {
                    JLazyReadObject value = objTable.getObject(objId);
                    // A pair is reported unless both sides are null, and a false return stops the
                    // traversal.
                    if (key != null || value != null) {
                        boolean cont = consumer.accept(key, value);
                        if (!cont) {
                            return;
                        }
                    }
                }
                odd = !odd;
            }
        }

    }

}
