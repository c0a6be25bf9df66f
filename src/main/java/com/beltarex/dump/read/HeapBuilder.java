/*
 * Collects the classes, instances, arrays and GC roots that the dump reader reports and assembles
 * them into a Heap. Objects may name a class id or primitive-array signature before its definition
 * arrives, so classList holds either a JClass or a ClassStats placeholder per slot, and addClass
 * swaps a definition in while keeping the counts. Each object gets an ObjTable entry whose index
 * is stored against its dump id, and it is counted in its generation and in its class's
 * statistics. build() is meant to run once after reading: it resolves leftover placeholders,
 * indexes classes by name, infers pointer, header and alignment sizes by checking object sizes
 * against object ids, drops unusable GC roots and constructs the Heap.
 */
package com.beltarex.dump.read;

import com.beltarex.dump.objects.Heap;
import com.beltarex.dump.objects.HeapGCRoot;
import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JField;
import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.dump.objects.JObject;
import com.beltarex.dump.objects.JObjectArray;
import com.beltarex.dump.objects.JPrimitiveArray;
import com.beltarex.dump.objects.ObjTable;
import com.beltarex.stats.ClassStats;
import com.beltarex.support.Constants;
import com.beltarex.support.HprofIdToIntMap;
import com.beltarex.support.JTypes;
import com.beltarex.util.Flags;
import com.beltarex.util.UserErrorException;

import it.unimi.dsi.fastutil.chars.Char2IntOpenHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Gathers objects from the dump and turns them into a {@link Heap} instance.
 */
class HeapBuilder {

    // An estimate of the average object size in the heap dump file.
    // Used to estimate the initial capacity of objIdToIdxInObjTable and the class list.
    private static final int EXPECTED_OBJ_SIZE_IN_FILE = 70;

    private final File hprofFile;
    private final long creationDate;
    /**
     * Width in bytes of ids in the dump; 4 decides the 32-bit branch of pointer-size detection.
     */
    private final byte hprofIdSize;
    /**
     * A positive value overrides all pointer-size guessing and detection; zero or below means not
     * given.
     */
    private final byte explicitPointerSize;
    private final InternalHeapInfo internalHeapInfo;
    private final ArrayList<HeapGCRoot> gcRoots;
    private final HprofIdToIntMap objIdToIdxInObjTable;
    private final ObjTable.Builder objTableBuilder;
    /**
     * Each slot is either a JClass or, until its definition arrives, a ClassStats placeholder; by
     * the end of build it holds only JClass entries.
     */
    private final ArrayList<Object> classList;
    /**
     * Maps class dump ids to classList slots; -1 from get means the id has no slot yet.
     */
    private final HprofIdToIntMap classIdToClassListIdx;
    /**
     * Primitive-array classes are found by element signature char (the second char of a name such
     * as "[I"), since array records carry the signature rather than a class id.
     */
    private final Char2IntOpenHashMap primitiveArraySigToClassIdx;
    private final ThreadStackBuilder threadStackBuilder;
    private final Flags flags;
    private final long hprofFileCacheSize;
    private final int hprofFileCachePageSizeBits;
    private int numInstances;
    private int numPrimitveArrays;
    private int numObjArrays;
    //number of objects in each generation
    private final int[] nObjsInGen;
    private JClass objectClazz;
    /**
     * Bit set of Heap.READ_INCOMPLETE_* masks, passed unchanged to the Heap.
     */
    private int readCompleteStatus;
    private long numSkippedInstances;
    private long numSkippedPrimitiveArrays;
    private long numSkippedObjectArrays;
    /**
     * File offsets of the record that filled the instance or array counter; they stay 0 unless a
     * limit is reached.
     */
    private long lastInstFileOfs;
    private long lastArrFileOfs;

