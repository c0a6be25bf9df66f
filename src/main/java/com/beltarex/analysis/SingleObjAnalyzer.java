/*
 * Classifies single heap objects as the graph scanner reaches them and feeds the results into
 * HeapStats. Each analyze method adds the object's implementation-inclusive size to its class
 * statistics and records reference chains with high self memory; most also flag objects above the
 * humongous threshold. For containers and arrays it picks at most one bad-container kind with an
 * estimate of wasted bytes, records it in heapStats.badObjs and returns the size.
 * finishInitialization must supply the scanner and build the string, duplicate and direct-buffer
 * helpers before any analyze call; afterFinishingObjGraphScan passes the list and array duplicate
 * results on after the scan. Per-class counters change inside synchronized blocks on the stats
 * object, while size totals go through addAndGet.
 */
package com.beltarex.analysis;

import com.beltarex.collections.CID;
import com.beltarex.collections.CollRuntime;
import com.beltarex.dump.objects.Heap;
import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.dump.objects.JObject;
import com.beltarex.dump.objects.JObjectArray;
import com.beltarex.dump.objects.JPrimitiveArray;
import com.beltarex.dump.objects.JThing;
import com.beltarex.dump.objects.StringBuilderReader;
import com.beltarex.stats.ClassStats;
import com.beltarex.stats.HeapStats;
import com.beltarex.stats.ProblemKind.BadContainer;
import com.beltarex.support.Constants;
import com.beltarex.support.ObjTreeNode;
import com.beltarex.util.Flags;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

/**
 * Analyze individual instance of a class.
 */
class SingleObjAnalyzer {
  private final Heap heap;
  private final HeapStats heapStats;
  private final Flags flags;

  private final StringBuilderReader strbReader;

  /**
   * Set by finishInitialization, not by the constructor; used to account for backing arrays
   * claimed here.
   */
  private ObjGraphScanner objGraphScanner;
  private StringAnalyzer stringAnalyzer;
  private DupObjAnalyzer dupPrimitiveArrAnalyzer;
  /**
   * Null when heapStats.dupNonContainerObjects is null, which turns off duplicate checks for
   * ordinary instances.
   */
  private DupObjAnalyzer dupOtherObjAnalyzer;
  /**
   * Null when heapStats.dupObjectArrays is null; every use checks for that.
   */
  private DupObjArrAndListAnalyzer dupObjArrAndListAnalyzer;
  private DirectByteBufferAnalyzer directBBAnalyzer;

  SingleObjAnalyzer(Heap heap, HeapStats heapStats, Flags flags) {
    this.heap = heap;
    this.heapStats = heapStats;
    this.flags = flags;

    this.strbReader = heap.stringBuilderReader;
  }

  /**
   * Must run before any analyze method, since those methods use the helpers built here.
   */
  void finishInitialization(ObjGraphScanner objGraphScanner) {
    this.objGraphScanner = objGraphScanner;
    stringAnalyzer = new StringAnalyzer(heap, heapStats, objGraphScanner);

    // Unlike the two duplicate analyzers below, the primitive-array one is always created.
    dupPrimitiveArrAnalyzer = new DupObjAnalyzer(
        heapStats.dupPrimitiveArrays, heapStats.badObjs::recordDupPrimitiveArray);
    if (heapStats.dupNonContainerObjects != null) {
      dupOtherObjAnalyzer = new DupObjAnalyzer(
          heapStats.dupNonContainerObjects, heapStats.badObjs::recordDupNonContainerObject);
    }

    if (heapStats.dupObjectArrays != null) {
      dupObjArrAndListAnalyzer = new DupObjArrAndListAnalyzer(heapStats);
    }
    directBBAnalyzer = new DirectByteBufferAnalyzer(heap);
  }

  /**
   * Runs after the scan so the list and array duplicate analyzer can publish its totals, using
   * flags.
   */
  void afterFinishingObjGraphScan() {
    if (dupObjArrAndListAnalyzer != null) {
      dupObjArrAndListAnalyzer.updateHeapStats(flags);
    }
  }

