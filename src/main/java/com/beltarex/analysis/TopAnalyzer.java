/*
 * Runs a heap analysis in two sequential phases that fill one shared HeapStats: a linear scan that
 * gathers flat statistics and detects duplicates, then an object-graph scan, and finally a
 * heap-size check on the result. The phase number and the current scanner are volatile so that
 * another thread can poll getProgressPercentage while analyze runs. That method maps phase 1 onto
 * 0–33% and phase 2 onto 33–99%.
 */
package com.beltarex.analysis;

import com.beltarex.dump.objects.Heap;
import com.beltarex.stats.HeapStats;
import com.beltarex.util.Flags;

public class TopAnalyzer {

    private final Heap heap;
    private final Flags flags;
    private volatile LinearScanner linearScanner;
    private volatile ObjGraphScanner objGraphScanner;
    /**
     * Stays 0 until analyze starts, which makes the progress report 0.
     */
    private volatile int phase;

    public TopAnalyzer(Heap heap, Flags flags) {
        this.heap = heap;
        this.flags = flags;
    }

    public HeapStats analyze() {
        HeapStats stats = new HeapStats(heap);

        // The phase is published before its scanner is assigned, so a concurrent poll can see the
        // new phase with a null or stale scanner field.
        this.phase = 1;
        this.linearScanner = new LinearScanner(heap, stats, flags);
        linearScanner.gatherFlatStatsAndDetectDuplicates();

        this.phase = 2;
        // Dropped so the first scanner can be collected while the graph scan runs; phase 1 is
        // never read again.
        this.linearScanner = null;
        this.objGraphScanner = new ObjGraphScanner(heap, stats, flags);
        objGraphScanner.scanObjGraph();

        new HeapConfigAnalyzer(stats).checkHeapSize();

        return stats;
    }

    public int getProgressPercentage() {
        synchronized (this) {
            switch (phase) {
                case 0:
                    return 0;
                case 1:
                    LinearScanner linearScanner = this.linearScanner;
                    if (linearScanner == null) { // the race condition is possible
                        return 0;
                    }
                    // Integer division, so 100% of the scan maps to 33.
                    return linearScanner.getProgressPercentage() / 3; // the first phase takes 1/3 of total time
                case 2:
                    ObjGraphScanner objGraphScanner = this.objGraphScanner;
                    if (objGraphScanner == null) { // the race condition is possible
                        return 33;
                    }
                    // Worked example: a scanner at 100 gives 33 + 200/3 = 33 + 66 = 99, so the
                    // total tops out at 99 rather than 100.
                    return 33 + objGraphScanner.getProgressPercentage() * 2 / 3; // the second phase takes 2/3 of total time
                default:
                    throw new RuntimeException("Unknown phase " + phase);
            }
        }
    }

    public ObjGraphScanner getObjGraphScanner() {
        return objGraphScanner;
    }
}
