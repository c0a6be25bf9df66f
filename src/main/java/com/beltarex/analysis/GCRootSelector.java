/*
 * Decides the order in which GC roots are fed to an ObjGraphScanner, so that higher-priority roots
 * are scanned before lower-priority ones. scanLiveObjects groups raw roots into aggregated
 * ObjTreeNode roots and defers less relevant ones into two secondary groups. It scans the primary
 * roots in prioritized phases, then each group, and drains the secondary frontier that each pass
 * collects. scanGarbageObjects relies on the visited marks left by those scans and attributes
 * still-unvisited objects to a synthetic unreachable root in up to three passes. The shared
 * curObjIdx counter is read as the number of objects visited so far.
 */
package com.beltarex.analysis;

import com.beltarex.dump.objects.Heap;
import com.beltarex.dump.objects.HeapGCRoot;
import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.dump.objects.JObject;
import com.beltarex.dump.objects.JObjectArray;
import com.beltarex.dump.objects.ObjIteratorByIdx;
import com.beltarex.dump.objects.ObjTable;
import com.beltarex.support.ChunkedArrayList;
import com.beltarex.support.JTypes;
import com.beltarex.support.ObjTreeNode;
import com.beltarex.util.JFormatter;
import com.beltarex.util.MiscUtils;

import it.unimi.dsi.fastutil.ints.AbstractIntSet;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashBigSet;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

class GCRootSelector {

    /**
     * Number of deferred root groups; shouldBeScannedSecondary returns an index below this, or -1.
     */
    private final int N_SECONDARY_ROOT_GROUPS = 2; // group 0 is scanned before group 1

    private final Heap heap;
    private final ObjGraphScanner objGraphScanner;
    /**
     * Collects entries the scanner defers while scanning primary entries. It accumulates across
     * all selectAndScanRoots phases of one pass and is replaced by a fresh list only after being
     * drained in scanObjsFromPrimaryThenSecondaryFrontier.
     */
    private ChunkedArrayList<FrontierEntry> secondaryFrontier;
    /**
     * Shared with the scanner and read here as the count of visited objects, so
     * heap.totalNumObjects minus its value is the unvisited count.
     */
    private final AtomicLong curObjIdx;

    /**
     * Every aggregated root created by populateFrontierFromRoots, across all calls, in creation
     * order.
     */
    private final ArrayList<ObjTreeNode.GCRoot> aggrRoots = new ArrayList<>();
    /**
     * Roots deferred during the first populateFrontierFromRoots call (allowSecondary true),
     * indexed by group number. Later calls pass false, so a group never grows while it is being
     * scanned.
     */
    private final ArrayList<HeapGCRoot>[] secondaryRoots;
    /**
     * Synthetic parent for all garbage objects. It is kept out of aggrRoots and added only to the
     * list that getAllAggrRoots returns.
     */
    private final ObjTreeNode.GCRoot unreachableRoot;

    // Java statics that don't seem to be relevant for finding leaks => put into a lower-priority group
    // (every couple of elements is <class, staticField>):
    private static final String[] LEAST_RELEVANT_STATIC_ROOTS = {
            "java.lang.ref.Finalizer", "unfinalized",
            "java.lang.ref.FinalizerReference", "head",
            "sun.misc.Cleaner", "first",
            "jdk.internal.ref.Cleaner", "first",
            "java.lang.ref.Reference", "pending",
            "java.lang.ApplicationShutdownHooks", "hooks",
            "jdk.internal.misc.InnocuousThread", "INNOCUOUSTHREADGROUP",
            "java.util.prefs.MacOSXPreferencesFile", "timer"
    };


    GCRootSelector(Heap heap, ObjGraphScanner objGraphScanner, AtomicLong curObjIdx) {
        this.heap = heap;
        this.objGraphScanner = objGraphScanner;
        secondaryFrontier = new ChunkedArrayList<>();
        this.curObjIdx = curObjIdx;

        // Generic arrays can't be created directly, so a raw ArrayList array is allocated and each
        // slot is filled; every group starts empty rather than null.
        secondaryRoots = new ArrayList[N_SECONDARY_ROOT_GROUPS];
        for (int i = 0; i < N_SECONDARY_ROOT_GROUPS; i++) {
            secondaryRoots[i] = new ArrayList<>();
        }
        unreachableRoot = new ObjTreeNode.GCRootUnreachable(heap);
    }

