package com.beltarex.dump.objects;

import java.util.ArrayList;
import java.util.Iterator;

/** Stores compact records for all objects of a heap dump*/
public class ObjTable {
    public static final long LONG_LOW_WORD_MASK = 0xFFFF_FFFFL;
    
    private final int[][] instData;     //Instance records, 3 words each: address low word, high word (address high bits | heap gen | class idx), tag word
    private final int[][] arrData;      //Array records, 4 words each: same 3 words as for instances, followed by the array length
    private final JClass[] classes;
    public final long numObjs;           //Null objects not counted
    private final int numInsts;
    private final int numArrs;
    private boolean objVisitedChecksEnabled = true;

    /**
     * Object index encoding: bit 31 selects the array table, and the low 31 bits are a 1-based
     * position in that table. 0 means null. E.g. the 5th array is 0x8000_0005.
     */
    private static final int ARRAY_MASK = 0x8000_0000;  //MSB signals that it's an array (appropriate index)
    private static final int NEG_ARRAY_MASK = 0x7FFF_FFFF;
    private static final int OBJ_OFS_HIGH_BITS_NUM = 7; //Number of high address bits stored in the high word
    /**
     * High word layout: bits 0-6 hold the address high bits, bit 7 the bad-array flag (arrays
     * only), bits 8-9 the heap gen and bits 10-31 the class index, so at most 1 << 22 classes.
     */
    private static final int CLASS_IDX_SHIFT = 10;
    //Flag in the high word of an array record marking it as a bad array
    private static final int BAD_ARRAY_BIT_MASK = 0x0000_0080;
    private static final int HEAP_GEN_SHIFT = 8;
    private static final int HEAP_GEN_BIT_MASK = 0x0000_0300;
    private static final int OBJ_OFS_HIGH_BITS_MASK = (1 << OBJ_OFS_HIGH_BITS_NUM) - 1;

    /**
     * 7 high bits plus the 32-bit low word give 39-bit offsets, i.e. below 512 GB. The builder
     * rejects larger files.
     */
    private static final long MAX_DUMP_FILE_SIZE = (512L << 30) - 1;
    private static final int CHUNK_SIZE_BITS_USED = 20;         //1 << 20 ints = 4 MB
    private static final int CHUNK_SIZE = 1 << CHUNK_SIZE_BITS_USED;

    private static final int WORDS_PER_INST = 3;      //How many integers in the chunk represent one instance
    /**
     * 1 << 20 is not divisible by 3, so this is 349525 and the last word of each instance chunk
     * stays unused. Instance positions therefore need division and modulo, while array positions
     * use shifts.
     */
    private static final int INST_PER_CHUNK = CHUNK_SIZE / WORDS_PER_INST;
    /**
     * 4 words per array gives 1 << 18 = 262144 arrays per chunk, so chunk = idx >> 18 and offset =
     * (idx & mask) << 2.
     */
    private static final int ARRS_PER_CHUNK_BITS = CHUNK_SIZE_BITS_USED - 2;   //4 words per array
    private static final int ARRS_PER_CHUNK_BIT_MASK = (1 << ARRS_PER_CHUNK_BITS) - 1;

    private static final int HIGH_WORD_OFS = 1;
    private static final int TAG_WORD_OFS = 2;
    private static final int VISITED_MASK = 0x8000_0000;
    private static final int VISITED_IMPL_MASK = 0x4000_0000;
    /**
     * Tag word: bit 31 is visited, bit 30 is visited-as-impl, and the lower 30 bits hold the
     * internal id.
     */
    private static final int INTERNAL_ID_MASK = (~VISITED_MASK) & (~VISITED_IMPL_MASK);     //2 MSB's are used

    private ObjTable(int[][] instData, int[][] arrData, JClass[] classes, int numInsts, int numArrs) {
        this.instData = instData;
        this.arrData = arrData;
        this.classes = classes;
        this.numInsts = numInsts;
        this.numArrs = numArrs;
        // Summed as long because two int counts together can exceed int range.
        this.numObjs = numInsts + (long) numArrs;
    }

