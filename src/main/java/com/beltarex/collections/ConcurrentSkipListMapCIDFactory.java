/*
 * Describes a skip-list map in a heap dump by walking its object graph. The map's head field leads
 * to the top index node, index nodes link right and down, and the head index's node field leads
 * into a chain of data nodes joined by next. The constructor resolves each field index once and
 * finds the BASE_HEADER marker object, and every per-instance descriptor reuses those indexes.
 * numElements and foreach both walk the data chain and share one cached count, and foreach also
 * marks each index and node object it passes and hands it to the lazy consumer.
 */
package com.beltarex.collections;

import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JField;
import com.beltarex.dump.objects.JHeapObject;
import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.dump.objects.JObject;
import com.beltarex.dump.objects.JThing;

import java.util.function.Consumer;

class ConcurrentSkipListMapCIDFactory extends CID.Factory {

    private final int headFieldIdx;
    private final int nodeKeyFieldIdx;
    private final int nodeValueFieldIdx;
    private final int nodeNextFieldIdx;
    private final int indexNodeFieldIdx;
    private final int indexDownFieldIdx;
    private final int indexRightFieldIdx;
    private final int baseHeaderIdxInObjTable;

    /**
     * The value field is looked up with the pattern "value|val" so that either node layout
     * resolves; initBaseHeader then checks which name was found to decide whether a missing
     * BASE_HEADER is acceptable.
     */
    ConcurrentSkipListMapCIDFactory(JClass mapClazz, JClass nodeClazz, JClass indexClazz) throws BrokenCollClassException {
        super(mapClazz, nodeClazz, indexClazz);
        headFieldIdx = mapClazz.getLastDefinedFieldIdxForName("head");
        nodeKeyFieldIdx = nodeClazz.getLastDefinedFieldIdxForName("key");
        nodeValueFieldIdx = nodeClazz.getLastDefinedFieldIdxForName("value|val");
        nodeNextFieldIdx = nodeClazz.getLastDefinedFieldIdxForName("next");
        indexNodeFieldIdx = indexClazz.getLastDefinedFieldIdxForName("node");
        indexDownFieldIdx = indexClazz.getLastDefinedFieldIdxForName("down");
        indexRightFieldIdx = indexClazz.getLastDefinedFieldIdxForName("right");
        baseHeaderIdxInObjTable = initBaseHeader(nodeClazz);
    }

    /**
     * Returns the object-table index of the map class's static BASE_HEADER node, which the walks
     * compare against value references to skip marker nodes. The static field names and the static
     * field values are read as parallel arrays, so index i in one matches index i in the other.
     */
    private int initBaseHeader(JClass nodeClazz) throws BrokenCollClassException {
        // Look for the static BASE_HEADER node of the map class
        JField[] staticFields = clazz.getStaticFields();
        for (int i = 0; i < staticFields.length; i++) {
            if (staticFields[i].name.equals("BASE_HEADER")) {
                JThing baseHeader = clazz.getStaticFieldValues()[i];
                // A BASE_HEADER field whose value did not resolve to an object stops descriptor
                // creation instead of leaving the marker unrecognized.
                if (!(baseHeader instanceof JObject)) {
                    throw new BrokenCollClassException("BASE_HEADER field cannot be resolved - truncated heap dump?");
                } else {
                    return ((JObject) baseHeader).idxInObjTable;
                }
            }
        }
        // BASE_HEADER not found; only the layout with a "val" node field is accepted then
        if (nodeClazz.getDefinedInstanceField(nodeValueFieldIdx).name.equals("val")) {
            // This layout has no marker object, so 0 is returned and compared against value
            // indexes in the walks.
            return 0;
        } else {
            throw new BrokenCollClassException("There is no 'BASE_HEADER' field or 'val' field - unrecognizable class structure");
        }
    }

    @Override
    public CID newCID(JObject object, JThing[] things) {
        return new ConcurrentSkipListMapCID(object, things);
    }

    private class ConcurrentSkipListMapCID extends AbstractCID implements CID.Map {

        /**
         * -1 means the elements have not been counted yet; any value of 0 or more is a finished
         * count.
         */
        private int cachedNumElements = -1;

        ConcurrentSkipListMapCID(JObject object, JThing[] things) {
            super(object, things, ConcurrentSkipListMapCIDFactory.this);
        }

