package com.beltarex.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

/**
 * {@link ChunkedArrayList} is a kind of array list mixed with unrolled linked list, that contains
 * a variable number of fixed-length sub-arrays as its elements. {@link ChunkedArrayList}
 * behaves similarly to {@link ArrayList} in a sense that it is compact and is traversed
 * sequentially. Adding elements, as well as traversals using {@link Iterator}, produce almost
 * no allocations. The default {@link Iterator} releases the elements it has returned.
 *
 * Additional functionality, not present in {@link ArrayList}: {@link #nonDestructiveIterable()},
 * {@link #addAll(ChunkedArrayList)}, {@link #sort(Comparator)}, {@link #reset()}.
 */
@SuppressWarnings("unchecked")
public class ChunkedArrayList<E> implements Iterable<E> {
    private static final int DEFAULT_CHUNK_SIZE = 8192;
    private static final int DEFAULT_MAX_CHUNKS_TO_SORT = 512;
    private final int chunkSize;
    private final int maxChunksToSort;
    private ArrayList<E[]> chunks = new ArrayList<>();

    // inclusive index of last completely filled or being filled chunk in the array
    private int writeChunkIdx = -1;
    // inclusive index of last completely filled or being filled element in the chunk
    private int writeElIdx = -1;
    // inclusive index of currently traversed chunk in the array
    private int readChunkIdx = -1;
    // inclusive index of currently traversed element in the chunk
    private int readElIdx = -1;

    public ChunkedArrayList() {
        this.chunkSize = DEFAULT_CHUNK_SIZE;
        this.maxChunksToSort = DEFAULT_MAX_CHUNKS_TO_SORT;
    }

    ChunkedArrayList(int chunkSize, int maxChunksToSort) {
        this.chunkSize = chunkSize;
        this.maxChunksToSort = maxChunksToSort;
    }

    public boolean add(E e) {
        E[] curChunk;
        // A new chunk is allocated only when there is none yet or the current one is full, so
        // every chunk except the last always holds exactly chunkSize elements.
        if (writeChunkIdx < 0 || writeElIdx == chunkSize - 1) {
            writeChunkIdx++;
            curChunk = (E[]) new Object[chunkSize];
            chunks.add(curChunk);
            writeElIdx = -1;
        } else
            curChunk = chunks.get(writeChunkIdx);
        // writeElIdx is -1 right after a new chunk is added, so the pre-increment stores the first
        // element at index 0.
        curChunk[++writeElIdx] = e;
        return true;
    }

    public void addAll(ChunkedArrayList<E> l) {
        if (writeChunkIdx == -1) {
            // The chunks of l are taken over rather than copied, and l is reset so the two lists
            // never share chunk arrays. This list's read position is not touched.
            chunks = l.chunks;
            writeChunkIdx = l.writeChunkIdx;
            writeElIdx = l.writeElIdx;
            l.reset();
        } else
            for (E e : l)
                add(e);
    }

    public boolean isEmpty() {
        // Empty also means that the destructive iterator has consumed everything written, so
        // hasNext of CALIterator turns false after a full pass even though size() does not change.
        return writeChunkIdx == -1 || (readChunkIdx == writeChunkIdx && readElIdx == writeElIdx);
    }

    public void reset() {
        chunks = new ArrayList<E[]>();
        writeChunkIdx = -1;
        writeElIdx = -1;
        readChunkIdx = -1;
        readElIdx = -1;
    }

    public int size() {
        // Counts every element ever added, including those already consumed. For example, with
        // chunkSize 8192, writeChunkIdx 2 and writeElIdx 4 the size is 2 * 8192 + 4 + 1 = 16389.
        return writeChunkIdx == -1 ? 0 : writeChunkIdx * chunkSize + writeElIdx + 1;
    }

    public Iterator<E> iterator() {
        return new CALIterator();
    }

    public Iterable<E> nonDestructiveIterable() {
        return new WithNonDestructiveIterator<>(this);
    }

    private class CALIterator implements Iterator<E> {
        private E[] curChunk;

