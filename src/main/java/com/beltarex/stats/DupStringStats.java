/*
 * Holds duplicate-string totals and the list of duplicated values; nUniqueDupStringValues counts
 * only values that have duplicates, while nUniqueStringValues is passed in separately.
 */
package com.beltarex.stats;

import java.util.List;

public class DupStringStats {
    public final int nStrings;
    public final int nUniqueStringValues;
    public final int nBackingCharArrs;
    public final long ovhd;
    public final List<DupObject.String> dupStrings;

    public int nUniqueDupStringValues() {
        return dupStrings.size();
    }

    public DupStringStats(int nStrings, int nUniqueStringValues, int nBackingCharArrs, long ovhd,
                          List<DupObject.String> dupStrings) {
        this.nStrings = nStrings;
        this.nUniqueStringValues = nUniqueStringValues;
        this.nBackingCharArrs = nBackingCharArrs;
        this.ovhd = ovhd;
        this.dupStrings = dupStrings;
    }
}