        @Override
        public int numElements() {
            // The count is cached after the first walk, and foreach also resets and refills it, so
            // a later call returns the count of foreach's last complete walk.
            if (cachedNumElements >= 0) return cachedNumElements;
            cachedNumElements = 0;
            // The first data node is reached as head, then the head index's node, then that node's
            // next; a missing link at any step gives a count of 0.
            JThing headValue = obj.readFields()[headFieldIdx];
            if (!(headValue instanceof JObject)) return cachedNumElements;

            JThing indexNodeValue = ((JObject) headValue).readFields()[indexNodeFieldIdx];
            if (!(indexNodeValue instanceof JObject)) return cachedNumElements;

            JThing firstNodeValue = ((JObject) indexNodeValue).readFields()[nodeNextFieldIdx];
            if (!(firstNodeValue instanceof JObject)) return cachedNumElements;

            JObject node = (JObject) firstNodeValue;
            // Leading nodes with a null value field are passed over before counting begins.
            while (node.readFields()[nodeValueFieldIdx] == null) {
                JThing nextValue = node.readFields()[nodeNextFieldIdx];
                if (!(nextValue instanceof JObject)) return cachedNumElements;
                node = (JObject) nextValue;
            }

            JThing[] nodeFields = node.readFields();
            do {
                // Skip removed or BASE_HEADER nodes
                JThing valueThing = nodeFields[nodeValueFieldIdx];
                // A node counts only when its value is an object other than the node itself or
                // BASE_HEADER. For example, nodes A (value A), B (value x) and C (value y) give a
                // count of 2.
                if (valueThing != null && valueThing instanceof JObject) {
                    JLazyReadObject valueObj = (JLazyReadObject) valueThing;
                    if (valueObj.idxInObjTable != node.idxInObjTable &&
                        valueObj.idxInObjTable != baseHeaderIdxInObjTable) {
                        cachedNumElements++;
                    }
                }
                JThing nextThing = nodeFields[nodeNextFieldIdx];
                // The walk ends at the first node whose next field is not an object.
                if (!(nextThing instanceof JObject)) return cachedNumElements;
                node = (JObject) nextThing;
                nodeFields = node.readFields();
            } while (true);
        }

        @Override
        public int capacity() {
            return -1;
        }

        @Override
        public void foreach(CID.SigBiConsumer<JHeapObject> consumer, Consumer<JLazyReadObject> lazyConsumer) {
            // The implementation size starts at the map object's own size before any index or node
            // is marked.
            implSizeValue = obj.getSize();
            // Reset so this walk recounts; an early return by the consumer marks the count as not
            // counted yet, so numElements walks the whole map again.
            cachedNumElements = 0;
            JThing headValue = obj.readFields()[headFieldIdx];
            if (!(headValue instanceof JObject)) return;
            JObject headObj = (JObject) headValue;

            // All index levels are marked before the data chain, so they are included even when
            // the consumer stops the data walk early.
            scanIndexNodes(headObj, lazyConsumer);

            JThing indexNodeValue = headObj.readFields()[indexNodeFieldIdx];
            if (!(indexNodeValue instanceof JObject)) return;
            JObject indexNode = (JObject) indexNodeValue;

            markObjAsImplAndUpdateImplSize(indexNode);
            lazyConsumer.accept(indexNode);

            JThing firstNodeValue = indexNode.readFields()[nodeNextFieldIdx];
            if (!(firstNodeValue instanceof JObject)) return;
            JObject node = (JObject) firstNodeValue;

            markObjAsImplAndUpdateImplSize(node);
            lazyConsumer.accept(node);
            // Leading null-valued nodes are still marked and reported as implementation objects,
            // although they yield no pair.
            while (node.readFields()[nodeValueFieldIdx] == null) {
                JThing nextValue = node.readFields()[nodeNextFieldIdx];
                if (!(nextValue instanceof JObject)) return;
                node = (JObject) nextValue;
                markObjAsImplAndUpdateImplSize(node);
                lazyConsumer.accept(node);
            }

            // Report contents (k,v)
            JThing[] nodeFields = node.readFields();
            do {
                JLazyReadObject valueObj = null;
                JThing valueThing = nodeFields[nodeValueFieldIdx];
                if (valueThing != null && valueThing instanceof JObject) {
                    valueObj = (JLazyReadObject) valueThing;
                    // A node whose value is itself or BASE_HEADER is still reported to the
                    // consumer, but with a null value, and it is not counted; nodes with a null
                    // value field are not reported at all.
                    if (valueObj.idxInObjTable != node.idxInObjTable &&
                        valueObj.idxInObjTable != baseHeaderIdxInObjTable) {
                        cachedNumElements++;
                    } else {
                        valueObj = null;
                    }
                    JThing keyThing = nodeFields[nodeKeyFieldIdx];
                    if (!consumer.accept(keyThing instanceof JHeapObject ? (JHeapObject) keyThing : null, valueObj)) {
                        // Stopping partway leaves an incomplete count, so it is marked as not
                        // counted.
                        cachedNumElements = -1;
                        return;
                    }
                }
                JThing nextThing = nodeFields[nodeNextFieldIdx];
                if (!(nextThing instanceof JObject)) return;
                node = (JObject) nextThing;
                nodeFields = node.readFields();
                // The node is marked only after stepping to it; the first data node was already
                // marked before the loop, so no node is marked twice.
                markObjAsImplAndUpdateImplSize(node);
                lazyConsumer.accept(node);
            } while (true);
        }

        /**
         * Walks levels from the head index downward, and on each level follows right links to the
         * end. For head H with right R1 and down D with right R2, the order is H, R1, D, R2.
         */
        private void scanIndexNodes(JObject indexNode, Consumer<JLazyReadObject> lazyConsumer) {
            do {
                markObjAsImplAndUpdateImplSize(indexNode);
                lazyConsumer.accept(indexNode);

                for (JThing rightValue = indexNode.readFields()[indexRightFieldIdx];
                     rightValue instanceof JObject;
                     rightValue = ((JObject) rightValue).readFields()[indexRightFieldIdx]) {
                    JObject rightNode = (JObject) rightValue;
                    markObjAsImplAndUpdateImplSize(rightNode);
                    lazyConsumer.accept(rightNode);
                }

                JThing downValue = indexNode.readFields()[indexDownFieldIdx];
                if (!(downValue instanceof JObject)) break;
                indexNode = (JObject) downValue;
            } while (true);
        }
    }
}
