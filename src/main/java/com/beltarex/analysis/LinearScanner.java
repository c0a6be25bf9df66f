package com.beltarex.analysis;

import com.beltarex.dump.objects.Heap;
import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.dump.objects.JObject;
import com.beltarex.dump.objects.JPrimitiveArray;
import com.beltarex.dump.objects.ObjIteratorByIdx;
import com.beltarex.stats.ClassStats;
import com.beltarex.stats.DupObjStats;
import com.beltarex.stats.HeapStats;
import com.beltarex.util.Flags;
import com.beltarex.util.MiscUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Iterates over all heap objects (linear scan) and gather different stats
 */
class LinearScanner {
  private final Heap heap;
  /** Collected statistics */
  private final HeapStats hs;
  /** User flags that affect what statistics we collect */
  private final Flags flags;
  /**
   * This array contains instances of NonArrObjDupFinder. It is used for finding duplicate objects
   * that are not arrays or containers
   */
  private NonArrObjDupFinder[] nonArrObjDupFinders;
  /**
   * This array contains instances of ArrObjDupFinder - for array of objects
   */
  private ArrObjDupFinder[] arrObjDupFinders;
  /** List of any exceptions (each collector thread adds its exception to this list) */
  private final ArrayList<Throwable> linearScanExceptions = new ArrayList<>();
  private final long totalNumObjects;
  /**
   * Progress counters read by getProgressPercentage(). Pass 1, pass 2 and the pass-4 threads each
   * have their own counter, and all pass-3 threads add to curObjIdx3.
   */
  private long curObjIdx1, curObjIdx2, curObjIdx3, curObjIdx4;

  LinearScanner(Heap heap, HeapStats hs, Flags flags)
  {
    this.heap = heap;
    this.hs = hs;
    this.flags = flags;
    this.totalNumObjects = heap.totalNumObjects;
  }