    ArrayList<ObjTreeNode.GCRoot> getAllAggrRoots() {
        // Copies aggrRoots so the unreachable root can be appended last without changing aggrRoots
        // itself.
        var allAggrRoots = new ArrayList<>(aggrRoots);
        allAggrRoots.add(unreachableRoot);
        return allAggrRoots;
    }

    void scanLiveObjects() {
        // Only this first pass allows deferral and fills secondaryRoots. Group 0 and then group 1
        // are scanned afterwards with deferral off, so their roots are scanned only after
        // everything reachable from the primary roots.
        ChunkedArrayList<FrontierEntry> frontierEntries = populateFrontierFromRoots(heap.gcRoots, true);

        scanLiveObjsFromPrimaryThenSecondaryFrontier(frontierEntries);

        for (int i = 0; i < N_SECONDARY_ROOT_GROUPS; i++) {
            if (!secondaryRoots[i].isEmpty()) {
                frontierEntries = populateFrontierFromRoots(secondaryRoots[i].toArray(
                        new HeapGCRoot[secondaryRoots[i].size()]), false);
                scanLiveObjsFromPrimaryThenSecondaryFrontier(frontierEntries);
            }
        }
    }

    void scanGarbageObjects() {
        // Scan from unvisited objects that no other unvisited object references:
        IntArrayList garbageRootOfs = detectGarbageRoots(curObjIdx.get());
        // All garbage roots go into a single entry under unreachableRoot; a one-element list
        // becomes a SingleElement.
        ChunkedArrayList<FrontierEntry> garbageEntries =
                populateFrontierFromObjOfsList(unreachableRoot, garbageRootOfs);
        scanObjsFromPrimaryThenSecondaryFrontier(garbageEntries);

        // Some objects are still unvisited: scan from those that are not strings, arrays, collections or boxed numbers
        if (curObjIdx.get() < heap.totalNumObjects) {
            // The second pass starts only from plain objects, so strings, arrays, collections and
            // boxed numbers are not starting points here and can still be reached through the
            // objects that hold them.
            garbageEntries = populateFrontierFromUnvisitedObjs(unreachableRoot, obj -> {
                JClass objClass = obj.getClazz();
                return objClass.specialType != JClass.SpecialType.STRING &&
                        !objClass.isArray() &&
                        !objClass.isCollectionImpl &&
                        objClass.specialType != JClass.SpecialType.BOXED_NUM &&
                        !objClass.canBeWrappedByOtherCollection;
            });
            // Scanned with the non-primary flag and no secondary frontier, the same way a drained
            // secondary frontier is scanned.
            objGraphScanner.scanObjects(false, garbageEntries, null);
        }

        // Still some unvisited objects: scan from all of them, reporting strings, primitive arrays and boxed numbers
        if (curObjIdx.get() < heap.totalNumObjects) {
            // The last pass accepts every unvisited object. Strings, single-dimension primitive
            // arrays and boxed numbers are only logged, since they were still unvisited after the
            // earlier passes.
            garbageEntries = populateFrontierFromUnvisitedObjs(unreachableRoot, obj -> {
                JClass objClass = obj.getClazz();
                if (objClass.specialType == JClass.SpecialType.STRING ||
                        objClass.isSingleDimPrimitiveArray() ||
                        objClass.specialType == JClass.SpecialType.BOXED_NUM) {
                    MiscUtils.debug("scanGarbageObjs loop 3: detected unaccounted garbage obj: idx = " +
                            obj.idxInObjTable + ", obj = " + obj + ", val = " +
                            obj.asStringShallow(JFormatter.noFormat(), true));
                }
                return true;
            });
            objGraphScanner.scanObjects(false, garbageEntries, null);
        }
    }

