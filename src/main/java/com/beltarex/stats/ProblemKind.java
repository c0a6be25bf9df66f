/*
 * Lists the kinds of heap problems the analysis reports. Each kind prints as its human-readable
 * description. The nested BadContainer lists the ways a collection or array can be problematic,
 * each with a short label.
 */
package com.beltarex.stats;

public enum ProblemKind {
    HIGH_SELF_MEM("High self memory"),
    LONG_REF_CHAIN("Long reference chains"),
    DUP_STRINGS("Duplicate strings"),
    DUP_PRIMITIVE_ARRAYS("Duplicate primitive arrays"),
    DUP_OBJECT_ARRAYS("Duplicate object arrays"),
    DUP_ARRAY_BASED_LISTS("Duplicate array-based lists"),
    DUP_OTHER_OBJECTS("Duplicate objects"),
    BOXED_NUMBERS("Boxed numbers"),
    DIRECT_BBS("DirectByteBuffers"),
    BAD_COLLECTIONS("Problematic collections: small, empty, etc."),
    BAD_OBJ_ARRAYS("Problematic object arrays: empty, 0-length, etc."),
    BAD_PRIMITIVE_ARRAYS("Problematic primitive arrays: empty, 0-length, etc."),
    BAD_WEAK_HM("WeakHashMaps with references from values back to keys"),
    HUMONGOUS_OBJS("Objects >= 1MB, potentially treated as humongous by G1 GC");

    /**
     * The description becomes the value returned by toString.
     */
    ProblemKind(final String description) {
        this.description = description;
    }

    private final String description;

    @Override
    public String toString() {
        return description;
    }

    // kinds of problems found in collections and arrays
    public enum BadContainer {
        /**
         * The constants have no fields. Their labels come only from the switch in toString.
         */
        EMPTY,
        LEN_ZERO,
        LEN_ONE,
        SINGLE_ELEM,
        SMALL,
        TRAIL_ZEROES,
        SPARSE,
        ZERO_HIGH_BITS,
        MANY_NULLS;

        @Override
        public String toString() {
            // EMPTY and SMALL fall through to default and print as "empty" and "small". The other
            // constants get abbreviated labels.
            switch (this) {
                case LEN_ZERO:
                    return "0-length";
                case LEN_ONE:
                    return "1-length";

                case SINGLE_ELEM:
                    return "1-elem";
                case TRAIL_ZEROES:
                    return "trail-0s";
                case SPARSE:
                    return "sparse";
                case ZERO_HIGH_BITS:
                    return "hi-bits-0s";
                case MANY_NULLS:
                    return "many nulls";
                default:
                    return name().toLowerCase();
            }
        }

        public boolean isLenZeroOrOne() {
            // Uses the non-short-circuit | on booleans, so all four comparisons are evaluated. The
            // result is true for exactly EMPTY, LEN_ZERO, LEN_ONE and SINGLE_ELEM.
            return this == EMPTY | this == LEN_ZERO | this == LEN_ONE | this == SINGLE_ELEM;
        }
    }

}
