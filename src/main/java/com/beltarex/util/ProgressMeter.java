package com.beltarex.util;

/**
 * Reports the progress of a long task about once a second, on a daemon thread of its own, from
 * start() until stopReporting().
 */
public abstract class ProgressMeter {

    private static final long REPORT_PERIOD_MILLIS = 1000;

    private final Object lock = new Object();
    private boolean stopped;

    /** @return task completion, 0..100 */
    public abstract int getProgressPercentage();

    /** @return text shown after the percentage, or null for none */
    public String getExtraInfo() {
        return null;
    }

    public abstract void reportProgress(int progressPercentage, String extraInfo);

    public void start() {
        Thread thread = new Thread(() -> {
            while (true) {
                synchronized (lock) {
                    if (stopped) {
                        return;
                    }
                    // The report runs while the lock is held. So stopReporting waits for a report
                    // in progress, and no report starts after it returns.
                    reportProgress(getProgressPercentage(), getExtraInfo());
                    try {
                        // wait releases the lock. notifyAll from stopReporting wakes the thread at
                        // once rather than after the full second.
                        lock.wait(REPORT_PERIOD_MILLIS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "ProgressMeter");
        thread.setDaemon(true);
        thread.start();
    }

    /** Once this returns, nothing more is reported. */
    public void stopReporting() {
        synchronized (lock) {
            stopped = true;
            lock.notifyAll();
        }
    }
}