    private void scanLiveObjsFromPrimaryThenSecondaryFrontier(ChunkedArrayList<FrontierEntry> entriesToScan) {
        // Work on a copy of the input entries
        var entriesToScanCopy = new ChunkedArrayList<FrontierEntry>();
        // The phases below build new lists from this copy, so the caller's list is left as it was.
        entriesToScanCopy.addAll(entriesToScan);
        entriesToScan = entriesToScanCopy;

        // Java statics of top-level classes
        entriesToScan = selectAndScanRoots(entry -> {
            HeapGCRoot root = ((ObjTreeNode.GCRoot) entry.aggrParent).getFirstHeapGCRoot();
            if (root.rootType == HeapGCRoot.RootType.JAVA_STATIC) {
                String className = ((HeapGCRoot.JavaStatic)root).className;
                return JTypes.topLevelClassName(className);
            }
            return false;
        }, entriesToScan);

        // Remaining Java statics
        entriesToScan = selectAndScanRoots(entry -> {
            HeapGCRoot root = ((ObjTreeNode.GCRoot) entry.aggrParent).getFirstHeapGCRoot();
            return root.rootType == HeapGCRoot.RootType.JAVA_STATIC;
        }, entriesToScan);

        // Main thread objects
        entriesToScan = selectAndScanRoots(entry -> {
            HeapGCRoot root = ((ObjTreeNode.GCRoot) entry.aggrParent).getFirstHeapGCRoot();
            return root.rootType == HeapGCRoot.RootType.JAVA_LOCAL &&
                    "main".equals(((HeapGCRoot.JavaLocal)root)
                            .getStackTraceRootMethodName(heap));
        }, entriesToScan);

        // Aggregated roots
        entriesToScan = selectAndScanRoots(entry -> {
            // A pure type test, so an aggregated root not taken by an earlier phase is picked here
            // whatever its first root's type is.
            return entry.aggrParent instanceof ObjTreeNode.GCRootAggregated;
        }, entriesToScan);

        // All the other roots except those of UNKNOWN type
        entriesToScan = selectAndScanRoots(entry -> {
            HeapGCRoot root = ((ObjTreeNode.GCRoot) entry.aggrParent).getFirstHeapGCRoot();
            return root.rootType != HeapGCRoot.RootType.UNKNOWN;
        }, entriesToScan);

        // Finally, all the roots of UNKNOWN type
        scanObjsFromPrimaryThenSecondaryFrontier(entriesToScan);
    }

    /**
     * Splits entries by the selector, keeping their relative order in both lists. Selected entries
     * are scanned as primary, with deferrals going into secondaryFrontier, which is not drained
     * here. Returns the rejected entries for the next phase; nothing is scanned when none match.
     */
    private ChunkedArrayList<FrontierEntry> selectAndScanRoots(Predicate<FrontierEntry> selector,
                                                               ChunkedArrayList<FrontierEntry> entriesToScan) {
        var primaryFrontier = new ChunkedArrayList<FrontierEntry>();
        var remainingRoots = new ChunkedArrayList<FrontierEntry>();
        for (FrontierEntry entry : entriesToScan) {
            if (selector.test(entry)) {
                primaryFrontier.add(entry);
            } else {
                remainingRoots.add(entry);
            }
        }
        if (!primaryFrontier.isEmpty()) {
            objGraphScanner.scanObjects(true, primaryFrontier, secondaryFrontier);
        }
        return remainingRoots;
    }

    /**
     * Scans the given entries as primary, then the secondary frontier accumulated so far,
     * including deferrals from earlier selectAndScanRoots phases. It then starts a fresh frontier
     * so those entries are not scanned again.
     */
    private void scanObjsFromPrimaryThenSecondaryFrontier(ChunkedArrayList<FrontierEntry> frontierEntries) {
        if (!frontierEntries.isEmpty()) {
            objGraphScanner.scanObjects(true, frontierEntries, secondaryFrontier);
        }
        // Handle the secondary frontier collected while scanning the above entries:
        if (!secondaryFrontier.isEmpty()) {
            objGraphScanner.scanObjects(false, secondaryFrontier, null);
            secondaryFrontier = new ChunkedArrayList<>();
        }
    }

