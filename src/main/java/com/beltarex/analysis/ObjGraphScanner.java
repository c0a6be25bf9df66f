/*
 * Walks a heap dump's object graph breadth first, one depth level at a time, with a pool of worker
 * threads, and records each reached object's shallow size per class, per heap generation and per
 * node of an aggregated reference tree. scanObjGraph drives a live-object phase and then a garbage
 * phase through GCRootSelector, which receives this scanner and the shared object counter, and
 * afterwards runs retained-memory and long-reference-chain analysis over the collected roots. Each
 * call to scanObjects runs one pass: threads take entries from the shared current frontier, mark
 * objects visited, and queue unvisited referents in thread-local lists. When every thread has run
 * out of work, the last one to arrive merges those lists into the next frontier and swaps it in.
 * Collection implementations, weak references and cleaners found on a primary pass are deferred to
 * a secondary frontier instead of being expanded.
 */
package com.beltarex.analysis;

import com.beltarex.collections.CID;
import com.beltarex.collections.CollDescriptors;
import com.beltarex.dump.objects.FinalizerHandler;
import com.beltarex.dump.objects.Heap;
import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.dump.objects.JObject;
import com.beltarex.dump.objects.JObjectArray;
import com.beltarex.dump.objects.JPrimitiveArray;
import com.beltarex.dump.objects.JThing;
import com.beltarex.dump.objects.ObjTable;
import com.beltarex.stats.ClassStats;
import com.beltarex.stats.HeapStats;
import com.beltarex.support.ChunkedArrayList;
import com.beltarex.support.Constants;
import com.beltarex.support.ObjTreeNode;
import com.beltarex.util.Flags;
import com.beltarex.util.MiscUtils;
import com.beltarex.util.MutableInteger;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

class ObjGraphScanner {
  // Final fields

  private final Heap heap;
  private final HeapStats heapStats;
  private final ObjTable objTable;
  private final CollDescriptors collDescriptors;
  /**
   * Per-object analysis helper; each of its analyze methods returns extra retained memory, which
   * the scan loop adds to the leaf tree node for the object's class.
   */
  private final SingleObjAnalyzer objAnalyzer;
  /**
   * Denominator for getProgressPercentage.
   */
  private final long totalNumObjects;

  // Non-final fields

  private ChunkedArrayList<FrontierEntry> curFrontier;
  private ChunkedArrayList<FrontierEntry> nextFrontier;
  private ChunkedArrayList<FrontierEntry> secondaryFrontier;
  private Iterator<FrontierEntry> curFrontierIter;

  /**
   * Used both as the number of threads started per pass and as the waiting count that signals the
   * end of a depth level, so the two must stay equal.
   */
  private final int nScanThreads;
  private final Object curFrontierLock = new Object();
  private final Object nextFrontierLock = new Object();

  /**
   * Set once the last waiting thread finds an empty next frontier; every thread then leaves
   * getNextFrontierEntry with null.
   */
  private volatile boolean treeScannedFully;
  /**
   * Guarded by curFrontierLock; counts threads that found the current frontier exhausted.
   */
  private int nThreadsWaitingForNewFrontier;

  /**
   * Chooses live or garbage columns in accountForObjMemory; scanObjGraph clears it before the
   * garbage pass starts its threads, and starting a thread makes the write visible to it.
   */
  private boolean processingLiveObjs = true;

  /**
   * Both counters keep growing across every pass and are never reset, so they hold running totals
   * for live and garbage objects together.
   */
  private AtomicLong curObjIdx = new AtomicLong(0);
  private AtomicLong curUsedMemory = new AtomicLong(0);

  /**
   * Number of frontiers installed in the current pass; its parity picks the sort direction for the
   * next level.
   */
  private volatile int curFrontierDepth;

  /**
   * Classes whose instances a primary pass defers to the secondary frontier, together with any
   * class flagged isCollectionImpl.
   */
  private static final EnumSet<JClass.SpecialType> SECONDARY_SCAN_CLASSES = EnumSet.of(
      JClass.SpecialType.WEAK_REF_OR_COLL,
      JClass.SpecialType.SUN_MISC_CLEANER,
      JClass.SpecialType.JDK_INTERNAL_REF_CLEANER
  );

