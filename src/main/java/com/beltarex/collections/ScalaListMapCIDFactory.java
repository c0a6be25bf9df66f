/*
 * Describes a linked list map in the heap: each node holds a key, a value and a link field, and
 * the chain ends at a node of the stop element class or at a link that is not an object.
 * numElements() counts nodes along the chain and caches the result. foreach() follows the same
 * chain and marks nodes as implementation. It reports each node to refConsumer and passes its
 * key/value pair to the consumer, stopping early when the consumer returns false.
 */
package com.beltarex.collections;

import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JHeapObject;
import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.dump.objects.JObject;
import com.beltarex.dump.objects.JThing;

import java.util.function.Consumer;

/**
 * Size value = n.a.
 */
class ScalaListMapCIDFactory extends CID.Factory {
    /**
     * Class of the terminating element; reaching a node of this class ends both counting and
     * iteration.
     */
    private final JClass stopElementClazz;

    private final int keyFieldIdx;
    private final int valueFieldIdx;
    private final int nextFieldIdx;

    ScalaListMapCIDFactory(JClass nodeClazz, JClass stopElementClazz) {
        super(nodeClazz, stopElementClazz);
        this.stopElementClazz = stopElementClazz;
        keyFieldIdx = nodeClazz.getLastDefinedFieldIdxForName("key");
        // Both value and link indexes are looked up with patterns that name two alternative field
        // names.
        valueFieldIdx = nodeClazz.getLastDefinedFieldIdxForName("value|_value");
        nextFieldIdx = nodeClazz.getLastDefinedFieldIdxForName("$outer|_init");
    }

    @Override
    public CID newCID(final JObject obj, final JThing[] fields) {
        return new ScalaListMapCID(obj, fields);
    }

    private class ScalaListMapCID extends AbstractCID implements CID.Map {
        /**
         * A value of -1 means the count has not been computed yet.
         */
        private int cachedNumElements = -1;

        ScalaListMapCID(final JObject obj, final JThing[] fields) {
            super(obj, fields, ScalaListMapCIDFactory.this);
        }

        @Override
        public int numElements() {
            if (cachedNumElements >= 0) return cachedNumElements;
            cachedNumElements = 0;
            JObject curr = obj;
            // Counts nodes until a stop element or a non-object link. Example: three key/value
            // nodes followed by a stop element give 3.
            while (curr != null && !ScalaListMapCIDFactory.this.stopElementClazz.equals(curr.getClazz())) {
                cachedNumElements++;
                JThing nextField = curr.readFields()[nextFieldIdx];
                if (nextField instanceof JObject nextObj) {
                    curr = nextObj;
                } else {
                    curr = null;
                }
            }
            return cachedNumElements;
        }

        @Override
        public int capacity() {
            // This list has no backing array, so capacity is reported as 0.
            return 0;
        }

        @Override
        public void foreach(final SigBiConsumer<JHeapObject> keyValueConsumer, final Consumer<JLazyReadObject> refConsumer) {
            // implSize starts at 0 here, unlike the trie descriptors, and grows only by the nodes
            // this walk marks.
            implSizeValue = 0;
            JObject curr = obj;
            boolean isTopLevel = true;
            while (curr != null && !ScalaListMapCIDFactory.this.stopElementClazz.equals(curr.getClazz())
                    && !curr.isVisitedAsImpl()) {
                if (isTopLevel) {
                    // The head node's size is added only when this call is the one that marks it
                    // as visited.
                    if (obj.setVisitedAsImplIfNot()) {
                        implSizeValue += obj.getSize();
                    }
                    isTopLevel = false;
                } else {
                    markObjAsImplAndUpdateImplSize(curr);
                }
                refConsumer.accept(curr);
                JThing[] fields = curr.readFields();
                JThing keyField = fields[keyFieldIdx];
                JHeapObject key = keyField instanceof JHeapObject ? (JHeapObject) keyField : null;
                JThing valueField = fields[valueFieldIdx];
                JHeapObject value = valueField instanceof JHeapObject ? (JHeapObject) valueField : null;
                // Nodes with neither a key nor a value object are skipped; a false answer from the
                // consumer ends the walk.
                if ((key != null || value != null) && !keyValueConsumer.accept(key, value)) {
                    return;
                }
                JThing nextField = fields[nextFieldIdx];
                if (nextField instanceof JObject nextObj) {
                    curr = nextObj;
                } else {
                    curr = null;
                }
            }
        }
    }
}