        public boolean hasNext() {
            return !ChunkedArrayList.this.isEmpty();
        }

        public E next() {
            // The first call starts at chunk 0. Later calls keep the chunk cached in curChunk; a new
            // iterator takes up the chunk where an earlier one stopped.
            if (readChunkIdx == -1) {
                readChunkIdx++;
                curChunk = chunks.get(readChunkIdx);
            } else if (curChunk == null) {
                curChunk = chunks.get(readChunkIdx);
            }
            readElIdx++;
            // Crossing into the next chunk drops the finished chunk from the list so it can be
            // collected during a long traversal.
            if (readElIdx == chunkSize) {
                chunks.set(readChunkIdx, null);
                readChunkIdx++;
                curChunk = chunks.get(readChunkIdx);
                readElIdx = 0;
            }
            E e = curChunk[readElIdx];
            // Clearing the slot releases the returned element. The read indexes live in the list,
            // so a second CALIterator continues where the first one stopped.
            curChunk[readElIdx] = null;
            return e;
        }
    }

    private static class WithNonDestructiveIterator<E> implements Iterable<E> {
        private final ChunkedArrayList cal;

        WithNonDestructiveIterator(ChunkedArrayList<E> cal) {
            this.cal = cal;
        }

        public Iterator<E> iterator() {
            return new NonDestructiveCALIterator();
        }

        private class NonDestructiveCALIterator implements Iterator<E> {
            int readChunkIdx = -1;
            // element in the chunk
            int readElIdx = -1;
            private E[] curChunk;

            public boolean hasNext() {
                // Compares against the current write position on every call, so elements added
                // during iteration are also returned.
                return cal.writeChunkIdx != -1 &&
                        (readChunkIdx != cal.writeChunkIdx || readElIdx != cal.writeElIdx);
            }

            public E next() {
                if (readChunkIdx == -1) {
                    readChunkIdx++;
                    curChunk = (E[]) cal.chunks.get(readChunkIdx);
                }
                readElIdx++;
                if (readElIdx == cal.chunkSize) {
                    readChunkIdx++;
                    curChunk = (E[]) cal.chunks.get(readChunkIdx);
                    readElIdx = 0;
                }
                return curChunk[readElIdx];
            }
        }
    }

    public void sort(Comparator<E> c) {
        if (writeChunkIdx == -1) { // nothing to sort
            return;
        }
        // Chunks are sorted in groups of at most maxChunksToSort to bound the temporary buffer.
        // For example, with maxChunksToSort 512 and writeChunkIdx 1023 there are 1023 / 512 + 1 =
        // 2 groups.
        int nGroups = writeChunkIdx / maxChunksToSort + 1;

        for (int g = 0; g < nGroups; g++) {
            int firstChunkIdx = g * maxChunksToSort;
            // Here lastChunkIdx is an exclusive bound for the full chunks. Only the group that
            // reaches writeChunkIdx also takes the partly filled write chunk.
            int lastChunkIdx = Math.min((g + 1) * maxChunksToSort, writeChunkIdx);

            // For example, with chunkSize 8192, a single group with writeChunkIdx 2 and writeElIdx
            // 9 gives 2 * 8192 + 10 = 16394 elements.
            int nEls = (lastChunkIdx - firstChunkIdx) * chunkSize;
            if (lastChunkIdx == writeChunkIdx)
                nEls += writeElIdx + 1;
            E[] buf = (E[]) new Object[nEls];

            // copy group to buf
            int idx = 0;
            for (int j = firstChunkIdx; j < lastChunkIdx; j++) {
                System.arraycopy(chunks.get(j), 0, buf, idx, chunkSize);
                idx += chunkSize;
            }
            if (lastChunkIdx == writeChunkIdx)
                System.arraycopy(chunks.get(writeChunkIdx), 0, buf, idx, writeElIdx + 1);

            // sort buf
            Arrays.parallelSort(buf, c);

            // copy buf back to group
            idx = 0;
            for (int j = firstChunkIdx; j < lastChunkIdx; j++) {
                System.arraycopy(buf, idx, chunks.get(j), 0, chunkSize);
                idx += chunkSize;
            }
            if (lastChunkIdx == writeChunkIdx)
                System.arraycopy(buf, idx, chunks.get(writeChunkIdx), 0, writeElIdx + 1);
        }
        // A single group is already fully sorted in place. With several groups, each group is
        // sorted on its own and must still be merged.
        if (nGroups == 1) { // we are finished sorting
            return;
        }
        mergeGroups(c);
    }

