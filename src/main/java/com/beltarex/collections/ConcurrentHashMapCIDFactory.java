/*
 * Reads a segmented concurrent hash map out of a heap dump, using field indexes that are resolved
 * once from the map, segment and entry classes. The factory builds one inner view per map object.
 * The view's element count and capacity are sums over the non-null segments and are cached after
 * the first call. The traversal visits the segments array, each segment, the object in its sync
 * field, its bucket array and every bucket's entry chain. Each of these is marked as
 * implementation and handed to the lazy consumer, while key/value pairs go to the signal consumer,
 * whose false return stops the walk.
 */
package com.beltarex.collections;

import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JHeapObject;
import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.dump.objects.JObject;
import com.beltarex.dump.objects.JObjectArray;
import com.beltarex.dump.objects.JThing;
import com.beltarex.dump.objects.JValue;
import com.beltarex.dump.objects.ObjTable;

import java.util.function.Consumer;

class ConcurrentHashMapCIDFactory extends CID.Factory {
  /**
   * Each index is looked up by field name in the constructor and then reused to index the field
   * arrays of every map, segment and entry this factory reads.
   */
  private final int segmentsFieldIdx;
  private final int segTableFieldIdx;
  private final int segLengthFieldIdx;
  private final int segSyncFieldIdx;
  private final int entryNextFieldIdx;
  private final int keyFieldIdx;
  private final int valueFieldIdx;

  ConcurrentHashMapCIDFactory(final JClass mapClass, final JClass segmentClass,
      final JClass entryClass) {
    // Besides the three classes, the superclass receives the array classes of segments and
    // entries, which are found on the heap by element class name.
    super(
        mapClass,
        segmentClass,
        entryClass,
        segmentClass.heap.getArrayClassForElementClassName(segmentClass.name),
        entryClass.heap.getArrayClassForElementClassName(entryClass.name));

    this.segmentsFieldIdx = mapClass.getLastDefinedFieldIdxForName("segments");

    this.segTableFieldIdx = segmentClass.getLastDefinedFieldIdxForName("table");
    this.segLengthFieldIdx = segmentClass.getLastDefinedFieldIdxForName("count");
    this.segSyncFieldIdx = segmentClass.getLastDefinedFieldIdxForName("sync");

    this.entryNextFieldIdx = entryClass.getLastDefinedFieldIdxForName("next");
    this.keyFieldIdx = entryClass.getLastDefinedFieldIdxForName("key");
    this.valueFieldIdx = entryClass.getLastDefinedFieldIdxForName("value");
  }

  @Override
  public CID newCID(JObject obj, JThing[] fields) {
    return new ConcurrentHashMapCID(obj, fields);
  }

  class ConcurrentHashMapCID extends AbstractCID implements CID.Map {
    /**
     * -1 means not yet computed, so the cache test is >= 0 and a real result of 0 is still served
     * from the cache.
     */
    private int cachedNumElements = -1;
    private int cachedCapacity = -1;

    ConcurrentHashMapCID(final JObject obj, final JThing[] fields) {
      super(obj, fields, ConcurrentHashMapCIDFactory.this);
    }

    @Override
    public int numElements() {
      if (cachedNumElements >= 0)
        return cachedNumElements;
      // Zeroed before the scan, so a map without a segments array returns 0 and keeps it cached.
      cachedNumElements = 0;

      JThing segments = fields[segmentsFieldIdx];
      if (!(segments instanceof JObjectArray))
        return 0;

      int[] values = ((JObjectArray) segments).readElements();
      ObjTable objTable = ((JObjectArray) segments).objTable;

      // An id of 0 is an empty slot and is skipped; for example, segment counts of 3, 0 and 5 give
      // 8.
      for (int id : values) {
        if (id != 0) {
          JObject segObj = (JObject) objTable.getObject(id);

          int segLength = ((JValue.JInt) segObj.readFields()[segLengthFieldIdx]).value;
          cachedNumElements += segLength;
        }
      }

      return cachedNumElements;
    }

