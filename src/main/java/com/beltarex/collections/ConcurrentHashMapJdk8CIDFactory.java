/*
 * Reads a table-based concurrent hash map out of a heap dump, where a bucket may hold a chain of
 * plain nodes, a forwarding node leading to a second table, or a tree bin with tree nodes. The
 * constructor resolves field indexes by name and uses -1 for helper classes passed as null. The
 * inner view takes its element count from baseCount plus the counter cells and its capacity from
 * the lengths of table and nextTable, and caches both. Traversal scans table, then nextTable, then
 * marks the counter cells. scanTable follows each bucket's chain through scanNode, which recurses
 * into tree children and forwarding targets and hands back the next link through a shared holder.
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

class ConcurrentHashMapJdk8CIDFactory extends CID.Factory {
  /**
   * scanNode compares a node's class against these by identity to decide how to descend.
   */
  private final JClass forwardingNodeClazz;
  private final JClass treeNodeClazz;
  private final JClass treeBinClazz;

  private final int tableFieldIdx;
  private final int nextTableFieldIdx;
  private final int entryNextFieldIdx;
  private final int keyFieldIdx;
  private final int valFieldIdx;

  private final int forwardingNodeNextTableFieldIdx;
  private final int treeNodeLeftFieldIdx;
  private final int treeNodeRightFieldIdx;
  private final int treeBinRootFieldIdx;
  private final int treeBinFirstFieldIdx;

  private final int baseCountFieldIdx;
  private final int counterCellsFieldIdx;
  private final int counterCellValueFieldIdx;

  ConcurrentHashMapJdk8CIDFactory(
      final JClass mapClass,
      final JClass nodeClass,
      final JClass forwardingNodeClazz,
      final JClass treeNodeClazz,
      final JClass treeBinClazz,
      final JClass counterCellClass) {
    // The counter cell array class is passed only when a counter cell class exists; otherwise null
    // is passed in its place.
    super(
        mapClass,
        nodeClass,
        forwardingNodeClazz,
        treeNodeClazz,
        treeBinClazz,
        counterCellClass,
        nodeClass.heap.getArrayClassForElementClassName(nodeClass.name),
        counterCellClass != null
            ? counterCellClass.heap.getArrayClassForElementClassName(counterCellClass.name)
            : null);

    this.forwardingNodeClazz = forwardingNodeClazz;
    this.treeNodeClazz = treeNodeClazz;
    this.treeBinClazz = treeBinClazz;

    this.tableFieldIdx = mapClass.getLastDefinedFieldIdxForName("table");
    this.nextTableFieldIdx = mapClass.getLastDefinedFieldIdxForName("nextTable");
    this.entryNextFieldIdx = nodeClass.getLastDefinedFieldIdxForName("next");
    this.keyFieldIdx = nodeClass.getLastDefinedFieldIdxForName("key");
    this.valFieldIdx = nodeClass.getLastDefinedFieldIdxForName("val");

    // These indexes are -1 when their class is absent. scanNode reads them only after a node's
    // class has matched the corresponding class.
    this.forwardingNodeNextTableFieldIdx =
        forwardingNodeClazz != null
            ? forwardingNodeClazz.getLastDefinedFieldIdxForName("nextTable")
            : -1;
    this.treeNodeLeftFieldIdx =
        treeNodeClazz != null ? treeNodeClazz.getLastDefinedFieldIdxForName("left") : -1;
    this.treeNodeRightFieldIdx =
        treeNodeClazz != null ? treeNodeClazz.getLastDefinedFieldIdxForName("right") : -1;
    this.treeBinRootFieldIdx =
        treeBinClazz != null ? treeBinClazz.getLastDefinedFieldIdxForName("root") : -1;
    this.treeBinFirstFieldIdx =
        treeBinClazz != null ? treeBinClazz.getLastDefinedFieldIdxForName("first") : -1;

    this.baseCountFieldIdx = mapClass.getLastDefinedFieldIdxForName("baseCount");
    this.counterCellsFieldIdx = mapClass.getLastDefinedFieldIdxForName("counterCells");
    // This index is read only for cells found in a counterCells array.
    this.counterCellValueFieldIdx =
        counterCellClass != null ? counterCellClass.getLastDefinedFieldIdxForName("value") : -1;
  }

  @Override
  public CID newCID(JObject obj, JThing[] fields) {
    return new ConcurrentHashMapJdk8CID(obj, fields);
  }

  private class ConcurrentHashMapJdk8CID extends AbstractCID implements CID.Map {
    private int cachedNumElements = -1;
    private int cachedCapacity = -1;

    ConcurrentHashMapJdk8CID(final JObject obj, final JThing[] fields) {
      super(obj, fields, ConcurrentHashMapJdk8CIDFactory.this);
    }

    @Override
    public int numElements() {
      if (cachedNumElements >= 0)
        return cachedNumElements;

      // baseCount is a long and is truncated to int before the non-null counter cells are added;
      // for example, a baseCount of 10 with cells 3 and -1 gives 12.
      cachedNumElements = (int) ((JValue.JLong) fields[baseCountFieldIdx]).value;

      JThing cells = fields[counterCellsFieldIdx];
      if (!(cells instanceof JObjectArray))
        return cachedNumElements;

      int[] cellIds = ((JObjectArray) cells).readElements();
      ObjTable objTable = ((JObjectArray) cells).objTable;

      for (int cellId : cellIds) {
        if (cellId != 0) {
          JObject cellObj = (JObject) objTable.getObject(cellId);

          int cellValue =
              (int)
                  ((JValue.JLong) cellObj.readFields()[counterCellValueFieldIdx]).value;
          cachedNumElements += cellValue;
        }
      }

      // A negative total is clamped to 0; for example, a baseCount of 2 with a cell of -5 gives 0.
      // This also keeps the cache working, because a cached negative value would fail the >= 0
      // check and be recomputed on every call.
      if (cachedNumElements < 0)
        cachedNumElements = 0;

      return cachedNumElements;
    }

    @Override
    public int capacity() {
      if (cachedCapacity >= 0)
        return cachedCapacity;

      // During a resize both arrays count; for example, a table of 16 and a nextTable of 32 give
      // 48.
      cachedCapacity = 0;

      JThing table = fields[tableFieldIdx];
      if (table instanceof JObjectArray) {
        cachedCapacity += ((JObjectArray) table).length;
      }

      JThing nextTable = fields[nextTableFieldIdx];
      if (nextTable instanceof JObjectArray) {
        cachedCapacity += ((JObjectArray) nextTable).length;
      }

      return cachedCapacity;
    }

    @Override
    public void foreach(
        final CID.SigBiConsumer<JHeapObject> sigBiConsumer,
        final Consumer<JLazyReadObject> lazyConsumer) {
      // The size total starts from the map object's own size before the tables and cells are
      // marked.
      this.implSizeValue = this.obj.getSize();

      // Traverse main table nodes
      JThing table = fields[tableFieldIdx];
      if (table instanceof JObjectArray) {
        // A false result means the consumer stopped or a node outside the collection was reached,
        // so the rest of the scan, counter cells included, is skipped.
        if (!scanTable((JObjectArray) table, sigBiConsumer, lazyConsumer))
          return;
      }

      // Traverse nextTable
      JThing nextTable = fields[nextTableFieldIdx];
      if (nextTable instanceof JObjectArray) {
        if (!scanTable((JObjectArray) nextTable, sigBiConsumer, lazyConsumer))
          return;
      }

      // Mark counter cells as implementation
      JThing cells = fields[counterCellsFieldIdx];
      if (cells instanceof JObjectArray) {
        JObjectArray cellsArray = (JObjectArray) cells;
        // Counter cells are marked and sent to the lazy consumer only; they carry no key/value
        // pairs.
        markObjAsImplAndUpdateImplSize(cellsArray);
        lazyConsumer.accept(cellsArray);

        int[] cellIds = cellsArray.readElements();
        ObjTable objTable = cellsArray.objTable;

        for (int cellId : cellIds) {
          if (cellId != 0) {
            JObject cell = (JObject) objTable.getObject(cellId);
            markObjAsImplAndUpdateImplSize(cell);
            lazyConsumer.accept(cell);
          }
        }
      }
    }

    private boolean scanTable(
        final JObjectArray table,
        final CID.SigBiConsumer<JHeapObject> sigBiConsumer,
        final Consumer<JLazyReadObject> lazyConsumer) {
      markObjAsImplAndUpdateImplSize(table);
      lazyConsumer.accept(table);
      int[] entries = table.readElements();
      ObjTable objTable = table.objTable;

      // There is one holder per scanTable call, and scanNode writes the next link of the node it
      // was given into it.
      JObjHolder holder = new JObjHolder();

      for (int entryId : entries) {
        if (entryId == 0)
          continue;

        JObject entry = (JObject) objTable.getObject(entryId);

        // The chain walk ends when scanNode leaves the holder null, when it reaches a node already
        // flagged as visited, or when a node's next is itself.
        while (entry != null && !entry.isVisitedAsImpl()) {
          final JObject prev = entry;
          boolean shouldContinue = scanNode(entry, sigBiConsumer, lazyConsumer, holder);

          if (!shouldContinue)
            return false;
          entry = holder.jObj;
          // Stop on a node whose next points to itself
          if (entry == prev) entry = null;
        }
      }
      return true;
    }

    private boolean scanNode(
        final JObject obj,
        final CID.SigBiConsumer<JHeapObject> sigBiConsumer,
        final Consumer<JLazyReadObject> lazyConsumer,
        final JObjHolder entryNextHolder) {
      // The holder is cleared first, so both early returns leave null and end the caller's chain
      // walk.
      entryNextHolder.jObj = null;

      if (obj.isVisitedAsImpl())
        return true;

      // Returning false here ends the whole foreach, just as a stop from the consumer does.
      if (!obj.getClazz().isCollectionImpl) {
        // This is not part of collection, avoid traversing it more
        obj.setVisitedAsImpl();
        return false;
      }

      markObjAsImplAndUpdateImplSize(obj);
      lazyConsumer.accept(obj);

      JThing[] fields = obj.readFields();

      final JHeapObject key =
          fields[keyFieldIdx] instanceof JHeapObject ? (JHeapObject) fields[keyFieldIdx] : null;
      final JHeapObject val =
          fields[valFieldIdx] instanceof JHeapObject ? (JHeapObject) fields[valFieldIdx] : null;

      // The consumer is called only when at least one side is a heap object, because of the
      // short-circuit.
      if ((key != null || val != null) && !sigBiConsumer.accept(key, val))
        return false;

      JClass clazz = obj.getClazz();
      // A forwarding node leads into its nextTable, a tree node into its left and then right
      // child, and a tree bin into its root and then its first node. A node reached again by
      // another of these paths returns at once through the visited check.
      if (clazz == forwardingNodeClazz) {
        JThing nextTable = fields[forwardingNodeNextTableFieldIdx];
        if (nextTable instanceof JObjectArray) {
          if (!scanTable((JObjectArray) nextTable, sigBiConsumer, lazyConsumer))
            return false;
        }
      } else if (clazz == treeNodeClazz) {
        JThing left = fields[treeNodeLeftFieldIdx];
        if (left instanceof JObject) {
          if (!scanNode((JObject) left, sigBiConsumer, lazyConsumer, entryNextHolder))
            return false;
        }
        JThing right = fields[treeNodeRightFieldIdx];
        if (right instanceof JObject) {
          if (!scanNode((JObject) right, sigBiConsumer, lazyConsumer, entryNextHolder))
            return false;
        }
      } else if (clazz == treeBinClazz) {
        JThing root = fields[treeBinRootFieldIdx];
        if (root instanceof JObject) {
          if (!scanNode((JObject) root, sigBiConsumer, lazyConsumer, entryNextHolder))
            return false;
        }
        JThing first = fields[treeBinFirstFieldIdx];
        if (first instanceof JObject) {
          if (!scanNode((JObject) first, sigBiConsumer, lazyConsumer, entryNextHolder))
            return false;
        }
      }

      // This assignment comes after the recursive calls, which also write the holder, so on return
      // the holder holds this node's own next link rather than that of a child.
      JThing next = fields[entryNextFieldIdx];
      entryNextHolder.jObj = next instanceof JObject ? (JObject) next : null;
      return true;
    }
  }

  /**
   * This is a mutable out-parameter, needed because scanNode's boolean return is already used for
   * the stop signal.
   */
  private static class JObjHolder {
    JObject jObj;
  }
}