  /**
   * Guarded by this object's monitor, which addObjGraphScanException and scanObjects both take.
   */
  private final ArrayList<Throwable> objGraphScanExceptions = new ArrayList<>();

  ObjGraphScanner(final Heap heap, final HeapStats heapStats, final Flags flags) {
    this.heap = heap;
    this.heapStats = heapStats;
    this.objTable = heap.objTable;
    this.collDescriptors = heapStats.collDescriptors;
    objAnalyzer = new SingleObjAnalyzer(heap, heapStats, flags);
    objAnalyzer.finishInitialization(this);
    totalNumObjects = heap.totalNumObjects;
    // A positive flag value is used as is; otherwise the count comes from the CPU count, adjusted
    // for the dump file size relative to its cache size.
    int nTmpScanThreads = flags.maxObjGraphScanThreads;
    if (nTmpScanThreads <= 0) {
      final int optNumThreadsBasedOnNumCPUs = MiscUtils.getOptNumThreadsBasedOnNumCPUs();
      nTmpScanThreads = MiscUtils.adjustNumScanThreadsForHprofCacheSize(optNumThreadsBasedOnNumCPUs,
          heap.getHprofFileSize(), heap.getHprofFileCacheSize());
    }
    nScanThreads = nTmpScanThreads;
    MiscUtils.debug("Obj graph scanner: nScanThreads = " + nScanThreads);
  }

  /**
   * The order matters: live objects are counted first and their totals copied out before the
   * garbage phase adds to the same counters, and processingLiveObjs is cleared before garbage
   * scanning so class stats land in the garbage columns.
   */
  public void scanObjGraph() {
    final long t1 = System.currentTimeMillis();

    GCRootSelector gcRootSelector = new GCRootSelector(heap, this, curObjIdx);
    gcRootSelector.scanLiveObjects();
    // Snapshot taken here because curObjIdx and curUsedMemory keep accumulating during the garbage
    // scan.
    heapStats.numLiveObjs = curObjIdx.get();
    heapStats.totalLiveObjSize = curUsedMemory.get();

    System.err.println("\nFinished with live objects, now processing garbage...");

    processingLiveObjs = false;
    gcRootSelector.scanGarbageObjects();
    // Only prints warnings; a mismatch does not stop the analysis.
    verifyObjAccountingConsistency();

    System.err.println("\nAnalyzing reference chains...");

    ArrayList gcRoots = gcRootSelector.getAllAggrRoots();
    int maxDepth = new RetainedMemAnalyzer(heapStats, gcRoots).analyze();
    heapStats.maxObjTreeDepth = maxDepth;
    // Long-chain analysis runs only when the deepest reference tree exceeds the threshold.
    if (maxDepth > Constants.REF_CHAIN_LEN_THRESHOLD) {
      new LongRefChainAnalyzer(heapStats).analyze();
    }

    objAnalyzer.afterFinishingObjGraphScan();

    final long t2 = System.currentTimeMillis();
    MiscUtils.debug("Obj graph scan time: " + (t2 - t1) / 1000 + " sec");
  }

  /**
   * One worker of a pass; scanningPrimaryFrontier decides whether collection and reference-like
   * objects are deferred or expanded.
   */
  private class ScanThread extends Thread {
    private final boolean scanningPrimaryFrontier;

    ScanThread(final boolean scanningPrimaryFrontier) {
      this.scanningPrimaryFrontier = scanningPrimaryFrontier;
    }

    @Override
    public void run() {
      try {
        doRun();
      } catch (Throwable e) {
        // The error is stored instead of propagating, and scanObjects throws all collected errors
        // together after joining the threads.
        addObjGraphScanException(e);
      }
    }

