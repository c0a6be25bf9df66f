/*
 * Open-addressing hash table with linear probing that maps heap-dump object IDs to int values, in
 * one of two variants picked by create. One variant folds each ID into an int key and uses an odd
 * table size free of small prime factors. The other keeps full long keys in a power-of-two table.
 * The base class holds the shared counters and value array, and each subclass owns its key array
 * and calls finishPut after every insert, which calls its rehash once size passes threshold.
 * Storing a key that is already present throws PtrCollisionException.
 */
package com.beltarex.support;

/**
 Maps hprof object IDs to int values.
 When the IDs fit in 32 bits, a specialized map with int keys is used in order to
 avoid extra wrapping/unwrapping; otherwise a map with long keys is used.
 The value -1 marks an empty slot and is returned by get() when the ID is not found,
 thus this value must not be stored in the map.
 */
public abstract class HprofIdToIntMap {
    /**
     * Entries in the current table; initTable resets it to 0, and rehashing counts the entries
     * again as they are reinserted.
     */
    protected int size;
    protected int capacity;
    /**
     * Entry count above which finishPut calls rehash: 75% of capacity, or the whole capacity once
     * a long-key table has reached MAX_CAPACITY.
     */
    protected int threshold;
    /**
     * Parallel to the subclass key array; a slot is empty while its value is -1, and reaching such
     * a slot is what ends every probe loop.
     */
    protected int[] values;
    /**
     * Last ID passed to put, read only by getDebugInfo.
     */
    protected long lastPutId;

    public static HprofIdToIntMap create(int capacity, boolean useIntKeys) {
        if (useIntKeys) {
            return new IntToIntMap(capacity);
        } else {
            return new LongToIntMap(capacity);
        }
    }

    protected HprofIdToIntMap(int capacity) {
        // Example: a requested capacity of 0 becomes 11, then 14 after the 1.3 scaling (the
        // compound assignment truncates to int); the int-key table then adjusts 14 to 41 and the
        // long-key table to 16.
        int adjusted = Math.max(capacity, 11);
        adjusted *= 1.3;
        // This calls the subclass adjustCapacity before the subclass constructor has run; both
        // implementations use only their argument, and the subclass's initTable allocates the
        // arrays afterwards.
        this.capacity = adjustCapacity(adjusted);
    }

    /**
     * Both implementations throw PtrCollisionException when probing meets a slot that already
     * holds the same key, so each key may be stored once.
     */
    public abstract void put(long hprofId, int referringObjIdx);

    public abstract int get(long hprofId);

    public String getDebugInfo() {
        return "cap=" + capacity + ", sz=" + size + ", thrs=" + threshold + ", lstId=" + Long.toHexString(lastPutId);
    }

    protected abstract int adjustCapacity(int capacity);

    protected abstract void rehash();

    protected void finishPut() {
        // Called after every insert, including the reinserts done inside rehash.
        ++size;
        if (size > threshold) {
            rehash();
        }
    }

    /**
     * Linear probing step that wraps at capacity: in a 41-slot table, index 40 is followed by 0.
     */
    protected int nextKeyIndex(int index) {
        ++index;
        return (index < capacity ? index : 0);
    }

    /**
     * Implementation for the case of int keys - hprof ID size <= 4
     */
    private static class IntToIntMap extends HprofIdToIntMap {
        private int[] keys;

        IntToIntMap(int capacity) {
            super(capacity);
            initTable();
        }

        @Override
        public void put(long hprofId, int referringObjIdx) {
            // Recorded before folding, so the debug output shows the full 64-bit ID.
            lastPutId = hprofId;
            int id = longIdToIntKey(hprofId);
            doPut(id, referringObjIdx);
        }

        @Override
        public int get(long hprofId) {
            int id = longIdToIntKey(hprofId);
            int index = hash(id);
            while (values[index] != -1) {
                if (keys[index] == id) {
                    return values[index];
                }
                index = nextKeyIndex(index);
            }
            return -1;
        }

        private void doPut(int id, int referringObjIdx) {
            int index = hash(id);
            while (values[index] != -1) {
                if (keys[index] == id) {
                    // For this table "same key" means the same folded int, so two long IDs that
                    // fold to one int count as a collision.
                    throwCollisionException(id);
                }
                index = nextKeyIndex(index);
            }
            keys[index] = id;
            values[index] = referringObjIdx;

            finishPut();
        }

