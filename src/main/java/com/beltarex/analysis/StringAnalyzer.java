/*
 * Measures java.lang.String instances and reports copies that have duplicate values. The
 * constructor indexes heapStats.dupStrings by internal id once. analyze then sizes a string as the
 * instance plus its backing array when this call claims that array, adds the size to String's
 * class totals and flags humongous strings. For a string whose internal id is in the index, it
 * also records a duplicate with the overhead returned for that copy.
 */
package com.beltarex.analysis;

import com.beltarex.dump.objects.Heap;
import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JObject;
import com.beltarex.dump.objects.JPrimitiveArray;
import com.beltarex.dump.objects.StringReader;
import com.beltarex.stats.ClassStats;
import com.beltarex.stats.DupObject;
import com.beltarex.stats.DupStringStats;
import com.beltarex.stats.HeapStats;
import com.beltarex.support.Constants;
import com.beltarex.support.ObjTreeNode;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

class StringAnalyzer {
  private final ObjGraphScanner objGraphScanner;
  private final HeapStats heapStats;
  /**
   * Sized by the number of unique duplicate values, with one entry per DupObject.String.
   */
  private final Int2ObjectOpenHashMap<DupObject.String> internalIdToDupString;
  private final StringReader stringReader;
  private final int stringInstanceSize;
  private final JClass stringClass;
  private final ClassStats stringClazzStats;

  StringAnalyzer(Heap heap, HeapStats heapStats, ObjGraphScanner objGraphScanner) {
    this.heapStats = heapStats;
    this.objGraphScanner = objGraphScanner;

    DupStringStats dupStrings = heapStats.dupStrings;

    // Duplicate strings are indexed by their internal id
    internalIdToDupString = new Int2ObjectOpenHashMap<>(dupStrings.nUniqueDupStringValues());
    for (DupObject.String dupStr : dupStrings.dupStrings) {
      internalIdToDupString.put(dupStr.internalId, dupStr);
    }
    this.stringReader = heap.stringReader;
    this.stringClass = heap.javaLangStringClass;
    this.stringInstanceSize = this.stringClass.instanceSize;
    this.stringClazzStats = this.stringClass.getClassStats();
  }

  long analyze(JObject stringObj, ObjTreeNode node) {
    long objMem = stringInstanceSize;
    // True only when this call marked the backing array visited; it is passed on with the
    // duplicate record.
    boolean usesCustomBacking = false;

    JPrimitiveArray backingArr = stringReader.readBackingArray(stringObj);
    if (backingArr != null) {
      // Only a call for which setVisitedIfNot returns true adds the array's size, so an array
      // already marked visited is not counted again.
      if (backingArr.setVisitedIfNot()) {
        objGraphScanner.accountForObjMemory(
            backingArr, true, node, backingArr.getHeapGenCode());
        objMem += backingArr.getSize();
        usesCustomBacking = true;
      }
    }
    heapStats.badObjs.recordRefChainWithHighSelfMemory(stringObj, objMem, node);
    stringClazzStats.totalImplInclusiveSize.addAndGet(objMem);

    if (objMem > Constants.HUMONGOUS_OBJ_SIZE_THRESHOLD) {
      heapStats.badObjs.recordHumongousObject(stringObj, objMem, node);
      synchronized (stringClazzStats) {
        stringClazzStats.numHumInstances++;
        stringClazzStats.totalHumInstSize += objMem;
      }
    }

    DupObject.String dupString = internalIdToDupString.get(stringObj.getInternalId());
    if (dupString == null) {
      return objMem; // not a duplicate string.
    }
    long duplicatedByteCount;
    // The entry is locked because every string with the same value resolves to this same shared
    // object.
    synchronized (dupString) {
      duplicatedByteCount = dupString.getOvhdForNextCopy();
    }
    heapStats.badObjs.recordDupString(
        dupString.objIdxInObjTable, duplicatedByteCount, usesCustomBacking, node);
    return objMem;
  }
}