    HeapBuilder(File hprofFile, long creationDate, byte hprofIdSize, byte explicitPointerSize,
                InternalHeapInfo internalHeapInfo, ThreadStackBuilder threadStackBuilder, Flags flags) {
        // Generation codes index this array directly, so genCodeForAddr must return values below
        // GEN_TOTAL_NUM.
        nObjsInGen = new int[Constants.GEN_TOTAL_NUM];
        gcRoots = new ArrayList<>(1000);
        this.hprofFile = hprofFile;
        this.creationDate = creationDate;
        this.hprofIdSize = hprofIdSize;
        this.explicitPointerSize = explicitPointerSize;
        this.internalHeapInfo = internalHeapInfo;
        this.threadStackBuilder = threadStackBuilder;
        this.flags = flags;
        this.hprofFileCacheSize = flags.hprofFileCacheSize;
        this.hprofFileCachePageSizeBits = flags.hprofFileCachePageSizeBits;
        long hprofFileSize = hprofFile.length();
        // Initial estimate for the pointer size, used to choose the id map layout
        byte initialEstPointerSize = estimatePointerSizeFromFileSize();
        // At about 70 bytes per object, a 7,000,000,000-byte file gives 100,000,000 expected
        // objects for the id map's initial capacity.
        long expectedNumObjs = hprofFileSize / EXPECTED_OBJ_SIZE_IN_FILE;
        objIdToIdxInObjTable = HprofIdToIntMap.create(
                (int) Math.min(expectedNumObjs, Integer.MAX_VALUE), initialEstPointerSize == 4);
        // readCompleteStatus and both offsets are still 0 during construction, so this condition
        // picks hprofFileSize as the builder's argument.
        objTableBuilder = new ObjTable.Builder(
                readCompleteStatus == 0 || readCompleteStatus == Heap.READ_INCOMPLETE_DUMP_TRUNCATED_MASK ?
                        hprofFileSize : Math.max(lastInstFileOfs, lastArrFileOfs));
        // One class per 10,000 objects, capped at 10,000: 100,000,000 expected objects give
        // 10,000, and a 70 MB file gives 100.
        int expectedNumClasses = (int) Math.min(10000, expectedNumObjs / 10000);
        classList = new ArrayList<>(expectedNumClasses);
        classIdToClassListIdx = HprofIdToIntMap.create(
                expectedNumClasses, initialEstPointerSize == 4);
        primitiveArraySigToClassIdx = new Char2IntOpenHashMap();
        // The map's default becomes -1 so a missing signature reads as -1, the same absent marker
        // the code checks for HprofIdToIntMap.
        primitiveArraySigToClassIdx.defaultReturnValue(-1);
    }

    /**
     * Roots are kept unfiltered here; pruneGCRoots drops those that are classes or not in the
     * object table once all objects are known.
     */
    void addGCRoot(HeapGCRoot gcRoot) {
        gcRoots.add(gcRoot);
    }

    /**
     * The class list holds a ClassStats placeholder for any class referenced by objects before its
     * definition arrives. When the definition comes, the placeholder is replaced and its instance
     * and element counts are carried over.
     */
    void addClass(JClass cls) {
        String name = cls.name;
        int clsIdx;
        long keyInClasses = cls.readId();
        // A name is a primitive-array class only if it is exactly two chars starting with '[',
        // such as "[I"; "[[I" and "[Ljava.lang.String;" take the class-id path.
        if (name.charAt(0) != '[' || name.length() != 2) {
            clsIdx = classIdToClassListIdx.get(keyInClasses);
            if (clsIdx == -1) {
                // new class
                clsIdx = classList.size();
                classList.add(cls);
                classIdToClassListIdx.put(keyInClasses, clsIdx);
            } else {
                // already loaded - replace ClassStats with JClass
                ClassStats stats = (ClassStats) classList.get(clsIdx);
                classList.set(clsIdx, cls);
                cls.getClassStats().numInstances = stats.numInstances;
                cls.getClassStats().totalNumElements = stats.totalNumElements;
            }
        } else {
            char sig = name.charAt(1);
            clsIdx = primitiveArraySigToClassIdx.get(sig);
            if (clsIdx == -1) {
                // new class
                clsIdx = classList.size();
                classList.add(cls);
                primitiveArraySigToClassIdx.put(sig, clsIdx);
            } else {
                // already loaded - replace ClassStats with JClass
                ClassStats stats = (ClassStats) classList.get(clsIdx);
                classList.set(clsIdx, cls);
                cls.getClassStats().numInstances = stats.numInstances;
                cls.getClassStats().totalNumElements = stats.totalNumElements;
            }
            // primitive array classes are registered both by signature and by class id
            classIdToClassListIdx.put(keyInClasses, clsIdx);
        }
        // The slot index is stored on the class so it can be matched with the clsIdx values
        // recorded in the object table.
        cls.classListIdx = clsIdx;
        // createPrimitiveArrClassesIfNeeded reads objectClazz's id when it has to synthesize a
        // primitive-array class.
        if (name.equals("java.lang.Object")) {
            objectClazz = cls;
        }
    }

