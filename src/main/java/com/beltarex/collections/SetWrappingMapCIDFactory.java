/*
 * Describes a set object whose entries are the keys of a map held in one of its fields. At
 * construction, the map's own descriptor is looked up through collDescs. numElements() and
 * capacity() are taken from that descriptor. foreach() passes only keys to the consumer and adds
 * the map's implementation size to the set's own.
 */
package com.beltarex.collections;

import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JHeapObject;
import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.dump.objects.JObject;
import com.beltarex.dump.objects.JThing;

import java.util.function.Consumer;

/**
 * CID factory for a Set that wraps a Map implementation. There is no size field.<br>
 * Size value = n.a.
 */
class SetWrappingMapCIDFactory extends CID.Factory {

    private final int wrappedMapFieldIdx;
    /**
     * Registry used to find the descriptor of the wrapped map object.
     */
    private final CollDescriptors collDescs;

    SetWrappingMapCIDFactory(JClass clazz, String wrappedMapFieldName, CollDescriptors collDescs) {
        super(clazz);
        wrappedMapFieldIdx = clazz.getLastDefinedFieldIdxForName(wrappedMapFieldName);
        this.collDescs = collDescs;
    }

    @Override
    public CID newCID(final JObject obj, final JThing[] fields) {
        return new SetWrappingMapCID(obj, fields);
    }

    private class SetWrappingMapCID extends AbstractCID implements CID.List {

        private final CID.Map wrappedMapCID;
        private final JObject wrappedMap;

        SetWrappingMapCID(final JObject obj, final JThing[] fields) {
            super(obj, fields, SetWrappingMapCIDFactory.this);
            JThing wrappedMapField = fields[wrappedMapFieldIdx];
            // A field that is not an object leaves wrappedMap null; the set then reports 0
            // elements and 0 capacity, and iterates nothing.
            wrappedMap = wrappedMapField instanceof JObject ? (JObject) wrappedMapField : null;
            wrappedMapCID = getWrappedMapCID();
        }

        private CID.Map getWrappedMapCID() {
            if (wrappedMap == null) return null;
            JThing[] wrappedMapFields = wrappedMap.readFields();
            // The result is cast to CID.Map, so the wrapped object must have a map descriptor in
            // collDescs.
            return (CID.Map) collDescs.getCollInstanceDesc(wrappedMap, wrappedMapFields);
        }

        @Override
        public int numElements() {
            if (wrappedMapCID == null) return 0;
            return wrappedMapCID.numElements();
        }

        @Override
        public int capacity() {
            if (wrappedMapCID == null) return 0;
            return wrappedMapCID.capacity();
        }

        @Override
        public JObject getWrappedCollObj() {
            return wrappedMap;
        }

        @Override
        public void foreach(final SigConsumer<JHeapObject> objConsumer, final Consumer<JLazyReadObject> refConsumer) {
            // implSize starts with the set object's own size even when there is no wrapped map.
            implSizeValue = obj.getSize();
            if (wrappedMapCID == null) return;
            // The map is walked and its size added only when this call is the one that marks it
            // visited, so a map reached twice is not counted twice.
            if (wrappedMap.setVisitedAsImplIfNot()) {
                refConsumer.accept(wrappedMap);
                // Values are dropped and the consumer's answer on each key is returned, so a false
                // answer stops the map walk as well.
                wrappedMapCID.foreach((k, v) -> objConsumer.accept(k), refConsumer::accept);
                implSizeValue += wrappedMapCID.implSize();
            }
        }
    }
}