    private void mergeGroups(Comparator<E> c) {
        int nGroups = writeChunkIdx / maxChunksToSort + 1;
        ChunkGroup<E>[] groups = new ChunkGroup[nGroups];
        for (int g = 0; g < nGroups; g++) {
            int firstChunkIdx = g * maxChunksToSort;
            // Unlike in sort(), lastChunkIdx is inclusive here.
            int lastChunkIdx = Math.min((g + 1) * maxChunksToSort - 1, writeChunkIdx);
            int lastChunkSize = lastChunkIdx == writeChunkIdx ? writeElIdx + 1 : chunkSize;
            groups[g] = new ChunkGroup<>(chunks, firstChunkIdx, lastChunkIdx, chunkSize, lastChunkSize);
        }
        // The groups keep their own references to the old chunks, so the list can be emptied and
        // refilled by add() while the groups are read.
        reset();
        if (nGroups == 2)
            mergeTwoGroups(groups, c);
        else
            mergeNGroups(groups, c);
    }

    private void mergeTwoGroups(ChunkGroup<E>[] groups, Comparator<E> c) {
        ChunkGroup<E> srcGroup1 = groups[0];
        ChunkGroup<E> srcGroup2 = groups[1];
        // algorithm is trimmed down mergeNGroups(), see comments there
        E el1 = srcGroup1.next();
        E el2 = srcGroup2.next();
        while (true) {
            // When one group runs out, the element still held from the other group is added first,
            // then the rest of that group is copied unchanged, since it is already sorted.
            // On ties the earlier group's element goes first, so the merge stays stable.
            if (c.compare(el1, el2) <= 0) {
                add(el1);
                if (srcGroup1.hasNext())
                    el1 = srcGroup1.next();
                else {
                    add(el2);
                    while (srcGroup2.hasNext())
                        add(srcGroup2.next());
                    return;
                }
            } else {
                add(el2);
                if (srcGroup2.hasNext())
                    el2 = srcGroup2.next();
                else {
                    add(el1);
                    while (srcGroup1.hasNext())
                        add(srcGroup1.next());
                    return;
                }
            }
        }
    }

    private void mergeNGroups(ChunkGroup<E>[] groups, Comparator<E> c) {
        int nGroups = groups.length;
        E[] mins = (E[]) new Object[nGroups];
        int[] groupIdxes = new int[nGroups];

        // Every group is non-empty at this point, so each one contributes exactly one pending
        // element to mins.
        int nMins = nGroups;
        // initial setup of mins[] is just initial setup of nMins, which is = nGroups
        for (int g = 0; g < nGroups; g++)
            insert(mins, groupIdxes, groups[g].next(), g, g, c);

        while (true) {
            // get minimal element of all groups
            E minEl = mins[0];
            int srcGroupIdx = groupIdxes[0];
            // add this minimal element to resulting group
            add(minEl);

            // remove element with idx = 0 from mins[]
            removeZeroEl(mins, groupIdxes, nMins);
            // mins holds at most one pending element per group. A group drops out of mins once its
            // last element has been taken.
            nMins--;

            ChunkGroup<E> srcGroup = groups[srcGroupIdx];
            // Only one group is left, and its remaining elements are already in order.
            if (nMins == 0) {
                // if we've traversed all non-resulting groups, just add all els from
                // this group to resulting group
                while (srcGroup.hasNext()) {
                    add(srcGroup.next());
                }
                break; // merged
            } else if (srcGroup.hasNext()) {
                E next = srcGroup.next();
                // if srcGroup does have more elements, insert the new next element into
                // mins[] in sorted order, at the same idx
                insert(mins, groupIdxes, next, srcGroupIdx, nMins, c);
                // Inserting the next element of the same group keeps mins sorted, so mins[0] stays
                // the overall minimum.
                nMins++;
            } // else we can just "forget" about this srcGroup. nMins is just decremented
        }
    }