    //0 - null
    public JLazyReadObject getObject(int objIdx) {
        if (objIdx == 0) return null;

        boolean isArr = (objIdx & ARRAY_MASK) != 0;
        int idx = (objIdx & NEG_ARRAY_MASK) - 1;         //1-based to 0-based, 0 is 'reserved' for null

        int[][] dataByChunk = isArr ? arrData : instData;

        int[] data = dataByChunk[isArr ? idx >> ARRS_PER_CHUNK_BITS : idx / INST_PER_CHUNK];
        int ofs = isArr ? ((idx & ARRS_PER_CHUNK_BIT_MASK) << 2) : (idx % INST_PER_CHUNK * WORDS_PER_INST);

        int lowWord = data[ofs++];
        int highWord = data[ofs++];
        long addrLowBits = (lowWord & LONG_LOW_WORD_MASK);
        long addrHighBits = (long)(highWord & OBJ_OFS_HIGH_BITS_MASK) << 32;

        long objOfs = addrHighBits | addrLowBits;
        // Unsigned shift, so a class index with its top bit set is not read as negative.
        JClass clazz = classes[highWord >>> CLASS_IDX_SHIFT];

        if (isArr) {
            // The array length sits at offset 3 of the 4-word record.
            int arrLen = data[ofs + 1];          //Skipping the tag word

            if (clazz.isSingleDimPrimitiveArray()) {
                return new JPrimitiveArray(clazz, objOfs, arrLen, objIdx, this);
            } else {
                return new JObjectArray(clazz, objOfs, arrLen, objIdx, this);
            }
        } else {
            return new JObject(clazz, objOfs, objIdx, this);
        }
    }//getObject

    /**
     * Same decoding as getObject, but reads only the high word. objIdx must not be 0.
     */
    public JClass getClassOfObjAtIdx(int objIdx) {
        boolean isArr = (objIdx & ARRAY_MASK) != 0;
        objIdx &= NEG_ARRAY_MASK;
        objIdx--;                                        //1-based to 0-based

        int[][] dataByChunk = isArr ? arrData : instData;
        int[] data = dataByChunk[isArr ? objIdx >> ARRS_PER_CHUNK_BITS : objIdx / INST_PER_CHUNK];

        int ofs = isArr ? ((objIdx & ARRS_PER_CHUNK_BIT_MASK) << 2) : (objIdx % INST_PER_CHUNK * WORDS_PER_INST);
        int highWord = data[ofs + HIGH_WORD_OFS];

        int classIdx = highWord >>> CLASS_IDX_SHIFT;
        return classes[classIdx];
    }

    /**
     * Assumes an array index: the array bit is dropped without a check.
     */
    public int getLengthOfArrayAtIdx(int objIdx) {
        objIdx &= NEG_ARRAY_MASK;
        objIdx--;                                        //1-based to 0-based

        int[] data = arrData[objIdx >> ARRS_PER_CHUNK_BITS];
        int ofs = ((objIdx & ARRS_PER_CHUNK_BIT_MASK) << 2);
        return data[ofs + 3];
    }

    public void setObjVisitedChecks(boolean flag) {
        objVisitedChecksEnabled = flag;
    }
    public boolean isObjVisitedChecksEnabled() {
        return objVisitedChecksEnabled;
    }

    /**
     * @param objIdx Idx of an object for which to determine the code; 1-based index!
     * @return The heap generation code stored for the object
     */
    byte heapGenCode(int objIdx) {
        boolean isArr = (objIdx & ARRAY_MASK) != 0;
        objIdx &= NEG_ARRAY_MASK;
        objIdx--;     //Set to 0-based

        int[] data = (isArr ? arrData : instData)[isArr ? objIdx >> ARRS_PER_CHUNK_BITS : objIdx / INST_PER_CHUNK];
        int ofs = isArr ? ((objIdx & ARRS_PER_CHUNK_BIT_MASK) << 2) : (objIdx % INST_PER_CHUNK * WORDS_PER_INST);
        ofs += HIGH_WORD_OFS;                   //Heap gen bits are in the high word

        int highWord = data[ofs];
        int heapGenCode = (highWord & HEAP_GEN_BIT_MASK) >> HEAP_GEN_SHIFT;
        
        return (byte)heapGenCode;
    }//heapGenCode

