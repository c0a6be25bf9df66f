/*
 * Runs BeltaRex on dumps made in unusual ways and checks its exit code, its stderr and numbered
 * sections of the report text. One dump comes from a JVM that runs out of heap, one from a JVM
 * without compressed pointers, and one is a valid dump cut down to 60 percent of its bytes. Every
 * run here must still end with exit code 0.
 */
package com.beltarex;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.beltarex.Runs.section;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Dumps written in other ways than the usual one: on OutOfMemoryError, with wide pointers, cut short. */
class DumpKindsTest {

    @Test
    void dumpOnOutOfMemoryErrorShowsTheThrowingThread() throws Exception {
        // A 32m heap with an 8m young generation fills quickly, and the flag makes the JVM write
        // the dump itself when the error is thrown.
        Path dump = Runs.dump("oom", "-Xms32m", "-Xmx32m", "-Xmn8m", "-XX:+HeapDumpOnOutOfMemoryError");
        Path report = Runs.DIR.resolve("oom-report.html");
        Runs.Result r = Runs.beltarex(dump.toString(), report.toString());
        assertEquals(0, r.exitCode, r.err);
        // Section 2 describes the thread that threw the error: its name, its stack and the local
        // list that filled the heap.
        String oom = section(Runs.reportText(report), 2);
        assertTrue(oom.contains("Thread name: \"main\", daemon: false"), oom);
        assertTrue(oom.contains("com.beltarex.Fixture.throwOom(Fixture.java:"), oom);
        assertTrue(oom.contains("Local variables\nj.u.ArrayList<long[]>(size: "), oom);
    }

    @Test
    void widePointersAreGuessedAndGetTheHeapSizeFinding() throws Exception {
        // Turning off compressed oops and compressed class pointers gives 8-byte references, which
        // the tool must detect without being told.
        Path dump = Runs.dump("small", "-XX:-UseCompressedOops", "-XX:-UseCompressedClassPointers");
        Path report = Runs.DIR.resolve("wide.html");
        Runs.Result r = Runs.beltarex(dump.toString(), report.toString());
        assertEquals(0, r.exitCode, r.err);
        assertTrue(r.err.contains("Heap pointer size: 8 bytes"), r.err);
        // Section 20 is the configuration advice; with wide pointers on a heap this small, it says
        // the heap might be set too high and estimates what narrow pointers would save.
        String config = section(Runs.reportText(report), 20);
        assertTrue(config.contains("might be set too high (above 32G)"), config);
        Matcher savings = Pattern.compile("Memory savings will be [\\d,]+Kb \\(([\\d.]+)%\\)").matcher(config);
        assertTrue(savings.find(), config);
        // Narrow pointers save about a fifth of a small heap like this one, not half.
        assertTrue(Double.parseDouble(savings.group(1)) < 30, config);

        // Forcing a 4-byte pointer size replaces the guess, and section 20 then calls the
        // configuration proper.
        r = Runs.beltarex("-hprof_pointer_size", "4", dump.toString(), report.toString());
        assertEquals(0, r.exitCode, r.err);
        assertTrue(r.err.contains("Heap pointer size: 4 bytes"), r.err);
        assertTrue(section(Runs.reportText(report), 20).contains("configured properly"));
    }

    @Test
    void dumpCutShortIsReadWithAWarning() throws Exception {
        byte[] whole = Files.readAllBytes(Runs.dump("small"));
        Path cut = Runs.DIR.resolve("cut.hprof");
        // Keeping the first 60 percent of the bytes, e.g. 600,000 of 1,000,000, ends the file
        // early, and the reader must go on with a warning on stderr and in the report.
        Files.write(cut, Arrays.copyOf(whole, whole.length * 6 / 10));
        Runs.Result r = Runs.beltarex(cut.toString());
        assertEquals(0, r.exitCode, r.err);
        assertTrue(r.err.contains("Unexpected EOF - will miss information"), r.err);
        // With no report path given, the report is written beside the dump, with .html in place of
        // .hprof.
        String text = Runs.reportText(Runs.DIR.resolve("cut.html"));
        assertTrue(text.contains("Warning: the dump is corrupt or truncated. Some information is missing.\n"
                + "Results of analysis below are incomplete!"), text);
    }
}
