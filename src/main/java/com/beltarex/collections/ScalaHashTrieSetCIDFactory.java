/*
 * Describes a hash trie set object in the heap. It has the same layout as the hash trie map:
 * `elems` arrays whose slots hold nested trie nodes, single-key leaf nodes, or collision nodes
 * that point to a list set. capacity() recursively adds up the lengths of every nested `elems`
 * array and caches the total. foreach() walks depth-first, marks arrays and nodes as
 * implementation, adds their sizes to implSizeValue, reports them to refConsumer and passes each
 * element to the consumer. Collision sets are handed to the list set factory, whose implSize is
 * added.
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
 * Size val = size
 */
class ScalaHashTrieSetCIDFactory extends WithSizeFieldCID.Factory {
    private final JClass hashSet1Clazz;
    /**
     * The constructor accepts null for the collision class and then stores -1 as collisionKsIdx.
     */
    private final JClass hashCollsion1Clazz;
    /**
     * Builds descriptors for the list sets held by collision nodes.
     */
    private final CID.Factory scalaListSetCIDFactory;

    /**
     * Field indexes are resolved once per factory and reused for every object read through it.
     */
    private final int elemsFieldIdx;
    private final int keyFieldIdx;
    private final int collisionKsIdx;

    ScalaHashTrieSetCIDFactory(JClass hashTrieSetClazz, JClass hashSet1Clazz, JClass hashCollsion1Clazz, CID.Factory scalaListSetCIDFactory) {
        // Names "size0" as the field that holds the element count for the size-field base factory.
        super(hashTrieSetClazz, "size0");
        markCollImpl(hashSet1Clazz, hashCollsion1Clazz);
        this.hashSet1Clazz = hashSet1Clazz;
        this.hashCollsion1Clazz = hashCollsion1Clazz;
        this.scalaListSetCIDFactory = scalaListSetCIDFactory;
        elemsFieldIdx = hashTrieSetClazz.getLastDefinedFieldIdxForName("elems");
        keyFieldIdx = hashSet1Clazz.getLastDefinedFieldIdxForName("key");
        // Without a collision class there is no `ks` field, so -1 is stored in its place.
        collisionKsIdx = hashCollsion1Clazz != null ? hashCollsion1Clazz.getLastDefinedFieldIdxForName("ks") : -1;
    }

    @Override
    public CID newCID(final JObject obj, final JThing[] fields) {
        return new ScalaHashTrieSetCID(obj, fields);
    }

    private class ScalaHashTrieSetCID extends AbstractCID implements CID.List, WithSizeFieldCID {
        /**
         * A value of -1 means not yet computed; 0 is a valid cached capacity.
         */
        private int cachedCapacity = -1;

        ScalaHashTrieSetCID(final JObject obj, final JThing[] fields) {
            super(obj, fields, ScalaHashTrieSetCIDFactory.this);
        }

        @Override
        public int capacity() {
            if (cachedCapacity >= 0) return cachedCapacity;
            // Reset to 0 first, because incrementCapacity accumulates into this field.
            cachedCapacity = 0;
            incrementCapacity(fields);
            return cachedCapacity;
        }

        /**
         * Adds this node's `elems` length and recurses only into nested trie nodes. Example: a
         * root array of length 2 holding one leaf and one nested trie with an array of length 3
         * gives 2 + 3 = 5.
         */
        private void incrementCapacity(JThing[] trieSetFields) {
            JThing elemsField = trieSetFields[elemsFieldIdx];
            // A null or non-array `elems` field contributes nothing.
            if (!(elemsField instanceof JObjectArray elems)) return;
            // The capacity of the hash-trie set impl is the size of the `elems` array plus
            // the capacities of all its sub-arrays
            cachedCapacity += elems.length;
            int[] elements = elems.readElements();
            ObjTable table = elems.objTable;
            for (int elemId : elements) {
                // An id of 0 marks an empty slot.
                if (elemId == 0) continue;
                JObject subObj = (JObject) table.getObject(elemId);
                if (ScalaHashTrieSetCIDFactory.this.clazz.equals(subObj.getClazz())) {
                    incrementCapacity(subObj.readFields());
                }
            }
        }