    /**
     * Keeps pulling objects from the current entry until done(), then asks getNextFrontierEntry
     * for another, and ends when that returns null at the end of the pass.
     */
    private void doRun() {
      // Children found by this thread for the next depth level; getNextFrontierEntry flushes it
      // into the global next frontier whenever this thread runs out of work.
      final ChunkedArrayList<FrontierEntry> localFrontier = new ChunkedArrayList<>(); // Local next frontier
      FrontierEntry curFrontierEntry = getNextFrontierEntry(localFrontier);
      ObjTreeNode curAggrParent = curFrontierEntry != null ? curFrontierEntry.aggrParent : null;

      while (curFrontierEntry != null) {
        // An entry may stand for one object index or for several, so next is called repeatedly
        // until done() reports the entry exhausted; a null result is still followed by that done()
        // check.
        final JLazyReadObject curObj = curFrontierEntry.next(heap);
        final JClass objClazz = curObj != null ? curObj.getClazz() : null;

        if (curObj == null) {
          // Nothing to scan, but the entry is still checked for done() below, so the scan moves on
        } else if (scanningPrimaryFrontier && (objClazz.isCollectionImpl ||
            SECONDARY_SCAN_CLASSES.contains(objClazz.specialType))) {
          // On the primary pass these objects are deferred without being marked visited. The
          // secondary pass then still sees them as unvisited. If they were marked here, they would
          // never be scanned.
          // Let the second pass take care of these
          addToSecondaryFrontier(curObj, curAggrParent);
        } else if (curObj.setVisitedIfNot()) {
          final byte heapGenCode = curObj.getHeapGenCode();

          // The shallow size goes to the parent node, while analyzer-reported extra memory goes to
          // the leaf child for the object's class.
          accountForObjMemory(curObj, false, curAggrParent, heapGenCode);
          final ObjTreeNode curAggrObjTreeNode = curAggrParent.getLeafChild(objClazz);

          long addedRetainedMem = 0;
          if (objClazz.specialType == JClass.SpecialType.STRING) {
            addedRetainedMem += objAnalyzer.analyzeString((JObject) curObj, curAggrParent);
            curAggrObjTreeNode.incrementMemAndDirectObjCount(addedRetainedMem, heapGenCode);
          } else if (objClazz.specialType == JClass.SpecialType.STRING_BUILDER_OR_BUFFER) {
            addedRetainedMem += objAnalyzer.analyzeStringBuilderOrBuffer((JObject) curObj, curAggrParent);
            curAggrObjTreeNode.incrementMemAndDirectObjCount(addedRetainedMem, heapGenCode);
          } else if (curObj instanceof JObject) { // An instance
            final JObject curObjInst = (JObject) curObj;
            if (objClazz.isContainer) {
              final JThing[] curObjFields = curObjInst.readFields();
              final CID collInstanceDesc = collDescriptors.getCollInstanceDesc(curObjInst, curObjFields);

              // Elements are queued for the next level; the nulls counted along the way are passed
              // to the analyzer with the collection descriptor.
              final int nNullCollElems = addCollectionElementsToNextFrontier(collInstanceDesc, curAggrParent, localFrontier);
              addedRetainedMem += objAnalyzer.analyzeCollection(collInstanceDesc, curAggrParent, nNullCollElems);
              curAggrObjTreeNode.incrementMemAndDirectObjCount(addedRetainedMem, heapGenCode);

              // Collection implementation classes (a.k.a "container classes") have a useful referenced object
              // stored in one of their fields
              final JObject wrappedCollObj = collInstanceDesc.getWrappedCollObj();
              if (wrappedCollObj != null) {
                final JThing[] wrappedCollObjFields = wrappedCollObj.readFields();
                addObjFieldsToNextFrontier(wrappedCollObj, wrappedCollObjFields, curAggrParent, localFrontier);
              }

              addObjFieldsToNextFrontier(curObjInst, curObjFields, curAggrParent, localFrontier);
            } else { // Regular class, not a collection impl
              // Returns object-table indexes with 0 for a null field, which
              // addObjFieldsToNextFrontier skips.
              final int[] fieldObjIdxs = curObjInst.readRefFields(); // OK to use this optimized version
              addedRetainedMem += objAnalyzer.analyzeOrdinaryInstance(curObjInst, curAggrParent);
              curAggrObjTreeNode.incrementMemAndDirectObjCount(addedRetainedMem, heapGenCode);
              // If the instance of an "interesting class", i.e., a class with a finalize() method -- filter it out,
              // since it's not a real reference
              final FinalizerHandler finalizerHandler = curObjInst.getClazz().finalizerHandler;
              if (finalizerHandler != null) {
                // Since 0 means null here, zeroing the slot at prevFieldIdx keeps that link from
                // being queued as a child.
                fieldObjIdxs[finalizerHandler.prevFieldIdx] = 0;
              }
              addObjFieldsToNextFrontier(curObjInst, fieldObjIdxs, curAggrParent, localFrontier);
            }
          } else if (curObj instanceof JObjectArray) {
            final JObjectArray curObjArr = (JObjectArray) curObj;
            // Element indexes use the same convention as fields: 0 marks a null slot.
            final int[] elemObjIdxs = curObjArr.readElements();

            addedRetainedMem += objAnalyzer.analyzeObjectArray(curObjArr, elemObjIdxs, curAggrParent);
            curAggrObjTreeNode.incrementMemAndDirectObjCount(addedRetainedMem, heapGenCode);

            addArrayElementsToNextFrontier(curObjArr, elemObjIdxs, curAggrParent, localFrontier);
          } else if (curObj instanceof JPrimitiveArray) {
            final JPrimitiveArray curPrimArr = (JPrimitiveArray) curObj;
            addedRetainedMem += objAnalyzer.analyzePrimitiveArray(curPrimArr, curAggrParent);
            curAggrObjTreeNode.incrementMemAndDirectObjCount(addedRetainedMem, heapGenCode);
          }
        }

        // Checked for every outcome above, including a null or deferred object, so the scan always
        // moves on.
        if (curFrontierEntry.done()) {
          curFrontierEntry = getNextFrontierEntry(localFrontier);
          curAggrParent = curFrontierEntry != null ? curFrontierEntry.aggrParent : null;
        }
      }
    }
  }