        private int longIdToIntKey(long i) {
            // fold the 3 low bits of the upper half of the id into the int key
            return (int) i | ((int) (i >> 32) & 0x00000007);
        }

        private int hash(int i) {
            // Clearing the sign bit keeps the remainder non-negative: key 0x80000010 becomes 16,
            // which is slot 16 of a 41-slot table.
            return (i & 0x7FFFFFFF) % capacity;
        }

        @Override
        protected void rehash() {
            int[] oldKeys = keys;
            int[] oldValues = values;

            // Grows by half and adjusts again: 41 slots become 61 with threshold 45, a rehash that
            // happens when the 31st entry pushes size past the old threshold of 30.
            capacity = adjustCapacity((int) (capacity * 1.5));
            initTable();

            for (int i = 0; i < oldKeys.length; ++i) {
                if (oldValues[i] != -1) {
                    // doPut counts each entry again through finishPut; the new threshold is above
                    // the old entry count, so reinsertion does not start another rehash.
                    doPut(oldKeys[i], oldValues[i]);
                }
            }
        }

        private void initTable() {
            threshold = (int) (capacity * 0.75);
            size = 0;
            keys = new int[capacity];
            values = new int[capacity];

            // Needed because a new int array starts at 0, which would read as an occupied slot
            // holding value 0.
            for (int i = 0; i < capacity; ++i) {
                values[i] = -1;
            }
        }

        @Override
        protected int adjustCapacity(int capacity) {
            // An odd size shares no factor with 8, so IDs that are multiples of 8 still spread
            // over every slot; the loop steps through odd numbers until none of the primes 3 to 37
            // divides the size, so 130 becomes 131.
            capacity |= 1;

            while (capacity % 3 == 0 || capacity % 5 == 0 || capacity % 7 == 0 || capacity % 11 == 0 ||
                    capacity % 13 == 0 || capacity % 17 == 0 || capacity % 19 == 0 || capacity % 23 == 0 ||
                    capacity % 29 == 0 || capacity % 31 == 0 || capacity % 37 == 0) {
                capacity += 2;
            }

            return capacity;
        }

        private void throwCollisionException(int id) {
            throw new PtrCollisionException("Collision for intKey = " + Integer.toHexString(id));
        }
    }


    private static class LongToIntMap extends HprofIdToIntMap {
        // Largest power of two that fits in an int
        private static final int MAX_CAPACITY = 1073741824;

        private long[] keys;
        /**
         * Only the table built by the public constructor can split into submaps; the submaps are
         * created non-primary.
         */
        private boolean isPrimary;
        /**
         * Eight tables selected by the low three bits of the hash; null until the primary table
         * passes its threshold at MAX_CAPACITY.
         */
        private LongToIntMap[] submaps;


        LongToIntMap(int capacity) {
            this(capacity, true);
        }

        private LongToIntMap(int capacity, boolean isPrimary) {
            super(capacity);
            this.isPrimary = isPrimary;
            initTable();
        }

        @Override
        public void put(long hprofId, int referringObjIdx) {
            // The hash is computed once and passed down, so the chosen submap reuses it.
            int hash = hash(hprofId);
            if (submaps != null) {
                submaps[hash & 7].put(hprofId, referringObjIdx, hash);
            } else {
                put(hprofId, referringObjIdx, hash);
            }
        }

        private void put(long hprofId, int referringObjIdx, int hash) {
            // Capacity is a power of two, so masking with capacity - 1 equals taking the
            // remainder.
            int index = hash & (capacity - 1);
            while (values[index] != -1) {
                if (keys[index] == hprofId) {
                    throwCollisionException(hprofId);
                }
                index = nextKeyIndex(index);
            }
            keys[index] = hprofId;
            values[index] = referringObjIdx;

            // Set in the table that actually stores the entry, which after a split is a submap.
            lastPutId = hprofId;
            finishPut();
        }

        @Override
        public int get(long hprofId) {
            int hash = hash(hprofId);
            if (submaps != null) {
                return submaps[hash & 7].get(hprofId, hash);
            } else {
                return get(hprofId, hash);
            }
        }