    /**
     * READ_INCOMPLETE_TOO_MANY_INSTANCES_MASK stops instance counting once the int counter is
     * full, and later instances are only counted as skipped.
     */
    void addInstance(long objId, long clsId, long ofs) {
        if ((readCompleteStatus & Heap.READ_INCOMPLETE_TOO_MANY_INSTANCES_MASK) == 0) {
            int clsIdx = getClassListIdxForClassId(clsId);
            // Without internal heap info every object falls into generation 0.
            byte gen = internalHeapInfo != null ? internalHeapInfo.genCodeForAddr(objId) : 0;
            nObjsInGen[gen]++;

            // The table entry index returned here is what objIdToIdxInObjTable maps the dump id
            // to.
            int objIdxInObjTable = objTableBuilder.addInstance(clsIdx, ofs, gen);
            objIdToIdxInObjTable.put(objId, objIdxInObjTable);
            numInstances++;
            ClassStats clsStats = getClassStatsAtClassListIdx(clsIdx);
            clsStats.numInstances++;
            // The check runs after the increment, so the instance that makes the count reach
            // Integer.MAX_VALUE is still recorded and only later ones go to numSkippedInstances.
            if (numInstances == Integer.MAX_VALUE) {
                System.err.println("Warning: the number of ordinary (non-array) objects exceeds 2^31.\n" +
                        "The results of dump analysis will be incomplete.");
                readCompleteStatus |= Heap.READ_INCOMPLETE_TOO_MANY_INSTANCES_MASK;
                lastInstFileOfs = ofs;
            }
        } else {
            numSkippedInstances++;
        }
    }

    /**
     * Primitive and object arrays share one counter limit and READ_INCOMPLETE_TOO_MANY_ARRAYS_MASK,
     * so hitting the limit stops both kinds.
     */
    void addPrimitiveArray(long objId, char elementSig, long ofs, int length) {
        if ((readCompleteStatus & Heap.READ_INCOMPLETE_TOO_MANY_ARRAYS_MASK) == 0) {
            // A signature seen for the first time gets a ClassStats placeholder slot, which
            // createPrimitiveArrClassesIfNeeded or addClass later fills with a JClass.
            int clsIdx = getClassListIdxForPrimitiveArraySig(elementSig);
            byte gen = internalHeapInfo != null ? internalHeapInfo.genCodeForAddr(objId) : 0;
            nObjsInGen[gen]++;

            int objIdxInObjTable = objTableBuilder.addArray(clsIdx, ofs, length, gen);
            objIdToIdxInObjTable.put(objId, objIdxInObjTable);
            numPrimitveArrays++;
            ClassStats clsStats = getClassStatsAtClassListIdx(clsIdx);
            clsStats.numInstances++;
            // totalNumElements is a sum of array lengths, so a class with arrays of length 3 and 5
            // ends up with 2 instances and 8 elements.
            clsStats.totalNumElements += length;
            // The limit is checked on the sum of primitive and object arrays, so either kind can
            // trip it for both.
            if (numPrimitveArrays + numObjArrays == Integer.MAX_VALUE) {
                System.err.println("Warning: the number of arrays exceeds 2^31.\n" +
                        "The dump is too big. Results of analysis will be incomplete.");
                readCompleteStatus |= Heap.READ_INCOMPLETE_TOO_MANY_ARRAYS_MASK;
                lastArrFileOfs = ofs;
            }
        } else {
            numSkippedPrimitiveArrays++;
        }
    }