    /**
     * Turns raw roots into frontier entries. Typed roots that share an object id, and equivalent
     * locals, share one aggregated root. An UNKNOWN root becomes its own single-root entry only
     * when no typed root covers its object and no other unvisited UNKNOWN root object references
     * it. With allowSecondary, roots chosen by shouldBeScannedSecondary are deferred instead.
     */
    private ChunkedArrayList<FrontierEntry> populateFrontierFromRoots(HeapGCRoot[] roots,
                                                                      boolean allowSecondary) {
        var frontierEntries = new ChunkedArrayList<FrontierEntry>();

        Long2ObjectOpenHashMap<ArrayList<HeapGCRoot>> objIdToRoots = new Long2ObjectOpenHashMap<>(roots.length);
        // For checking if some local var is a dup:
        Object2LongOpenHashMap<LocalVar> localVarsMap = new Object2LongOpenHashMap<>(100);
        // 0 marks an unseen local var, because getLong returns this default when the key is
        // absent.
        localVarsMap.defaultReturnValue(0L);

        // Object ids already taken by a JAVA_LOCAL root. Any later local pointing to the same
        // object is dropped entirely, not aggregated.
        LongOpenHashSet seenJavaLocals = new LongOpenHashSet(100);
        ArrayList<HeapGCRoot> unknownRoots = new ArrayList<>(100);

        // Group roots by object ID; equivalent local vars are mapped to the same object ID
        for (HeapGCRoot root : roots) {
            if (root.rootType == HeapGCRoot.RootType.UNKNOWN) {
                unknownRoots.add(root);
                continue;
            }
            long objId = root.id;
            if (root instanceof HeapGCRoot.JavaLocal) {
                if (seenJavaLocals.contains(objId))
                    continue;
                seenJavaLocals.add(objId);

                // LocalVar equality compares class name, thread and stack trace, not the object.
                // An equivalent local on another thread is redirected to the first one's object
                // id, so both land in one group that holds two different objects.
                var localVar = new LocalVar((HeapGCRoot.JavaLocal) root);
                long canonicalId = localVarsMap.getLong(localVar);
                if (canonicalId == 0) { // the default value returned by getLong()
                    localVarsMap.put(localVar, objId); // use objId as canonical
                } else {
                    objId = canonicalId; // previously added dup local var of the same kind
                }
            }
            // Deferral is checked after canonicalization, so a deferred local stays registered as
            // the canonical id for later equivalent locals.
            if (allowSecondary) {
                int groupNum = shouldBeScannedSecondary(root);
                if (groupNum >= 0) {
                    secondaryRoots[groupNum].add(root);
                    continue;
                }
            }
            ArrayList<HeapGCRoot> roots4Id = objIdToRoots.get(objId);
            if (roots4Id == null) {
                roots4Id = new ArrayList<>(3);
                objIdToRoots.put(objId, roots4Id);
            }
            // Skips a root equal to one already grouped under this id, using HeapGCRoot's own
            // equality.
            if (!roots4Id.contains(root)) {
                roots4Id.add(root);
            }
        }

        // Add a frontier entry, with a collection of aggregated roots, for each object ID;
        // {objOfsList} below contains object offsets in the shared object table
        for (ArrayList<HeapGCRoot> roots4Id : objIdToRoots.values()) {
            // One aggregated root per object id, visited in hash-map order rather than input
            // order.
            var aggrRoot = ObjTreeNode.GCRoot.create(roots4Id, heap);
            aggrRoots.add(aggrRoot);

            // A single root needs no IntArrayList
            if (roots4Id.size() == 1) {
                frontierEntries.add(FrontierEntry.create(aggrRoot,
                        ((JLazyReadObject) heap.getObjectForId(roots4Id.get(0).id)).idxInObjTable));
                continue;
            }

            // For a canonicalized local group the list holds offsets of several distinct objects.
            // For other groups all roots share one id, so the same offset repeats, once per root.
            var objOfsList = new IntArrayList(roots4Id.size());
            for (HeapGCRoot r : roots4Id) {
                var obj = (JLazyReadObject) heap.getObjectForId(r.id);
                objOfsList.add(obj.idxInObjTable);
            }
            frontierEntries.add(FrontierEntry.create(aggrRoot, objOfsList));
        }

        // Collect unvisited objects referenced from the objects of UNKNOWN-type roots:
        IntOpenHashSet referencedRootOfs = new IntOpenHashSet(unknownRoots.size());
        for (HeapGCRoot root : unknownRoots) {
            long objId = root.id;
            // Objects also held by a typed root were handled above, so they are skipped here.
            if (objIdToRoots.containsKey(objId))
                continue;
            final var obj = (JLazyReadObject) heap.getObjectForId(objId);
            // Visited objects contribute no references; in later calls this includes objects
            // reached by earlier scans.
            if (heap.isVisitedObjAtIdx(obj.idxInObjTable)) {
                continue;
            }
            if (obj instanceof JObjectArray) {
                JObjectArray array = (JObjectArray) obj;
                addObjOffsets(array.readElements(), referencedRootOfs, array.objTable);
                continue;
            }
            // A plain object is read only when its class has reference fields; any other kind of
            // object adds nothing.
            if (obj instanceof JObject && obj.getClazz().hasReferenceFields) {
                addObjOffsets(((JObject) obj).readRefFields(), referencedRootOfs, obj.objTable);
            }
        }

        // Add a root for each UNKNOWN-type root object that is not referenced from another such object
        for (HeapGCRoot root: unknownRoots) {
            long objId = root.id;
            if (objIdToRoots.containsKey(objId))
                continue;
            final var obj = (JLazyReadObject) heap.getObjectForId(objId);
            // An UNKNOWN root whose object another UNKNOWN root object references is skipped; only
            // unreferenced ones become entries.
            if (referencedRootOfs.contains(obj.idxInObjTable))
                continue;
            if (allowSecondary) {
                int groupNum = shouldBeScannedSecondary(root);
                if (groupNum >= 0) {
                    secondaryRoots[groupNum].add(root);
                    continue;
                }
            }
            var aggrRoot = ObjTreeNode.GCRoot.create(root, heap);
            aggrRoots.add(aggrRoot);
            frontierEntries.add(FrontierEntry.create(aggrRoot, obj.idxInObjTable));
        }
        return frontierEntries;
    }