        @Override
        public void foreach(final SigConsumer<JHeapObject> objConsumer, final Consumer<JLazyReadObject> refConsumer) {
            // Starts from the trie object's own size; nested arrays and nodes are added as the
            // walk marks them.
            implSizeValue = obj.getSize();
            foreachInTrieSetObj(fields, objConsumer, refConsumer);
        }

        /**
         * Returns false once the element consumer asks to stop, so every level of the recursion
         * unwinds without visiting further elements.
         */
        private boolean foreachInTrieSetObj(JThing[] trieSetFields, final SigConsumer<JHeapObject> objConsumer, final Consumer<JLazyReadObject> refConsumer) {
            JThing elemsField = trieSetFields[elemsFieldIdx];
            if (!(elemsField instanceof JObjectArray elems)) return true;
            // The `elems` array is counted as implementation and reported before its slots are
            // visited.
            markObjAsImplAndUpdateImplSize(elems);
            refConsumer.accept(elems);
            int[] elements = elems.readElements();
            ObjTable table = elems.objTable;
            for (int elemId : elements) {
                if (elemId == 0) continue;
                JObject subObj = (JObject) table.getObject(elemId);
                // Slots already visited as implementation are skipped, so shared sub-objects are
                // neither counted nor reported twice.
                if (!subObj.isVisitedAsImpl()) {
                    markObjAsImplAndUpdateImplSize(subObj);
                    refConsumer.accept(subObj);
                    JClass subClazz = subObj.getClazz();
                    if (ScalaHashTrieSetCIDFactory.this.clazz.equals(subClazz)) {
                        if (!foreachInTrieSetObj(subObj.readFields(), objConsumer, refConsumer)) {
                            return false;
                        }
                    } else if (ScalaHashTrieSetCIDFactory.this.hashSet1Clazz.equals(subClazz)) {
                        JThing keyField = subObj.readFields()[keyFieldIdx];
                        JHeapObject key = keyField instanceof JHeapObject ? (JHeapObject) keyField : null;
                        // A leaf whose `key` is not a heap object is skipped; a false answer from
                        // the consumer unwinds the walk.
                        if (key != null && !objConsumer.accept(key)) {
                            return false;
                        }
                    } else if (ScalaHashTrieSetCIDFactory.this.hashCollsion1Clazz.equals(subClazz)) {
                        JThing collisionMapsField = subObj.readFields()[collisionKsIdx];
                        // The list set is walked only when `ks` holds an object and
                        // setVisitedAsImplIfNot succeeds on it.
                        if (collisionMapsField instanceof JObject subCollisionSet && subCollisionSet.setVisitedAsImplIfNot()) {
                            if (!foreachInListSet(subCollisionSet, objConsumer, refConsumer)) {
                                return false;
                            }
                        }
                    } else {
                        // Any other class in a slot aborts the walk, since the layout is not
                        // understood.
                        throw new RuntimeException("Unknown object in scala.collection.immutable.HashSet$HashTrieSet: " + subClazz);
                    }
                }
            }
            return true;
        }

        /**
         * @param list a scala list set
         */
        private boolean foreachInListSet(JObject list, final SigConsumer<JHeapObject> objConsumer, final Consumer<JLazyReadObject> refConsumer) {
            JThing[] listFields = list.readFields();
            CID listCID = scalaListSetCIDFactory.newCID(list, listFields);
            // A one-element array carries the consumer's last answer out of the lambda, which
            // cannot assign a local variable.
            boolean[] goOn = {true};
            ((List) listCID).foreach(e -> goOn[0] = objConsumer.accept(e), refConsumer);
            // The list set's own nodes are counted by its descriptor, so its implSize is added
            // here.
            implSizeValue += listCID.implSize();
            return goOn[0];
        }
    }
}
