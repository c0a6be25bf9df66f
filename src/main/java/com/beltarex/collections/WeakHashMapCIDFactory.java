/*
 * Builds collection descriptors for weak hash maps. The descriptors reuse the parent's walk over
 * the array of entries, then also count the map's reference queue as part of the map's own
 * storage. The constructor resolves every field index once for the map, entry and queue classes.
 * Each descriptor's foreach first visits the table entries through the parent. It then marks the
 * queue, its optional lock and the chain of queued references as implementation objects and passes
 * each one to the lazy consumer.
 */
package com.beltarex.collections;

import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JHeapObject;
import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.dump.objects.JObject;
import com.beltarex.dump.objects.JThing;

import java.util.function.Consumer;

public class WeakHashMapCIDFactory extends ArrayBasedEntryMapCIDFactory {
    private final int refQueueFieldIdx;
    private final int headInRefQueueFieldIdx;
    private final int lockInRefQueueFieldIdx;
    private final int nextInReferenceFieldIdx;

    WeakHashMapCIDFactory(JClass jcMap, JClass jcElement, JClass jcRefQ) {
        super(jcMap, "size|elementCount", "table|elementData", 16, jcElement, "next", "referent", "value");
        this.refQueueFieldIdx = jcMap.getLastDefinedFieldIdxForName("queue|referenceQueue");
        this.headInRefQueueFieldIdx = jcRefQ.getLastDefinedFieldIdxForName("head");
        // The queue class may have no lock field. In that case -1 is stored here, and
        // scanRefQueueAsImpl checks for it before indexing the queue's fields.
        this.lockInRefQueueFieldIdx = jcRefQ.getLastDefinedFieldIdxForNameAsOption("lock").orElse(-1);
        this.nextInReferenceFieldIdx = jcElement.getFirstDefinedFieldIdxForName("next");
    }

    @Override
    public CID newCID(JObject obj, JThing[] fields) {
        return new WeakHashMapCID(obj, fields);
    }

    private class WeakHashMapCID extends ArrayBasedEntryMapCID {
        WeakHashMapCID(JObject obj, JThing[] fields) {
            super(obj, fields);
        }

        @Override
        public void foreach(SigBiConsumer<JHeapObject> consumer, Consumer<JLazyReadObject> lazyConsumer) {
            super.foreach(consumer, lazyConsumer);

            // If the queue field holds anything other than an object, such as a null reference,
            // there is no queue to scan. Only the entries visited by the parent are reported.
            JThing referenceQueue = fields[refQueueFieldIdx];
            if (!(referenceQueue instanceof JObject)) {
                return;
            }
            scanRefQueueAsImpl((JObject) referenceQueue, lazyConsumer);
        }

        /**
         * The queue object and its lock are marked and reported before the chain, so they are
         * counted even when the queue is empty (head not an object).
         */
        private void scanRefQueueAsImpl(JObject referenceQueue, Consumer<JLazyReadObject> lazyConsumer) {
            markObjAsImplAndUpdateImplSize(referenceQueue);
            lazyConsumer.accept(referenceQueue);

            JThing[] rqFields = referenceQueue.readFields();
            if (lockInRefQueueFieldIdx >= 0) {
                JThing lock = rqFields[lockInRefQueueFieldIdx];
                if (lock instanceof JObject) {
                    markObjAsImplAndUpdateImplSize((JObject) lock);
                    lazyConsumer.accept((JObject) lock);
                }
            }

            JThing headJ = rqFields[headInRefQueueFieldIdx];
            if (!(headJ instanceof JObject)) {
                return;
            }

            // The last reference in the queue points to itself
            JObject head = (JObject) headJ;
            // The loop stops in one of three cases: the next link is not an object, the next
            // reference was already visited as an implementation object, or next has the same
            // object-table index as the current reference. For a chain A -> B -> B: A is reported,
            // then B is reported. After that, next is B again, and either the visited check or the
            // equal-index test ends the loop, so B is reported once. The visited check also stops
            // any longer cycle.
            JObject prevRef;
            do {
                markObjAsImplAndUpdateImplSize(head);
                lazyConsumer.accept(head);
                JThing nextJ = head.readFields()[nextInReferenceFieldIdx];
                if (!(nextJ instanceof JObject)) {
                    return;
                }
                prevRef = head;
                head = (JObject) nextJ;
                if (head.isVisitedAsImpl()) {
                    return;
                }
            } while (prevRef.idxInObjTable != head.idxInObjTable);
        }
    }
}
