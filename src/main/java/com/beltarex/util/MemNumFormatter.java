package com.beltarex.util;

/**
 * Formats memory sizes, alone or with their share of the used heap. The report's table sorting
 * reads the leading comma-grouped integer of a cell and multiplies it by 1024 when the cell says
 * "Kb", so sizes print as bytes below 1Kb and in Kb above.
 */
public class MemNumFormatter {

    private final long totalUsedHeapSize;
    private final String lessThanSymbol;

    public MemNumFormatter(long totalUsedHeapSize, String lessThanSymbol) {
        this.totalUsedHeapSize = totalUsedHeapSize;
        this.lessThanSymbol = lessThanSymbol;
    }

    /** @return size as a percentage (0..100) of the used heap */
    public double percentNum(long size) {
        // A used heap of 0 gives 0 instead of dividing by zero.
        return totalUsedHeapSize == 0 ? 0.0 : size * 100.0 / totalUsedHeapSize;
    }

    /** @return the share of the used heap with one decimal and the % sign, e.g. "12.5%" */
    public String percent(long size) {
        double pct = percentNum(size);
        // A nonzero size that would round to 0.0% shows as below 0.1%. A size of 0 still prints
        // 0.0%.
        if (size > 0 && pct < 0.1) {
            return lessThanSymbol + "0.1%";
        }
        return String.format("%.1f%%", pct);
    }

    /** @return the size alone, e.g. "512b" or "1,234Kb" */
    public String kPlain(long size) {
        // Below 1024 there is no grouping and no unit, so the sort reads the number as bytes.
        if (size < 1024) {
            return size + "b";
        }
        // Rounded to the nearest Kb: 1,535 bytes give 1Kb, and 1,536 give 2Kb.
        return String.format("%,dKb", (size + 512) / 1024);
    }

    /** @return the size and its share of the used heap, e.g. "1,234Kb (12.5%)" */
    public String k(long size) {
        return kPlain(size) + " (" + percent(size) + ")";
    }
}