  int analyzeOrdinaryInstance(JObject obj, ObjTreeNode node) {
    // The size of an ordinary instance is assumed to fit into an int.
    JClass objClazz = obj.getClazz();
    int objMem = (int) obj.getSize();
    objClazz.getClassStats().totalImplInclusiveSize.addAndGet(objMem);
    heapStats.badObjs.recordRefChainWithHighSelfMemory(obj, objMem, node);

    // At most one special check runs; boxed numbers and direct byte buffers never reach the
    // duplicate analyzer.
    if (objClazz.specialType == JClass.SpecialType.BOXED_NUM) {
      // Waste is the instance size plus one pointer minus boxedNumberSize(); with instanceSize 16,
      // pointerSize 4 and boxedNumberSize() 4, the result is 16.
      int wastedMem = objClazz.instanceSize + heap.pointerSize - objClazz.boxedNumberSize();
      heapStats.badObjs.recordBoxedNumberObj(obj, wastedMem, node);
    } else if (objClazz.specialType == JClass.SpecialType.DIRECT_BB) {
      long[] directBBSize = directBBAnalyzer.analyze(obj);
      // The larger of the two returned sizes is used. It is -1 only when neither exceeds -1; in
      // that case the buffer is counted with ZERO_SIZE_CAP and no bad object is recorded.
      long totalBBCap = Math.max(directBBSize[0], directBBSize[1]);
      if (totalBBCap != -1) {
        heapStats.updateDirectBBStats(directBBSize);
        heapStats.badObjs.recordDirectByteBuffer(obj, totalBBCap, node);
      } else {
        heapStats.updateDirectBBStats(DirectByteBufferAnalyzer.ZERO_SIZE_CAP);
      }
    } else if (dupOtherObjAnalyzer != null) {
      dupOtherObjAnalyzer.analyze(obj, node);
    }

    return objMem;
  }

  long analyzeString(JObject obj, ObjTreeNode node) {
    return stringAnalyzer.analyze(obj, node);
  }

  long analyzeStringBuilderOrBuffer(JObject obj, ObjTreeNode node) {
    JClass clazz = obj.getClazz();
    long instanceMem = clazz.instanceSize;
    JThing[] fields = obj.readFields();

    JPrimitiveArray backingArray = strbReader.readBackingArray(fields);
    if (backingArray != null) {
      // The array is added only when setVisitedIfNot returns true, so an array already marked
      // visited is not counted again here.
      if (backingArray.setVisitedIfNot()) {
        objGraphScanner.accountForObjMemory(
            backingArray, true, node, backingArray.getHeapGenCode());
        instanceMem += backingArray.getSize();
      }
    }

    // For StringBuffer, the toStringCache array is accounted for as well.
    if (clazz.name.equals("java.lang.StringBuffer")) {
      JPrimitiveArray cacheArr = strbReader.readToStringCacheArray(fields);
      if (cacheArr != null && cacheArr.setVisitedIfNot()) {
        objGraphScanner.accountForObjMemory(
            cacheArr, true, node, cacheArr.getHeapGenCode());
        instanceMem += cacheArr.getSize();
      }
    }
    ClassStats stats = clazz.getClassStats();
    stats.totalImplInclusiveSize.addAndGet(instanceMem);
    heapStats.badObjs.recordRefChainWithHighSelfMemory(obj, instanceMem, node);
    // The size tested includes any backing arrays claimed above; humongous counters change under
    // the stats lock.
    if (instanceMem > Constants.HUMONGOUS_OBJ_SIZE_THRESHOLD) {
      heapStats.badObjs.recordHumongousObject(obj, instanceMem, node);
      //noinspection SynchronizationOnLocalVariableOrMethodParameter
      synchronized (stats) {
        stats.numHumInstances++;
        stats.totalHumInstSize += instanceMem;
      }
    }
    return instanceMem;
  }

