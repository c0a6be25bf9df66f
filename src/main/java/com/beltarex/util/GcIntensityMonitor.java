package com.beltarex.util;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayDeque;

/**
 * A daemon thread that samples the time this JVM has spent in GC and calls the handler whenever
 * the share of GC time over the last observation window exceeds the threshold.
 */
public class GcIntensityMonitor extends Thread {

    public interface GcTimeAlertHandler {
        void alert(GcData data);
    }

    public static class GcData {
        private final int gcTimePercentage;

        GcData(int gcTimePercentage) {
            this.gcTimePercentage = gcTimePercentage;
        }

        /** @return the share of wall time spent in GC within the observation window */
        public int getGcTimePercentage() {
            return gcTimePercentage;
        }
    }

    private final long windowMillis;
    private final long sampleIntervalMillis;
    private final int maxGcTimePercentage;
    private final GcTimeAlertHandler handler;

    public GcIntensityMonitor(long windowMillis, long sampleIntervalMillis, int maxGcTimePercentage,
                              GcTimeAlertHandler handler) {
        super("GcIntensityMonitor");
        this.windowMillis = windowMillis;
        this.sampleIntervalMillis = sampleIntervalMillis;
        this.maxGcTimePercentage = maxGcTimePercentage;
        this.handler = handler;
        // As a daemon, the monitor never keeps the JVM from exiting.
        setDaemon(true);
    }

    @Override
    public void run() {
        // Each sample is {wall clock millis, total GC millis}. Once a whole window of samples is
        // held, the newest is compared with the one taken a window before it.
        int samplesPerWindow = (int) Math.max(1, windowMillis / sampleIntervalMillis);
        // samplesPerWindow is at least 1, so a sample interval longer than the window still
        // compares neighbouring samples. A 60,000 ms window with 1,000 ms samples gives 60.
        ArrayDeque<long[]> samples = new ArrayDeque<>();
        try {
            while (true) {
                long[] sample = {System.currentTimeMillis(), totalGcMillis()};
                samples.addLast(sample);
                // With 60 per window, 61 samples are held before the first comparison, so nothing
                // is reported during the first window.
                if (samples.size() > samplesPerWindow) {
                    long[] base = samples.removeFirst();
                    // GC millis over wall millis, times 100: 3,000 ms of GC in 10,000 ms gives 30.
                    // The divisor is at least 1, so no wall-clock change can divide by zero.
                    int pct = (int) ((sample[1] - base[1]) * 100 / Math.max(1, sample[0] - base[0]));
                    // The handler runs on this thread. It is called again on every sample for as
                    // long as the share stays above the limit.
                    if (pct > maxGcTimePercentage) {
                        handler.alert(new GcData(pct));
                    }
                }
                // An interrupt, during the sleep or otherwise, is the only thing that ends the
                // loop.
                Thread.sleep(sampleIntervalMillis);
            }
        } catch (InterruptedException e) {
            // stop monitoring
        }
    }

    private static long totalGcMillis() {
        long total = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            // getCollectionTime returns -1 when a collector does not measure time, so such
            // collectors add nothing.
            total += Math.max(0, gc.getCollectionTime());
        }
        return total;
    }
}
