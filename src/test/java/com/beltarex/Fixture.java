package com.beltarex;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.lang.management.ManagementFactory;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * A program for the tests to run in a child JVM: it builds the heap contents that a test looks for,
 * then dumps its own heap. Usage: Fixture rich|small|bigDupArrays|oom dump_file
 */
public class Fixture {

    /** Holds most of the memory, in one list: the leak candidate. */
    static final List<Object> LEAKY = new ArrayList<>();
    /** Holds one example of each problem the report looks for. */
    static final List<Object> KEPT = new ArrayList<>();
    /** Each Trash but the last is garbage; the field keeps the JIT from leaving them out. */
    static volatile Trash lastTrash;

    static class BigRecord {
        /**
         * Each payload starts with its id, so no two records hold equal arrays.
         */
        final long[] payload = new long[16];
        final int id;

        BigRecord(int id) {
            this.id = id;
            payload[0] = id;
        }
    }

    static class Point {
        /**
         * Every Point holds the same values, giving 20,000 identical objects for the
         * duplicate-object check.
         */
        final long x = 12, y = 34;
    }

    static class Trash {
        final long a, b, c;

        Trash(long v) {
            a = v;
            b = v;
            c = v;
        }
    }

    static class ExtraMarker {
    }

    /** The first finalize() call never returns, so the others stay queued. */
    static class Finalizable {
        /**
         * Lets buildRich wait until the finalizer thread is blocked in the first finalize().
         */
        static final CountDownLatch FINALIZER_STUCK = new CountDownLatch(1);
        final long[] data = new long[4];

        @Override
        @SuppressWarnings("deprecation")
        protected void finalize() throws InterruptedException {
            FINALIZER_STUCK.countDown();
            // Sleeping forever holds up the finalizer thread, so the rest of the 6,000 objects
            // stay waiting for finalization in the dump.
            Thread.sleep(Long.MAX_VALUE);
        }
    }

    /** Links and Hops alternate in a chain, since a chain through one field of one class folds into one node. */
    static class Link {
        Hop next;
    }

    static class Hop {
        Link next;
    }

    static class Key {
    }

    static class ValueWithKey {
        final Key key;

        ValueWithKey(Key key) {
            this.key = key;
        }
    }

    public static void main(String[] args) throws Exception {
        switch (args[0]) {
            case "rich":
                buildRich();
                break;
            case "small":
                KEPT.add(new String[] {"small<dump>"});
                break;
            case "bigDupArrays":
                // Few copies, so only their element bytes lift them over the duplicate threshold
                for (int i = 0; i < 4; i++) {
                    KEPT.add(new Object[50_000]);
                }
                break;
            case "oom":
                throwOom();
                return;
        }
        // false dumps every object, not only live ones, so the unreachable Trash objects stay in
        // the dump.
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(args[1], false);
    }