  /**
   * Acts as a level barrier under curFrontierLock. With 4 threads, the first three to find the
   * iterator empty flush their local frontiers and wait. The fourth merges its own list, installs
   * the next frontier and wakes them, or sets treeScannedFully if nothing is left. The while loop
   * rechecks after every wakeup, including spurious ones.
   */
  private FrontierEntry getNextFrontierEntry(final ChunkedArrayList<FrontierEntry> localFrontier) {
    FrontierEntry entry;

    synchronized (curFrontierLock) {
      while (!treeScannedFully) {
        // curFrontier is null when the pass started with an empty primary frontier, which sends
        // every thread straight into the waiting branch.
        if (curFrontier != null && curFrontierIter.hasNext()) {
          entry = curFrontierIter.next();
          return entry;
        } else {
          nThreadsWaitingForNewFrontier++;
          // The last thread to arrive does the merge itself instead of waiting, since no other
          // thread is left to wake it.
          if (nThreadsWaitingForNewFrontier == nScanThreads) { // All threads are waiting -> time to merge
            setNewCurFrontier(localFrontier);
            if (curFrontier == null) {
              // The entire object tree has been traversed.
              treeScannedFully = true;
              // There could be multiple threads waiting on this lock -> unblock all of them
              curFrontierLock.notifyAll();
              return null;
            }
            // Unblock all sleeping threads
            curFrontierLock.notifyAll();
          } else {
            // Add local frontier to next global frontier, before going to sleep
            addThreadLocalNFToGlobalNF(localFrontier);
            // Wake up when all threads are waiting on this condition
            try {
              curFrontierLock.wait();
            } catch (InterruptedException e) {
              // Ignore
            }
          }
          // Decremented after waking or merging, so the count covers only threads still blocked.
          nThreadsWaitingForNewFrontier--;
        }
      }
    }

    return null;
  }

  // For better cache locality, we sort the addresses in each of the local frontiers and the next frontier before
  // scanning the next frontier from low to high [and back high to low]
  private void addThreadLocalNFToGlobalNF(final ChunkedArrayList<FrontierEntry> localFrontier) {
    if (localFrontier == null || localFrontier.isEmpty()) {
      return;
    }

    final boolean ascending = curFrontierDepth % 2 == 1;
    for (final FrontierEntry fe: localFrontier.nonDestructiveIterable()) {
      if (fe instanceof FrontierEntry.MultiElement) {
        ((FrontierEntry.MultiElement) fe).sort(ascending);
      }
    }

    // Also reached from setNewCurFrontier, which already holds this lock; Java monitors are
    // reentrant, so that nested entry does not block.
    synchronized (nextFrontierLock) {
      nextFrontier.addAll(localFrontier);
    }

    // Emptied after copying so the thread can reuse it for the next level.
    localFrontier.reset();
  }

