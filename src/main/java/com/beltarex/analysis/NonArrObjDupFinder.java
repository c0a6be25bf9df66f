package com.beltarex.analysis;

import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.stats.DupObject;
import com.beltarex.stats.HeapStats;
import com.beltarex.util.Flags;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Looks for the duplicate objects that are not arrays and do not belong to the special types
 * (string, boxed, container, etc). Objects are compared by their raw bytes.
 */
class NonArrObjDupFinder extends DupObjFinder {
  /**
   * @return An array of NonArrObjDupFinder instances, one for each group of suitable object classes;
   * an empty array if there are no suitable classes
   */
  static NonArrObjDupFinder[] createIfNeeded(HeapStats stats, Flags flags)
  {
    // Classes qualify only if their total shallow size is strictly greater than this value.
    long onePercOfEstimatedHeapSize = calcOnePercOfEstimatedHeapSize(stats);
    // Find classes that are raw objects taking more than 1% of the estimated heap size and are not a
    // special case
    JClass[] classes = Arrays.stream(stats.classStatses)
        .filter(cs -> !cs.clazz.isArray() &&
            // Strings are de-duped separately
            cs.clazz.specialType != JClass.SpecialType.STRING &&
            cs.clazz.specialType != JClass.SpecialType.BOXED_NUM &&
            !cs.clazz.isContainer &&
            !cs.clazz.isCollectionImpl &&
            (cs.totalShallowInstanceSize > onePercOfEstimatedHeapSize)).map(cs -> cs.clazz)
        .toArray(JClass[]::new);

    // An empty result means LinearScanner starts no pass-3 threads.
    if (classes.length == 0) {
      // No suitable classes
      return new NonArrObjDupFinder[0];
    }

    // Each group gets its own finder, and so its own scan thread in LinearScanner.
    JClass[][] classesInGroup = divideIntoGroups(classes, flags.maxObjGraphScanThreads,
        stats.heap.getHprofFileSize(), stats.heap.getHprofFileCacheSize());
    NonArrObjDupFinder[] nonArrObjDupFinders = new NonArrObjDupFinder[classesInGroup.length];
    // One counter instance is shared by all finders created here.
    AtomicInteger nUniqueObjs = new AtomicInteger(1);
    for (int i = 0; i < classesInGroup.length; i ++) {
      nonArrObjDupFinders[i] = new NonArrObjDupFinder(classesInGroup[i], stats, onePercOfEstimatedHeapSize,
          flags, i, nUniqueObjs, DupObject::new);
    }

    return nonArrObjDupFinders;
  }

  private NonArrObjDupFinder(JClass[] clazzes, HeapStats stats, long onePercOfEstimatedHeapSize, Flags flags,
      int idx, AtomicInteger nUniqueObjs, DupObjCreator creator)
  {
    super(clazzes, stats, onePercOfEstimatedHeapSize, flags, idx, nUniqueObjs, creator);
  }

  @Override
  protected boolean isValidClazz(JClass clazz)
  {
    return !clazz.isArray() && clazz.specialType != JClass.SpecialType.STRING &&
        !clazz.isContainer;
  }

  @Override
  protected boolean objectsEqual(UniqueObj uObj, Object objToCheckAsBytes)
  {
    // Raw bytes are compared, so objects are equal only when every field, references included, has
    // identical bytes.
    return Arrays.equals((byte[])uObj.jObj.readBytes(), (byte[])objToCheckAsBytes);
  }

  @Override
  protected boolean objectsEqual(JLazyReadObject objToTest, Object objToCheckAsBytes)
  {
    return Arrays.equals((byte[])objToTest.readBytes(), (byte[])objToCheckAsBytes);
  }

  @Override
  protected long remainingBiggestPossibleOvhdForClazz(JClass clazz, int classIdx,
      JLazyReadObject obj)
  {
    // Upper bound for the class: remaining objects times instance size. For example, 1000
    // unprocessed objects of 24 bytes give 24,000.
    return (long) numUnprocessedObjs[classIdx] * clazz.instanceSize;
  }
}