    @Override
    public int capacity() {
      if (cachedCapacity >= 0)
        return cachedCapacity;
      cachedCapacity = 0;

      JThing segments = fields[segmentsFieldIdx];
      if (!(segments instanceof JObjectArray))
        return cachedCapacity;

      JObjectArray segmentsArray = (JObjectArray) segments;
      int[] values = segmentsArray.readElements();
      ObjTable objTable = segmentsArray.objTable;

      for (int id : values) {
        if (id != 0) {
          JObject segObj = (JObject) objTable.getObject(id);

          JThing segTable = segObj.readFields()[segTableFieldIdx];
          if (!(segTable instanceof JObjectArray))
            continue;

          // Capacity is the length of each segment's bucket array; for example, 16 segments with
          // arrays of length 2 give 32, and a segment with no array adds nothing.
          int capacity = ((JObjectArray) segTable).length;
          cachedCapacity += capacity;
        }
      }

      return cachedCapacity;
    }

    @Override
    public void foreach(
        final CID.SigBiConsumer<JHeapObject> sigBiConsumer,
        final Consumer<JLazyReadObject> lazyConsumer) {
      // The size total starts from the map object's own size before any parts are marked.
      this.implSizeValue = this.obj.getSize();

      JThing segments = fields[segmentsFieldIdx];
      if (!(segments instanceof JObjectArray))
        return;

      JObjectArray segArray = (JObjectArray) segments;

      markObjAsImplAndUpdateImplSize(segArray);
      lazyConsumer.accept(segArray);

      int[] elements = segArray.readElements();
      ObjTable objTable = segArray.objTable;

      for (int segId : elements) {
        if (segId != 0) {
          JObject segment = (JObject) objTable.getObject(segId);

          markObjAsImplAndUpdateImplSize(segment);
          lazyConsumer.accept(segment);

          JThing[] segFields = segment.readFields();

          JThing sync = segFields[segSyncFieldIdx];
          if (sync instanceof JObject) {
            JObject jSync = (JObject) sync;

            markObjAsImplAndUpdateImplSize(jSync);
            lazyConsumer.accept(jSync);
          }

          JThing segTable = segFields[segTableFieldIdx];
          if (!(segTable instanceof JObjectArray))
            continue;

          JObjectArray table = (JObjectArray) segTable;

          markObjAsImplAndUpdateImplSize(table);
          lazyConsumer.accept(table);

          int[] entries = table.readElements();
          // A false result means the signal consumer asked to stop, so no further segments are
          // scanned.
          boolean shouldContinue = scanEntries(entries, sigBiConsumer, lazyConsumer, objTable);

          if (!shouldContinue)
            break;
        }
      }
    }

    private boolean scanEntries(
        final int[] entries,
        final CID.SigBiConsumer<JHeapObject> sigBiConsumer,
        final Consumer<JLazyReadObject> lazyConsumer,
        final ObjTable objTable) {
      final int entryNextFldIdx = entryNextFieldIdx;
      final int keyFldIdx = keyFieldIdx;
      final int valueFldIdx = valueFieldIdx;

      for (int entryId : entries) {
        if (entryId == 0)
          continue;

        JObject entry = (JObject) objTable.getObject(entryId);

        // A chain ends at a null next, at an entry already flagged as visited as implementation,
        // or at an entry whose next is itself.
        while (entry != null && !entry.isVisitedAsImpl()) {
          markObjAsImplAndUpdateImplSize(entry);
          lazyConsumer.accept(entry);

          JThing[] entryFields = entry.readFields();
          final JHeapObject key =
              entryFields[keyFldIdx] instanceof JHeapObject
                  ? (JHeapObject) entryFields[keyFldIdx]
                  : null;
          final JHeapObject val =
              entryFields[valueFldIdx] instanceof JHeapObject
                  ? (JHeapObject) entryFields[valueFldIdx]
                  : null;
          // Pairs where both key and value are not heap objects are not reported, and a single
          // missing side is passed as null.
          if (key != null || val != null) {
            boolean shouldContinue = sigBiConsumer.accept(key, val);
            if (!shouldContinue) return false;
          }
          JObject prev = entry;
          entry =
              entryFields[entryNextFldIdx] instanceof JObject
                  ? (JObject) entryFields[entryNextFldIdx]
                  : null;
          // Stop on an entry whose next points to itself
          if (entry == prev) entry = null;
        }
      }
      return true;
    }
  }
}
