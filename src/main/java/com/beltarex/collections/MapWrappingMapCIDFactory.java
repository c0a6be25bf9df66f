/*
 * Describes a map in a heap dump that only wraps another map held in one field. The wrapped map's
 * own descriptor is built once through the shared collection descriptors, and numElements,
 * capacity and foreach all delegate to it. foreach walks the wrapped map only the first time it is
 * claimed, and adds the wrapped map's implementation size to this wrapper's size.
 */
package com.beltarex.collections;

import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JHeapObject;
import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.dump.objects.JObject;
import com.beltarex.dump.objects.JThing;

import java.util.function.Consumer;

public class MapWrappingMapCIDFactory extends CID.Factory {

    private final int wrappedMapFieldIdx;

    /**
     * Source of the wrapped map's descriptor; its result is cast to a map descriptor, so the
     * wrapped object must be described as a map.
     */
    private final CollDescriptors collDescs;

    MapWrappingMapCIDFactory(JClass jc, String wrappedMapFieldName, CollDescriptors collDescs) {
        super(jc);
        wrappedMapFieldIdx = jc.getLastDefinedFieldIdxForName(wrappedMapFieldName);
        this.collDescs = collDescs;
    }

    @Override
    public CID newCID(JObject object, JThing[] things) {
        return new MapWrappingMapCID(object, things);
    }

    private class MapWrappingMapCID extends AbstractCID implements CID.Map {

        private final JObject wrappedMap;
        private final CID.Map wrappedMapCID;

        MapWrappingMapCID(JObject object, JThing[] things) {
            super(object, things, MapWrappingMapCIDFactory.this);
            // The wrapped map is resolved when the descriptor is built, so a wrapper whose field
            // is not an object gets null for both the map and its descriptor.
            JThing wrappedMapValue = things[wrappedMapFieldIdx];
            wrappedMap = wrappedMapValue instanceof JObject ? (JObject) wrappedMapValue : null;
            wrappedMapCID = getWrappedMapCID();
        }

        private CID.Map getWrappedMapCID() {
            if (wrappedMap == null) return null;
            JThing[] wrappedMapFields = wrappedMap.readFields();
            return (CID.Map) collDescs.getCollInstanceDesc(wrappedMap, wrappedMapFields);
        }

        @Override
        public int numElements() {
            if (wrappedMapCID == null) return 0;
            return wrappedMapCID.numElements();
        }

        @Override
        public int capacity() {
            // -1 is returned when there is no wrapped map, the same value the linked walks use for
            // having no fixed capacity.
            if (wrappedMapCID == null) return -1;
            return wrappedMapCID.capacity();
        }

        @Override
        public void foreach(CID.SigBiConsumer<JHeapObject> consumer, Consumer<JLazyReadObject> lazyConsumer) {
            implSizeValue = obj.getSize();
            if (wrappedMapCID == null) return;
            // Only the first walk that claims the wrapped map walks it, so when two wrappers share
            // one map, its contents and size are counted for one of them only.
            if (wrappedMap.setVisitedAsImplIfNot()) {
                lazyConsumer.accept(wrappedMap);
                wrappedMapCID.foreach(consumer, lazyConsumer);

                // These fields come from wrapped map but we assign them to CID of the wrapping map
                implSizeValue += wrappedMapCID.implSize();
            }
        }

        @Override
        public JObject getWrappedCollObj() {
            // Null when the wrapped field did not hold an object.
            return wrappedMap;
        }
    }
}
