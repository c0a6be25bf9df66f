package com.beltarex.dump.objects;

import com.beltarex.dump.read.DumpReadException;
import com.beltarex.dump.read.HprofFileCache;
import com.beltarex.dump.read.TypeReader;
import com.beltarex.support.JTypes;
import com.beltarex.util.JFormatter;

import java.nio.BufferUnderflowException;

/**
 * A primitive array whose contents are read from the hprof file only when asked for.
 */
public class JPrimitiveArray extends JLazyReadObject {
    public final int length;

    JPrimitiveArray(JClass clazz, long ofsInHprofFile, int length, int objIdx, ObjTable objTable) {
        super(clazz, ofsInHprofFile, objIdx, objTable);
        this.length = length;
    }

    @Override
    public long getSize() {
        return Heap.getAlignedObjectSize(
                clazz.heap.arrayHeaderSize + (long) clazz.primitiveElementSize * length,
            clazz.heap.objAlignment);
    }

    public Object readElements() {
        return doReadElements(0, 0);
    }

    public Object readElements(int maxElements) {
        return doReadElements(0, maxElements);
    }

    public Object readElements(int start, int maxElements) {
        return doReadElements(start, maxElements);
    }

    public int elementTypeSigId() {
        return clazz.primitiveArrSigId;
    }

    public byte elementSize() {
        return clazz.primitiveElementSize;
    }

    @Override
    public byte[][] readBytes() {
        return doReadRawBytes();
    }

    @Override
    public String asStringShallow(JFormatter formatter, boolean showClassName) {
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
        int half = elSize / 2;
        long sz = (long) elSize * (long) length;

        // The primitive data follows the array ID, the serial number, the length and a 1-byte
        // element type. There is no class ID here, unlike object arrays.
        long startAddr = ofsInHprofFile + heap.hprofPointerSize + 8 + 1; // array ID + stack trace serial number + length + element type
        long maxAddr = startAddr + sz;

        long n = 0;
        int m = 0;
        int k = 0;
        int j = 0;
        int p = 0;
        int q = 0;
        boolean nzs = true;

        byte[] b = new byte[(int) Math.min(sz, cache.pageSize)];
        int req = b.length;
        long ofs = maxAddr - b.length;
        while (req > 0) {
            cache.get(ofs, b, req);
            for (int i = req - 1; i >= 0; i--) {
                if (b[i] == 0) {
                    j++;
                    k++;
                    if (nzs) {
                        n++;
                    }
                } else {
                    nzs = false;
                }
                m++;
                // Element bytes are seen last byte first. Resetting k after half of an element's
                // bytes means k counts only the zero bytes in the element's lower half by offset.
                // For an int, half is 2.
                if ((half > 0) && (m == half)) {
                    k = 0;
                }
                if (m == elSize) {
                    if (j == elSize) {
                        p++;
                    }
                    j = 0;
                    m = 0;
                    if ((half > 0) && (k >= half)) {
                        q++;
                    }
                }
            }
            // Moves one page back. The final partial read covers only the bytes left before
            // startAddr, and the loop ends once req is 0.
            if (ofs - b.length >= startAddr) {
                ofs -= b.length;
            } else {
                req = (int) (ofs - startAddr);
                ofs = startAddr;
            }
        }
        return new int[]{(int) (n / elSize), p, q};
    }

    /// Reads up to maxElements elements starting at start into a new primitive array of the element type.
    private Object doReadElements(int start, int maxElements) {
        Heap heap = clazz.heap;
        byte idSize = heap.hprofPointerSize;
        byte primElSz = elementSize();
        HprofFileCache cache = heap.hprofFileCache;
        // Starts start elements into the data. When maxElements is 0 or less, every element from
        // start to the end is read.
        long addr = ofsInHprofFile + idSize + 8 + 1 + (long) primElSz * start; // array ID + stack trace serial number + length + element type

        int len = length - start;
        int els = (maxElements > 0) ? Math.min(maxElements, len) : len;

        int elSignature = elementTypeSigId();
        Object result = null;

        //primitive arrays
        switch (elSignature) {
            case 0: // boolean
                result = new boolean[els];
                break;
            case 1: // byte
                result = new byte[els];
                break;
            case 2: // char
                result = new char[els];
                break;
            case 7: // double
                result = new double[els];
                break;
            case 5: // float
                result = new float[els];
                break;
            case 4: // int
                result = new int[els];
                break;
            case 6: // long
                result = new long[els];
                break;
            case 3: // short
                result = new short[els];
                break;
        }

        try {
            // A byte array is filled directly. Other types are copied through a buffer of at most
            // one page and converted as the pages are read.
            if (elSignature == 1) {
                cache.getBytes(addr, (byte[]) result);
            } else {
                long nbytes = (long) els * (long) primElSz;
                byte[] b = new byte[(int) Math.min(nbytes, cache.pageSize)];
                int n;
                int i = 0;
                int ofs;
                while (nbytes > 0) {
                    n = (int) Math.min(nbytes, b.length);
                    cache.get(addr, b, n);
                    nbytes -= n;
                    addr += n;
                    // Turns the bytes read into an element count, then converts that many elements
                    // starting at result index i.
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
                            ((long) length * (long) primElSz) +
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
        long len = (long) length * (long) primElSz;

        //compute the maximum size of the byte arrays to which we split our data
        //if the required array size exceeds the current maximum array size, we spread the bytes into multiple chunks
        int maxArraySizeToAllocate = Integer.MAX_VALUE - 20;

        //calculate how many maximum-sized chunks we need, rounding up
        int numBytesChunks = (int) (len / maxArraySizeToAllocate);
        if (len > (long) maxArraySizeToAllocate * (long) numBytesChunks) {
            numBytesChunks += 1;
        }

        // An empty array still returns one zero-length chunk, unlike JObjectArray, which returns
        // no chunks.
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
                            ((long) length * (long) primElSz) +
                            " bytes, which exceeds file size");
        }

    }

    @Override
    public String toString() {
        return super.toString() + ", length = " + length;
    }
}
