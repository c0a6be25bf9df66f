/*
 * Builds map views of hash-table-style collections whose backing array holds entry objects,
 * optionally chained through a next field. The constructor marks the entry class and its array
 * class as collection implementation and resolves the next, key and value field indices. A
 * traversal walks each bucket chain and reports key/value pairs to the consumer. It also passes
 * the array and every entry to the lazy consumer and adds their sizes to implSize.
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

class ArrayBasedEntryMapCIDFactory extends ArrayBasedCID.Factory {

    private final int entryNextFieldIdx;
    private final int valueFieldIdx;
    private final int keyFieldIdx;
    private final JClass entryClazz;

    ArrayBasedEntryMapCIDFactory(JClass clazz,
            String sizeFieldName, String elsFieldName, int defaultNumEls,
            JClass entryClazz, String entryNextFieldName, String keyFieldName, String valueFieldName) {
        super(clazz, sizeFieldName, elsFieldName, defaultNumEls);
        markCollImpl(entryClazz, entryClazz.heap.getArrayClassForElementClassName(entryClazz.name));
        // With no next-field name the index is -1, which makes each slot hold a single entry.
        this.entryNextFieldIdx = entryNextFieldName != null ? entryClazz.getLastDefinedFieldIdxForName(entryNextFieldName) : -1;
        this.keyFieldIdx = entryClazz.getLastDefinedFieldIdxForName(keyFieldName);
        this.valueFieldIdx = entryClazz.getLastDefinedFieldIdxForName(valueFieldName);
        this.entryClazz = entryClazz;
    }

    @Override
    public CID newCID(JObject obj, JThing[] fields) {
        return new ArrayBasedEntryMapCID(obj, fields);
    }

    class ArrayBasedEntryMapCID extends AbstractCID implements CID.Map, ArrayBasedCID {

        /**
         * Number of buckets, which is the array length; it stays 0 until a traversal finds an
         * array.
         */
        private int capacity;

        ArrayBasedEntryMapCID(JObject obj, JThing[] fields) {
            super(obj, fields, ArrayBasedEntryMapCIDFactory.this);
        }

        public int capacity() {
            return capacity;
        }

        public void foreach(SigBiConsumer<JHeapObject> consumer, Consumer<JLazyReadObject> lazyConsumer) {
            // Each traversal restarts the total from the map object's own size, then adds the
            // array and the entries.
            implSizeValue = obj.getSize();
            JObjectArray array = elementsArray();
            if (array == null) {
                return;
            }
            capacity = array.length;
            markObjAsImplAndUpdateImplSize(array);
            lazyConsumer.accept(array);

            // An empty size field skips reading the slots, but the array is still counted and
            // reported.
            if (numElements() == 0) {
                return;
            }

            int[] objIds = array.readElements();
            ObjTable objTable = array.objTable;
            for (int objId : objIds) {
                if (objId == 0) {
                    continue;
                }
                JLazyReadObject entry = objTable.getObject(objId);
                // A bad slot abandons the whole traversal, not just that bucket.
                if (!(entry instanceof JObject)) { // malformed map: slot doesn't hold an entry object
                    entry.setVisitedAsImpl();
                    return;
                }
                JObject curr = (JObject) entry;
                // Stops at an entry already marked as implementation, which also ends a chain that
                // loops back on itself.
                while (curr != null && !curr.isVisitedAsImpl()) {
                    // A chain that leads to an object of another class ends the traversal at that
                    // point.
                    if (curr.getClazz() != entryClazz) { // malformed map entry next linked list or another issue
                        curr.setVisitedAsImpl();
                        return;
                    }
                    markObjAsImplAndUpdateImplSize(curr);
                    lazyConsumer.accept(curr);

                    JThing[] things = curr.readFields();
                    JThing keyThing = things[keyFieldIdx];
                    JHeapObject key = (keyThing instanceof JHeapObject) ? (JHeapObject) keyThing : null;
                    JThing valueThing = things[valueFieldIdx];
                    JHeapObject value = (valueThing instanceof JHeapObject) ? (JHeapObject) valueThing : null;
                    // An entry whose key and value are both null is counted in implSize but not
                    // reported.
                    if (key != null || value != null) {
                        // A false return from the consumer stops the traversal entirely.
                        boolean cont = consumer.accept(key, value);
                        if (!cont) {
                            return;
                        }
                    }
                    if (entryNextFieldIdx == -1) {
                        break;
                    }
                    JObject prev = curr;
                    JThing nextThing = things[entryNextFieldIdx];
                    curr = (nextThing instanceof JObject) ? (JObject) nextThing : null;
                    if (curr != null && curr.idxInObjTable == prev.idxInObjTable) { // self-referencing entry
                        curr = null;
                    }
                }
            }
        }

    }

}