    private static void buildRich() throws Exception {
        System.setProperty("beltarex.fixture.prop", "fixture-value-42");
        for (int i = 0; i < 6_000; i++) {
            new Finalizable();
        }
        // Makes the unreachable Finalizables eligible for finalization, so they get queued for it.
        System.gc();
        // Blocks until the first finalize() has started, so the queue can no longer drain.
        Finalizable.FINALIZER_STUCK.await();
        Thread.sleep(500);
        for (int i = 0; i < 20_000; i++) {
            LEAKY.add(new BigRecord(i));
            KEPT.add(new Point());
        }
        KEPT.add(new ExtraMarker());
        for (int i = 0; i < 30_000; i++) {
            // Only the last Trash stays reachable, leaving 29,999 garbage instances for ReportTest
            // to count.
            lastTrash = new Trash(i);
        }
        for (int i = 0; i < 6_000; i++) {
            // new String makes 6,000 distinct objects with equal contents. Together with the
            // literal itself, that is the 6,001 ReportTest looks for.
            KEPT.add(new String("duplicate-string-value"));
            KEPT.add(new int[] {1, 2, 3, 4, 5, 6, 7, 8});
            KEPT.add(new Object[] {Fixture.class, Point.class});
            KEPT.add(new ArrayList<>(Arrays.asList("a", "b")));
            KEPT.add(new HashMap<>());
            // Values from 1,000 up fall outside Integer's cache of -128..127, so each valueOf
            // makes a new boxed object.
            KEPT.add(Integer.valueOf(1_000 + i));
        }
        for (int i = 0; i < 1_000; i++) {
            long[] sparse = new long[100];
            // Two ones in every hundred elements, so 98 of 100 are zero.
            sparse[i % 50] = 1;
            sparse[99] = 1;
            KEPT.add(sparse);
            long[] halfTrailingZeroes = new long[100];
            // The first 50 of 100 elements are set, so exactly half are trailing zeroes.
            Arrays.fill(halfTrailingZeroes, 0, 50, 7L);
            KEPT.add(halfTrailingZeroes);
            // Capacity 100 with one element: a one-element list with a mostly empty backing array.
            ArrayList<Object> sparseList = new ArrayList<>(100);
            sparseList.add("one");
            KEPT.add(sparseList);
        }
        WeakHashMap<Key, ValueWithKey> weakMap = new WeakHashMap<>();
        for (int i = 0; i < 5_000; i++) {
            Key key = new Key();
            // Each value holds its own key strongly, so none of the 5,000 entries can ever be
            // cleared.
            weakMap.put(key, new ValueWithKey(key));
        }
        KEPT.add(weakMap);
        Link head = new Link();
        // 1,500 Link-Hop pairs, which ReportTest expects as "Link.next repeated 1500 times".
        for (int i = 0; i < 1_500; i++) {
            Hop hop = new Hop();
            hop.next = head;
            head = new Link();
            head.next = hop;
        }
        KEPT.add(head);
        for (int i = 0; i < 4; i++) {
            // Four direct buffers of 1 MB each, 4,096Kb in total.
            KEPT.add(ByteBuffer.allocateDirect(1 << 20));
        }
        // 3,000,000 zero bytes, which ReportTest expects in the humongous-object section.
        KEPT.add(new byte[3_000_000]);
        for (int i = 0; i < 8_000; i++) {
            // 8,000 equal negative values, for the check that the number prints in decimal with
            // its sign.
            KEPT.add(new BigInteger("-123456789012345678901234567890"));
        }
        for (int i = 0; i < 3_000; i++) {
            // Capacity 200 but only 14 chars used. The report must print just the used chars, with
            // the angle brackets escaped once.
            KEPT.add(new StringBuilder(200).append("builder<value>"));
            // Strings that look like stack traces, each with a different number in it.
            KEPT.add("java.lang.IllegalStateException: fixture failure " + i + "\n\tat com.beltarex.Fixture.main(Fixture.java:"
                    + i + ")\n\tat com.beltarex.Fixture.run(Fixture.java:1)");
        }
        // Main waits until all five threads have reached waitInFixture before the heap is dumped.
        CountDownLatch started = new CountDownLatch(5);
        for (int i = 0; i < 5; i++) {
            Thread t = new Thread(() -> waitInFixture(started), "fixture-waiter-" + i);
            // Daemon, so the sleeping threads do not keep the child JVM alive after the dump.
            t.setDaemon(true);
            t.start();
        }
        started.await();
    }

    private static void waitInFixture(CountDownLatch started) {
        started.countDown();
        try {
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException e) {
            // exit
        }
    }

    /** Run with -Xmx and -XX:+HeapDumpOnOutOfMemoryError: fills the heap from a local variable. */
    private static void throwOom() {
        List<long[]> fillingUpLocal = new ArrayList<>();
        while (true) {
            // The list lives only in a local variable, so the dump shows it among this frame's
            // locals.
            fillingUpLocal.add(new long[100_000]);
        }
    }
}