  long analyzeCollection(CID cid, ObjTreeNode node, int numNullElements) {
    JObject container = cid.obj();
    JClass containerClass = container.getClazz();
    long size = cid.implSize();
    heapStats.badObjs.recordRefChainWithHighSelfMemory(container, size, node);

    // List duplicate analysis needs the list's elements array; lists without one are skipped.
    if (dupObjArrAndListAnalyzer != null && cid.isList()) {
      JObjectArray elemsArr = CollRuntime.getListElementsArray(cid);
      if (elemsArr != null) {
        dupObjArrAndListAnalyzer.analyzeList(container, elemsArr, size, node);
      }
    }
    BadContainer kind = null;
    long wastedMem = 0;

    // Kinds are tested in order and the first match wins. Empty and one-element containers waste
    // their whole size, and 2 to 4 elements waste the excess over idealSmallCollectionSize.
    int nElems = cid.numElements();
    if (nElems == 0) {
      kind = BadContainer.EMPTY;
      wastedMem = size;
    } else if (nElems == 1) {
      kind = BadContainer.SINGLE_ELEM;
      wastedMem = size;
    } else if (nElems <= 4) {
      kind = BadContainer.SMALL;
      // The ideal size depends on the implementation. For the time beeing, using
      // the same criterion for all containers, i.e. minimum possible size given
      // that each collection class stores elements in one contiguous chunk of
      // memory.
      wastedMem = size - idealSmallCollectionSize(nElems, cid.isMap());
    } else {
      int capacity = cid.capacity();
      // Integer division applies: with capacity 16 and 5 elements, 16/3 is 5, so the container is
      // SPARSE and wastes 11 * pointerSize * ptrsPerSlot bytes, which is 44 with 4-byte pointers
      // and one pointer per slot.
      if (capacity > 0 && nElems <= capacity / 3) {
        kind = BadContainer.SPARSE;
        wastedMem = (long) (capacity - nElems) * heap.pointerSize * cid.ptrsPerSlot();
      }
    }
    // Lists with many null slots are flagged separately.
    if (kind == null && cid.isList() &&
        numNullElements > nElems / 4) {
      // Only lists of 5 or more elements that were not sparse can get here, since every smaller
      // count already set a kind; nElems / 4 truncates, so a 7-element list is flagged from 2
      // nulls.
      kind = BadContainer.MANY_NULLS;
      wastedMem = (long) numNullElements * heap.pointerSize * cid.ptrsPerSlot();
    }

    // Container classes must carry ClassStats.Container; any other stats type makes this cast
    // throw ClassCastException.
    ClassStats.Container stats = (ClassStats.Container) containerClass.getClassStats();

    stats.totalImplInclusiveSize.addAndGet(size);
    if (kind != null) {
      //noinspection SynchronizationOnLocalVariableOrMethodParameter
      synchronized (stats) {
        stats.numBadObjs++;
        stats.numBadObjsByKind[kind.ordinal()]++;
        stats.ovhdBadObjsByKind[kind.ordinal()] += wastedMem;
      }
      heapStats.badObjs.recordBadCollection(container, kind, wastedMem, node);
    }
    return size;
  }

  /**
   * targetObjIds holds one object id per element, with 0 meaning null; its length, not arr.length,
   * serves as the array length below.
   */
  long analyzeObjectArray(JObjectArray arr, int[] targetObjIds, ObjTreeNode node) {
    JClass containerClass = arr.getClazz();
    long size = arr.getSize();

    ClassStats stats = containerClass.getClassStats();
    heapStats.badObjs.recordRefChainWithHighSelfMemory(arr, size, node);
    if (size > Constants.HUMONGOUS_OBJ_SIZE_THRESHOLD) {
      heapStats.badObjs.recordHumongousObject(arr, size, node);
      //noinspection SynchronizationOnLocalVariableOrMethodParameter
      synchronized (stats) {
        stats.numHumInstances++;
        stats.totalHumInstSize += size;
      }
    }
    // Arrays whose class is not a true object array get only size, high-memory and humongous
    // accounting.
    if (!containerClass.isTrueObjArray()) {
      stats.totalImplInclusiveSize.addAndGet(size);
      return size;
    }

    if (dupObjArrAndListAnalyzer != null) {
      dupObjArrAndListAnalyzer.analyzeArray(arr, node);
    }
    BadContainer kind = null;
    long wastedMem = 0;

    int arrLen = targetObjIds.length;
    if (arrLen == 0) {
      kind = BadContainer.LEN_ZERO;
      wastedMem = size;
    } else if (arrLen == 1) {
      kind = BadContainer.LEN_ONE;
      wastedMem = size;
    } else {
      int nNonNullElems = 0;
      for (int targetId : targetObjIds) {
        if (targetId != 0) {
          nNonNullElems++;
        }
      }
      if (nNonNullElems == 0) {
        kind = BadContainer.EMPTY;
        wastedMem = size;
      } else if (nNonNullElems == 1) {
        kind = BadContainer.SINGLE_ELEM;
        wastedMem = size;
      } else if (arrLen - nNonNullElems > (flags.minSparseZeroesPercentage / 100.0) * arrLen) {
        kind = BadContainer.SPARSE;
        wastedMem = (arrLen - nNonNullElems) * heap.pointerSize;
      }
    }
    // The array is marked bad only when a positive waste was computed.
    if (wastedMem > 0) {
      arr.setBadArray();
    }
    ClassStats.Container classStats = (ClassStats.Container) stats;
    classStats.totalImplInclusiveSize.addAndGet(size);
    if (kind != null) {
      //noinspection SynchronizationOnLocalVariableOrMethodParameter
      synchronized (classStats) {
        classStats.numBadObjs++;
        classStats.numBadObjsByKind[kind.ordinal()]++;
        classStats.ovhdBadObjsByKind[kind.ordinal()] += wastedMem;
      }
      heapStats.badObjs.recordBadObjArray(arr, kind, wastedMem, node);
    }
    return size;
  }

