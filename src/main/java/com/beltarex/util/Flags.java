package com.beltarex.util;

import java.util.Arrays;

/**
 * The command-line options. Main sets them while it parses the arguments; everything else only
 * reads them. For the pointer size, the file cache size, the cache page size bits and the number
 * of scan threads, 0 means "choose automatically".
 */
public class Flags {

    public final String toolVersion;

    /** 4 or 8; 0 means guess from the dump */
    public int hprofPointerSize;
    /** 0 means size the cache from free memory; -1 is set when the file size check is off */
    public long hprofFileCacheSize;
    public boolean fileSizeCheckEnabled = true;
    public double minReportedPercent = 0.1;
    public int minDupObjValsToPrint;
    public double minTrailingZeroesPercentage = 25;
    public double minSparseZeroesPercentage = 70;
    public double minUnusedHiBitsPercentage = 70;
    public int hprofFileCachePageSizeBits;
    public int maxObjGraphScanThreads;

    private String[] extraClassNames;

    /**
     * The boolean argument is not read.
     */
    public Flags(String toolVersion, boolean unused) {
        this.toolVersion = toolVersion;
    }

    /** @param classNames comma-separated, fully qualified class names */
    public void setExtraClassNames(String classNames) {
        // Names are split only on commas. Spaces around a comma stay part of a name, and trailing
        // empty entries are dropped.
        extraClassNames = classNames.split(",");
    }

    /** @return the names given with -extra_classes, or null if none were given */
    public String[] getExtraClassNames() {
        return extraClassNames;
    }

    public boolean isUserSpecifiedExtraClass(String className) {
        // Null means no -extra_classes was given, so no class is extra. The check is a linear
        // search of the names.
        return extraClassNames != null && Arrays.asList(extraClassNames).contains(className);
    }

    /** @return the smallest overhead reported, in bytes: minReportedPercent of the used heap */
    public long getMinReportedSizeCommon(long totalUsedHeapSize) {
        // With the default of 0.1 and a used heap of 2,000,000,000 bytes, this gives 2,000,000.
        // The cast drops any fraction.
        return (long) (totalUsedHeapSize * minReportedPercent / 100);
    }

    /** @return the smallest class total listed in "Where memory goes, by class": ten times the common minimum */
    public long getMinReportedSizeForClass(long totalUsedHeapSize) {
        // With the default of 0.1 percent, this is one percent of the used heap.
        return 10 * getMinReportedSizeCommon(totalUsedHeapSize);
    }
}