  /**
   * Scans the entire heap linearly (collecting all flat statistics excluding memory attribution).
   * Fills in hs (HeapStats)
   */
  void gatherFlatStatsAndDetectDuplicates()
  {
    hs.pointerSize = heap.pointerSize;
    hs.objHeaderSize = heap.objHeaderSize;
    hs.objAlignment = heap.objAlignment;

    hs.numInstances = heap.numInstances;
    hs.numPrimitiveArrays = heap.numPrimitveArrays;
    hs.numObjArrays = heap.numObjArrays;
    // Summed before pass 2 starts, because pass 2 adds array sizes into these same per-class
    // totalShallowInstanceSize counters.
    for (JClass jc : heap.classes) {
      hs.totalInstSize += jc.getClassStats().totalShallowInstanceSize;
    }

    // Shared by both primitive-array detectors, whose results are merged into one DupObjStats
    // after all passes are joined.
    AtomicInteger currentId = new AtomicInteger(1);
    DupPrimitiveArrayFinder dupAllPrimArrDetector = new DupPrimitiveArrayFinder(heap, currentId);
    DupPrimitiveArrayFinder dupCharArrDetector = new DupPrimitiveArrayFinder(heap, currentId);
    long start = System.currentTimeMillis();
    Thread t1 = new Thread("Linear scan pass 1") {
      @Override
      public void run()
      {
        try {
          DupStringFinder dupStringFinder = new DupStringFinder(hs);
          // Iterate over all *instances* (not arrays). Detect duplicate strings.
          ObjIteratorByIdx it = heap.allInstancesAsIndices();
          // This instance loop has to finish before the char[] loop below, so every
          // StringBuilder/StringBuffer backing array is marked before char[] arrays are checked.
          // That is why both loops run in one thread.
          while (it.hasNext()) {
            int objIdx = it.nextObjIdx();
            JClass clazz = heap.getClassOfObjectAtObjTableIdx(objIdx);
            if (clazz.specialType == JClass.SpecialType.STRING) {
              JObject str = (JObject) heap.getObjectForObjTableIdx(objIdx);
              dupStringFinder.add(str);
              curObjIdx1 ++;
            } else if (clazz.specialType == JClass.SpecialType.STRING_BUILDER_OR_BUFFER) {
              // Mark the backing arrays so that the char[] scan below skips them
              JObject stringBuilderObj = (JObject) heap.getObjectForObjTableIdx(objIdx);

              JPrimitiveArray backingArr = heap.stringBuilderReader.readBackingArray(stringBuilderObj);
              if (backingArr != null) backingArr.setVisitedAsImpl();
              curObjIdx1 ++;
            }
          }
          // hs is written by several scan threads, so every write to it takes this lock.
          synchronized (hs) {
            hs.dupStrings = dupStringFinder.dupStrings();
          }

          // Iterate over all arrays looking for char[]
          it = heap.allArraysAsIndices();
          while (it.hasNext()) {
            int objIdx = it.nextObjIdx();
            JClass clazz = heap.getClassOfObjectAtObjTableIdx(objIdx);
            // Only char[] is handled here. Pass 2 skips CHAR_ARRAY, so the two detectors never see
            // the same array.
            if (clazz.specialType == JClass.SpecialType.CHAR_ARRAY) {
              JLazyReadObject jRo = heap.getObjectForObjTableIdx(objIdx);
              // Skip the backing arrays marked as "impl" above
              if (!jRo.isVisitedAsImpl()) {
                dupCharArrDetector.add((JPrimitiveArray) jRo);
                curObjIdx1 ++;
              }
            }
          }
        } catch (Throwable t) {
          // Failures are collected rather than rethrown, so other passes keep running. They are
          // reported together after all joins.
          addLinearScanException(t);
        }
      }
    };
    t1.start();

    Thread t2 = new Thread("Linear scan pass 2") {
      @Override
      public void run()
      {
        try {
          // Collect flat statistics from all *arrays*. Detect duplicate primitive arrays other
          // than char[]
          long totalObjArrSize = 0;
          long totalPrimitiveArrSize = 0;
          ObjIteratorByIdx it = heap.allArraysAsIndices();
          while (it.hasNext()) {
            int objIdx = it.nextObjIdx();
            JLazyReadObject jRo = heap.getObjectForObjTableIdx(objIdx);
            JClass clazz = jRo.getClazz();
            long objSize = jRo.getSize();
            // Only this thread adds array sizes to class stats. markClassesToGatherMemoryInfo()
            // reads them after the join.
            clazz.getClassStats().totalShallowInstanceSize += objSize;
            if (jRo instanceof JPrimitiveArray) {
              totalPrimitiveArrSize += objSize;
              if (clazz.specialType != JClass.SpecialType.CHAR_ARRAY) {
                dupAllPrimArrDetector.add((JPrimitiveArray) jRo);
                curObjIdx2 ++;
              }
            } else {
              // True object array
              totalObjArrSize += objSize;
              curObjIdx2 ++;
            }
          }

          synchronized (hs) {
             hs.totalObjArrSize += totalObjArrSize;
             hs.totalPrimitiveArrSize += totalPrimitiveArrSize;
          }
        } catch (Throwable t) {
          addLinearScanException(t);
        }
      }
    };
    t2.start();

    // One thread per finder. Each thread walks all instances but only handles the classes its
    // finder accepts in shouldBeCheckedByThis().
    class DupNonArrObjFinderThread extends Thread {
      NonArrObjDupFinder dupObjFinder;

      DupNonArrObjFinderThread(NonArrObjDupFinder dupObjFinder, int i)
      {
        super("Linear scan pass 3 " + i);
        this.dupObjFinder = dupObjFinder;
      }

      @Override
      public void run()
      {
        try {
          // Iterate over all instances looking for non-array objects to detect "dup" objects
          ObjIteratorByIdx it = heap.allInstancesAsIndices();
          while (it.hasNext()) {
            int objIdx = it.nextObjIdx();
            JClass clazz = heap.getClassOfObjectAtObjTableIdx(objIdx);
            if (dupObjFinder.shouldBeCheckedByThis(clazz)) {
              curObjIdx3 ++;
              JLazyReadObject jRo = heap.getObjectForObjTableIdx(objIdx);
              dupObjFinder.add(jRo);
            }
          }
        } catch (Throwable t) {
          addLinearScanException(t);
        }
      }
    }

    // May be empty, in which case no pass-3 threads are started and the join loop below does
    // nothing.
    nonArrObjDupFinders = NonArrObjDupFinder.createIfNeeded(hs, flags);
    Thread[] t3 = new Thread[nonArrObjDupFinders.length];
    for (int i = 0; i < nonArrObjDupFinders.length; i ++) {
      t3[i] = new DupNonArrObjFinderThread(nonArrObjDupFinders[i], i);
      t3[i].start();
    }

    class DupArrObjFinderThread extends Thread {
      ArrObjDupFinder dupObjFinder;

      DupArrObjFinderThread(ArrObjDupFinder dupObjFinder, int i)
      {
        super("Linear scan pass 4 " + i);
        this.dupObjFinder = dupObjFinder;
      }

      @Override
      public void run()
      {
        try {
          // Iterate over all arrays looking for object arrays to detect "dup" arrays
          ObjIteratorByIdx it = heap.allArraysAsIndices();
          while (it.hasNext()) {
            int objIdx = it.nextObjIdx();
            JClass clazz = heap.getClassOfObjectAtObjTableIdx(objIdx);
            if (clazz.isTrueObjArray() && dupObjFinder.shouldBeCheckedByThis(clazz)) {
              curObjIdx4 ++;
              JLazyReadObject jRo = heap.getObjectForObjTableIdx(objIdx);
              dupObjFinder.add(jRo);
            }
          }
        } catch (Throwable t) {
          addLinearScanException(t);
        }
      }
    }

    arrObjDupFinders = ArrObjDupFinder.createIfNeeded(hs, flags);
    Thread[] t4 = new Thread[arrObjDupFinders.length];
    for (int i = 0; i < arrObjDupFinders.length; i ++) {
      t4[i] = new DupArrObjFinderThread(arrObjDupFinders[i], i);
      t4[i].start();
    }

    try {
      t1.join();
      t2.join();
      for (Thread t : t3) {
        t.join();
      }
      for (Thread t : t4) {
        t.join();
      }
    } catch (InterruptedException e) {
      // No fancy handling
    }

    // Locks this, as addLinearScanException() does, so the list is read under the same lock it is
    // written under. All failures are attached as suppressed exceptions to one RuntimeException.
    synchronized (this) {
      if (!linearScanExceptions.isEmpty()) {
        RuntimeException re = new RuntimeException("Exception thrown during first heap scan pass");
        for (Throwable t : linearScanExceptions) {
          re.addSuppressed(t);
        }
        throw re;
      }
    }
    // Both detectors were filled by passes 1 and 2, so this merge can only run after the joins.
    DupObjStats dupObjStats = dupAllPrimArrDetector.dupArrays(dupCharArrDetector);

    synchronized (hs) {
      hs.dupPrimitiveArrays = dupObjStats;
      hs.dupNonContainerObjects = DupObjFinder.sumOfDupObjects(nonArrObjDupFinders);
      hs.dupObjectArrays = DupObjFinder.sumOfDupObjects(arrObjDupFinders);
    }
    // Must follow the scan: the threshold test uses totalShallowInstanceSize, which includes array
    // sizes added in pass 2.
    markClassesToGatherMemoryInfo();
    // Integer division truncates, so 2500 ms prints as 2 sec.
    MiscUtils.debug("Linear scan time: " + (System.currentTimeMillis() - start)/1000 + " sec");
  }