  long analyzePrimitiveArray(JPrimitiveArray arr, ObjTreeNode node) {
    JClass containerClass = arr.getClazz();
    long size = arr.getSize();

    ClassStats.Container stats = (ClassStats.Container) containerClass.getClassStats();
    // High self-memory chains are recorded only for classes whose gatherMemInfo is positive.
    if (stats.gatherMemInfo > 0) {
      heapStats.badObjs.recordRefChainWithHighSelfMemory(arr, size, node);
    }
    dupPrimitiveArrAnalyzer.analyze(arr, node);

    if (size > Constants.HUMONGOUS_OBJ_SIZE_THRESHOLD) {
      heapStats.badObjs.recordHumongousObject(arr, size, node);
      //noinspection SynchronizationOnLocalVariableOrMethodParameter
      synchronized (stats) {
        stats.numHumInstances++;
        stats.totalHumInstSize += size;
      }
    }
    BadContainer kind = null;
    long wastedMem = 0;

    int arrLen = arr.length;
    if (arrLen == 0) {
      kind = BadContainer.LEN_ZERO;
      wastedMem = size;
    } else if (arrLen == 1) {
      kind = BadContainer.LEN_ONE;
      wastedMem = size;
    } else {
      // getNumZeroes returns three counts, each tested in order against its own percentage flag:
      // entry 0 decides EMPTY and TRAIL_ZEROES, entry 1 decides SPARSE and entry 2 decides
      // ZERO_HIGH_BITS.
      int[] nNonTrivialZeroElems = arr.getNumZeroes();
      if (nNonTrivialZeroElems[0] == arrLen) {
        kind = BadContainer.EMPTY;
        wastedMem = size;
      } else if (nNonTrivialZeroElems[0] > (flags.minTrailingZeroesPercentage / 100.0) * arrLen) {
        kind = BadContainer.TRAIL_ZEROES;
        wastedMem = nNonTrivialZeroElems[0] * arr.getClazz().primitiveElementSize;
      } else if (nNonTrivialZeroElems[1] > (flags.minSparseZeroesPercentage / 100.0) * arrLen) {
        kind = BadContainer.SPARSE;
        wastedMem = nNonTrivialZeroElems[1] * arr.getClazz().primitiveElementSize;
      } else if (nNonTrivialZeroElems[2] > (flags.minUnusedHiBitsPercentage / 100.0) * arrLen) {
        kind = BadContainer.ZERO_HIGH_BITS;

        // Half of each affected element counts as wasted, so 100 such elements of 8 bytes give 400
        // bytes.
        wastedMem = (nNonTrivialZeroElems[2] * arr.getClazz().primitiveElementSize) / 2;
      }
    }
    if (wastedMem > 0) {
      arr.setBadArray();
    }

    stats.totalImplInclusiveSize.addAndGet(size);
    if (kind != null) {
      //noinspection SynchronizationOnLocalVariableOrMethodParameter
      synchronized (stats) {
        stats.numBadObjs++;
        stats.numBadObjsByKind[kind.ordinal()]++;
        stats.ovhdBadObjsByKind[kind.ordinal()] += wastedMem;
      }
      heapStats.badObjs.recordBadPrimitiveArray(arr, kind, wastedMem, node);
    }
    return size;
  }

