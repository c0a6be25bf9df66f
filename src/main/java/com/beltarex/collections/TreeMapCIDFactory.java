/*
 * Describes a binary tree map in the heap: the map object's `root` field points to entry nodes
 * that hold a key, a value and `left`/`right` links. foreach() starts from the map object's own
 * size and walks the tree recursively in pre-order (node, left subtree, right subtree). It marks
 * each entry as implementation and reports it to refConsumer, then passes its key/value pair to
 * the consumer. The element count comes from the map's `size` field.
 */
package com.beltarex.collections;

import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JHeapObject;
import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.dump.objects.JObject;
import com.beltarex.dump.objects.JThing;

import java.util.function.Consumer;

/**
 * TreeMap collection descriptor. <br>
 * Size value = size
 */
class TreeMapCIDFactory extends WithSizeFieldCID.Factory {

    /**
     * Field indexes are resolved once per factory from the map and entry classes and used for
     * every object read through it.
     */
    private final int rootFieldIdx;
    private final int keyFieldIdx;
    private final int valueFieldIdx;
    private final int entryLeftFieldIdx;
    private final int entryRightFieldIdx;

    TreeMapCIDFactory(JClass mapClazz, JClass entryClazz) {
        // Names "size" as the field that holds the element count for the size-field base factory.
        super(mapClazz, "size");
        // Registers the entry class with markCollImpl, next to the map class given to the base
        // constructor.
        markCollImpl(entryClazz);
        rootFieldIdx = mapClazz.getLastDefinedFieldIdxForName("root");
        keyFieldIdx = entryClazz.getLastDefinedFieldIdxForName("key");
        valueFieldIdx = entryClazz.getLastDefinedFieldIdxForName("value");
        entryLeftFieldIdx = entryClazz.getLastDefinedFieldIdxForName("left");
        entryRightFieldIdx = entryClazz.getLastDefinedFieldIdxForName("right");
    }

    @Override
    public CID newCID(final JObject obj, final JThing[] fields) {
        return new TreeMapCID(obj, fields);
    }

    private class TreeMapCID extends AbstractCID implements CID.Map, WithSizeFieldCID {
        TreeMapCID(final JObject obj, final JThing[] fields) {
            super(obj, fields, TreeMapCIDFactory.this);
        }

        @Override
        public int capacity() {
            // A value of -1 is reported for capacity, as the tree has no backing array.
            return -1;
        }

        @Override
        public void foreach(final SigBiConsumer<JHeapObject> keyValueConsumer, final Consumer<JLazyReadObject> refConsumer) {
            implSizeValue = obj.getSize();
            JThing rootField = obj.readFields()[rootFieldIdx];
            // A root that is not an object is treated as an empty tree.
            JObject rootEntry = rootField instanceof JObject ? (JObject) rootField : null;
            scanEntry(rootEntry, keyValueConsumer, refConsumer);
        }

        /**
         * Returns false once the consumer asks to stop, and every enclosing call then returns
         * without visiting further nodes. The recursion goes as deep as the tree is tall.
         */
        private boolean scanEntry(JObject entry, final SigBiConsumer<JHeapObject> keyValueConsumer, final Consumer<JLazyReadObject> refConsumer) {
            if (entry == null) return true;
            markObjAsImplAndUpdateImplSize(entry);
            refConsumer.accept(entry);
            JThing[] fields = entry.readFields();
            JThing keyField = fields[keyFieldIdx];
            JHeapObject key = keyField instanceof JHeapObject ? (JHeapObject) keyField : null;
            JThing valueField = fields[valueFieldIdx];
            JHeapObject value = valueField instanceof JHeapObject ? (JHeapObject) valueField : null;
            // Entries with neither key nor value objects are skipped, but their subtrees are still
            // visited.
            if ((key != null || value != null) && !keyValueConsumer.accept(key, value)) {
                return false;
            }
            JThing leftField = fields[entryLeftFieldIdx];
            JObject left = leftField instanceof JObject ? (JObject) leftField : null;
            // The left subtree is finished before the right one is read, so a stop request from
            // the left side leaves the right side untouched.
            if (!scanEntry(left, keyValueConsumer, refConsumer)) {
                return false;
            }
            JThing rightField = fields[entryRightFieldIdx];
            JObject right = rightField instanceof JObject ? (JObject) rightField : null;
            return scanEntry(right, keyValueConsumer, refConsumer);
        }
    }
}
