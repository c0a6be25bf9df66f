/*
 * Holds a parsed heap dump and answers lookups over it. It stores the layout sizes, GC roots, the
 * object table with its id-to-index map, all classes and the thread table. The constructor needs
 * the classes already read. It maps every class id first, then calls finishInitialization on each
 * class with this heap, and only then creates the string readers. An object id is resolved first
 * through the object table, then as a class id, and otherwise becomes an unresolved placeholder.
 */
package com.beltarex.dump.objects;

import com.beltarex.dump.read.HprofFileCache;
import com.beltarex.support.HprofIdToIntMap;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.HashMap;
import java.util.Map;

public class Heap {

    /**
     * Number of bytes used by a pointer.
     */
    public final byte hprofPointerSize;

    /**
     * Effective size of a pointer (usually {@link #hprofPointerSize},
     * but it can be 4 bytes in a 64-bit dump with compressed pointers).
     */
    public final byte pointerSize;

    /**
     * Header, array header and alignment sizes are in bytes.
     */
    public final byte objHeaderSize;
    public final byte arrayHeaderSize;
    public final byte objAlignment;
    public final HeapGCRoot[] gcRoots;
    public final ObjTable objTable;
    public final HprofIdToIntMap objIdToIdxInObjTable;
    public final JClass[] classes;
    public final Map<String, JClass> classNameToJClass, arrayElClassNameToArrayJClass;
    public final Int2ObjectOpenHashMap<JThread> threadTable;
    public final HprofFileCache hprofFileCache;
    public final int numInstances, numObjArrays, numPrimitveArrays;
    public final long totalNumObjects;
    public final int maxGenWithObjs;
    public final JClass javaLangClass;
    public final JClass javaLangStringClass;
    public final JClass charArrayClass;

    public final String hprofFileName;
    public final long creationDate;

    public final Long2ObjectOpenHashMap<JClass> classIdToJClass;

    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    /**
     * Masking with this value keeps only the low 32 bits of a long id.
     */
    public static final long SMALL_ID_MASK = 0xFFFFFFFFL;

    public final StringReader stringReader;
    public final StringBuilderReader stringBuilderReader;

    public int objTreeNodeRunningIdx;
    public final LongArrayList retainedMemByNodeAndGen = new LongArrayList();
    public final IntArrayList numDirectRefObjsByNodeAndGen = new IntArrayList();

    private JClass generalPseudoClazz;

    /**
     * Bit flags for readCompleteStatus. They can be combined, and any nonzero status means the
     * read was incomplete.
     */
    public static final int READ_INCOMPLETE_TOO_MANY_INSTANCES_MASK = 1;
    public static final int READ_INCOMPLETE_TOO_MANY_ARRAYS_MASK = 1<<1;
    public static final int READ_INCOMPLETE_DUMP_TRUNCATED_MASK = 1<<2;

    public int readCompleteStatus;
    public long numSkippedInstances, numSkippedPrimitiveArrays, numSkippedObjectArrays;

    public Heap(byte hprofPointerSize, byte pointerSize, byte objHeaderSize, byte objAlignment, HeapGCRoot[] gcRoots, ObjTable objectTable, HprofIdToIntMap objIdToIdxInObjTable,
                JClass[] classes, Map<String, JClass> classNameToJClass,
                Int2ObjectOpenHashMap<JThread> threadTable, HprofFileCache hprofFileCache,
                int numInstances, int numPrimitveArrays, int numObjArrays, int maxGenWithObjs,
                String hprofFileName, long creationDate, int readCompleteStatus, long numSkippedInstances, long numSkippedPrimitiveArrays, long numSkippedObjectArrays) {
        this.hprofPointerSize = hprofPointerSize;
        this.pointerSize = pointerSize;
        this.objHeaderSize = objHeaderSize;
        this.objAlignment = objAlignment;
        this.gcRoots = gcRoots;
        this.objTable = objectTable;
        this.objIdToIdxInObjTable = objIdToIdxInObjTable;
        this.classes = classes;
        this.classNameToJClass = classNameToJClass;
        this.threadTable = threadTable;
        this.hprofFileCache = hprofFileCache;
        this.numInstances = numInstances;
        this.numPrimitveArrays = numPrimitveArrays;
        this.numObjArrays = numObjArrays;
        // The first operand is widened to long before adding, so the sum of three large int counts
        // cannot overflow.
        this.totalNumObjects = (long) numInstances + numPrimitveArrays + numObjArrays;
        this.maxGenWithObjs = maxGenWithObjs;
        this.hprofFileName = hprofFileName;
        this.creationDate = creationDate;
        // The array header is the object header, plus the declared instance field size of
        // java.lang.Object, plus 4 bytes. For example, a 12-byte header with no Object fields
        // gives 16.
        this.arrayHeaderSize = (byte) (objHeaderSize + classNameToJClass.get("java.lang.Object").getSizeOfDeclaredFieldsInInstance() + 4);

        javaLangClass = classNameToJClass.get("java.lang.Class");
        javaLangStringClass = classNameToJClass.get("java.lang.String");
        charArrayClass = classNameToJClass.get("[C");

        classIdToJClass = new Long2ObjectOpenHashMap<>(classes.length);
        arrayElClassNameToArrayJClass = new HashMap<>();
        // Every class id is put in the map before any class runs finishInitialization, so that
        // step can already resolve any class by id.
        for (JClass c : classes) {
            classIdToJClass.put(c.readId(), c);
        }
        for (JClass c : classes) {
            c.finishInitialization(this);
            if (c.arrayElTypeName != null) {
                arrayElClassNameToArrayJClass.put(c.arrayElTypeName, c);
            }
        }

        this.stringReader = new StringReader(this);
        this.stringBuilderReader = new StringBuilderReader(this);
        this.readCompleteStatus = readCompleteStatus;
        this.numSkippedInstances = numSkippedInstances;
        this.numSkippedPrimitiveArrays = numSkippedPrimitiveArrays;
        this.numSkippedObjectArrays = numSkippedObjectArrays;
        // The warning is printed only when the status is nonzero and at least one kind of object
        // was actually skipped.
        if (readCompleteStatus != 0 && (numSkippedInstances>0 || numSkippedPrimitiveArrays > 0 || numSkippedObjectArrays > 0)) {
            System.err.println("Warning: the dump is too big");
            System.err.format("Skipped %d ordinary instances, %d primitive arrays and %d object arrays", numSkippedInstances, numSkippedPrimitiveArrays, numSkippedObjectArrays);
        }
    }