    private ChunkedArrayList<FrontierEntry> populateFrontierFromUnvisitedObjs(ObjTreeNode.GCRoot gcRoot,
                                                                              Predicate<JLazyReadObject> objFilter) {
        final var unvisitedObjs = heap.unvisitedObjects();
        // Capacity is sized to the unvisited count; the filter may accept fewer.
        var objOfsList = new IntArrayList((int) (heap.totalNumObjects - curObjIdx.get()));
        unvisitedObjs.forEach(obj -> {
            if (objFilter.test(obj)) {
                objOfsList.add(obj.idxInObjTable);
            }
        });
        // With no matches it returns an empty list rather than an entry with no elements.
        if (!objOfsList.isEmpty()) {
            return populateFrontierFromObjOfsList(gcRoot, objOfsList);
        }
        return new ChunkedArrayList<>();
    }

    private ChunkedArrayList<FrontierEntry> populateFrontierFromObjOfsList(ObjTreeNode.GCRoot gcRoot,
                                                                           IntArrayList objOfsList) {
        // Wraps all offsets into one entry under gcRoot. An empty list still produces one entry: a
        // MultiElement that is done at once.
        var frontierEntries = new ChunkedArrayList<FrontierEntry>();
        frontierEntries.add(FrontierEntry.create(gcRoot, objOfsList));
        return frontierEntries;
    }

    // Returns the unvisited objects that are not referenced from any other unvisited object
    private IntArrayList detectGarbageRoots(long afterIdx) {
        // First collects every unvisited object that an unvisited array element or reference field
        // points to. It then walks all instances and all arrays by index and keeps the unvisited
        // ones not in that set. E.g. with unvisited A→B and a lone C, B is referenced, so A and C
        // are returned.
        long nUnvisited = heap.totalNumObjects - afterIdx;
        // Uses a plain int hash set when the count fits a single hash array, and the big-set
        // variant otherwise.
        AbstractIntSet unvisitedPointedByObjs =
                MiscUtils.numFitsSingleHashArray(nUnvisited) ?
                        new IntOpenHashSet((int) nUnvisited) : new IntOpenHashBigSet(nUnvisited);
        for (final var obj : heap.unvisitedObjects()) {
            if (obj instanceof JObjectArray) {
                JObjectArray array = (JObjectArray) obj;
                addObjOffsets(array.readElements(), unvisitedPointedByObjs, array.objTable);
                continue;
            }
            if (obj instanceof JObject && obj.getClazz().hasReferenceFields) {
                addObjOffsets(((JObject) obj).readRefFields(), unvisitedPointedByObjs, obj.objTable);
            }
        }
        // Capacity estimate: unvisited count minus the number of referenced unvisited objects.
        IntArrayList unvisitedRoots = new IntArrayList((int) (nUnvisited - unvisitedPointedByObjs.size()));
        // Instances and arrays are walked separately. The visited check is still needed because
        // the set holds only referenced objects.
        for (ObjIteratorByIdx instIt = heap.allInstancesAsIndices(); instIt.hasNext();) {
            int objIdx = instIt.nextObjIdx();
            if (!heap.isVisitedObjAtIdx(objIdx) && !unvisitedPointedByObjs.contains(objIdx))
                unvisitedRoots.add(objIdx);
        }
        for (ObjIteratorByIdx arrayIt = heap.allArraysAsIndices(); arrayIt.hasNext(); ) {
            int objIdx = arrayIt.nextObjIdx();
            if (!heap.isVisitedObjAtIdx(objIdx) && !unvisitedPointedByObjs.contains(objIdx))
                unvisitedRoots.add(objIdx);
        }
        return unvisitedRoots;
    }

