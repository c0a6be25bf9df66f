/*
 * Works out how much native memory each java.nio.DirectByteBuffer holds and returns a pair of
 * capacity and allocated size. The constructor resolves field indices once on the buffer class, on
 * sun.misc.Cleaner and on DirectByteBuffer$Deallocator, using -1 for anything absent. analyze then
 * follows buffer, cleaner, thunk and deallocator through those indices. A set of native addresses
 * shared by all calls makes any later buffer at an already seen address report zero, so the same
 * memory is not counted twice.
 */
package com.beltarex.analysis;

import com.beltarex.dump.objects.Heap;
import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JObject;
import com.beltarex.dump.objects.JThing;
import com.beltarex.dump.objects.JValue;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

public class DirectByteBufferAnalyzer {
    /**
     * Returned as this one shared instance, not a new array, for buffers whose memory is already
     * counted or has a zero deallocator address.
     */
    public static final long[] ZERO_SIZE_CAP = {0, 0};

    private final int addrFieldIdx;
    private final int capacityFieldIdx;
    private final int attFieldIdx;
    private final int cleanerFieldIdx;
    private final int thunkFieldIdx;
    private final JClass deallocatorCls;
    private final int sizeInDeallocatorFieldIdx;
    private final int addrInDeallocatorFieldIdx;
    /**
     * Native addresses seen so far; every access locks on the set itself.
     */
    private final LongOpenHashSet addrSet = new LongOpenHashSet(1024);

    DirectByteBufferAnalyzer(Heap heap) {
        JClass dbbCls = heap.getClassForName("java.nio.DirectByteBuffer");
        if (dbbCls == null) {
            addrFieldIdx = capacityFieldIdx = attFieldIdx = cleanerFieldIdx = thunkFieldIdx = -1;
            deallocatorCls = null;
            sizeInDeallocatorFieldIdx = addrInDeallocatorFieldIdx = -1;
            return;
        }
        addrFieldIdx = dbbCls.getLastDefinedFieldIdxForNameAsOption("address").orElse(-1);
        capacityFieldIdx = dbbCls.getLastDefinedFieldIdxForNameAsOption("capacity").orElse(-1);
        attFieldIdx = dbbCls.getLastDefinedFieldIdxForNameAsOption("att").orElse(-1);
        cleanerFieldIdx = dbbCls.getLastDefinedFieldIdxForNameAsOption("cleaner").orElse(-1);
        JClass cleanerCls = heap.getClassForName("sun.misc.Cleaner");
        deallocatorCls = heap.getClassForName("java.nio.DirectByteBuffer$Deallocator");
        // Without the cleaner field or either class, the deallocator chain cannot be followed, and
        // analyze stops after the capacity and address checks.
        if (cleanerFieldIdx == -1 || deallocatorCls == null || cleanerCls == null) {
            thunkFieldIdx = sizeInDeallocatorFieldIdx = addrInDeallocatorFieldIdx = -1;
            return;
        }
        thunkFieldIdx  = cleanerCls.getLastDefinedFieldIdxForNameAsOption("thunk").orElse(-1);
        if (thunkFieldIdx == -1) {
            sizeInDeallocatorFieldIdx = addrInDeallocatorFieldIdx = -1;
            return;
        }

        sizeInDeallocatorFieldIdx = deallocatorCls.getLastDefinedFieldIdxForNameAsOption("size").orElse(-1);
        addrInDeallocatorFieldIdx = deallocatorCls.getLastDefinedFieldIdxForNameAsOption("address").orElse(-1);
    }

    long[] analyze(JObject obj) {
        // Index 0 holds the capacity and index 1 the allocated size; -1 means unknown.
        var result = new long [] {-1, -1};
        // There is nothing to report when neither the buffer's capacity nor the deallocator's size
        // can be read, which also covers a heap without the buffer class.
        if (capacityFieldIdx == -1 && sizeInDeallocatorFieldIdx == -1) {
            return result;
        }
        JThing[] fields = obj.readFields();

        if (attFieldIdx >= 0) {
            JThing attObj = fields[attFieldIdx];
            if (attObj != null) {
                // A buffer with an attachment is not analyzed further
                return result;
            }
        }

        JThing capacityThing = (capacityFieldIdx >= 0) ? fields[capacityFieldIdx] : null;
        if (capacityThing != null && capacityThing instanceof JValue.JInt){
            // Both entries start at the capacity, and the size is replaced later only if a
            // deallocator supplies one. Example: capacity 4096 and no usable cleaner yield {4096,
            // 4096}.
            result[0] = result[1] = ((JValue.JInt) capacityThing).value;
        }

        if (addrFieldIdx >= 0) {
            JThing addrThing = fields[addrFieldIdx];
            if (addrThing != null && addrThing instanceof JValue.JLong) {
                long addr = ((JValue.JLong) addrThing).value;
                boolean added;
                // The first buffer seen at an address keeps its sizes, and every later one at that
                // address returns zeros.
                synchronized (addrSet) {
                    added = addrSet.add(addr);
                }
                if (!added) {
                    return ZERO_SIZE_CAP;
                }
            }
        }

        // thunkFieldIdx is -1 whenever the constructor could not resolve the cleaner chain.
        if (thunkFieldIdx == -1) {
            return result;
        }
        JThing cleanerThing = (cleanerFieldIdx >= 0) ? fields[cleanerFieldIdx] : null;
        if (cleanerThing == null || !(cleanerThing instanceof JObject)) {
            return result;
        }
        JThing thunkThing = ((JObject) cleanerThing).readFields()[thunkFieldIdx];
        if (thunkThing == null || !(thunkThing instanceof JObject)) {
            return result;
        }
        JObject thunkObj = (JObject) thunkThing;
        // Only a thunk whose class is exactly the resolved deallocator class has its fields read
        // at the resolved indices.
        if (thunkObj.getClazz() != deallocatorCls) {
            return result;
        }

        JThing[] thunkFields = thunkObj.readFields();
        if (addrInDeallocatorFieldIdx >= 0) {
            JThing daddr = thunkFields[addrInDeallocatorFieldIdx];
            // A deallocator whose address is 0 yields zeros, so the buffer is counted as holding
            // no native memory.
            if (daddr != null && daddr instanceof JValue.JLong && ((JValue.JLong) daddr).value == 0) {
                return ZERO_SIZE_CAP;
            }
        }
        if (sizeInDeallocatorFieldIdx >= 0) {
            JThing dsize = thunkFields[sizeInDeallocatorFieldIdx];
            if (dsize != null && dsize instanceof JValue.JLong) {
                // Example: capacity 4096 and a deallocator size of 8192 yield {4096, 8192}.
                result[1] = ((JValue.JLong) dsize).value;
            }
        }

        return result;
    }
}