  /**
   * Called either before the threads start or by the last waiting thread while it holds
   * curFrontierLock, so no other thread reads curFrontier during the swap.
   */
  private void setNewCurFrontier(final ChunkedArrayList<FrontierEntry> localFrontier) {
    synchronized (nextFrontierLock) {
      addThreadLocalNFToGlobalNF(localFrontier);

      // nextFrontier is now ready to be used
      if (nextFrontier.isEmpty()) {
        // A null curFrontier signals that the pass has nothing left to traverse.
        curFrontier = null;
        return;
      }
      curFrontierDepth++;

      curFrontier = nextFrontier;
      // Sort the next frontier -- this is needed for better cache locality.
      // Note that the direction of the sort will flip on each depth iteration.
      if (curFrontierDepth > 1) {
        final boolean ascending = curFrontierDepth % 2 == 0;
        curFrontier.sort((e1, e2) -> {
          // Taking the sign of the long difference avoids the int overflow that casting a large
          // difference would cause.
          final long firstIdxDiff = e1.firstIdxInObjTableAsLong() - e2.firstIdxInObjTableAsLong();
          final int sign = Long.signum(firstIdxDiff);
          return ascending ? sign : -sign;
        });
      }

      // Children of the new current level are collected into a fresh list.
      nextFrontier = new ChunkedArrayList<>();

      curFrontierIter = curFrontier.iterator();
    }
  }

  /**
   * Keeps only non-null, not-yet-visited indexes and queues them as one multi-index entry under
   * the array child node. For elements [0, 5, 9] with 9 already visited, the entry holds just [5].
   * Repeated indexes are not removed; the visited check at scan time expands only the first.
   */
  private void addArrayElementsToNextFrontier(final JObjectArray objectArray,
                                              final int[] elemObjIdxs,
                                              final ObjTreeNode node,
                                              final ChunkedArrayList<FrontierEntry> localFrontier) {
    if (elemObjIdxs.length == 0) {
      return;
    }
    final IntArrayList arrElemObjIdxs = new IntArrayList(elemObjIdxs.length); // Over-allocation, oh well
    for (final int elemIdx : elemObjIdxs) {
      // 0 indicates a null element
      if (elemIdx == 0 || objTable.isVisited(elemIdx)) {
        continue;
      }

      arrElemObjIdxs.add(elemIdx);
    }

    if (arrElemObjIdxs.isEmpty()) {
      return;
    }

    final ObjTreeNode arrayElementsNode = node.getArrayChild(objectArray.getClazz());
    localFrontier.add(FrontierEntry.create(arrayElementsNode, arrElemObjIdxs));
  }

  /**
   * Returns the number of null list elements; for maps it always returns 0.
   */
  private int addCollectionElementsToNextFrontier(final CID cid,
                                                  final ObjTreeNode node,
                                                  final ChunkedArrayList<FrontierEntry> localFrontier) {
    if (cid.isList()) {
      return addListElementsToNextFrontier((CID.List) cid, node, localFrontier);
    } else { // it's a map
      addMapElementsToNextFrontier((CID.Map) cid, node, localFrontier);
      return 0;
    }
  }

  private int addListElementsToNextFrontier(final CID.List collDesc,
                                            final ObjTreeNode node,
                                            final ChunkedArrayList<FrontierEntry> localFrontier) {
    final IntArrayList collElemObjIdxs = new IntArrayList(collDesc.numElements());
    final MutableInteger nNullColElems = new MutableInteger();

    // The first callback counts nulls and queues unvisited element indexes; the second receives
    // objects that are accounted here as self memory of the node, without becoming frontier
    // entries.
    collDesc.foreach(elem -> {
      if (elem == null) { // It's a null element
        nNullColElems.i++;
      }
      if (elem instanceof JLazyReadObject && !((JLazyReadObject) elem).isVisited()) {
        collElemObjIdxs.add(((JLazyReadObject) elem).idxInObjTable);
      }
      return true;
    }, elem -> {
      if (elem.setVisitedIfNot()) {
        // onlySelfMemory true adds the size to the node without raising its direct object count.
        accountForObjMemory(elem, true, node, elem.getHeapGenCode());
      }
    });

    if (collElemObjIdxs.isEmpty()) {
      return nNullColElems.i;
    }

    // List elements hang under a child node keyed by the collection's class.
    final ObjTreeNode listElementsNode = node.getListChild(collDesc.obj().getClazz());
    localFrontier.add(FrontierEntry.create(listElementsNode, collElemObjIdxs));
    return nNullColElems.i;
  }