    /** 1-based */
    public boolean isVisited(int objIdx) {
        boolean isArr = (objIdx & ARRAY_MASK) != 0;
        objIdx &= NEG_ARRAY_MASK;
        objIdx--;     //Set to 0-based

        int[] data = (isArr ? arrData : instData)[isArr ? objIdx >> ARRS_PER_CHUNK_BITS : objIdx / INST_PER_CHUNK];
        int ofs = isArr ? ((objIdx & ARRS_PER_CHUNK_BIT_MASK) << 2) : (objIdx % INST_PER_CHUNK * WORDS_PER_INST);
        ofs += TAG_WORD_OFS;

        int tagWord = data[ofs];
        return (tagWord & VISITED_MASK) != 0;
    }//isVisited

    /** Sets visited to true, and returns True if this obj was not visited before */
    public boolean setVisitedIfNot(int objIdx) {
        // With checks off every object counts as new, so a traversal may reach the same object
        // repeatedly.
        if (!objVisitedChecksEnabled) return true;      //Treat it as always "not visited before" if no checks are enabled

        boolean isArr = (objIdx & ARRAY_MASK) != 0;
        objIdx &= NEG_ARRAY_MASK;
        objIdx--;     //Set to 0-based

        int[] data = (isArr ? arrData : instData)[isArr ? objIdx >> ARRS_PER_CHUNK_BITS : objIdx / INST_PER_CHUNK];
        int ofs = isArr ? ((objIdx & ARRS_PER_CHUNK_BIT_MASK) << 2) : (objIdx % INST_PER_CHUNK * WORDS_PER_INST);
        ofs += TAG_WORD_OFS;
        boolean wasNotVisited;

        //The whole chunk is locked so that check-and-set is atomic across threads
        synchronized(data) {
            wasNotVisited = (data[ofs] & VISITED_MASK) == 0;
            data[ofs] |= VISITED_MASK;
        }

        return wasNotVisited;
    }//setVisitedIfNot

    /** 1-based */
    public boolean isVisitedAsImpl(int objIdx) {
        // With checks off nothing is ever marked, so this always reports not visited.
        if (!objVisitedChecksEnabled) return false;

        boolean isArr = (objIdx & ARRAY_MASK) != 0;
        objIdx &= NEG_ARRAY_MASK;
        objIdx--;     //Set to 0-based

        int[] data = (isArr ? arrData : instData)[isArr ? objIdx >> ARRS_PER_CHUNK_BITS : objIdx / INST_PER_CHUNK];
        int ofs = isArr ? ((objIdx & ARRS_PER_CHUNK_BIT_MASK) << 2) : (objIdx % INST_PER_CHUNK * WORDS_PER_INST);
        ofs += TAG_WORD_OFS;

        int wordWithVisitedImpl = data[ofs];
        return (wordWithVisitedImpl & VISITED_IMPL_MASK) != 0;
    }//isVisitedAsImpl

    /**
     * Sets bit 30 only, leaving the visited bit and internal id untouched, and does not report the
     * previous state.
     */
    public void setVisitedAsImpl(int objIdx) {
        boolean isArr = (objIdx & ARRAY_MASK) != 0;
        objIdx &= NEG_ARRAY_MASK;
        objIdx--;     //Set to 0-based

        int[] data = (isArr ? arrData : instData)[isArr ? objIdx >> ARRS_PER_CHUNK_BITS : objIdx / INST_PER_CHUNK];
        int ofs = isArr ? ((objIdx & ARRS_PER_CHUNK_BIT_MASK) << 2) : (objIdx % INST_PER_CHUNK * WORDS_PER_INST);
        ofs += TAG_WORD_OFS;

        // Locked like the check-and-set methods, so a visited bit set there at the same time is kept
        synchronized(data) {
            data[ofs] |= VISITED_IMPL_MASK;
        }
    }