    /**
     * Same as addPrimitiveArray, except the class is found by the array class's dump id, so it
     * shares slots with classes registered through addClass.
     */
    void addObjectArray(long objId, long clsId, long ofs, int length) {
        if ((readCompleteStatus & Heap.READ_INCOMPLETE_TOO_MANY_ARRAYS_MASK) == 0) {
            int clsIdx = getClassListIdxForClassId(clsId);
            byte gen = internalHeapInfo != null ? internalHeapInfo.genCodeForAddr(objId) : 0;
            nObjsInGen[gen]++;

            int objIdxInObjTable = objTableBuilder.addArray(clsIdx, ofs, length, gen);
            objIdToIdxInObjTable.put(objId, objIdxInObjTable);
            numObjArrays++;
            ClassStats clsStats = getClassStatsAtClassListIdx(clsIdx);
            clsStats.numInstances++;
            clsStats.totalNumElements += length;
            if (numPrimitveArrays + numObjArrays == Integer.MAX_VALUE) {
                System.err.println("Warning: the number of arrays exceeds 2^31.\n" +
                        "The dump is too big. Results of analysis will be incomplete.");
                readCompleteStatus |= Heap.READ_INCOMPLETE_TOO_MANY_ARRAYS_MASK;
                lastArrFileOfs = ofs;
            }
        } else {
            numSkippedObjectArrays++;
        }
    }

    /**
     * READ_INCOMPLETE_DUMP_TRUNCATED_MASK is passed on to the Heap along with the other bits.
     */
    void markDumpTruncated() {
        readCompleteStatus |= Heap.READ_INCOMPLETE_DUMP_TRUNCATED_MASK;
    }

    /**
     * Counts only recorded objects; skipped ones are tracked separately.
     */
    int getTotalNumObjs() {
        return numInstances + numObjArrays + numPrimitveArrays;
    }

    Heap build() {
        // The highest generation index that holds any objects, not a count of them: if objects
        // exist only in generations 0 and 2, the result is 2.
        int maxGenWithObjs = 0;
        // The result is the highest generation index that holds any objects, not a count: objects
        // only in generations 0 and 2 give 2.
        for (int gIdx = 0; gIdx < Constants.GEN_TOTAL_NUM; gIdx++) {
            if (nObjsInGen[gIdx] > 0) {
                maxGenWithObjs = gIdx;
            }
        }
        // This must run before the loop below, which would otherwise null out primitive-array
        // placeholders and lose their instance counts.
        createPrimitiveArrClassesIfNeeded();

        // only keep JClasses in the classList, null out the remaining ClassStats entries
        int undefinedClassCount = 0;
        int definedClassCount = 0;
        for (int i = 0, n = classList.size(); i < n; i++) {
            Object objAtIdx = classList.get(i);
            // Null slots here come from createPrimitiveArrClassesIfNeeded, which empties the slot
            // of a class it moved to its signature slot.
            if (objAtIdx != null) {
                if (objAtIdx instanceof JClass) {
                    definedClassCount++;
                } else {
                    undefinedClassCount++;
                    // A placeholder still present means objects named a class id that never got a
                    // definition; nulling it lets the second loop report its index and fill it.
                    classList.set(i, null);
                }
            } else {
                // fill empty slots with the placeholder class
                classList.set(i, JClass.FAKE_CLASS);
            }
        }
        if (definedClassCount == 0) {
            throw new DumpReadException("No class definitions found in the dump.");
        }
        if (undefinedClassCount > 0) {
            System.err.println("Warning: dump may be corrupt! There are " + undefinedClassCount + " undefined classes in it.");
        }

        // toArray would throw ArrayStoreException if a ClassStats remained, which the loop above
        // rules out by turning every placeholder into null.
        JClass[] allClasses = classList.toArray(new JClass[classList.size()]);
        for (int i = 0; i < allClasses.length; i++) {
            if (allClasses[i] == null) {
                System.err.println("Warning! Class with index " + i + " is undefined.");
                // can't assign null, so assign this dummy class
                allClasses[i] = JClass.FAKE_CLASS;
            }
        }
        HashMap<String, JClass> allClassesByName = new HashMap<>(allClasses.length);
        for (JClass allClass : allClasses) {
            // Classes sharing a name are chained to the first one seen via addNextVersion, so the
            // name map holds one entry per distinct name.
            if (allClassesByName.containsKey(allClass.name)) {
                allClassesByName.get(allClass.name).addNextVersion(allClass);
            } else {
                allClassesByName.put(allClass.name, allClass);
            }
        }

        // Every class name passed by the user must exist in the dump; one missing name fails the
        // whole build with a UserErrorException.
        String[] extraClassNames = flags.getExtraClassNames();
        if (extraClassNames != null) {
            for (String extraClassName : extraClassNames) {
                if (!allClassesByName.containsKey(extraClassName)) {
                    throw new UserErrorException("User-specified class " + extraClassName + " not found in the heap dump");
                }
            }
        }

        ObjTable oTbl = objTableBuilder.build(allClasses);
        HprofFileCache fileCache = new HprofFileCache(hprofFile, hprofFileCacheSize, hprofFileCachePageSizeBits, oTbl.numObjs);
        // The returned array is ordered as pointer size, header size and alignment, matching the
        // Heap constructor arguments below.
        byte[] ptrHeaderAlignBytes = calculatePtrHeaderAlignSizes(oTbl, fileCache, allClassesByName);
        // verifyWideObjLayout leaves a trial reference size installed, so the chosen pointer size
        // is set again here before the Heap is built.
        JField.setReferenceFieldSize(ptrHeaderAlignBytes[0]);
        HeapGCRoot[] prunedGcRoots = pruneGCRoots(gcRoots, oTbl);
        return new Heap(hprofIdSize, ptrHeaderAlignBytes[0], ptrHeaderAlignBytes[1], ptrHeaderAlignBytes[2], prunedGcRoots,
                oTbl, objIdToIdxInObjTable, allClasses, allClassesByName, threadStackBuilder.getJThreads(), fileCache,
                numInstances, numPrimitveArrays, numObjArrays, maxGenWithObjs, hprofFile.getName(), creationDate, readCompleteStatus,
                numSkippedInstances, numSkippedPrimitiveArrays, numSkippedObjectArrays);
    }

