/*
 * Describes a linked hash map in a heap dump by reusing the array-based entry map walk over its
 * size, table, next, key and value fields, passing the base factory the value 16. On top of that
 * walk it marks the map's header entry object as an implementation object and passes it to the
 * lazy consumer.
 */
package com.beltarex.collections;

import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JHeapObject;
import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.dump.objects.JObject;
import com.beltarex.dump.objects.JThing;

import java.util.function.Consumer;

class JULinkedHashMapCIDFactory extends ArrayBasedEntryMapCIDFactory {

    private final int headerFieldIdx;

    JULinkedHashMapCIDFactory(JClass mapClazz, JClass entryClazz) {
        super(mapClazz, "size", "table", 16, entryClazz, "next", "key", "value");
        // The pattern "header|head" lets the lookup resolve to either field name.
        headerFieldIdx = mapClazz.getLastDefinedFieldIdxForName("header|head");
    }

    @Override
    public CID newCID(JObject object, JThing[] things) {
        return new JULinkedHashMapCID(object, things);
    }

    private class JULinkedHashMapCID extends ArrayBasedEntryMapCID {

        JULinkedHashMapCID(JObject object, JThing[] things) {
            super(object, things);
        }

        @Override
        public void foreach(CID.SigBiConsumer<JHeapObject> consumer, Consumer<JLazyReadObject> lazyConsumer) {
            // The base walk runs first, and the header entry is marked after it returns, however
            // that walk ended.
            super.foreach(consumer, lazyConsumer);
            JThing headerValue = fields[headerFieldIdx];
            if (headerValue instanceof JObject) {
                JObject header = (JObject) headerValue;
                markObjAsImplAndUpdateImplSize(header);
                lazyConsumer.accept(header);
            }
        }
    }
}