    /** Sets visited-as-impl to true, and returns True if this obj was neither visited nor visited as impl before */
    public boolean setVisitedAsImplIfNot(int objIdx) {
        if (!objVisitedChecksEnabled) return true;      //Treat it as always "not visited before" if no checks are enabled

        boolean isArr = (objIdx & ARRAY_MASK) != 0;
        objIdx &= NEG_ARRAY_MASK;
        objIdx--;     //Set to 0-based

        int[] data = (isArr ? arrData : instData)[isArr ? objIdx >> ARRS_PER_CHUNK_BITS : objIdx / INST_PER_CHUNK];
        int ofs = isArr ? ((objIdx & ARRS_PER_CHUNK_BIT_MASK) << 2) : (objIdx % INST_PER_CHUNK * WORDS_PER_INST);
        ofs += TAG_WORD_OFS;
        boolean wasNotVisitedAsImpl;

        //The whole chunk is locked so that check-and-set is atomic across threads
        synchronized(data) {
            // True only if the object was neither fully visited nor visited as impl. The impl bit
            // is set in both cases.
            boolean wasNotVisitedAsFinal = (data[ofs] & VISITED_MASK) == 0;
            wasNotVisitedAsImpl = (data[ofs] & VISITED_IMPL_MASK) == 0;

            data[ofs] |= VISITED_IMPL_MASK;
            return wasNotVisitedAsFinal && wasNotVisitedAsImpl;
        }
    }//setVisitedAsImplIfNot

    /**
     * @param objIdx Obj idx in the global dump, 1-based
     * @return Internal object id stored in the tag word
     */
    int getInternalId(int objIdx) {
        boolean isArr = (objIdx & ARRAY_MASK) != 0;
        objIdx &= NEG_ARRAY_MASK;
        objIdx--;     //Set to 0-based

        int[] data = (isArr ? arrData : instData)[isArr ? objIdx >> ARRS_PER_CHUNK_BITS : objIdx / INST_PER_CHUNK];
        int ofs = isArr ? ((objIdx & ARRS_PER_CHUNK_BIT_MASK) << 2) : (objIdx % INST_PER_CHUNK * WORDS_PER_INST);
        ofs += TAG_WORD_OFS;         // Internal id is in the tag/visit word

        int tagWord = data[ofs];

        return tagWord & INTERNAL_ID_MASK;
    }

    /**
     * @param objIdx Obj idx in the global dump, 1-based
     */
    void setInternalId(int objIdx, int internalId) {
        boolean isArr = (objIdx & ARRAY_MASK) != 0;
        objIdx &= NEG_ARRAY_MASK;
        objIdx--;     //Set to 0-based

        int[] data = (isArr ? arrData : instData)[isArr ? objIdx >> ARRS_PER_CHUNK_BITS : objIdx / INST_PER_CHUNK];
        int ofs = isArr ? ((objIdx & ARRS_PER_CHUNK_BIT_MASK) << 2) : (objIdx % INST_PER_CHUNK * WORDS_PER_INST);
        ofs += TAG_WORD_OFS;       //Place it to visit bitmap word

        // Locked, since another scan thread may set a visited bit in the same word meanwhile
        synchronized(data) {
            int tagWord = data[ofs];
            tagWord |= internalId;
            data[ofs] = tagWord;
        }
    }

    /** 1-based ordering idx */
    boolean isBadArray(int objIdx) {
        // Instances are never bad arrays.
        boolean isArr = (objIdx & ARRAY_MASK) != 0;
        if (!isArr) return false;

        objIdx &= NEG_ARRAY_MASK;
        objIdx--;     //Set to 0-based
        int[] data = arrData[objIdx >> ARRS_PER_CHUNK_BITS];
        int ofs = ((objIdx & ARRS_PER_CHUNK_BIT_MASK) << 2);
        ofs += HIGH_WORD_OFS;         // Flag is in the high word

        int highWord = data[ofs];
        return (highWord & BAD_ARRAY_BIT_MASK) != 0;
    }
    /** 1-based ordering idx */

