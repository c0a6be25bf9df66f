/*
 * Represents a primitive array in the heap dump whose element data stays in the hprof file until
 * read. The element bytes begin after a header of one ID and nine further bytes, and every reader
 * here computes that start address from ofsInHprofFile. doReadElements decodes a range into a Java
 * array of the element type. doReadRawBytes copies the bytes out in chunks small enough to
 * allocate. getNumZeroes scans the bytes from the end to count zero elements. All reads go through
 * the heap's shared HprofFileCache.
 */
package com.beltarex.dump.objects;

import com.beltarex.dump.read.DumpReadException;
import com.beltarex.dump.read.HprofFileCache;
import com.beltarex.dump.read.TypeReader;
import com.beltarex.support.JTypes;
import com.beltarex.util.JFormatter;

import java.nio.BufferUnderflowException;

public class JPrimitiveArray extends JLazyReadObject {
    public final int length;

    JPrimitiveArray(JClass clazz, long ofsInHprofFile, int length, int objIdx, ObjTable objTable) {
        super(clazz, ofsInHprofFile, objIdx, objTable);
        this.length = length;
    }

    /**
     * Uses the class's primitiveElementSize. For an int array of length 10 with a 16-byte header,
     * 56 bytes go to the alignment step.
     */
    @Override
    public long getSize() {
        return Heap.getAlignedObjectSize(
                clazz.heap.arrayHeaderSize + (long) clazz.primitiveElementSize * length,
            clazz.heap.objAlignment);
    }

    /**
     * Reads every element, since a maxElements of 0 means no limit.
     */
    public Object readElements() {
        return doReadElements(0, 0);
    }

    /**
     * Reads from index 0. A maxElements of 0 or less reads all elements.
     */
    public Object readElements(int maxElements) {
        return doReadElements(0, maxElements);
    }

    public Object readElements(int start, int maxElements) {
        return doReadElements(start, maxElements);
    }

    /**
     * The returned ID is compared with the JTypes.PRIM_SIG_ID_* constants to choose the Java array
     * type.
     */
    public int elementTypeSigId() {
        return clazz.primitiveArrSigId;
    }

    public byte elementSize() {
        return clazz.primitiveElementSize;
    }

    @Override
    public byte[][] readBytes() {
        // Delegates to doReadRawBytes, which allocates fresh chunk arrays on each call.
        return doReadRawBytes();
    }

    @Override
    public String asStringShallow(JFormatter formatter, boolean showClassName) {
        // Produces the element type name when asked, then the length in brackets and the hex
        // object ID.
        return (showClassName ? formatter.clsName(JTypes.primitiveArrElementName(elementTypeSigId())) : "") +
                "[" + length + "]@" + Long.toHexString(readId());
    }

    /**
     * Scans the array data backwards and returns the number of trailing zero elements,
     * the number of zero elements and the number of elements whose upper half is zero.
     */
    public int[] getNumZeroes() {
        Heap heap = clazz.heap;
        HprofFileCache cache = heap.hprofFileCache;
        byte elSize = elementSize();
        // half is 0 for 1-byte elements, which turns off the high-half count. Boolean and byte
        // arrays therefore always report 0 as the third value.
        int half = elSize / 2;
        long sz = (long) elSize * length;

        long startAddr = ofsInHprofFile + heap.hprofPointerSize + 8 + 1; // array ID + stack trace serial number + length + element type
        long maxAddr = startAddr + sz;

        long numTrailingZeroBytes = 0;
        int byteIdxInElement = 0;
        int numZeroBytesInFirstHalf = 0;
        int numZeroBytesInElement = 0;
        int numZeroElements = 0;
        int numElementsWithZeroHighHalf = 0;
        boolean inTrailingZeroes = true;

        // An empty array gives a zero-length buffer and req 0, so the loop never runs and all
        // three counts are 0.
        byte[] b = new byte[(int) Math.min(sz, cache.pageSize)];
        int req = b.length;
        // The scan starts with the last full buffer before maxAddr and then steps back toward
        // startAddr.
        long ofs = maxAddr - b.length;
        while (req > 0) {
            cache.get(ofs, b, req);
            for (int i = req - 1; i >= 0; i--) {
                if (b[i] == 0) {
                    numZeroBytesInElement++;
                    numZeroBytesInFirstHalf++;
                    // Trailing zero bytes are counted only until the first non-zero byte seen from
                    // the end.
                    if (inTrailingZeroes) {
                        numTrailingZeroBytes++;
                    }
                } else {
                    inTrailingZeroes = false;
                }
                byteIdxInElement++;
                // Element bytes are seen last byte first. Resetting numZeroBytesInFirstHalf after
                // half of an element's bytes means it counts only the zero bytes in the element's
                // lower half by offset. For an int, half is 2.
                if ((half > 0) && (byteIdxInElement == half)) {
                    numZeroBytesInFirstHalf = 0;
                }
                // byteIdxInElement carries over between buffers, so an element split across two
                // reads is still counted once.
                if (byteIdxInElement == elSize) {
                    if (numZeroBytesInElement == elSize) {
                        numZeroElements++;
                    }
                    numZeroBytesInElement = 0;
                    byteIdxInElement = 0;
                    // At this point numZeroBytesInFirstHalf holds only the zero bytes at the
                    // element's lower offsets, so a count of at least half means all of those
                    // bytes are zero.
                    if ((half > 0) && (numZeroBytesInFirstHalf >= half)) {
                        numElementsWithZeroHighHalf++;
                    }
                }
            }
            // When less than a full buffer remains, the next pass reads only the remaining req
            // bytes at startAddr. On the pass after that, req becomes 0 and the loop ends. For sz
            // = 10 and a 4-byte page, the passes read 4, 4 and 2 bytes.
            if (ofs - b.length >= startAddr) {
                ofs -= b.length;
            } else {
                req = (int) (ofs - startAddr);
                ofs = startAddr;
            }
        }
        // Integer division turns trailing zero bytes into whole elements. An int array whose last
        // two elements are xx xx 01 00 and 00 00 00 00 has 5 trailing zero bytes and reports 1
        // trailing zero element.
        return new int[]{(int) (numTrailingZeroBytes / elSize), numZeroElements, numElementsWithZeroHighHalf};
    }

