/*
 * Represents an object array in the heap dump whose element IDs stay in the hprof file and are
 * read only on request. A private streaming reader walks the IDs one cache page at a time and
 * hands each ID, with its index, to a callback. readElements turns the IDs into object indices,
 * and readObjects turns them into heap objects. readBytes instead returns the raw ID bytes split
 * into arrays small enough to allocate. sortElements orders resolved objects by where they sit in
 * the file.
 */
package com.beltarex.dump.objects;

import com.beltarex.dump.read.DumpReadException;
import com.beltarex.dump.read.HprofFileCache;
import com.beltarex.dump.read.TypeReader;
import com.beltarex.util.JFormatter;

import java.nio.BufferUnderflowException;
import java.util.Arrays;

public class JObjectArray extends JLazyReadObject {
    public final int length;

    JObjectArray(JClass clazz, long ofsInHprofFile, int length, int objIdx, ObjTable objTable) {
        super(clazz, ofsInHprofFile, objIdx, objTable);
        this.length = length;
    }

    /**
     * The size uses the heap's in-memory pointer size, not the hprof ID size. For a 16-byte
     * header, 4-byte pointers and length 3, 28 bytes go to the alignment step.
     */
    @Override
    public long getSize() {
        return Heap.getAlignedObjectSize(
                clazz.heap.arrayHeaderSize + (long) clazz.heap.pointerSize * length,
                clazz.heap.objAlignment);
    }

    public int[] readElements() {
        // A zero-length array returns a shared empty array, so callers must not modify the result.
        if (length == 0) {
            return EMPTY_ELEMENTS;
        }
        Heap heap = clazz.heap;
        int[] ids = new int[length];
        readElements((i, id) -> ids[i] = heap.getObjIdxForId(id));
        return ids;
    }

    public JHeapObject[] readObjects() {
        if (length == 0) {
            return EMPTY_OBJECTS;
        }
        Heap heap = clazz.heap;
        JHeapObject[] objects = new JHeapObject[length];
        readElements((i, id) -> objects[i] = heap
            .getObjectForId(id));
        return objects;
    }

    private void readElements(ObjIdConsumer consumer) {
        Heap heap = clazz.heap;
        byte idSize = heap.hprofPointerSize;
        HprofFileCache cache = heap.hprofFileCache;
        // The header skip is the same as in readBytes. With 4-byte IDs, the first element ID is 16
        // bytes after ofsInHprofFile.
        long addr = ofsInHprofFile + 2 * idSize + 8;

        long len = (long) length * idSize;
        long maxAddr = cache.fileSize;
        // The bounds check runs before any buffer is allocated. An array whose stated length runs
        // past the end of the file fails with DumpReadException instead of reading partial data.
        if ((addr + len) > maxAddr) {
            throw new DumpReadException(
                    "array size for object array with hprof ID " +
                            Long.toHexString(readId()) +
                            " at file offset " +
                            ofsInHprofFile + " is " +
                            ((long) length * idSize) +
                            " bytes, which exceeds file size");
        }

        // Reads in chunks no larger than one cache page. For 1000 elements with 8-byte IDs and a
        // 4096-byte page, len is 8000, and the loop makes two passes of 4096 and 3904 bytes that
        // decode 512 and then 488 IDs.
        byte[] buf = new byte[(int) Math.min(len, cache.pageSize)];
        int i = 0;
        while (len > 0) {
            int req = (int) Math.min(len, buf.length);
            cache.get(addr, buf, req);
            len -= req;
            addr += req;

            int n = req / idSize;
            int p = 0;
            // i is not reset for each chunk, so element indices carry on across passes.
            for (int j = 0; j < n; i++, j++) {
                long id = TypeReader.objectIdAt(p, buf, idSize);
                p += idSize;
                consumer.accept(i, id);
            }
        }
    }

    @Override
    public byte[][] readBytes() {
        // An empty array yields zero chunks, not one empty chunk.
        if (length == 0) return EMPTY_BYTES;
        Heap heap = clazz.heap;
        byte idSize = heap.hprofPointerSize;
        HprofFileCache cache = heap.hprofFileCache;
        long addr = ofsInHprofFile + 2 * idSize + 8; //array ID + stack trace serial number + length + array class ID

        long len = (long) length * heap.hprofPointerSize;

        //compute the maximum size of the byte arrays to which we split our data
        //if the required array size exceeds the current maximum array size, we spread the bytes into multiple chunks
        int maxArraySizeToAllocate = Integer.MAX_VALUE - 20;

        //calculate how many maximum-sized chunks we need, rounding up
        int numBytesChunks = (int) (len / maxArraySizeToAllocate);
        // This rounds up. For len = 3,000,000,000 the division gives 1 and the remainder adds a
        // second chunk, so the loop fills 2,147,483,627 bytes and then 852,516,373.
        if (len > (long) maxArraySizeToAllocate * numBytesChunks) {
            numBytesChunks += 1;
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
                    "array size for object array with hprof ID " +
                            Long.toHexString(readId()) +
                            " at file offset " +
                            ofsInHprofFile + " is " +
                            ((long) length * idSize) +
                            " bytes, which exceeds file size");
        }
    }

    @Override
    public String asStringShallow(JFormatter formatter, boolean showClassName) {
        // Produces the optional class name, the length in parentheses and the hex object ID.
        // Without the class name the result looks like "(3)@1a2b".
        return (showClassName ? formatter.clsName(getClazz().humanFriendlyName) : "") +
                "(" + length + ")@" + Long.toHexString(readId());
    }

    /**
     * @param ascOrDesc if <code>true</code>, sort in ascending order, if <code>false</code>, sort in descending order
     */
    public static void sortElements(JHeapObject[] a, boolean ascOrDesc) {
        // Sorts in place. JLazyReadObject elements come first, ordered by file offset ascending or
        // descending. All other elements, nulls included, come after them in their original order,
        // since Arrays.sort on objects is stable.
        if (a.length <= 1) return;

        Arrays.sort(a, (o1, o2) -> {
            if (o1 instanceof JLazyReadObject) {
                if (!(o2 instanceof JLazyReadObject)) {
                    return -1;
                }
                // Long.signum limits the result to -1, 0 or 1, so negating it for descending order
                // is always valid.
                int sign = Long.signum(((JLazyReadObject) o1).ofsInHprofFile - ((JLazyReadObject) o2).ofsInHprofFile);
                return ascOrDesc ? sign : -sign;
            } else if (o2 instanceof JLazyReadObject) {
                return 1;
            } else {
                return 0;
            }
        });
    }

    @Override
    public String toString() {
        return super.toString() + ", length = " + length;
    }

    // ---------- static ----------

    private static final int[] EMPTY_ELEMENTS = new int[0];
    /**
     * These are the shared results for zero-length arrays.
     */
    private static final JHeapObject[] EMPTY_OBJECTS = new JHeapObject[0];
    private static final byte[][] EMPTY_BYTES = new byte[0][];

    // ---------- nested types ----------
    @FunctionalInterface
    interface ObjIdConsumer {
        /**
         * Receives the element index and the raw hprof ID read at that position.
         */
        void accept(int i, long id);
    }
}