    void setBadArray(int objIdx) {
        boolean isArr = (objIdx & ARRAY_MASK) != 0;
        if (!isArr) return;

        objIdx &= NEG_ARRAY_MASK;
        objIdx--;     //Set to 0-based
        int[] data = arrData[objIdx >> ARRS_PER_CHUNK_BITS];
        int ofs = ((objIdx & ARRS_PER_CHUNK_BIT_MASK) << 2);
        ofs += HIGH_WORD_OFS;         // Flag is in the high word

        data[ofs] |= BAD_ARRAY_BIT_MASK;
    }

    /**
     * Walks positions 1..count of one table without reading objects, so visited state is ignored.
     */
    class AllObjIteratorByIdx implements ObjIteratorByIdx {
        final boolean arrays;
        final int numWordsInObj;
        final int totalObjs;
        int curObjGlobalIdx;

        AllObjIteratorByIdx(boolean arrays) {
            this.arrays = arrays;
            numWordsInObj = arrays ? 4 : 3;
            totalObjs = arrays ? numArrs : numInsts;
        }

        @Override
        public boolean hasNext() {
            return curObjGlobalIdx < totalObjs;
        }

        @Override
        public int nextObjIdx() {
            curObjGlobalIdx++;

            // Array positions get bit 31 so they decode into the array table.
            int objIdx = arrays ? (curObjGlobalIdx | ARRAY_MASK) : curObjGlobalIdx;
            return objIdx;
        }
    }//class AllObjIteratorByIdx

    public Iterable<JLazyReadObject> allObjects() {
        return () -> new ObjIterator();
    }//allObjects

    public Iterable<JLazyReadObject> unvisitedObjects() {
        return () -> new UnvisitedIterator();
    }//unvisitedObjects

    /**
     * Returns an object for every global idx, one by one, starting from 1, for instances, first, then arrays.
     */
    class ObjIterator implements Iterator<JLazyReadObject> {
        private final AllObjIteratorByIdx instIter = new AllObjIteratorByIdx(false);
        private final AllObjIteratorByIdx arrIter = new AllObjIteratorByIdx(true);

        private AllObjIteratorByIdx curIter = instIter;

        @Override
        public boolean hasNext() {
            // Switches only once, from instances to arrays. An empty instance table goes straight
            // to arrays.
            if (!curIter.hasNext() && (curIter == instIter)) {
                curIter = arrIter;
            }
            return curIter.hasNext();
        }

        @Override
        public JLazyReadObject next() {
            int objGlobalIdx = curIter.nextObjIdx();
            return getObject(objGlobalIdx);
        }
    }//class ObjIterator

    /**
     * hasNext advances the position, so two hasNext calls in a row skip an object. next without a
     * preceding hasNext returns the previous object again.
     */
    class UnvisitedIterator implements Iterator<JLazyReadObject> {
        private final AllObjIteratorByIdx instIter = new AllObjIteratorByIdx(false);
        private final AllObjIteratorByIdx arrIter = new AllObjIteratorByIdx(true);

        private AllObjIteratorByIdx curIter = instIter;
        private int lastObjIdx;

        @Override
        public boolean hasNext() {
            //Advances to the next unvisited object, switching from instances to arrays when needed
            do {
                if (!curIter.hasNext() && (curIter == instIter)) {
                    curIter = arrIter;
                }
                if (!curIter.hasNext()) return false;

                lastObjIdx = curIter.nextObjIdx();
            } while (isVisited(lastObjIdx));

            return true;        //Found an unvisited 'obj idx'
        }//hasNext

        @Override
        public JLazyReadObject next() {
            return getObject(lastObjIdx);
        }
    }//class UnvisitedIterator

