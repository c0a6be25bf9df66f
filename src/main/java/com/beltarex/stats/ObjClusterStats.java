/*
 * Gathers problem objects found while walking the heap into clusters, with one identity map per
 * problem kind that maps the tree node before each object to its accumulating cluster. Record
 * methods fetch or create a cluster through getOrAdd under the map's lock, then add to it under
 * the cluster's own lock, so concurrent callers update each cluster one at a time. At report time,
 * getBadObjectClusters picks one kind's map and hands its clusters to a FinalObjClusterBuilder.
 * That builder is exposed while it runs so that progress can be polled.
 * removeDupObjClustersOfNonmatchingObjs prunes the duplicate object-array and list clusters by
 * class.
 */
package com.beltarex.stats;

import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.dump.objects.JObject;
import com.beltarex.stats.objclusters.AccumulatingCluster;
import com.beltarex.stats.objclusters.BadContainerCluster;
import com.beltarex.stats.objclusters.BadWeakHMCluster;
import com.beltarex.stats.objclusters.DupOtherObjCluster;
import com.beltarex.stats.objclusters.DupPrimitiveArrayCluster;
import com.beltarex.stats.objclusters.DupStringCluster;
import com.beltarex.stats.objclusters.LongRefChainCluster;
import com.beltarex.stats.objclusters.SelfMemCluster;
import com.beltarex.support.ObjTreeNode;
import com.beltarex.util.JFormatter;
import com.beltarex.util.MemNumbers;
import com.beltarex.util.MiscUtils;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class ObjClusterStats
{
    /**
     * Identity maps compare ObjTreeNode keys by reference, so two distinct nodes with equal
     * contents get separate clusters; the constructor numbers are only initial capacities.
     */
    private final IdentityHashMap<ObjTreeNode, AccumulatingCluster> parentToLongRefChainCluster = new IdentityHashMap<>(8);
    private final IdentityHashMap<ObjTreeNode, AccumulatingCluster> parentToHighSelfMemObjCluster = new IdentityHashMap<>(128);
    private final IdentityHashMap<ObjTreeNode, AccumulatingCluster> parentToDSCluster = new IdentityHashMap<>(1024);
    private final IdentityHashMap<ObjTreeNode, AccumulatingCluster> parentToBadCollectionCluster = new IdentityHashMap<>(1024);
    private final IdentityHashMap<ObjTreeNode, AccumulatingCluster> parentToBoxedNumCluster = new IdentityHashMap<>(1024);
    private final IdentityHashMap<ObjTreeNode, AccumulatingCluster> parentToDirectBBCluster = new IdentityHashMap<>(1024);

    private final IdentityHashMap<ObjTreeNode, AccumulatingCluster> parentToBadObjArrayCluster = new IdentityHashMap<>(1024);
    private final IdentityHashMap<ObjTreeNode, AccumulatingCluster> parentToBadPrimitiveArrayCluster = new IdentityHashMap<>(512);

    private final IdentityHashMap<ObjTreeNode, AccumulatingCluster> parentToDPACluster = new IdentityHashMap<>(1024);
    private final IdentityHashMap<ObjTreeNode, AccumulatingCluster> parentToDOACluster = new IdentityHashMap<>(64);
    private final IdentityHashMap<ObjTreeNode, AccumulatingCluster> parentToDLCluster = new IdentityHashMap<>(64);
    private final IdentityHashMap<ObjTreeNode, AccumulatingCluster> parentToDOOCluster = new IdentityHashMap<>(64);

    private final IdentityHashMap<ObjTreeNode, AccumulatingCluster> parentToHumObjCluster = new IdentityHashMap<>(64);

    private final IdentityHashMap<ObjTreeNode, AccumulatingCluster> parentToBadWeakHMCluster = new IdentityHashMap<>(8);

    //////////////////////////////////////////////////////////////////////////////////////////////

    // for progress tracking
    private volatile FinalObjClusterBuilder curFinalClusterBuilder;

    //////////////////////////////////////////////////////////////////////////////////////////////

    public void recordLongRefChain(ObjTreeNode lastNodeBeforeObjWithLongRef, long totalSize, int chainLength)
    {
        LongRefChainCluster c = new LongRefChainCluster(lastNodeBeforeObjWithLongRef, totalSize, chainLength);
        // A plain put rather than getOrAdd: a later chain ending at the same node replaces the
        // earlier cluster instead of adding to it.
        parentToLongRefChainCluster.put(lastNodeBeforeObjWithLongRef, c);
    }

    public void recordRefChainWithHighSelfMemory(JLazyReadObject obj, long savingsIfShared, ObjTreeNode lastNodeBeforeObjWithHighSelfMem)
    {
        // High self-memory clusters are created with (false, false); boxed numbers and direct
        // buffers below use (true, true), and humongous objects use a four-argument form.
        SelfMemCluster c =
            (SelfMemCluster)getOrAdd(
                parentToHighSelfMemObjCluster, lastNodeBeforeObjWithHighSelfMem,
                lastNode -> new SelfMemCluster(lastNode, false, false)
            );

        // The cluster lock serializes additions from threads that received the same cluster from
        // getOrAdd, whose lock covers only the map.
        synchronized (c)
        {
            c.addObject(obj, savingsIfShared);
        }
    }

    public void recordDupString(int objTableIdx, long savingsIfShared, boolean isBackingArray, ObjTreeNode lastNodeBeforeDupString)
    {
        DupStringCluster c =
            (DupStringCluster)getOrAdd(
                parentToDSCluster, lastNodeBeforeDupString,
                DupStringCluster::new
            );

        synchronized (c)
        {
            c.addDupString(objTableIdx, savingsIfShared, isBackingArray);
        }
    }

    public void recordBadCollection(JLazyReadObject coll, ProblemKind.BadContainer kind, long savingsIfShared, ObjTreeNode parent)
    {
        // Collections, object arrays and primitive arrays all use BadContainerCluster, but each
        // has its own map, so the three kinds are reported separately.
        BadContainerCluster c =
            (BadContainerCluster)getOrAdd(
                parentToBadCollectionCluster, parent,
                BadContainerCluster::new
            );

        synchronized (c)
        {
            c.addBadContainer(coll, kind, savingsIfShared);
        }
    }

    public void recordBoxedNumberObj(JObject obj, int savingsIfShared, ObjTreeNode parentAmendedWithBoxedObj)
    {
        SelfMemCluster c =
            (SelfMemCluster)getOrAdd(
                parentToBoxedNumCluster, parentAmendedWithBoxedObj,
                lastNode -> new SelfMemCluster(lastNode, true, true)
            );

        synchronized (c)
        {
            c.addObject(obj, savingsIfShared);
        }
    }

    public void recordDirectByteBuffer(JObject dbb, long savingsIfShared, ObjTreeNode parentAmendedWithBB)
    {
        SelfMemCluster c =
            (SelfMemCluster)getOrAdd(
                parentToDirectBBCluster, parentAmendedWithBB,
                lastNode -> new SelfMemCluster(lastNode, true, true)
            );

        synchronized (c)
        {
            c.addObject(dbb, savingsIfShared);
        }
    }

    public void recordBadObjArray(JLazyReadObject arr, ProblemKind.BadContainer kind, long savingsIfShared, ObjTreeNode parent)
    {
        BadContainerCluster c =
            (BadContainerCluster)getOrAdd(
                    parentToBadObjArrayCluster, parent,
                BadContainerCluster::new
            );

        synchronized (c)
        {
            c.addBadContainer(arr, kind, savingsIfShared);
        }
    }

    public void recordBadPrimitiveArray(JLazyReadObject arr, ProblemKind.BadContainer kind, long savingsIfShared, ObjTreeNode parent)
    {
        BadContainerCluster c =
            (BadContainerCluster)getOrAdd(
                parentToBadPrimitiveArrayCluster, parent,
                BadContainerCluster::new
            );

        synchronized (c)
        {
            c.addBadContainer(arr, kind, savingsIfShared);
        }
    }

    public void recordDupPrimitiveArray(int objTableIdx, JLazyReadObject obj, long savingsIfShared, ObjTreeNode lastNodeBeforeDup)
    {
        DupPrimitiveArrayCluster c =
            (DupPrimitiveArrayCluster)getOrAdd(
                parentToDPACluster, lastNodeBeforeDup,
                DupPrimitiveArrayCluster::new
            );

        synchronized (c)
        {
            c.addDupObject(objTableIdx, obj, savingsIfShared);
        }
    }

    public void recordDupObjectArray(int objTableIdx, JLazyReadObject obj, long savingsIfShared, ObjTreeNode lastNodeBeforeDup)
    {
        // Duplicate object arrays, lists and other objects all use DupOtherObjCluster in separate
        // maps; removeNonMatchingClusters casts to this type.
        DupOtherObjCluster c =
            (DupOtherObjCluster)getOrAdd(
                parentToDOACluster, lastNodeBeforeDup,
                DupOtherObjCluster::new
            );

        synchronized (c)
        {
            c.addDupObject(objTableIdx, obj, savingsIfShared);
        }
    }

    public void recordDupList(int objTableIdx, JLazyReadObject obj, long savingsIfShared, ObjTreeNode lastNodeBeforeDup)
    {
        DupOtherObjCluster c =
            (DupOtherObjCluster)getOrAdd(
                parentToDLCluster, lastNodeBeforeDup,
                DupOtherObjCluster::new
            );

        synchronized (c)
        {
            c.addDupObject(objTableIdx, obj, savingsIfShared);
        }
    }

    public void recordDupNonContainerObject(int objTableIdx, JLazyReadObject obj, long savingsIfShared, ObjTreeNode lastNodeBeforeDup)
    {
        DupOtherObjCluster c =
            (DupOtherObjCluster)getOrAdd(
                parentToDOOCluster, lastNodeBeforeDup,
                DupOtherObjCluster::new
            );

        synchronized (c)
        {
            c.addDupObject(objTableIdx, obj, savingsIfShared);
        }
    }

    public void recordHumongousObject(JLazyReadObject humObj, long savingsIfShared, ObjTreeNode lastNodeBeforeObj)
    {
        SelfMemCluster c =
            (SelfMemCluster)getOrAdd(
                parentToHumObjCluster, lastNodeBeforeObj,
                lastNode -> new SelfMemCluster(lastNode, false, false, false)
            );

        synchronized (c)
        {
            c.addObject(humObj, savingsIfShared);
        }
    }

    public void recordWeakHashMapWithBackRefs(JObject hm, int numKeysBackRefs, int[] refsSample, long savingsIfShared, ObjTreeNode lastNodeBeforeWeakHM)
    {
        BadWeakHMCluster c =
            (BadWeakHMCluster)getOrAdd(
                parentToBadWeakHMCluster, lastNodeBeforeWeakHM,
                BadWeakHMCluster::new
            );

        synchronized (c)
        {
            c.addBadWeakHM(numKeysBackRefs, refsSample, savingsIfShared);
        }
    }


    public void removeDupObjClustersOfNonmatchingObjs(List<JClass> classes, ProblemKind kind)
    {
        // Only the duplicate object-array and array-based-list kinds are accepted here; any other
        // kind throws IllegalArgumentException before any map is touched.
        if (kind != ProblemKind.DUP_OBJECT_ARRAYS && kind != ProblemKind.DUP_ARRAY_BASED_LISTS)
            throw new IllegalArgumentException(kind + " is not a valid argument here");

        IdentityHashMap<ObjTreeNode, AccumulatingCluster> m = getMapForProblemKind(kind);
        removeNonMatchingClusters(m, classes);
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////// processing methods

    FinalObjClusterBundle getBadObjectClusters(ProblemKind kind, MemNumbers mn, HeapStats stats, JFormatter fmt)
    {
        IdentityHashMap<ObjTreeNode, AccumulatingCluster> m = getMapForProblemKind(kind);
        MiscUtils.debug("Processing clusters for " + kind);
        return getFinalClusters(m, kind, mn, stats, fmt);
    }

    int getProgressPercentageInReportingPhase()
    {
        // The volatile field is read once into a local, so a builder cleared between the check and
        // the call is never dereferenced as null; between kinds this reports 0.
        FinalObjClusterBuilder fb = curFinalClusterBuilder;

        if (fb == null)
            return 0;
        else
            return fb.getProgressPercentage();
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////// private methods

    private IdentityHashMap<ObjTreeNode, AccumulatingCluster> getMapForProblemKind(ProblemKind kind)
    {
        // Fourteen kinds are mapped; any other kind returns null.
        switch (kind)
        {
        case BOXED_NUMBERS: return parentToBoxedNumCluster;
        case BAD_COLLECTIONS: return parentToBadCollectionCluster;
        case BAD_WEAK_HM: return parentToBadWeakHMCluster;
        case DIRECT_BBS: return parentToDirectBBCluster;
        case LONG_REF_CHAIN: return parentToLongRefChainCluster;
        case DUP_STRINGS: return parentToDSCluster;
        case HIGH_SELF_MEM: return parentToHighSelfMemObjCluster;
        case HUMONGOUS_OBJS: return parentToHumObjCluster;
        case BAD_OBJ_ARRAYS: return parentToBadObjArrayCluster;
        case BAD_PRIMITIVE_ARRAYS: return parentToBadPrimitiveArrayCluster;
        case DUP_PRIMITIVE_ARRAYS: return parentToDPACluster;
        case DUP_OBJECT_ARRAYS: return parentToDOACluster;
        case DUP_ARRAY_BASED_LISTS: return parentToDLCluster;
        case DUP_OTHER_OBJECTS: return parentToDOOCluster;

        default: return null;
        }
    }

    private FinalObjClusterBundle getFinalClusters(
            IdentityHashMap<ObjTreeNode, AccumulatingCluster> clusterMap, ProblemKind kind,
            MemNumbers mn, HeapStats stats, JFormatter fmt)
    {
        // Values are copied into a list so the builder works on a fixed collection rather than on
        // the live map view.
        List<AccumulatingCluster> clusters = new ArrayList<>(clusterMap.values());

        // Published in the volatile field only while the build runs, so
        // getProgressPercentageInReportingPhase can poll it, and cleared right after.
        curFinalClusterBuilder = new FinalObjClusterBuilder(clusters, kind, mn, stats, fmt);

        FinalObjClusterBundle bundle = curFinalClusterBuilder.getFinalClusters();

        curFinalClusterBuilder = null;

        return bundle;
    }

    /**
     * Get-or-create under the lock on the map, which is not safe to read while another thread puts
     * into it. The lock makes sure only one cluster is created per key. Each key gets exactly one
     * cluster as long as all writes go through here.
     */
    private AccumulatingCluster getOrAdd(
        IdentityHashMap<ObjTreeNode, AccumulatingCluster> map, ObjTreeNode key, Function<ObjTreeNode, AccumulatingCluster> creator)
    {
        AccumulatingCluster e;

        synchronized (map)
        {
            e = map.get(key);

            if (e != null)
                return e;

            // The creator runs while the map lock is held, so other record calls for the same kind
            // wait until it returns.
            e = creator.apply(key);
            map.put(key, e);

            return e;
        }
    }

    private void removeNonMatchingClusters(
        IdentityHashMap<ObjTreeNode, AccumulatingCluster> mapToCheck, List<JClass> matchedClasses)
    {
        // Class indices go into a set, so a class listed twice counts once.
        IntOpenHashSet mcSet = new IntOpenHashSet();

        for (JClass c : matchedClasses)
            mcSet.add(c.classListIdx);

        final int[] matchArr = mcSet.toIntArray();

        // Entries are copied before the loop because removing from the map while iterating its own
        // entry set would throw ConcurrentModificationException.
        List<Map.Entry<ObjTreeNode, AccumulatingCluster>> entries = new ArrayList<>(mapToCheck.entrySet());

        for (Map.Entry<ObjTreeNode, AccumulatingCluster> e : entries)
        {
            // The cast holds for the two kinds the public caller accepts, whose maps are filled
            // only with DupOtherObjCluster.
            IntOpenHashSet clusterClzSet = ((DupOtherObjCluster)e.getValue()).clzSet;

            boolean ok = false;
            // A cluster survives if it contains any matched class: with matched indices {3, 7}, a
            // cluster holding {5, 7} stays and one holding {5} is removed, while an empty class
            // list removes every cluster.
            for (int cid : matchArr)
            {
                if (clusterClzSet.contains(cid))
                {
                    ok = true;
                    break;
                }
            }

            if (!ok)
                mapToCheck.remove(e.getKey());
        }
    }
}
