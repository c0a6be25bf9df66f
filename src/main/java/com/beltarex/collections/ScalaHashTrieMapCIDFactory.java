/*
 * Describes a hash trie map object found in the heap: a trie node's `elems` array holds nested
 * trie nodes, single-entry leaf nodes, or collision nodes that point to a list map. capacity()
 * recursively adds up the lengths of every nested `elems` array and caches the total per
 * descriptor. foreach() walks the trie depth-first. It marks each array, node and leaf tuple as
 * implementation, adds their sizes to implSizeValue and reports them to refConsumer, and passes
 * each key/value pair to the consumer. Collision lists go to the list map factory, whose implSize
 * is added. A false result from the consumer stops the whole walk.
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

/**
 * Size value = size
 */
class ScalaHashTrieMapCIDFactory extends WithSizeFieldCID.Factory {
    /**
     * Class of the single-entry leaf nodes that can sit in an `elems` slot, beside nested trie
     * nodes.
     */
    private final JClass hashMap1Clazz;
    /**
     * Class of collision nodes; the constructor accepts null here and then leaves collisionKvsIdx
     * at -1.
     */
    private final JClass hashCollsion1Clazz;
    /**
     * Builds descriptors for the list maps held by collision nodes, so their entries and
     * implementation size can be folded into this map's walk.
     */
    private final CID.Factory scalaListMapCIDFactory;
    /**
     * Field indexes are resolved once per factory and then used for every trie, leaf and collision
     * object read through this descriptor.
     */
    private final int elemsFieldIdx;
    private final int keyFieldIdx;
    private final int valueFieldIdx;
    private final int tupleFieldIdx;
    private final int collisionKvsIdx;

    ScalaHashTrieMapCIDFactory(JClass hashTrieMapClazz, JClass hashMap1Clazz, JClass hashCollsion1Clazz, CID.Factory scalaListMapCIDFactory) {
        // Names "size0" as the field that holds the element count, which the size-field base
        // factory reads.
        super(hashTrieMapClazz, "size0");
        // Registers the leaf and collision node classes with markCollImpl, next to the trie class
        // given to the base constructor.
        markCollImpl(hashMap1Clazz, hashCollsion1Clazz);
        this.hashMap1Clazz = hashMap1Clazz;
        this.hashCollsion1Clazz = hashCollsion1Clazz;
        this.scalaListMapCIDFactory = scalaListMapCIDFactory;
        elemsFieldIdx = hashTrieMapClazz.getLastDefinedFieldIdxForName("elems");
        keyFieldIdx = hashMap1Clazz.getLastDefinedFieldIdxForName("key");
        valueFieldIdx = hashMap1Clazz.getLastDefinedFieldIdxForName("value");
        tupleFieldIdx = hashMap1Clazz.getLastDefinedFieldIdxForName("kv");
        // Without a collision class there is no `kvs` field to look up, so -1 is stored in its
        // place.
        collisionKvsIdx = hashCollsion1Clazz != null ? hashCollsion1Clazz.getLastDefinedFieldIdxForName("kvs") : -1;
    }

    @Override
    public CID newCID(final JObject obj, final JThing[] fields) {
        return new ScalaHashTrieMapCID(obj, fields);
    }

    class ScalaHashTrieMapCID extends AbstractCID implements CID.Map, WithSizeFieldCID {
        /**
         * A value of -1 means capacity has not been computed yet; 0 is a valid cached result.
         */
        private int cachedCapacity = -1;

        ScalaHashTrieMapCID(final JObject obj, final JThing[] fields) {
            super(obj, fields, ScalaHashTrieMapCIDFactory.this);
        }

        @Override
        public int capacity() {
            if (cachedCapacity >= 0) return cachedCapacity;
            // Reset to 0 before recursing, because incrementCapacity adds into this field rather
            // than returning a value.
            cachedCapacity = 0;
            incrementCapacity(fields);
            return cachedCapacity;
        }

        /**
         * Adds this node's `elems` length, then recurses only into slots whose class is the trie
         * class; leaves and collision nodes add nothing. Example: a root array of length 4 with
         * one nested trie whose array has length 2 gives 4 + 2 = 6.
         */
        private void incrementCapacity(JThing[] trieMapFields) {
            JThing elemsField = trieMapFields[elemsFieldIdx];
            // A node whose `elems` is null or not an object array contributes nothing.
            if (!(elemsField instanceof JObjectArray elems)) return;
            // The capacity of the hash-trie map impl is the size of the `elems` array plus
            // the capacities of all its sub-arrays
            cachedCapacity += elems.length;
            int[] elements = elems.readElements();
            ObjTable table = elems.objTable;
            for (int elemId : elements) {
                // An id of 0 marks an empty slot in the array.
                if (elemId == 0) continue;
                JObject subObj = (JObject) table.getObject(elemId);
                if (ScalaHashTrieMapCIDFactory.this.clazz.equals(subObj.getClazz())) {
                    incrementCapacity(subObj.readFields());
                }
            }
        }