    // Returns the secondary group number for the given root, or -1 if it should be scanned with the primary roots
    private int shouldBeScannedSecondary(HeapGCRoot root) {
        // Static roots: nested classes (a name containing '$'), ThreadGroup, and Thread or its
        // subclasses go to group 0, checked in that order. A class/field pair listed in
        // LEAST_RELEVANT_STATIC_ROOTS goes to group 1. E.g. java.lang.ref.Reference with field
        // pending returns 1.
        if (root instanceof HeapGCRoot.JavaStatic) {
            HeapGCRoot.JavaStatic javaStaticRoot = (HeapGCRoot.JavaStatic) root;
            String className = javaStaticRoot.className;
            if (className.indexOf('$') >= 0) {
                return 0;
            }
            if (className.equals("java.lang.ThreadGroup"))
                return 0;

            // A null from getClassForName skips the Thread test and falls through to the pair
            // check.
            var clazz = heap.getClassForName(className);
            if (clazz != null && clazz.isOrSubclassOf("java.lang.Thread"))
                return 0;

            // i advances twice per iteration, once inside the condition, so each step tests one
            // class/field pair. The increment in the first operand runs even when the class name
            // differs.
            for (int i = 0; i < LEAST_RELEVANT_STATIC_ROOTS.length; i++) {
                if (className.equals(LEAST_RELEVANT_STATIC_ROOTS[i++]) &&
                        javaStaticRoot.staticFieldName.equals(LEAST_RELEVANT_STATIC_ROOTS[i]))
                    return 1;
            }
            return -1;
        }
        return getSecondaryGroupNumForNonStaticRoot(root);
    }

    private int getSecondaryGroupNumForNonStaticRoot(HeapGCRoot root)  {
        // Non-static roots are judged by the class of the object they point to. The group-0 tests
        // are the same as for statics. Then collections, primitive arrays of any dimension,
        // strings and boxed numbers go to group 1, and anything else stays primary.
        var clazz = root.getRootObjClazz(heap);
        String className = clazz.name;
        if (className.indexOf('$') >= 0) {
            return 0;
        }
        if (className.equals("java.lang.ThreadGroup"))
            return 0;
        if (clazz.isOrSubclassOf("java.lang.Thread"))
            return 0;
        if (clazz.isCollectionImpl)
            return 1;
        if (clazz.isPrimitiveArrayOfAnyDimensions ||
                clazz.specialType == JClass.SpecialType.STRING ||
                clazz.specialType == JClass.SpecialType.BOXED_NUM)
            return 1;
        return -1;
    }

    private void addObjOffsets(int[] from, AbstractIntSet to, ObjTable objTable) {
        for (int ofs : from) {
            // Offset 0 is skipped, as are offsets the table marks visited; duplicates collapse in
            // the set.
            if (ofs != 0 && !objTable.isVisited(ofs))
                to.add(ofs);
        }
    }

    /**
     * Key for finding equivalent local-variable roots. hashCode and equals both use the class name
     * of the referenced object and the root's stack trace, resolved through the enclosing
     * selector's heap.
     */
    private class LocalVar {

        private final HeapGCRoot.JavaLocal localVarRoot;
        /**
         * Lazily computed cache where 0 means not yet computed, so a hash that really is 0 is
         * recomputed on every call.
         */
        private int hashCode;

        LocalVar(HeapGCRoot.JavaLocal localVarRoot) {
            this.localVarRoot = localVarRoot;
        }

        @Override
        public int hashCode() {
            if (hashCode == 0)
                hashCode = localVarRoot.getStackTraceHashCode(heap)
                        + heap.getObjectForId(localVarRoot.id).getClazz().name.hashCode();
            return hashCode;
        }

        @Override
        public boolean equals(Object obj) {
            if (getClass() != obj.getClass())
                return false;
            LocalVar other = (LocalVar) obj;
            if (!heap.getObjectForId(localVarRoot.id).getClazz().name.equals(
                    heap.getObjectForId(other.localVarRoot.id).getClazz().name))
                return false;
            // Locals from the same thread never compare equal, so only roots from different
            // threads with a matching class and stack trace are merged.
            if (localVarRoot.threadSerialNo == other.localVarRoot.threadSerialNo)
                return false;
            return localVarRoot.stackTraceEquals(heap, other.localVarRoot);
        }
    }
}