    HprofIdToIntMap getObjIdToIdxInObjTable() {
        return objIdToIdxInObjTable;
    }

    private int getClassListIdxForClassId(long classId) {
        int listIdx;
        listIdx = classIdToClassListIdx.get(classId);
        if (listIdx == -1) {
            listIdx = classList.size();
            classList.add(new ClassStats(null));
            classIdToClassListIdx.put(classId, listIdx);
        }
        return listIdx;
    }

    private int getClassListIdxForPrimitiveArraySig(char sig) {
        int clsArrListIdx;
        clsArrListIdx = primitiveArraySigToClassIdx.get(sig);
        if (clsArrListIdx == -1) {
            clsArrListIdx = classList.size();
            classList.add(new ClassStats(null));
            primitiveArraySigToClassIdx.put(sig, clsArrListIdx);
        }
        return clsArrListIdx;
    }

    // Keep only roots that point to objects (not classes) present in the object table
    private HeapGCRoot[] pruneGCRoots(ArrayList<HeapGCRoot> gcRoots, ObjTable oTbl) {
        // The initial capacity only guesses that about a tenth of roots survive; the list grows as
        // needed.
        ArrayList<HeapGCRoot> prunedGcRoots = new ArrayList<>(gcRoots.size() / 10);
        for (HeapGCRoot r : gcRoots) {
            // Roots whose id belongs to a class are dropped, and so are ids with no object table
            // entry, such as objects skipped after a counter limit.
            if (classIdToClassListIdx.get(r.id) == -1) {
                if (objIdToIdxInObjTable.get(r.id) != -1) {
                    prunedGcRoots.add(r);
                }
            }
        }
        return prunedGcRoots.toArray(new HeapGCRoot[prunedGcRoots.size()]);
    }

    // Initial guess of the pointer size: the explicit one if given, 4 for 4-byte ids,
    // otherwise based on the dump file size
    private byte estimatePointerSizeFromFileSize() {
        // An explicit pointer size wins, then 4-byte ids imply 4-byte pointers, and only 8-byte
        // ids fall back to the file-size threshold.
        long fileSize = hprofFile.length();
        if (explicitPointerSize > 0) {
            return explicitPointerSize;
        } else if (hprofIdSize == 4) {
            return 4;
        } else if (fileSize < 27917287424L) {
            return 4;
        } else {
            return 8;
        }
    }

