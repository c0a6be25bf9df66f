/*
 * Describes a singly linked list in the heap whose node class, element field and link field are
 * given to the constructor. numElements() counts consecutive nodes of the node class, starting at
 * the list object, and caches the count. foreach() walks the same chain, marks nodes as
 * implementation and adds their sizes, reports each node to refConsumer and passes each element to
 * the consumer. Both stop at the first object of another class, such as the stop element, or at a
 * link that is not an object.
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
class ScalaSimpleListCIDFactory extends CID.Factory {
    /**
     * Field indexes are resolved from the names given to the constructor and are used for every
     * node read through this factory.
     */
    private final int elemFieldIdx;

    private final int nextFieldIdx;

    ScalaSimpleListCIDFactory(JClass nodeClazz, String elemFieldName, String nextFieldName,
                              JClass stopElementClazz) {
        super(nodeClazz, stopElementClazz);
        elemFieldIdx = nodeClazz.getLastDefinedFieldIdxForName(elemFieldName);
        nextFieldIdx = nodeClazz.getLastDefinedFieldIdxForName(nextFieldName);
    }

    @Override
    public CID newCID(final JObject obj, final JThing[] fields) {
        return new ScalaSimpleListCID(obj, fields);
    }

    private class ScalaSimpleListCID extends AbstractCID implements CID.List {
        /**
         * A value of -1 means the count has not been computed yet.
         */
        private int cachedNumElements = -1;

        ScalaSimpleListCID(final JObject obj, final JThing[] fields) {
            super(obj, fields, ScalaSimpleListCIDFactory.this);
        }

        @Override
        public int numElements() {
            if (cachedNumElements >= 0) return cachedNumElements;
            cachedNumElements = 0;
            JObject curr = obj;
            // The class is read from obj before the loop checks for null, so the list object must
            // be non-null.
            JClass currClazz = curr.getClazz();
            // Node classes are compared by identity; any other class, including the stop element
            // class, ends the count. Example: two nodes followed by the stop element give 2.
            while (curr != null && currClazz == ScalaSimpleListCIDFactory.this.clazz) {
                cachedNumElements++;
                JThing nextField = curr.readFields()[nextFieldIdx];
                if (nextField instanceof JObject nextObj) {
                    curr = nextObj;
                    currClazz = curr.getClazz();
                } else {
                    curr = null;
                }
            }
            return cachedNumElements;
        }

        @Override
        public int capacity() {
            // A value of -1 is reported for capacity, as this list has no backing storage.
            return -1;
        }

        @Override
        public void foreach(final SigConsumer<JHeapObject> objConsumer, final Consumer<JLazyReadObject> refConsumer) {
            // implSize starts at 0 and grows only by nodes this walk marks.
            implSizeValue = 0;
            JObject curr = obj;
            JClass currClazz = curr.getClazz();
            boolean isTopLevel = true;
            // The walk also stops at a node already visited as implementation, which keeps a
            // shared tail from being counted twice.
            while (curr != null && currClazz == ScalaSimpleListCIDFactory.this.clazz && !curr.isVisitedAsImpl()) {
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
                JThing elemField = fields[elemFieldIdx];
                JHeapObject elem = elemField instanceof JHeapObject ? (JHeapObject) elemField : null;
                // Nodes whose element is not a heap object are skipped; a false answer from the
                // consumer ends the walk.
                if (elem != null && !objConsumer.accept(elem)) {
                    return;
                }
                JThing nextField = fields[nextFieldIdx];
                if (nextField instanceof JObject nextObj) {
                    curr = nextObj;
                    currClazz = curr.getClazz();
                } else {
                    curr = null;
                }
            }
        }
    }
}
