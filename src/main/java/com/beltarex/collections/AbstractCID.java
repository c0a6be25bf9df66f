/*
 * Base for collection views that wrap one heap object and its field values, and that total the
 * heap bytes used by the objects implementing it.
 */
package com.beltarex.collections;

import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.dump.objects.JObject;
import com.beltarex.dump.objects.JThing;

/**
 * {@link Collection Collection} implementation details. Such as size (capacity) and number of stored elements in data structure.
 */
abstract class AbstractCID implements CID {

    protected final JObject obj;
    protected final JThing[] fields;
    protected final Factory factory;
    /**
     * Sentinel -1 until a traversal sets it to the owner object's size; implSize rejects reads
     * before that.
     */
    protected long implSizeValue = -1;

    AbstractCID(JObject obj, JThing[] fields, Factory factory) {
        this.obj = obj;
        this.fields = fields;
        this.factory = factory;
    }

    public JObject obj() {
        return obj;
    }

    public long implSize() {
        if (implSizeValue == -1) {
            throw new IllegalStateException("implSize available only after collection traversal. Problematic collection: " + obj);
        }
        return implSizeValue;
    }

    /**
     * Adds o's size only when setVisitedAsImplIfNot reports true, so an object marked earlier is
     * not counted twice. This relies on the traversal having already replaced the -1 sentinel.
     */
    public void markObjAsImplAndUpdateImplSize(JLazyReadObject o) {
        if (o.setVisitedAsImplIfNot()) {
            implSizeValue += o.getSize();
        }
    }

    public JThing[] fields() {
        return fields;
    }

    public Factory factory() {
        return factory;
    }
}