    // Determine the pointer size, object header size and alignment, either from the explicit
    // pointer size, from the instance fields of java.lang.Object, or by checking the object layout.
    private byte[] calculatePtrHeaderAlignSizes(ObjTable oTbl, HprofFileCache fileCache, Map<String, JClass> allClasses) {
        byte ptrSize;
        byte headerSize;
        byte align = Constants.DEFAULT_OBJ_ALIGNMENT_IN_MEMORY;
        // With an explicit size the header starts at the narrow 64-bit size; 8 adds 4 bytes, while
        // any other size keeps it only if the layout check passes and otherwise subtracts 4.
        if (explicitPointerSize > 0) {
            ptrSize = explicitPointerSize;
            headerSize = Constants.OBJ_HEADER_SIZE_IN_NARROW_PTR_64BIT_MODE;
            if (explicitPointerSize == 8) {
                headerSize += 4;
            } else if (!verifyWideObjLayout(ptrSize, headerSize, align, oTbl, fileCache)) {
                headerSize -= 4;
            }
        } else if (hprofIdSize == 4) {
            ptrSize = Constants.POINTER_SIZE_IN_32BIT_MODE;
            headerSize = Constants.OBJ_HEADER_SIZE_IN_32BIT_MODE;
            // If java.lang.Object declares exactly two instance fields, the header is taken as 0,
            // presumably because those fields already account for it.
            JField[] flds = allClasses.get("java.lang.Object").getDeclaredInstanceFields();
            if (flds.length == 2) {
                headerSize = 0;
            }
        } else {
            ptrSize = Constants.WIDE_POINTER_SIZE_IN_64BIT_MODE;
            headerSize = Constants.OBJ_HEADER_SIZE_IN_WIDE_PTR_64BIT_MODE;
            // For 8-byte ids wide pointers are tried first, and any overlap found falls back to
            // narrow pointers with the narrow header.
            if (!verifyWideObjLayout(ptrSize, headerSize, align, oTbl, fileCache)) {
                ptrSize = Constants.NARROW_POINTER_SIZE_IN_64BIT_MODE;
                headerSize = Constants.OBJ_HEADER_SIZE_IN_NARROW_PTR_64BIT_MODE;
            }
        }
        return new byte[]{ptrSize, headerSize, align};
    }

    // Check the layout against objects in the dump, stopping after 1000 objects with more than 4 references
    private boolean verifyWideObjLayout(byte ptrSize, byte headerSize, byte alignSize,
                                        ObjTable oTbl, HprofFileCache fileCache) {
        // The trial pointer size is installed globally before fields are sized below; build
        // installs the final choice afterwards.
        JField.setReferenceFieldSize(ptrSize);

        int nObjsExamined = 0;
        long prevId = 0;
        long prevSize = 0;
        long[] sizeAndNumRefs = new long[2];
        // Objects are walked in table order, and each object's computed size is checked against
        // the id of the next one.
        for (JLazyReadObject obj : oTbl.allObjects()) {
            long id = obj.readId(fileCache, hprofIdSize);
            if (nObjsExamined > 0) {
                // If two consecutive objects overlap in the address space, the layout is not correct.
                if (id > prevId && prevId + prevSize > id) {
                    return false;
                }
            }
            prevId = id;
            calculateObjSize(obj, ptrSize, headerSize, alignSize, sizeAndNumRefs);
            prevSize = sizeAndNumRefs[0];
            // Only objects with more than four references count toward the limit of 1000, because
            // those are the ones whose size depends most on pointer width; smaller objects are
            // still checked for overlap.
            if (sizeAndNumRefs[1] > 4) {
                nObjsExamined++;
            }

            if (nObjsExamined >= 1000) {
                break;
            }
        }
        // Reaching the limit or the end of the table without an overlap, including with an empty
        // table, accepts the layout.
        return true;
    }