    /// Reads up to maxElements elements starting at start into a new primitive array of the element type.
    private Object doReadElements(int start, int maxElements) {
        Heap heap = clazz.heap;
        byte idSize = heap.hprofPointerSize;
        byte primElSz = elementSize();
        HprofFileCache cache = heap.hprofFileCache;
        // The read position is moved forward by start whole elements.
        long addr = ofsInHprofFile + idSize + 8 + 1 + (long) primElSz * start; // array ID + stack trace serial number + length + element type

        int len = length - start;
        // For length 100, start 90 and maxElements 20, len is 10 and els becomes 10.
        int els = (maxElements > 0) ? Math.min(maxElements, len) : len;

        int elSignature = elementTypeSigId();
        Object result = null;

        //primitive arrays
        switch (elSignature) {
            case JTypes.PRIM_SIG_ID_BOOLEAN:
                result = new boolean[els];
                break;
            case JTypes.PRIM_SIG_ID_BYTE:
                result = new byte[els];
                break;
            case JTypes.PRIM_SIG_ID_CHAR:
                result = new char[els];
                break;
            case JTypes.PRIM_SIG_ID_DOUBLE:
                result = new double[els];
                break;
            case JTypes.PRIM_SIG_ID_FLOAT:
                result = new float[els];
                break;
            case JTypes.PRIM_SIG_ID_INT:
                result = new int[els];
                break;
            case JTypes.PRIM_SIG_ID_LONG:
                result = new long[els];
                break;
            case JTypes.PRIM_SIG_ID_SHORT:
                result = new short[els];
                break;
        }

        try {
            // Byte arrays need no decoding, so their bytes go straight into the result array in
            // one read.
            if (elSignature == JTypes.PRIM_SIG_ID_BYTE) {
                cache.getBytes(addr, (byte[]) result);
            } else {
                long nbytes = (long) els * primElSz;
                // Other types are read one page at a time. Each pass converts n bytes into n /
                // primElSz elements, written at result indices from i up to ofs. For example, a
                // 4096-byte page holds 1024 ints.
                byte[] b = new byte[(int) Math.min(nbytes, cache.pageSize)];
                int n;
                int i = 0;
                int ofs;
                while (nbytes > 0) {
                    n = (int) Math.min(nbytes, b.length);
                    cache.get(addr, b, n);
                    nbytes -= n;
                    addr += n;
                    n /= primElSz;
                    ofs = i + n;
                    TypeReader.parsePrimitiveArrayEls(b, result, i, ofs, elSignature);
                    i = ofs;
                }
            }
        } catch (BufferUnderflowException e) {
            throw new DumpReadException(
                    "array size for primitive array with hprof ID " +
                            Long.toHexString(readId()) +
                            " at file offset " +
                            ofsInHprofFile + " is " +
                            ((long) length * primElSz) +
                            " bytes, which exceeds file size");
        }

        return result;
    }

    private byte[][] doReadRawBytes() {
        Heap heap = clazz.heap;
        byte idSize = heap.hprofPointerSize;
        HprofFileCache cache = heap.hprofFileCache;
        long addr = ofsInHprofFile + idSize + 8 + 1; // array ID + stack trace serial number + length + element type

        byte primElSz = elementSize();
        long len = (long) length * primElSz;

        //compute the maximum size of the byte arrays to which we split our data
        //if the required array size exceeds the current maximum array size, we spread the bytes into multiple chunks
        int maxArraySizeToAllocate = Integer.MAX_VALUE - 20;

        //calculate how many maximum-sized chunks we need, rounding up
        int numBytesChunks = (int) (len / maxArraySizeToAllocate);
        // The rounding is the same as in JObjectArray.readBytes. For an int array of 600,000,000
        // elements, len is 2,400,000,000 and two chunks are made.
        if (len > (long) maxArraySizeToAllocate * numBytesChunks) {
            numBytesChunks += 1;
        }

        // A zero-length array returns one empty chunk here, whereas JObjectArray returns no
        // chunks.
        if (numBytesChunks == 0) {
            return new byte[1][0];
        }

        byte[][] bytes = new byte[numBytesChunks][];

        try {
            for (int i = 0; len > 0; i++) {
                int arrLen = (int) Math.min(maxArraySizeToAllocate, len);
                bytes[i] = new byte[arrLen];
                cache.getBytes(addr, bytes[i]);
                addr += arrLen;
                len -= arrLen;
            }
            return bytes;
        } catch (BufferUnderflowException e) {
            throw new DumpReadException(
                    "array size for primitive array with hprof ID " +
                            Long.toHexString(readId()) +
                            " at file offset " +
                            ofsInHprofFile + " is " +
                            ((long) length * primElSz) +
                            " bytes, which exceeds file size");
        }

    }

    @Override
    public String toString() {
        return super.toString() + ", length = " + length;
    }
}