    /**
     * Inserts an element into {@code mins} and {@code groupIdxes} arrays at the position,
     * such that {@code mins} remains sorted. {@code nMins} is the currently occupied length
     * of the sub-arrays. If {@code el} is equal to elements already in {@code mins} (i.e.
     * {@code c.compare(el, mins[i]) == 0)}, insert it after those. This is required to produce
     * a stable sort.
     */
    private void insert(E[] mins, int[] groupIdxes, E el, int groupIdx, int nMins, Comparator<E> c) {
        if (nMins == 0) {
            mins[0] = el;
            groupIdxes[0] = groupIdx;
        } else if (nMins == 1) {
            if (c.compare(el, mins[0]) < 0) {
                mins[1] = mins[0];
                groupIdxes[1] = groupIdxes[0];
                mins[0] = el;
                groupIdxes[0] = groupIdx;
            } else {
                mins[1] = el;
                groupIdxes[1] = groupIdx;
            }
        } else {
            int low = 0;
            int high = nMins - 1;
            int mid;
            do {
                // The unsigned shift halves low + high without going negative on overflow.
                mid = (low + high) >>> 1;

                if (c.compare(el, mins[mid]) < 0)
                    high = mid - 1;
                else
                    low = mid + 1;
            } while (high > low);

            // The loop can stop one slot away from the final position, so one last comparison
            // decides between low and low + 1. Equal elements end up after the existing ones.
            int i = (c.compare(el, mins[low]) < 0) ? low : low + 1;

            // When i == nMins the element goes at the end, and nothing needs to be shifted.
            if (i < nMins) {
                // make room for el at idx and shift subsequent elements to the right
                System.arraycopy(mins, i, mins, i + 1, nMins - i);
                System.arraycopy(groupIdxes, i, groupIdxes, i + 1, nMins - i);
            }
            mins[i] = el;
            groupIdxes[i] = groupIdx;
        }
    }

    private void removeZeroEl(E[] mins, int[] groupIdxes, int nMins) {
        // Shifts left by one slot. The stale last slot is overwritten by the next insert.
        System.arraycopy(mins, 1, mins, 0, nMins - 1);
        System.arraycopy(groupIdxes, 1, groupIdxes, 0, nMins - 1);
    }

    private static class ChunkGroup<E> {
        private final E[][] chunks;
        private final int size;
        // inclusive index of currently traversed chunk in the array
        private int readChunkIdx = 0;
        // inclusive index of currently traversed element in the chunk
        private int readElIdx = 0;
        private E[] curChunk;
        private int nTraversed = 0;

        ChunkGroup(ArrayList<E[]> chunks, int firstChunk, int lastChunk,
                   int chunkSize, int lastChunkSize) {
            int nChunks = lastChunk - firstChunk + 1;
            // For example, with 3 chunks of chunkSize 8192 and lastChunkSize 10, size is 2 * 8192
            // + 10 = 16394.
            size = (nChunks - 1) * chunkSize + lastChunkSize;

            this.chunks = (E[][]) new Object[nChunks][];
            for (int i = 0; i < nChunks; i++)
                this.chunks[i] = chunks.get(firstChunk + i);
            curChunk = this.chunks[0];
        }

        boolean hasNext() {
            return nTraversed < size;
        }

        E next() {
            // Callers must check hasNext() first. After the last chunk, readElIdx stays past its
            // end.
            E next = curChunk[readElIdx++];
            // chunk internal iteration is finished
            if (readElIdx == curChunk.length) {
                // Releases each finished chunk while the merge is still running.
                chunks[readChunkIdx] = null;
                readChunkIdx++;
                if (readChunkIdx < chunks.length) {
                    curChunk = chunks[readChunkIdx];
                    readElIdx = 0;
                }
            }
            nTraversed++;
            return next;
        }
    }
}
