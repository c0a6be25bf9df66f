/*
 * Groups the heap dump's threads by identical stack trace, ranks the groups by how likely they are
 * to matter, and picks out a thread stopped in OutOfMemoryError for the report. The constructor
 * does all the work once: getThreadGroupsWithIdenticalStacks pairs threads up, sortByImportance
 * orders the groups and fills the per-status counts as it goes, and then each group gets its
 * thread infos sorted by name and one formatted stack. The getters only return what the
 * constructor built. Local variables are gathered lazily, only for the OOM thread, by matching
 * Java-local GC roots to its stack frames.
 */
package com.beltarex.report;

import com.beltarex.dump.objects.Heap;
import com.beltarex.dump.objects.HeapGCRoot;
import com.beltarex.dump.objects.JHeapObject;
import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.dump.objects.JThread;
import com.beltarex.dump.objects.MethodFrame;
import com.beltarex.stats.HeapStats;
import com.beltarex.util.JFormatter;
import com.beltarex.util.Pair;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThreadStackAggregator
{
    enum ThreadStatus {
        RUNNING("Running"),
        THREAD_SLEEP("Sleeping"),
        WAITING_ON_IO("Waiting on I/O"),
        OBJ_WAIT("Waiting in Object.wait()"),
        PARKED("Parked");

        final String statusName;

        ThreadStatus(String statusName) {
            this.statusName = statusName;
        }
    }

    /**
     * Indexed by ThreadStatus ordinal and counting threads, not groups; it is filled only inside
     * sortByImportance, so it is complete once the constructor returns.
     */
    private final int[] nThreadsByStatus = new int[ThreadStatus.values().length];
    private final HeapStats heapStats;
    private final List<ThreadsWithSameStackTrace> uniqueThreads;
    private final JThread oomThread;

    ThreadStackAggregator(HeapStats heapStats, JFormatter formatter) {
        this.heapStats = heapStats;
        List<List<JThread>> threadGroups = getThreadGroupsWithIdenticalStacks();

        // Thread whose top frame is in java.lang.OutOfMemoryError, may be absent. If such a thread is found,
        // its group goes at the beginning of uniqueThreads.
        JThread oomThread = null;
        uniqueThreads = new ArrayList<>(threadGroups.size());

        for (List<JThread> threads : threadGroups) {
            List<ThreadInfo> threadInfos = new ArrayList<>();
            for (JThread thread : threads) {
                threadInfos.add(getThreadInfo(thread));
            }
            // Names are already quoted or "UNKNOWN" here, and since '"' sorts before 'U', every
            // named thread comes before the unnamed ones.
            Collections.sort(threadInfos, (ti1, ti2) -> ti1.name.compareTo(ti2.name));

            // All threads in a group share an equal stack, so the first one stands for the whole
            // group.
            MethodFrame[] stack = threads.get(0).stackTrace;
            String stackAsStr = formatStack(stack, formatter);
            ThreadsWithSameStackTrace uniqueThread = new ThreadsWithSameStackTrace(threadInfos, stackAsStr);
            // Only the top frame's class is checked, so any frame inside OutOfMemoryError counts;
            // if several groups match, each goes to index 0, so the last one found leads the list
            // and supplies oomThread.
            if (isOomConstructor(stack[0])) {
                uniqueThreads.add(0, uniqueThread);
                oomThread = threads.get(0);
            } else {
                uniqueThreads.add(uniqueThread);
            }
        }
        this.oomThread = oomThread;
    }

    int[] getNumThreadsByStatus() {
        return nThreadsByStatus;
    }

    List<ThreadsWithSameStackTrace> getUniqueThreads() {
        return uniqueThreads;
    }

    /**
     * @return info and stack lines with local variables of the thread whose top frame is in
     *         java.lang.OutOfMemoryError, or null if there is no such thread.
     */
    Pair<ThreadInfo, String[]> getThreadWithOOM(JFormatter formatter) {
        if (oomThread == null) {
            return null;
        }

        List<JLazyReadObject>[] varReferences = getLocalVarsForThread(oomThread);
        String[] stackLines = formatStackWithLocalVars(oomThread.stackTrace, formatter, varReferences);
        return new Pair<>(getThreadInfo(oomThread), stackLines);
    }

    /**
     * Builds an array parallel to the thread's frames, where slot i lists the objects held by
     * Java-local roots of frame i; frames with no such roots keep a null slot, which
     * formatStackWithLocalVars relies on.
     */
    private List<JLazyReadObject>[] getLocalVarsForThread(JThread thread) {
        Heap heap = heapStats.heap;
        int threadSerial = thread.serialNum;
        List<JLazyReadObject>[] results = new List[thread.stackTrace.length];  // parallel to stackTrace frames
        // Every GC root in the heap is scanned for each call, keeping only Java locals whose
        // thread serial matches.
        for (HeapGCRoot gcRoot : heap.gcRoots) {
            if (gcRoot instanceof HeapGCRoot.JavaLocal) {
                HeapGCRoot.JavaLocal local = (HeapGCRoot.JavaLocal)gcRoot;
                if (local.threadSerialNo == threadSerial) {
                    JHeapObject obj = local.getRootObj(heap);
                    if (obj != null) {
                        int frameNum = local.frameNumInStackTrace;
                        List<JLazyReadObject> vars = results[frameNum];
                        if (vars == null) {
                            vars = new ArrayList<>(2);
                            results[frameNum] = vars;
                        }
                        vars.add((JLazyReadObject) obj);
                    }
                }
            }
        }
        return results;
    }

    /**
     * Returns groups of threads with identical stacks, sorted with the most significant groups at the front.
     */
    private List<List<JThread>> getThreadGroupsWithIdenticalStacks() {
        Int2ObjectOpenHashMap<JThread> threadTable = heapStats.heap.threadTable;

        List<List<JThread>> threadsWithIdenticalStackGrouped = new ArrayList<>();
        List<JThread> candidates = new ArrayList<>(threadTable.values());
        // Pairwise grouping: take the first remaining thread, then sweep the rest and pull out
        // every thread with an equal stack, so each thread ends up in exactly one group; the cost
        // is quadratic in the number of threads.
        while (!candidates.isEmpty()) {
            List<JThread> sameStackThreads = new ArrayList<>(2);
            threadsWithIdenticalStackGrouped.add(sameStackThreads);
            JThread thread = candidates.remove(0);
            sameStackThreads.add(thread);
            MethodFrame[] stackTrace = thread.stackTrace;
            for (int i = 0; i < candidates.size(); i++) {
                JThread thread2 = candidates.get(i);
                if (stacksEqual(thread2.stackTrace, stackTrace)) {
                    sameStackThreads.add(candidates.remove(i));
                    // Steps back because remove shifted the next candidate into slot i, which must
                    // still be checked.
                    i--;
                }
            }
        }
        return sortByImportance(threadsWithIdenticalStackGrouped);
    }

    private List<List<JThread>> sortByImportance(List<List<JThread>> threadsWithIdenticalStackGrouped) {
        // use one extra slot at the beginning
        int numCategories = ThreadStatus.values().length + 1;
        // categories from most to least significant
        List<List<JThread>>[] categories = new List[numCategories];
        for (int i = 0; i < numCategories; i++) {
            categories[i] = new ArrayList<>();
        }

        for (List<JThread> threadGroup : threadsWithIdenticalStackGrouped) {
            JThread thread = threadGroup.get(0);
            ThreadStatus threadStatus = getThreadStatus(thread.stackTrace);
            // The count uses the status, not the rank, so a deep parked group still counts as
            // PARKED.
            nThreadsByStatus[threadStatus.ordinal()] += threadGroup.size();
            int rank = adjustThreadRankBasedOnStackLength(threadStatus, thread.stackTrace);
            List<List<JThread>> mostSignificantThreadGens = categories[rank];
            mostSignificantThreadGens.add(threadGroup);
        }

        for (List<List<JThread>> category : categories) {
            sortByStackLenAndNumThreads(category);
        }

        threadsWithIdenticalStackGrouped.clear();

        // With more than 50 threads, groups holding over 20% of all threads are put first.
        int nThreads = heapStats.heap.threadTable.size();
        // Example: with 120 threads the threshold is 24, so a group of 25 threads moves ahead of
        // all categories; promoted groups keep the category order and then the in-category sort
        // order.
        if (nThreads > 50) {
            int sizeThresh = nThreads / 5;
            for (List<List<JThread>> category : categories) {
                for (int i = 0; i < category.size(); i++) {
                    List<JThread> threadGroup = category.get(i);
                    if (threadGroup.size() > sizeThresh) {
                        threadsWithIdenticalStackGrouped.add(threadGroup);
                        // Steps back after remove so the element shifted into slot i is not
                        // skipped.
                        category.remove(i);
                        i--;
                    }
                }
            }
        }

        for (List<List<JThread>> category : categories) {
            threadsWithIdenticalStackGrouped.addAll(category);
        }
        return threadsWithIdenticalStackGrouped;
    }

    /**
     * Classifies a stack by its top frame alone: a known blocking class and method pair gives that
     * status, and anything else, including a known class with another method, is RUNNING.
     */
    private static ThreadStatus getThreadStatus(MethodFrame[] stackTrace) {
        MethodFrame topFrame = stackTrace[0];
        String className = topFrame.className;
        String methodName = topFrame.methodName;
        switch (className) {
            case "sun.misc.Unsafe":
                if (methodName.equals("park")) {
                    return ThreadStatus.PARKED;
                }
                break;

            case "java.lang.Object":
                if (methodName.equals("wait")) {
                    return ThreadStatus.OBJ_WAIT;
                }
                break;

            case "sun.nio.ch.EPollArrayWrapper":
                if (methodName.equals("epollWait")) {
                    return ThreadStatus.WAITING_ON_IO;
                }
                break;

            case "sun.nio.ch.ServerSocketChannelImpl":
                if (methodName.equals("accept") || methodName.equals("accept0")) {
                    return ThreadStatus.WAITING_ON_IO;
                }
                break;

            case "java.net.PlainSocketImpl":
                if (methodName.equals("socketAccept") || methodName.equals("accept")) {
                    return ThreadStatus.WAITING_ON_IO;
                }
                break;

            case "java.lang.Thread":
                if (methodName.equals("sleep")) {
                    return ThreadStatus.THREAD_SLEEP;
                }
                break;
        }
        return ThreadStatus.RUNNING;
    }

    /**
     * Example: a PARKED stack of 20 frames gets rank 1, while one of 8 frames gets ordinal 4 + 1 =
     * 5; an OBJ_WAIT stack of 6 frames gets 1, and one of 5 frames gets 4.
     */
    private static int adjustThreadRankBasedOnStackLength(ThreadStatus threadStatus, MethodFrame[] stackTrace) {
        if (threadStatus == ThreadStatus.RUNNING) {
            return 0;
        } else if (threadStatus == ThreadStatus.PARKED && stackTrace.length > 12) {
            return 1;
        } else if (threadStatus == ThreadStatus.OBJ_WAIT && stackTrace.length > 5) {
            return 1;
        } else {
            return threadStatus.ordinal() + 1;
        }
    }

    /**
     * Descending by threads times stack depth, so 10 threads with 30 frames (300) come before 40
     * threads with 5 frames (200).
     */
    private static void sortByStackLenAndNumThreads(List<List<JThread>> threadGens) {
        Collections.sort(threadGens, (tg1, tg2) ->
            tg2.size() * tg2.get(0).stackTrace.length - tg1.size() * tg1.get(0).stackTrace.length);
    }


    /**
     * Frames are compared one by one with MethodFrame.equals, and stacks of different depth never
     * match.
     */
    private static boolean stacksEqual(MethodFrame[] stackTrace1, MethodFrame[] stackTrace2) {
        if (stackTrace1.length != stackTrace2.length) {
            return false;
        }
        for (int i = 0; i < stackTrace1.length; i++) {
            if (!stackTrace1[i].equals(stackTrace2[i])) {
                return false;
            }
        }
        return true;
    }

    private ThreadInfo getThreadInfo(JThread thread) {
        Pair<String, Boolean> nameAndIsDaemon = thread.getNameAndDaemon(heapStats.heap);
        return new ThreadInfo(thread.serialNum, nameAndIsDaemon.el0, nameAndIsDaemon.el1);
    }

    private String formatStack(MethodFrame[] stackTrace, JFormatter formatter) {
        // Sized at 80 characters per frame as an estimate only; the builder grows if needed.
        StringBuilder sb = new StringBuilder(80 * stackTrace.length);
        for (MethodFrame frame : stackTrace) {
            sb.append(frame.asString(formatter)).append(formatter.lineSep());
        }
        // Drops the last character of the separator appended after the final frame.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    private String[] formatStackWithLocalVars(MethodFrame[] stackTrace, JFormatter formatter,
                                              List<JLazyReadObject>[] varReferences) {
        // Slot 2i holds frame i and slot 2i+1 its local variables; the variable slot stays null
        // when the frame has none or no references were passed.
        String[] stackLines = new String[stackTrace.length * 2];  // 1 line for frame + 1 line for local vars
        int nStackLine = 0;
        for (int i = 0; i < stackTrace.length; i++) {
            MethodFrame frame = stackTrace[i];
            stackLines[nStackLine++] = frame.asString(formatter);
            if (varReferences != null) {
                List<JLazyReadObject> vars = varReferences[i];
                if (vars != null) {
                    StringBuilder sb = new StringBuilder(80 * vars.size());
                    for (JLazyReadObject var : vars) {
                        sb.append(formatter.doubleSpace());
                        sb.append(heapStats.objFmt.formatObject(var, formatter));
                        // Each variable is indented with a double space and followed by a blank
                        // line.
                        sb.append(formatter.lineSep()).append(formatter.lineSep());
                    }
                    stackLines[nStackLine] = sb.toString();
                }
            }
            nStackLine++;
        }
        return stackLines;
    }

    private static boolean isOomConstructor(MethodFrame frame) {
        return frame.className.equals("java.lang.OutOfMemoryError");
    }

    static class ThreadsWithSameStackTrace {
        final List<ThreadInfo> threadInfos;
        final String stackTrace;

        ThreadsWithSameStackTrace(List<ThreadInfo> threadInfos, String stackTrace) {
            this.threadInfos = threadInfos;
            this.stackTrace = stackTrace;
        }
    }

    static class ThreadInfo {
        final int serial;
        final String name;
        final boolean isDaemon;

        ThreadInfo(int serial, String name, boolean isDaemon) {
            this.serial = serial;
            // Quotes real names so they stand apart in the report; a null name becomes the bare
            // word UNKNOWN.
            this.name = name != null ? "\"" + name + "\"" : "UNKNOWN";
            this.isDaemon = isDaemon;
        }
    }
}