  /**
   * See which classes should be marked for further attribution of memory: big enough classes,
   * containers and string-related classes get 1, user-specified extra classes get 2.
   */
  private void markClassesToGatherMemoryInfo()
  {
    long totalHeapUsed = hs.totalUsedHeapSize();
    // One tenth of the minimum reported class size. For example, a minimum of 1,000,000 bytes
    // gives a threshold of 100,000.
    long threshold =  flags.getMinReportedSizeForClass(totalHeapUsed) / 10;
    for (JClass jc : hs.heap.classes) {
      ClassStats stats = jc.getClassStats();
      // The first rule wins. A user-specified extra class always gets 2, so that it is listed
      // whatever its size.
      if (flags.isUserSpecifiedExtraClass(jc.name)) {
        stats.gatherMemInfo = 2;
      } else if (stats.totalShallowInstanceSize >= threshold ||
          jc.isContainer ||
          jc.specialType == JClass.SpecialType.STRING ||
          jc.specialType == JClass.SpecialType.STRING_BUILDER_OR_BUFFER) {
        stats.gatherMemInfo = 1;
      }
    }
  }

  private synchronized void addLinearScanException(Throwable e)
  {
    linearScanExceptions.add(e);
  }

  /**
   * @return Linear scan completion percentage
   */
  public int getProgressPercentage()
  {
    synchronized (this) {
      // Sum of all pass counters as a share of totalNumObjects. For example, 500 handled of 2000
      // gives 25.
      return (int) ((curObjIdx1 + curObjIdx2 + curObjIdx3 + curObjIdx4) * 100 / totalNumObjects);
    }
  }
}
