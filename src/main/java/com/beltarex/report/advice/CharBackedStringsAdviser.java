/*
 * Estimates how much memory a dump from JDK 8 or older would save under one-byte string storage,
 * and writes a short explanation. It returns without output for newer JDKs, or when the dump's
 * strings already use one byte per character. It also stays silent when the estimated saving is
 * below twice twoPercOfUsedHeap.
 */
package com.beltarex.report.advice;

import com.beltarex.report.ElementFormatter;
import com.beltarex.report.FormattedOutputBuffer;
import com.beltarex.stats.ClassStats;
import com.beltarex.stats.HeapStats;
import com.beltarex.util.Flags;

public class CharBackedStringsAdviser extends Adviser {
    public CharBackedStringsAdviser(HeapStats heapStats, ElementFormatter formatter, long minReportedSize, Flags flags) {
        // Clusters are passed as null, so base methods that read clusters cannot be used by this
        // class.
        super(heapStats, null, formatter, minReportedSize, "arrays",
                flags,
                "Preventable problem found: Strings wasting memory due to old JDK",
                "Preventable problem found");
     }

    @Override
    protected void generateAdvice() {
        var jdkVer = hs.getJdkVersion();
        if (!HeapStats.isJdk8OrBelow(jdkVer)) {
            return;
        }
        if (hs.heap.stringReader.minCharacterSize() == 1) {
            // strings already use one byte per character
            return;
        }
        ClassStats stringClStats = hs.heap.javaLangStringClass.getClassStats();
        var totalSize = stringClStats.totalImplInclusiveSize.get();
        // Inclusive minus shallow size leaves the bytes held by the strings' backing arrays.
        var ovhd = totalSize - stringClStats.totalShallowInstanceSize;
        var numStrings = stringClStats.numInstances;

        // Removes one array header per string and two bytes per counted non-ASCII char, leaving
        // the bytes of characters that could shrink to one byte each; half of that is the saving.
        // Example: 40,000,000 bytes, 1,000,000 strings with 16-byte headers, 1,000,000 non-ASCII
        // chars: 40M - 16M - 2M = 22M, saving 11M.
        var idealOvhd = ovhd - hs.heap.arrayHeaderSize * (long) numStrings - hs.nonAsciiBackingCharNum * 2L;
        var savings = idealOvhd / 2;
        if (savings < twoPercOfUsedHeap * 2)
            return;

        // Writing into b makes it non-empty, which is what makes getAdvice frame and return this
        // text.
        FormattedOutputBuffer buffer = b;
        buffer.println(
                "TL;DR: we estimate that if you switch to JDK 9 or newer," + LS +
                        "your application will save " + fmtMem(savings) + "." + LS +
                        LS +
                        "The app that generated this heap dump runs on JDK version " + jdkVer + "." + LS +
                        "The dump contains " + f.numInst(numStrings) + " instances of " + f.clsName("java.lang.String") +
                        ", that take " + f.fmtSizePlainLg(totalSize) + "." + LS +
                        LS +
                        "Prior to JDK 9, " + ElementFormatter.code("String") + " objects are backed by " + ElementFormatter.code("char[]") + " arrays," +
                LS+ "and thus use two bytes per a single character." + LS+
                "Starting from JDK 9, strings that contain only ASCII characters are backed by "
                        +ElementFormatter.code("byte[]") + " arrays," +
                LS+ "and thus use only one byte per a single character." + LS+
                "Thus in the best case, Strings use nearly twice less memory in a JDK 9+ JVM" + LS+
                "compared to older JVMs"
        );
    }
}