        @Override
        public void foreach(final SigBiConsumer<JHeapObject> keyValueConsumer, final Consumer<JLazyReadObject> refConsumer) {
            // The trie object's own size is the starting point; every nested part is added through
            // markObjAsImplAndUpdateImplSize during the walk.
            implSizeValue = obj.getSize();
            foreachInTrieMapObj(fields, keyValueConsumer, refConsumer);
        }

        /**
         * Returns false once the key/value consumer asks to stop, so each level of the recursion
         * returns at once without visiting further slots.
         */
        private boolean foreachInTrieMapObj(JThing[] trieMapFields, final SigBiConsumer<JHeapObject> keyValueConsumer, final Consumer<JLazyReadObject> refConsumer) {
            JThing elemsField = trieMapFields[elemsFieldIdx];
            if (!(elemsField instanceof JObjectArray elems)) return true;
            // The `elems` array counts as part of this map's implementation and is reported as a
            // reference before its slots are read.
            markObjAsImplAndUpdateImplSize(elems);
            refConsumer.accept(elems);
            int[] elements = elems.readElements();
            ObjTable table = elems.objTable;
            for (int elemId : elements) {
                if (elemId == 0) continue;
                JObject subObj = (JObject) table.getObject(elemId);
                // Slots already visited as implementation are skipped, so a shared sub-object is
                // neither counted nor reported twice.
                if (!subObj.isVisitedAsImpl()) {
                    markObjAsImplAndUpdateImplSize(subObj);
                    refConsumer.accept(subObj);
                    JClass subClazz = subObj.getClazz();
                    if (ScalaHashTrieMapCIDFactory.this.clazz.equals(subClazz)) {
                        if (!foreachInTrieMapObj(subObj.readFields(), keyValueConsumer, refConsumer)) {
                            return false;
                        }
                    } else if (ScalaHashTrieMapCIDFactory.this.hashMap1Clazz.equals(subClazz)) {
                        JThing[] hashMap1Fields = subObj.readFields();
                        // The leaf's `kv` tuple, when present, is also counted as implementation
                        // and reported.
                        JThing tupleField = hashMap1Fields[tupleFieldIdx];
                        if (tupleField instanceof JObject tuple) {
                            markObjAsImplAndUpdateImplSize(tuple);
                            refConsumer.accept(tuple);
                        }
                        JThing keyField = hashMap1Fields[keyFieldIdx];
                        JHeapObject key = keyField instanceof JHeapObject ? (JHeapObject) keyField : null;
                        JThing valueField = hashMap1Fields[valueFieldIdx];
                        JHeapObject value = valueField instanceof JHeapObject ? (JHeapObject) valueField : null;
                        // A leaf whose key and value are both non-object or null is skipped; a
                        // false answer from the consumer ends the walk.
                        if ((key != null || value != null) && !keyValueConsumer.accept(key, value)) {
                            return false;
                        }
                    } else if (ScalaHashTrieMapCIDFactory.this.hashCollsion1Clazz.equals(subClazz)) {
                        JThing collisionMapsField = subObj.readFields()[collisionKvsIdx];
                        // The list map is walked only when the `kvs` field holds an object and
                        // setVisitedAsImplIfNot succeeds on it.
                        if (collisionMapsField instanceof JObject subCollisionMap && subCollisionMap.setVisitedAsImplIfNot()) {
                            if (!foreachInListMap(subCollisionMap, keyValueConsumer, refConsumer)) {
                                return false;
                            }
                        }
                    } else {
                        // Any other class in a slot does not fit the expected trie layout and
                        // aborts the walk with an exception.
                        throw new RuntimeException("Unknown object in scala.collection.immutable.HashMap$HashTrieMap: " + subClazz);
                    }
                }
            }
            return true;
        }

        /**
         * @param list a scala list map (immutable.ListMap)
         */
        private boolean foreachInListMap(JObject list, final SigBiConsumer<JHeapObject> keyValueConsumer, final Consumer<JLazyReadObject> refConsumer) {
            JThing[] listFields = list.readFields();
            // The list map gets its own descriptor from the list map factory, built from the
            // list's freshly read fields.
            CID listCID = scalaListMapCIDFactory.newCID(list, listFields);
            // A one-element array lets the lambda record the consumer's last answer, since a
            // lambda cannot assign a local variable.
            boolean[] goOn = {true};
            ((Map) listCID).foreach((k, v) -> goOn[0] = keyValueConsumer.accept(k, v), refConsumer);
            // The list's nodes are counted by its own descriptor, so its implSize is added to this
            // map's total afterwards.
            implSizeValue += listCID.implSize();
            return goOn[0];
        }
    }
}