    public JClass getClassForName(String name) {
        return classNameToJClass.get(name);
    }

    public JClass getArrayClassForElementClassName(String elClassName) {
        return arrayElClassNameToArrayJClass.get(elClassName);
    }

    public JClass getClassForClassListIdx(int classListIdx) {
        return classes[classListIdx];
    }

    public JClass getGeneralPseudoClazz() {
        // Created on first request and then reused, so every caller gets the same pseudo class.
        if (generalPseudoClazz == null) {
            generalPseudoClazz = new JClass("GENERAL PSEUDO CLASS", this);
        }
        return generalPseudoClazz;
    }

    public JHeapObject getObjectForId(long objId) {
        // Id 0 is the null reference.
        if (objId == 0) return null;
        int idx = objIdToIdxInObjTable.get(objId);
        // A result of -1 from the map means the id is not in the object table. Class ids are tried
        // next, because classes are kept in their own map.
        if (idx != -1) {
            return objTable.getObject(idx);
        } else {
            JClass jc = classIdToJClass.get(objId);
            return jc != null ? jc : new JUnresolvedObj(objId);
        }
    }

    public int getObjIdxForId(long objId) {
        // A null id and an id missing from the object table both give index 0.
        if (objId == 0) return 0;
        int idx = objIdToIdxInObjTable.get(objId);
        return idx != -1 ? idx : 0;
    }

    public boolean isVisitedObjAtIdx(int idx) {
        return objTable.isVisited(idx);
    }

    public JLazyReadObject getObjectForObjTableIdx(int idx) {
        return objTable.getObject(idx);
    }

    public JClass getClassOfObjectAtObjTableIdx(int idx) {
        return objTable.getClassOfObjAtIdx(idx);
    }

    public Iterable<JLazyReadObject> allObjects() {
        return objTable.allObjects();
    }

    public Iterable<JLazyReadObject> unvisitedObjects() {
        return objTable.unvisitedObjects();
    }

    public ObjIteratorByIdx allInstancesAsIndices() {
        return objTable.new AllObjIteratorByIdx(false);
    }

    public ObjIteratorByIdx allArraysAsIndices() {
        return objTable.new AllObjIteratorByIdx(true);
    }

    public long getHprofFileSize() {
        return hprofFileCache.fileSize;
    }

    public long getHprofFileCacheSize() {
        return hprofFileCache.cacheSize;
    }

    /**
     * Rounds up using a bit mask, so alignment must be a power of two. For example, size 20 with
     * alignment 8 gives (20 & ~7) + 8 = 24; size 24 is returned unchanged.
     */
    public static long getAlignedObjectSize(long size, int alignment) {
        if ((size & (alignment - 1)) == 0) return size;
        return (size & ~(alignment - 1)) + alignment;
    }

    public String getObjLayoutReport() {
        String res = String.format("Total objects: %,d", totalNumObjects) + "\nHeap pointer size: ";
        // The mode is inferred from the sizes: 4-byte pointers with an 8-byte header are reported
        // as 32-bit mode, and 4-byte pointers with a 12-byte header as 64-bit mode. Everything
        // else is reported as 8-byte pointers.
        if (pointerSize == 4 && objHeaderSize == 8) {
            res += "4 bytes in 32-bit mode";
        } else if (pointerSize == 4 && objHeaderSize == 12) {
            res += "4 bytes in 64-bit mode";
        } else {
            res += "8 bytes in 64-bit mode";
        }
        return res;
    }
}