    public static class Builder {
        private final ArrayList<int[]> instChunksAsList = new ArrayList<>();
        private final ArrayList<int[]> arrChunksAsList = new ArrayList<>();

        private int ofsInCurInstChunk;
        private int ofsInCurArrChunk;

        private int curGlobalInstIdx;   //0 - null, need +1-start
        private int curGlobalArrIdx;

        private int[] curInstChunk;
        private int[] curArrChunk;

        /**
         * Starts with one empty chunk of each kind, 4 MB each.
         */
        public Builder(long fileSize) {
            if (fileSize > MAX_DUMP_FILE_SIZE) throw new RuntimeException("HPROF file is too big");

            addInstChunk();
            addArrChunk();
        }

        /**
         * @param classIdx Idx of the object's class in the classes table
         * @param ofsInFile Offset of an object in the heap dump
         * @return        Global 1-based object number
         */
        public int addInstance(int classIdx, long ofsInFile, byte heapGenCode) {
            // A new chunk starts when fewer than 3 words remain: the last record fits at offset
            // 1048572, leaving word 1048575 unused, which matches INST_PER_CHUNK.
            if (ofsInCurInstChunk > CHUNK_SIZE - WORDS_PER_INST) {
                addInstChunk();
            }

            addClassOfsAndGen(curInstChunk, ofsInCurInstChunk, classIdx, ofsInFile, heapGenCode);
            ofsInCurInstChunk += WORDS_PER_INST;

            // Pre-increment makes indices 1-based, since 0 is null.
            return ++curGlobalInstIdx;
        }//addInstance

        public int addArray(int classIdx, long ofsInFile, int length, byte heapGenCode) {
            // Needs 4 free words. 1 << 20 is a multiple of 4, so array chunks fill exactly, with
            // 262144 records each.
            if (ofsInCurArrChunk > CHUNK_SIZE - WORDS_PER_INST - 1) {
                addArrChunk();
            }

            addClassOfsAndGen(curArrChunk, ofsInCurArrChunk, classIdx, ofsInFile, heapGenCode);
            ofsInCurArrChunk += WORDS_PER_INST;

            curArrChunk[ofsInCurArrChunk++] = length;
            // The array bit distinguishes this index from an instance index with the same
            // position.
            return ++curGlobalArrIdx | ARRAY_MASK;
        }//addArray

        /**
         * Builds immutable ObjTable from the collected chunks
         */
        public ObjTable build(JClass[] classes) {
            int[][] instChunks = instChunksAsList.toArray(new int[instChunksAsList.size()][]);
            int[][] arrChunks = arrChunksAsList.toArray(new int[arrChunksAsList.size()][]);

            return new ObjTable(instChunks, arrChunks, classes, curGlobalInstIdx, curGlobalArrIdx);
        }//build

        private void addInstChunk() {
            curInstChunk = new int[CHUNK_SIZE];
            instChunksAsList.add(curInstChunk);
            ofsInCurInstChunk = 0;
        }

        private void addArrChunk() {
            curArrChunk = new int[CHUNK_SIZE];
            arrChunksAsList.add(curArrChunk);
            ofsInCurArrChunk = 0;
        }

        //Writes the low word, then the high word combining address high bits, heap gen and class idx
        private void addClassOfsAndGen(int[] dest, int ofsInChunk, int classIdx, long ofsInFile, byte heapGenCode) {
            // The cast keeps the low 32 bits of the offset.
            dest[ofsInChunk++] = (int) ofsInFile;

            //Writing a higher word to the table
            int highWord = (int) (ofsInFile >> 32);
            // The 512 GB limit keeps the offset's high part below 128, and the heap gen code is
            // expected to be 0-3, so the three fields do not overlap.
            highWord = (classIdx << CLASS_IDX_SHIFT) | (heapGenCode << HEAP_GEN_SHIFT) | highWord;
            dest[ofsInChunk] = highWord;
        }
    }//class Builder
}