        private int get(long hprofId, int hash) {
            int index = hash & (capacity - 1);
            while (values[index] != -1) {
                if (keys[index] == hprofId) {
                    return values[index];
                }
                index = nextKeyIndex(index);
            }
            return -1;
        }

        private int hash(final long id) {
            long h = id;
            /*
             * If the 3 low bits of the id are zero (8-byte aligned address), they carry no information,
             * so drop them before mixing the remaining bits into the hash value.
             */
            if ((id & 0x07) == 0) {
                h >>= 3;
            }
            // Example: ID 0x1008 has zero low bits, so h is 0x201 and the hash is 0x201 ^
            // 0x20100000 = 0x20100201, which is slot 1 of a 256-slot table and submap 1 after a
            // split.
            return (int) (h ^ (h << 20) ^ (h >>> 32));
        }

        @Override
        protected void rehash() {
            long[] oldKeys = keys;
            int[] oldValues = values;

            if (capacity >= MAX_CAPACITY) {
                // At maximum capacity the threshold no longer follows the load factor - the table may fill up completely.
                threshold = capacity;

                // A submap, or a primary that has already split, only prints the warning, and with
                // threshold equal to capacity it keeps inserting into the same table.
                if (isPrimary && submaps == null) {
                    // Clear original table and move its content to the submaps. From that point on only the submaps are used.
                    keys = null;
                    values = null;
                    submaps = new LongToIntMap[8];
                    for (int i = 0; i < 8; ++i) {
                        // Each submap asks for 2^27 slots, which the constructor scales by 1.3 and
                        // rounds up to 2^28.
                        submaps[i] = new LongToIntMap(capacity / 8, false);
                    }

                    // submaps is assigned before this call, so the two-argument put routes each
                    // old entry to its submap rather than to the discarded arrays.
                    repopulateTable(oldKeys, oldValues);
                } else {
                    System.err.println("Warning: cannot increase capacity of the secondary hprof map");
                }
            } else {
                capacity <<= 1;
                initTable();
                repopulateTable(oldKeys, oldValues);
            }
        }

        private void initTable() {
            threshold = (int) (capacity * 0.75);
            size = 0;
            keys = new long[capacity];
            values = new int[capacity];

            for (int i = 0; i < capacity; ++i) {
                values[i] = -1;
            }
        }

        private void repopulateTable(long[] oldKeys, int[] oldValues) {
            for (int i = 0; i < oldKeys.length; ++i) {
                if (oldValues[i] != -1) {
                    // Goes through the public put, so each entry is hashed again and placed by the
                    // current layout.
                    put(oldKeys[i], oldValues[i]);
                }
            }
        }


        // Round up to the next power of 2, capped at MAX_CAPACITY
        @Override
        protected int adjustCapacity(int capacity) {
            // Example: 130 gives n = 129, which the shifts smear to 255, so the result is 256; 256
            // itself stays 256; 0 gives n = -1 and the result 1.
            int n = capacity - 1;
            n |= n >>> 1;
            n |= n >>> 2;
            n |= n >>> 4;
            n |= n >>> 8;
            n |= n >>> 16;
            return (n < 0) ? 1 : (n >= MAX_CAPACITY) ? MAX_CAPACITY : n + 1;
        }

        @Override
        public synchronized String getDebugInfo() {
            // Once split, it reports each submap's counters in place of the primary's own.
            if (submaps == null) {
                return super.getDebugInfo();
            }
            StringBuilder sb = new StringBuilder(800);
            sb.append("Submaps:\n");
            for (int i = 0; i < 8; ++i) {
                if (submaps[i] != null) {
                    sb.append("submap ").append(i).append(": ").append(submaps[i].getDebugInfo()).append('\n');
                }
            }
            return sb.toString();
        }

        private void throwCollisionException(long hprofId) {
            throw new PtrCollisionException("Collision for hprofId = " + Long.toHexString(hprofId) + ".\n" +
                    "Two objects with the same address found - dump corrupt?");
        }
    }


    /**
     * Unchecked, so put callers are not forced to declare it.
     */
    public static class PtrCollisionException extends RuntimeException {
        PtrCollisionException(String errMsg) {
            super(errMsg);
        }
    }
}
