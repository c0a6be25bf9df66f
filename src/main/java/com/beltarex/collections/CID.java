/*
 * Describes how one collection object is laid out in the heap: its element count, its capacity,
 * and the total size of the objects that implement it. List and Map subtypes fix isList and isMap
 * and add a traversal that reports elements or key/value pairs. The traversal stops as soon as a
 * consumer returns false. Each Factory is bound to one collection class, creates these views from
 * an object and its field values, and flags helper classes as collection implementation.
 */
package com.beltarex.collections;

import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JHeapObject;
import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.dump.objects.JObject;
import com.beltarex.dump.objects.JThing;

import java.util.function.Consumer;

/**
 * {@link Collection Collection} implementation details. Such as size (capacity) and number of stored elements in data structure.
 */
public interface CID {

    JObject obj();

    boolean isMap();

    boolean isList();

    int numElements();

    long implSize();

    int capacity();

    @SuppressWarnings("unused")
    default JObject getWrappedCollObj() {
        return null;
    }

    /**
     * Number of references per capacity slot. It is 1 unless a view stores keys and values side by
     * side in one array.
     */
    default int ptrsPerSlot() {
        return 1;
    }

    void markObjAsImplAndUpdateImplSize(JLazyReadObject o);

    JThing[] fields();

    Factory factory();

    interface List extends CID {

        @Override
        default boolean isMap() {
            return false;
        }

        @Override
        default boolean isList() {
            return true;
        }

        void foreach(SigConsumer<JHeapObject> consumer, Consumer<JLazyReadObject> lazyConsumer);

    }

    interface Map extends CID {

        @Override
        default boolean isMap() {
            return true;
        }

        @Override
        default boolean isList() {
            return false;
        }

        void foreach(SigBiConsumer<JHeapObject> consumer, Consumer<JLazyReadObject> lazyConsumer);

    }

    abstract class Factory {

        final JClass clazz;

        /**
         * Marks the given implementation classes at construction time; null entries are ignored,
         * so optional classes may be passed unresolved.
         */
        Factory(JClass clazz, JClass... collImpls) {
            this.clazz = clazz;
            markCollImpl(collImpls);
        }

        public abstract CID newCID(JObject object, JThing[] fields);

        protected void markCollImpl(JClass... collImpls) {
            for (JClass c : collImpls) {
                if (c != null) {
                    c.isCollectionImpl = true;
                }
            }
        }

    }

    /**
     * Element callback whose boolean result tells the traversal whether to continue.
     */
    @FunctionalInterface
    interface SigConsumer<T> {

        boolean accept(T t);

    }

    /**
     * Key/value callback; returning false stops the traversal, just as with SigConsumer.
     */
    @FunctionalInterface
    interface SigBiConsumer<T> {

        boolean accept(T t1, T t2);

    }

}
