/*
 * Describes an immutable hash map in a heap dump that holds its entries in an entries array of
 * entry objects and also keeps a table array. The constructor resolves the map's entries and table
 * fields and the entry's key and value fields. foreach marks both arrays and every non-null entry
 * as implementation objects and passes each entry's key and value to the consumer. numElements is
 * read from the entries array length, while capacity is filled in only by foreach.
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

public class GoogRegImmutableMapCIDFactory extends CID.Factory {

    private final int entriesFieldIdx;
    private final int tableFieldIdx;
    private final int keyFieldIdx;
    private final int valueFieldIdx;

    GoogRegImmutableMapCIDFactory(JClass mapClazz, JClass entryClazz) {
        super(
            mapClazz,
            entryClazz,

            // Array class of the entry class, looked up by element class name
            entryClazz.heap.getArrayClassForElementClassName(entryClazz.name)
        );

        entriesFieldIdx = mapClazz.getLastDefinedFieldIdxForName("entries");
        tableFieldIdx = mapClazz.getLastDefinedFieldIdxForName("table");
        keyFieldIdx = entryClazz.getLastDefinedFieldIdxForName("key");
        valueFieldIdx = entryClazz.getLastDefinedFieldIdxForName("value");
    }

    @Override
    public CID newCID(JObject object, JThing[] things) {
        return new GoogRegImmutableMapCID(object, things);
    }

    class GoogRegImmutableMapCID extends AbstractCID implements CID.Map {

        /**
         * Set only by foreach, so it reads 0 until foreach has reached an entries array.
         */
        private int capacity;

        GoogRegImmutableMapCID(JObject object, JThing[] things) {
            super(object, things, GoogRegImmutableMapCIDFactory.this);
        }

        @Override
        public int numElements() {
            JThing entriesValue = fields[entriesFieldIdx];
            // This counts every slot of the entries array, including empty ones, and gives 0 when
            // the field holds no object array.
            return entriesValue instanceof JObjectArray ? ((JObjectArray) entriesValue).length : 0;
        }

        @Override
        public int capacity() {
            return capacity;
        }

        @Override
        public void foreach(CID.SigBiConsumer<JHeapObject> consumer, Consumer<JLazyReadObject> lazyConsumer) {
            implSizeValue = obj.getSize();
            // Only the table array object itself is marked; its slots are not followed, because
            // the entries are reached through the entries array.
            JThing tableValue = fields[tableFieldIdx];
            if (tableValue instanceof JObjectArray) {
                JObjectArray tableArray = (JObjectArray) tableValue;
                markObjAsImplAndUpdateImplSize(tableArray);
                lazyConsumer.accept(tableArray);
            }

            JThing entriesValue = fields[entriesFieldIdx];
            if (!(entriesValue instanceof JObjectArray)) return;
            JObjectArray entriesArray = (JObjectArray) entriesValue;

            capacity = entriesArray.length;
            markObjAsImplAndUpdateImplSize(entriesArray);
            lazyConsumer.accept(entriesArray);

            // Elements come back as object-table indexes, where 0 marks an empty slot that is
            // skipped.
            int[] indexes = entriesArray.readElements();
            ObjTable objTable = entriesArray.objTable;
            for (int index : indexes) {
                if (index != 0) {
                    JObject entry = (JObject) objTable.getObject(index);
                    markObjAsImplAndUpdateImplSize(entry);
                    lazyConsumer.accept(entry);

                    JThing[] entryFields = entry.readFields();
                    JThing keyThing = entryFields[keyFieldIdx];
                    JHeapObject keyObj = keyThing instanceof JHeapObject ? (JHeapObject) keyThing : null;
                    JThing valueThing = entryFields[valueFieldIdx];
                    JHeapObject valueObj = valueThing instanceof JHeapObject ? (JHeapObject) valueThing : null;
                    // An entry whose key and value are both not heap objects is marked but not
                    // reported; a false return from the consumer ends the walk.
                    if ((keyObj != null || valueObj != null) &&
                        !consumer.accept(keyObj, valueObj)) return;
                }
            }
        }
    }
}
