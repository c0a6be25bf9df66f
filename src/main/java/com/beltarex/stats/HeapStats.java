/*
 * Aggregates figures about a loaded heap dump: the constructor takes one ClassStats per class and
 * sums unaligned array sizes, while most other counters are public fields this class never
 * assigns, or atomics bumped through the update methods. Garbage counts and per-generation sums
 * are computed from these on each call. Histogram, boxed-number, humongous, bad-container and
 * system-property results are built on first request and then cached. Problem clusters live in the
 * shared badObjs and are turned into final bundles one ProblemKind at a time, and each such call
 * advances the reporting-phase progress.
 */
package com.beltarex.stats;

import com.beltarex.collections.CID;
import com.beltarex.collections.CollDescriptors;
import com.beltarex.dump.objects.Heap;
import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JField;
import com.beltarex.dump.objects.JObject;
import com.beltarex.dump.objects.StringReader;
import com.beltarex.support.ObjTreeNode;
import com.beltarex.util.JFormatter;
import com.beltarex.util.MemNumbers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class HeapStats
{
    public final Heap heap;
    /**
     * One ClassStats per entry of heap.classes, in the same order, filled in the constructor.
     */
    public final ClassStats[] classStatses;

    public final CollDescriptors collDescriptors;

    /////////////////////////////////////////////////////////////////////////////////////////
    ////////////// public fields

    public byte pointerSize;
    public byte objHeaderSize;
    public byte objAlignment;

    /**
     * This and the counters below up to totalLiveObjSize are never assigned in this class; the
     * garbage getters derive their results from them.
     */
    public long numInstances;

    public long numPrimitiveArrays;
    public long numObjArrays;

    public long totalInstSize;

    public long totalPrimitiveArrSize;
    public long totalObjArrSize;

    /**
     * Summed in the constructor over array classes only: single-dimension primitive arrays go to
     * the first total, and every other array class, multi-dimensional primitive ones included,
     * goes to the second.
     */
    public long totalUnalignedPrimitiveArrSize;
    public long totalUnalignedObjArrSize;

    public long numLiveObjs;
    public long totalLiveObjSize;

    public long unfinalizedObjsRetainedMemory;
    public long unfinalizedObjsNumber;

    public long nonAsciiBackingCharNum;

    public List<ObjTreeNode.GCRoot> sortedAggrRoots;
    public List<ObjTreeNode.GCRoot> unfinalizedObjRoots;

    public DupStringStats dupStrings;

    public DupObjStats dupPrimitiveArrays;
    public DupObjStats dupObjectArrays;

    public DupObjStats dupNonContainerObjects;
    public DupObjStats dupArrayBasedLists;

    /**
     * Shared collector of problem clusters; record calls fill it, and getBadObjectClusters reads
     * it back one kind at a time.
     */
    public final ObjClusterStats badObjs = new ObjClusterStats();

    /////////////////////////////////////////////////////////////////////////////////////////
    ////////////// derived fields

    public long expectedNarrowPtrHeapSize;

    public int maxObjTreeDepth;
    public int numOfVeryLongRefChains;

    /**
     * Index of the last-defined field named referent in java.lang.ref.Finalizer, or -1 when either
     * that class or that field is absent from the dump.
     */
    public final int finalizerReferentFieldIdx;

    /////////////////////////////////////////////////////////////////////////////////////////
    ////////////// active fields

    public final ObjFormatter objFmt;

    private ObjHistogram objHistogram;
    private BoxedNumStats boxedNumbers;
    private HumongousObjStats humongousObjs;

    /**
     * Kept as atomics, like the weak-map counters below, so that concurrent update calls
     * accumulate without lost increments.
     */
    private AtomicLong totalDirectBBCap = new AtomicLong();
    private AtomicLong totalDirectBBSize = new AtomicLong();
    private AtomicInteger totalDirectBBNum = new AtomicInteger();

    private BadContainerStats badCollections;
    private BadContainerStats badObjArrayStats;
    private BadContainerStats badPrimitiveArrayStats;

    private Map<String, String> systemProperties;

    private AtomicInteger totalBadWeakHMNum = new AtomicInteger();
    private AtomicInteger totalBadWeakHMKVPairs = new AtomicInteger();
    private AtomicLong totalBadWeakHMOvhd = new AtomicLong();

    ////////////////////////////////////////////////////////////////////////
    //////////////////// progress tracking info

    private volatile int curProgressPercentage;
    /**
     * One problem kind's share of progress; the integer division truncates, so with, say, 14 kinds
     * each step is 7 and all of them together reach 98 rather than 100.
     */
    private final int progressPercentageIncrement = 100 / ProblemKind.values().length;


    public HeapStats(Heap heap)
    {
        this.heap = heap;
        collDescriptors = new CollDescriptors(heap);
        classStatses = Arrays.stream(heap.classes).map(c -> c.getClassStats()).toArray(ClassStats[]::new);

        JClass finalizerClass = heap.getClassForName("java.lang.ref.Finalizer");
        if (finalizerClass != null)
            finalizerReferentFieldIdx = finalizerClass.getLastDefinedFieldIdxForNameAsOption("referent").orElse(-1);
        else
            finalizerReferentFieldIdx = -1;

        for (ClassStats s : classStatses)
        {
            JClass c = s.clazz;
            if (c.isArray())
            {
                if (c.isSingleDimPrimitiveArray())
                    totalUnalignedPrimitiveArrSize += s.totalUnalignedArrayShallowSize;
                else
                    totalUnalignedObjArrSize += s.totalUnalignedArrayShallowSize;
            }
        }

        // Created last because ObjFormatter is handed this object, so every field set above is
        // already in place when it receives it.
        objFmt = new ObjFormatter(this);
    }

    /**
     * capAndSize[0] is added to the capacity and capAndSize[1] to the size, and each call counts
     * one buffer; each counter is updated atomically on its own.
     */
    public void updateDirectBBStats(long[] capAndSize)
    {
        totalDirectBBNum.incrementAndGet();
        totalDirectBBCap.addAndGet(capAndSize[0]);
        totalDirectBBSize.addAndGet(capAndSize[1]);
    }

    public void updateBadWeakHMStats(int numKVPairs, long overhead)
    {
        totalBadWeakHMNum.incrementAndGet();
        totalBadWeakHMKVPairs.addAndGet(numKVPairs);
        totalBadWeakHMOvhd.addAndGet(overhead);
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    //////////////////// Getters

    public long numAllObjs() { return numInstances + numPrimitiveArrays + numObjArrays; }
    /**
     * Garbage is whatever is not counted live: for example, 1000 instances plus 200 primitive
     * arrays plus 50 object arrays make 1250 objects, and with 900 live objects 350 are garbage.
     */
    public long numGarbageObjs() { return numAllObjs() - numLiveObjs; }

    public long totalUsedHeapSize() { return totalInstSize + totalPrimitiveArrSize + totalObjArrSize; }
    public long totalGarbageObjSize() { return totalUsedHeapSize() - totalLiveObjSize; }

    /**
     * Header bytes plus the fields declared by java.lang.Object itself, so a 12-byte header and no
     * such fields give 12; java.lang.Object must be present in the dump.
     */
    public int fixedPerObjectOvhd() { return objHeaderSize + heap.getClassForName("java.lang.Object").getSizeOfDeclaredFieldsInInstance(); }

    public int numClasses() { return classStatses.length; }

    /**
     * gen indexes the per-generation arrays of every ClassStats, so it must be a valid index into
     * them; the sums are recomputed on each call.
     */
    public int numLiveObjsForGen(int gen) { return Arrays.stream(classStatses).mapToInt(cs -> cs.numLiveInstancesByGen[gen]).sum(); }
    public int numGarbageObjsForGen(int gen) { return Arrays.stream(classStatses).mapToInt(cs -> cs.numGarbageInstancesByGen[gen]).sum(); }
    public int numAllObjsForGen(int gen) { return numLiveObjsForGen(gen) + numGarbageObjsForGen(gen); }

    public long liveObjSizeForGen(int gen) { return Arrays.stream(classStatses).mapToLong(cs -> cs.liveShallowSizeByGen[gen]).sum(); }
    public long garbageObjSizeForGen(int gen) { return Arrays.stream(classStatses).mapToLong(cs -> cs.garbageShallowSizeByGen[gen]).sum(); }
    public long allObjSizeForGen(int gen) { return liveObjSizeForGen(gen) + garbageObjSizeForGen(gen); }

    /**
     * Built on the first call and cached; these lazy getters are not synchronized.
     */
    public ObjHistogram objHistogram() { if (objHistogram == null) objHistogram = new ObjHistogram(classStatses); return objHistogram; }
    public BoxedNumStats boxedNumbers() { if (boxedNumbers == null) boxedNumbers = new BoxedNumStats(this); return boxedNumbers; }
    public HumongousObjStats humongousObjs() { if (humongousObjs == null) humongousObjs = new HumongousObjStats(this); return humongousObjs; }

    /**
     * Returned as {capacity, size, count}; the three atomics are read one after another, not as a
     * single snapshot.
     */
    public long[] totalDirectBBCapSizeNum()
    {
        return new long[] { totalDirectBBCap.get(), totalDirectBBSize.get(), totalDirectBBNum.get() };
    }

    /**
     * Each of the three bad-container getters builds a BadContainerStats over classStatses for its
     * own Container.Type and caches it.
     */
    public BadContainerStats badCollections()
    {
        if (badCollections == null)
            badCollections = new BadContainerStats(classStatses, ClassStats.Container.Type.COLL);
        return badCollections;
    }

    public BadContainerStats badObjArrays()
    {
        if (badObjArrayStats == null)
            badObjArrayStats = new BadContainerStats(classStatses, ClassStats.Container.Type.OBJ_ARRAY);
        return badObjArrayStats;
    }

    public BadContainerStats badPrimitiveArrays()
    {
        if (badPrimitiveArrayStats == null)
            badPrimitiveArrayStats = new BadContainerStats(classStatses, ClassStats.Container.Type.PRIM_ARRAY);
        return badPrimitiveArrayStats;
    }

    /**
     * Returned as {map count, key-value pairs, overhead}.
     */
    public long[] badWeakHMNumAndOvhd()
    {
        return new long[] {totalBadWeakHMNum.get(), totalBadWeakHMKVPairs.get(), totalBadWeakHMOvhd.get()};
    }


    public FinalObjClusterBundle getBadObjectClusters(ProblemKind problemKind, MemNumbers mn, JFormatter fmt)
    {
        // String encoding is on only while this kind's clusters are built and is switched off
        // afterwards, so later uses of fmt see it off.
        fmt.setEncodeStrings(true);
        FinalObjClusterBundle bundle = badObjs.getBadObjectClusters(problemKind, mn, this, fmt);
        fmt.setEncodeStrings(false);

        // Counted after badObjs has cleared its builder, so the finished kind's progress is not
        // also added as in-flight progress.
        curProgressPercentage += progressPercentageIncrement;

        return bundle;
    }

    public Map<String, String> getSystemProperties()
    {
        // Read once and cached; when reading fails, the empty map is cached too, so later calls do
        // not retry.
        if (systemProperties == null)
            systemProperties = readSystemProperties(heap);

        return systemProperties;
    }

    /**
     * Null when the dump has no java.version entry.
     */
    public String getJdkVersion() { return getSystemProperties().get("java.version"); }

    /**
     * True only for versions starting with 1.8, 1.7 or 1.6: 1.8.0_292 gives true, while 11.0.2 and
     * null give false.
     */
    public static boolean isJdk8OrBelow(String jdkVersion)
    {
        if (jdkVersion == null)
            return false;
        else
            return jdkVersion.startsWith("1.8") ||
                   jdkVersion.startsWith("1.7") ||
                   jdkVersion.startsWith("1.6");
    }

    public synchronized int getProgressPercentageInReportingPhase()
    {
        // Finished kinds plus the current kind's progress scaled to one kind's share: with 3 kinds
        // done at 7 each that is 21, and a builder at 50% with 14 kinds adds 50 / 14 = 3, giving
        // 24.
        return curProgressPercentage + badObjs.getProgressPercentageInReportingPhase() / ProblemKind.values().length;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    ////////// Helpers

    private Map<String, String> readSystemProperties(Heap heap)
    {
        JClass clazz = heap.getClassForName("java.lang.System");
        JField[] cFields = clazz.getStaticFields();

        JObject propsTabField = null;
        Map<String, String> map = new HashMap<>();

        // The first static field named props or systemProperties is used, and the search stops
        // there.
        for (int i = 0; i < cFields.length; i++)
        {
            JField f = cFields[i];
            if (f.name.equals("props") || f.name.equals("systemProperties"))
            {
                // The same index i selects the value from getStaticFieldValues as the field from
                // getStaticFields.
                Object co = clazz.getStaticFieldValues()[i];
                if (co instanceof JObject)
                {
                    propsTabField = (JObject)clazz.getStaticFieldValues()[i];
                }
                else
                {
                    System.err.println("Warning: unresolvable object in java.lang.System.props");
                    // A matching field whose value is not a JObject ends the read with an empty
                    // map.
                    return map;
                }
                break;
            }
        }

        if (propsTabField == null)
        {
            System.err.println("Warning: field 'props' in java.lang.System class not found");
            return map;
        }

        // Subclasses are accepted, so the table is read even when its class derives from a
        // described collection; null means no descriptor matched.
        CID hmOrCl = collDescriptors.getCollInstanceDescAllowingSubclass(propsTabField, propsTabField.readFields());

        if (hmOrCl == null)
        {
            System.err.println("Warning: could not read java.lang.System.props contents");
            return map;
        }

        // Visited checks on the object table are off only for this walk and are turned back on
        // once it ends.
        heap.objTable.setObjVisitedChecks(false);

        CID.Map hm = (CID.Map)hmOrCl;
        final StringReader sr = heap.stringReader;

        hm.foreach(
            (k,v) ->
            {
                if (k instanceof JObject && v instanceof JObject)
                {
                    JClass kc = k.getClazz();
                    JClass vc = v.getClazz();

                    // Only pairs whose key and value are both strings are kept; a repeated key
                    // keeps the last value seen.
                    if (kc.specialType == JClass.SpecialType.STRING && vc.specialType == JClass.SpecialType.STRING)
                        map.put(sr.readString((JObject)k), sr.readString((JObject)v));
                }

                // Returns true for every pair, whether it was kept or not.
                return true;
            },
            obj -> {}
        );

        heap.objTable.setObjVisitedChecks(true);

        return map;
    }
}