  void checkWeakHashMapForValToKeyRefs(JObject weakHM,
      IntArrayList keyObjList, IntArrayList valObjList, ObjTreeNode node) {
    // Finds values that are keys themselves or directly reference a key.
    // Up to 3 samples are kept as (key, value, field index) triples.
    IntSet keyObjSet = new IntOpenHashSet(keyObjList);

    // numValKeyRefs keeps counting past 3 although only three triples are stored; samples stays
    // null until the first match.
    int numValKeyRefs = 0;
    int[] samples = null;
    long minClusterOverhead = 0;
    for (int valObjIdx : valObjList) {
      if (valObjIdx != 0) {
        if (keyObjSet.contains(valObjIdx)) {
          if (samples == null) {
            samples = new int[9];
          }
          if (numValKeyRefs < 3) {
            samples[numValKeyRefs * 3] = valObjIdx;
            samples[numValKeyRefs * 3 + 1] = valObjIdx;
            samples[numValKeyRefs * 3 + 2] = -1;
          }
          numValKeyRefs++;
          // A value that is itself a key adds twice its own size and is not scanned further.
          minClusterOverhead +=
              2 * heap.getObjectForObjTableIdx(valObjIdx).getSize();
          continue;
        }
        JLazyReadObject obj = heap.getObjectForObjTableIdx(valObjIdx);
        // Values of the weak-reference-or-collection special type are not scanned for references.
        if (obj.getClazz().specialType == JClass.SpecialType.WEAK_REF_OR_COLL) {
          continue;
        }
        // Reference fields of plain objects and elements of object arrays are scanned; any other
        // kind of value leaves refFields null and is skipped.
        int[] refFields = null;
        if (obj instanceof JObject) {
          refFields = ((JObject) obj).readRefFields();
        } else if (obj instanceof JObjectArray) {
          refFields = ((JObjectArray) obj).readElements();
        }
        if (refFields != null) {
          for (int refFieldIdx = 0; refFieldIdx < refFields.length; refFieldIdx++) {
            int fieldObjIdx = refFields[refFieldIdx];
            // Each field holding a key counts on its own, so one value can add several references.
            // Each adds the value's size plus the key's size, and its triple stores the key, the
            // value and the field index.
            if (keyObjSet.contains(fieldObjIdx)) {
              if (samples == null) {
                samples = new int[9];
              }
              if (numValKeyRefs < 3) {
                samples[numValKeyRefs * 3] = fieldObjIdx;
                samples[numValKeyRefs * 3 + 1] = valObjIdx;
                samples[numValKeyRefs * 3 + 2] = refFieldIdx;
              }
              numValKeyRefs++;
              minClusterOverhead += obj.getSize() +
                  heap.getObjectForObjTableIdx(fieldObjIdx).getSize();
            }
          }
        }
      }
    }
    // Nothing is recorded for maps without value-to-key references.
    if (numValKeyRefs > 0) {
      heapStats.updateBadWeakHMStats(numValKeyRefs, minClusterOverhead);
      heapStats.badObjs.recordWeakHashMapWithBackRefs(
          weakHM, numValKeyRefs, samples, minClusterOverhead, node);
    }
  }

  // The ideal size depends on the implementation. For the time being,
  // using the same criterion for all containers, i.e. minimum possible
  // size given that each collection class stores elements in one
  // contiguous chunk of memory.
  private long idealSmallCollectionSize(int nElems, boolean isMap) {
    //noinspection PointlessArithmeticExpression
    return Heap.getAlignedObjectSize(heap.pointerSize, heap.objAlignment) +
           Heap.getAlignedObjectSize(heap.pointerSize * nElems * (isMap ? 2 : 1), heap.objAlignment);
  }
}
