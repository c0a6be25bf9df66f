package com.beltarex.util;

/**
 * The used heap size and the smallest size that the report shows, both in bytes.
 */
public class MemNumbers {

    public final long totalObjSize;
    /** 0 means report everything. */
    public final long minReportedSize;

    /**
     * Both values are final, so one instance can be passed around freely.
     */
    public MemNumbers(long totalObjSize, long minReportedSize) {
        this.totalObjSize = totalObjSize;
        this.minReportedSize = minReportedSize;
    }
}