  /**
   * Keys and values go into separate frontier entries under two map child nodes, distinguished by
   * the boolean passed to getMapChild: true for keys, false for values.
   */
  private void addMapElementsToNextFrontier(final CID.Map collDesc,
                                            final ObjTreeNode node,
                                            final ChunkedArrayList<FrontierEntry> localFrontier) {
    final int nElems = collDesc.numElements();
    final IntArrayList collKeyObjIdxs = new IntArrayList(nElems);
    final IntArrayList collValObjIdxs = new IntArrayList(nElems);

    collDesc.foreach((key, val) -> {
      if (key instanceof JLazyReadObject && !((JLazyReadObject) key).isVisited()) {
        collKeyObjIdxs.add(((JLazyReadObject) key).idxInObjTable);
      }
      if (val instanceof JLazyReadObject && !((JLazyReadObject) val).isVisited()) {
        collValObjIdxs.add(((JLazyReadObject) val).idxInObjTable);
      }
      return true;
    }, elem -> {
      if (elem.setVisitedIfNot()) {
        accountForObjMemory(elem, true, node, elem.getHeapGenCode());
      }
    });

    // A few specific tests for a map
    final JObject mapObj = collDesc.obj();

    if (!collKeyObjIdxs.isEmpty()) {
      localFrontier.add(FrontierEntry.create(node.getMapChild(mapObj.getClazz(), true), collKeyObjIdxs));
    }
    if (!collValObjIdxs.isEmpty()) {
      localFrontier.add(FrontierEntry.create(node.getMapChild(mapObj.getClazz(), false), collValObjIdxs));
    }

    if (mapObj.getClazz().specialType == JClass.SpecialType.WEAK_REF_OR_COLL) {
      // Receives the same key and value index lists that were just queued.
      objAnalyzer.checkWeakHashMapForValToKeyRefs(mapObj, collKeyObjIdxs, collValObjIdxs, node);
    }
  }

  /**
   * Overload for fields read as JThing values; the array position fldIdx keys the field child
   * node, so values must stay in field order.
   */
  private void addObjFieldsToNextFrontier(final JObject refOwnerObj,
                                          final JThing[] fieldValues,
                                          final ObjTreeNode node,
                                          final ChunkedArrayList<FrontierEntry> localFrontier) {
    for (int fldIdx = 0; fldIdx < fieldValues.length; fldIdx++) {
      final JThing fieldValue = fieldValues[fldIdx];
      if (fieldValue != null && fieldValue instanceof JLazyReadObject) {
        final JLazyReadObject childObj = (JLazyReadObject) fieldValue;
        // Objects that pass this check can still be reached by another path first; the scan loop
        // checks visited state again before expanding.
        if (!childObj.isVisited()) { // Cheaply check if we've already visited an object
          localFrontier.add(FrontierEntry.create(node.getFieldChild(refOwnerObj.getClazz(), fldIdx), childObj.idxInObjTable));
        }
      }
    }
  }

  /**
   * Overload for index arrays from readRefFields, where 0 marks a null or deliberately dropped
   * reference.
   */
  private void addObjFieldsToNextFrontier(final JObject refOwnerObj,
                                          final int[] fieldObjIdxs,
                                          final ObjTreeNode node,
                                          final ChunkedArrayList<FrontierEntry> localFrontier) {
    for (int fldIdx = 0; fldIdx < fieldObjIdxs.length; fldIdx++) {
      // 0 indicates null field
      final int fieldObjIdx = fieldObjIdxs[fldIdx];
      if (fieldObjIdx != 0 && !objTable.isVisited(fieldObjIdx)) {
        localFrontier.add(FrontierEntry.create(node.getFieldChild(refOwnerObj.getClazz(), fldIdx), fieldObjIdx));
      }
    }
  }

  /**
   * The entry keeps the current parent node, so the secondary pass attributes the object to the
   * same place in the tree; the list lock is needed because several threads add to it.
   */
  private void addToSecondaryFrontier(final JLazyReadObject obj, final ObjTreeNode node) {
    // Skip already visited objects
    if (obj.isVisited()) {
      return;
    }
    final FrontierEntry entry = FrontierEntry.create(node, obj.idxInObjTable);
    synchronized (secondaryFrontier) {
      secondaryFrontier.add(entry);
    }
  }