    private void calculateObjSize(JLazyReadObject obj, byte ptrSize, byte headerSize, byte align, long[] sizeAndNumRefs) {
        long size = 0;
        long numRefs = 0;
        if (obj instanceof JObject) {
            JObject jObj = (JObject) obj;
            JClass cls = jObj.getClazz();

            // Instance size is the header plus the in-instance size of every defined instance
            // field, rounded by Heap.getAlignedObjectSize; reference fields are also counted.
            JField[] instFields = cls.getDefinedInstanceFieldsBeforeFullInit();
            int objFieldsSize = 0;
            for (JField f : instFields) {
                objFieldsSize += f.sizeInInstance();
                if (f.isReference()) {
                    numRefs++;
                }
            }
            size = Heap.getAlignedObjectSize(headerSize + objFieldsSize, align);

        } else if (obj instanceof JObjectArray) {
            JObjectArray objArray = (JObjectArray) obj;
            int arrHeaderSize = headerSize + 4; // extra 4 bytes for array length
            // The long cast keeps large lengths from overflowing int: a header of 12 plus 4 for
            // the length, with 3 pointers of 4 bytes, gives 28 before alignment.
            long objArraySize = arrHeaderSize + (long) ptrSize * objArray.length;
            size = Heap.getAlignedObjectSize(objArraySize, align);
            numRefs = objArray.length;
        } else if (obj instanceof JPrimitiveArray) {
            JPrimitiveArray arr = (JPrimitiveArray) obj;
            int arrHeaderSize = headerSize + 4; // extra 4 bytes for array length
            // Primitive arrays contribute no references, so they never count toward the
            // 1000-object limit in verifyWideObjLayout.
            long primArraySize = arrHeaderSize + (long) arr.getClazz().primitiveElementSize * arr.length;
            size = Heap.getAlignedObjectSize(primArraySize, align);
        }
        // Any other object type leaves size and references at 0, so it cannot trigger an overlap.
        sizeAndNumRefs[0] = size;
        sizeAndNumRefs[1] = numRefs;
    }

    /**
     * During reading a slot is either a defined JClass, whose own stats are updated, or a
     * placeholder that collects counts until the definition arrives.
     */
    private ClassStats getClassStatsAtClassListIdx(int classListIdx) {
        Object objAtIdx = classList.get(classListIdx);
        if (objAtIdx instanceof JClass) {
            JClass jClass = (JClass) objAtIdx;
            return jClass.getClassStats();
        } else { // classList[classListIdx] instanceof ClassStats
            return ((ClassStats) objAtIdx);
        }
    }

    private void createPrimitiveArrClassesIfNeeded() {
        // Only signatures whose slot is still a placeholder need work; slots already filled by
        // addClass are left alone.
        for (char sig : primitiveArraySigToClassIdx.keySet()) {
            int listIdx = primitiveArraySigToClassIdx.get(sig);
            Object objAtIdx = classList.get(listIdx);
            if (objAtIdx instanceof ClassStats) {
                ClassStats clsStats = (ClassStats) objAtIdx;
                JClass cls;
                String name = JTypes.primitiveArrElementName(JTypes.primitiveSigId(sig));
                // A class with a name like "int[]" defined under a class id is moved into the
                // signature slot, and its old slot is emptied so it is not listed twice.
                int loadedArrIdx = findClassInClassList(name + "[]");
                if (loadedArrIdx != -1) {
                    cls = (JClass) classList.get(loadedArrIdx);
                    classList.set(loadedArrIdx, null);
                } else {
                    // A synthesized class has id -1, the "[" + sig name and no fields, and lists
                    // java.lang.Object as its superclass id, so objectClazz must have been set by
                    // addClass.
                    cls = new JClass(-1L, "[" + sig, objectClazz.hprofId, 0, JClass.NO_FIELDS,
                            JClass.NO_FIELDS, JClass.NO_VALUES, 0);
                }
                classList.set(listIdx, cls);
                // Counts gathered on the placeholder are carried over so instances and element
                // totals from reading are kept.
                cls.getClassStats().numInstances = clsStats.numInstances;
                cls.getClassStats().totalNumElements = clsStats.totalNumElements;
            }
        }
    }

    /**
     * A linear scan returning the first JClass with that exact name; placeholders and nulls are
     * skipped, and -1 means no match.
     */
    private int findClassInClassList(String name) {
        for (int i = 0; i < classList.size(); i++) {
            Object obj = classList.get(i);
            if (!(obj instanceof JClass)) continue;
            JClass cls = (JClass) obj;
            if (cls.name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

}