  /**
   * Counts one object and its shallow size into the global counters, the class's per-generation
   * live or garbage stats, and the given tree node, and returns that size. Live and garbage stats
   * share the lock on numLiveInstancesByGen.
   */
  long accountForObjMemory(final JLazyReadObject obj,
                           final boolean onlySelfMemory,
                           final ObjTreeNode node,
                           final int heapGenCode) {
    curObjIdx.incrementAndGet();
    final long objMemSize = obj.getSize();

    final ClassStats clsStats = obj.getClazz().getClassStats();
    synchronized (clsStats.numLiveInstancesByGen) { // TODO: use atomic longs
      if (processingLiveObjs) {
        clsStats.numLiveInstancesByGen[heapGenCode]++;
        clsStats.liveShallowSizeByGen[heapGenCode] += objMemSize;
      } else {
        clsStats.numGarbageInstancesByGen[heapGenCode]++;
        clsStats.garbageShallowSizeByGen[heapGenCode] += objMemSize;
      }
    }

    if (onlySelfMemory) {
      node.incrementMemOnly(objMemSize, heapGenCode);
    } else {
      node.incrementMemAndDirectObjCount(objMemSize, heapGenCode);
    }
    curUsedMemory.addAndGet(objMemSize);

    return objMemSize;
  }

  long getCurObjIdx() {
    return curObjIdx.get();
  }

  long getCurUsedMemory() {
    return curUsedMemory.get();
  }

  /**
   * Runs one complete pass: installs primaryFrontier as the first level, starts the workers, and
   * waits for all of them.
   */
  void scanObjects(final boolean isPrimaryScan, final ChunkedArrayList<FrontierEntry> primaryFrontier, final ChunkedArrayList<FrontierEntry> secondaryFrontier) {
    this.nextFrontier = primaryFrontier;
    this.secondaryFrontier = secondaryFrontier;
    // Passing null skips merging any local list; if primaryFrontier is empty, curFrontier stays
    // null and the threads end right away.
    setNewCurFrontier(null);

    // Reset after the install, so the first level is depth 0 and the next swap makes it 1.
    curFrontierDepth = 0;
    treeScannedFully = false;
    nThreadsWaitingForNewFrontier = 0;

    final ScanThread[] scanThreads = new ScanThread[nScanThreads];
    for (int i = 0; i < nScanThreads; i++) {
      scanThreads[i] = new ScanThread(isPrimaryScan);
      scanThreads[i].start();
    }

    for (final Thread thread: scanThreads) {
      try {
        thread.join();
      } catch (InterruptedException e) {
        // Can safely ignore
      }
    }

    // Any stored worker error ends the pass with one exception that carries all of them as
    // suppressed exceptions.
    synchronized (this) {
      if (!objGraphScanExceptions.isEmpty()) {
        RuntimeException re = new RuntimeException("Exception thrown during second heap scan pass");
        for (Throwable t: objGraphScanExceptions) {
          re.addSuppressed(t);
        }
        throw re;
      }
    }
  }

  /**
   * Compares the running totals with heap stats; because the counters include both phases, they
   * should match the full object count and used heap size.
   */
  private void verifyObjAccountingConsistency() {
    if (curObjIdx.get() != heapStats.numAllObjs()) {
      System.err.println("\rWARNING: scanned " + curObjIdx + " objects, when heap stats says the total number of objects is " + heapStats.numAllObjs());
    }
    if (curUsedMemory.get() != heapStats.totalUsedHeapSize()) {
      System.err.println("\rWARNING: scanned " + curUsedMemory + " bytes, when heap stats says the total number of bytes is " + heapStats.totalUsedHeapSize());
    }
  }

  private synchronized void addObjGraphScanException(final Throwable throwable) {
    objGraphScanExceptions.add(throwable);
  }

  /**
   * Adds one before scaling: 499 objects counted out of 1000 gives (500 × 100) / 1000 = 50.
   */
  public int getProgressPercentage() {
    synchronized (this) {
      return (int) ((curObjIdx.get() + 1) * 100 / totalNumObjects);
    }
  }

}
