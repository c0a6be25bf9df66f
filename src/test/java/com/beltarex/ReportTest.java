/*
 * Checks the report BeltaRex writes for the fixture's rich dump, whose heap holds planted examples
 * of the problems the tool reports. The dump is made and analyzed once before all tests, and its
 * HTML and text forms are shared by them. Several tests then rerun the tool, on the same dump with
 * changed flags or on another dump, and check one numbered section of that report.
 */
package com.beltarex;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.beltarex.Runs.section;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The report of a dump that holds one example of each problem BeltaRex looks for. */
class ReportTest {

    /**
     * Set once by readRichDump before any test runs, and only read afterwards; html is the raw
     * page, text its text form.
     */
    private static Path dump;
    private static String text;
    private static String html;

    @BeforeAll
    static void readRichDump() throws Exception {
        dump = Runs.dump("rich");
        Path report = Runs.DIR.resolve("rich.html");
        // Deleting any old report first keeps a report left by an earlier run from passing as this
        // run's output.
        Files.deleteIfExists(report);
        // Only the dump path is given, so the report is written beside the dump as rich.html.
        Runs.Result r = Runs.beltarex(dump.toString());
        assertEquals(0, r.exitCode, r.err);
        html = Runs.read(report);
        text = Runs.reportText(report);
    }

    private static void assertFinds(String regex, String in) {
        assertTrue(Pattern.compile(regex).matcher(in).find(), () -> "no match for " + regex + " in:\n" + in);
    }

    /**
     * Returns the first capture group of the first match as a number with the thousands commas
     * removed, e.g. "6,000" gives 6000; fails the test when nothing matches.
     */
    private static long count(String regex, String in) {
        Matcher m = Pattern.compile(regex).matcher(in);
        assertTrue(m.find(), () -> "no match for " + regex + " in:\n" + in);
        return Long.parseLong(m.group(1).replace(",", ""));
    }

    @Test
    void reportNextToDumpHasAllSectionsAndTopLevelStats() {
        // Each of the 23 section headings starts on a new line with its number, a dot and a space.
        for (int n = 1; n <= 23; n++) {
            assertTrue(text.contains("\n" + n + ". "), "section " + n);
        }
        assertTrue(text.contains("Heap dump rich.hprof created on"));
        assertTrue(text.contains("JVM version: " + System.getProperty("java.version")));
        assertFinds("Objects \\| [\\d,]+ \\| [\\d,]+ \\| [\\d,]+ \\| [\\d,]+ \\|", section(text, 1));
    }

    @Test
    void whereMemoryGoes() {
        assertFinds("\\| long\\[\\] \\|", section(text, 3));
        // The fixture keeps 20,000 Point objects in KEPT, one made alongside each BigRecord.
        assertFinds("20,000 \\| [^|]+\\| [^|]+\\| [^|]+\\| com\\.beltarex\\.Fixture\\$Point \\|", section(text, 3));
        String byRoot = section(text, 4);
        Matcher firstRoot = Pattern.compile("Object tree for GC root\\(s\\) (.*)").matcher(byRoot);
        assertTrue(firstRoot.find());
        assertTrue(firstRoot.group(1).startsWith("Java Static com.beltarex.Fixture.KEPT "), firstRoot.group(1));
        assertTrue(text.contains("Found leak candidate(s) in Object tree for GC root(s) Java Static com.beltarex.Fixture.LEAKY"));
        assertTrue(byRoot.contains("LEAK CANDIDATE"));
        // Of the 30,000 Trash objects made, only the last stays reachable through lastTrash, so
        // 29,999 are garbage, and section 5 counts them.
        assertFinds("29,999 \\| [^|]+\\| 1 \\| [^|]+\\| com\\.beltarex\\.Fixture\\$Trash \\|", section(text, 5));
        // The system property the fixture sets must appear in section 23 with its value.
        assertTrue(section(text, 23).contains("beltarex.fixture.prop | fixture-value-42 |"));
    }

    @Test
    void extraClassesAreListedWhateverTheirSize() throws Exception {
        // Key's instances take more than a tenth of the section's threshold, ExtraMarker's less.
        String key = "| com.beltarex.Fixture$Key |";
        assertFalse(section(text, 3).contains(key));
        Path report = Runs.DIR.resolve("rich-extra.html");
        Runs.Result r = Runs.beltarex("-extra_classes", "com.beltarex.Fixture$Key,com.beltarex.Fixture$ExtraMarker",
                dump.toString(), report.toString());
        assertEquals(0, r.exitCode, r.err);
        String byClass = section(Runs.reportText(report), 3);
        // With the flag, both named classes appear whatever their size: the 5,000 Key objects from
        // the weak map and the single ExtraMarker.
        assertFinds("\\n ?5,000 \\| [^\\n]+\\| com\\.beltarex\\.Fixture\\$Key \\|", byClass);
        assertFinds("\\n ?1 \\| [^\\n]+\\| com\\.beltarex\\.Fixture\\$ExtraMarker \\|", byClass);

        // Naming a class that is not in the dump ends the run with 255 and an error.
        r = Runs.beltarex("-extra_classes", "no.such.Clazz", dump.toString(), report.toString());
        assertEquals(255, r.exitCode);
        assertTrue(r.err.contains("User-specified class no.such.Clazz not found in the heap dump"), r.err);
    }

    @Test
    void duplicates() throws Exception {
        // The interned literal plus the 6,000 new String copies of it make 6,001 equal strings.
        assertFinds("\\| 1 \\| 6,001 \\| \"duplicate-string-value\" \\|", section(text, 8));
        // Every Point holds x 12 and y 34, so all 20,000 are copies of one value.
        assertFinds("20,000 \\| com\\.beltarex\\.Fixture\\$Point\\(x : 12, y : 34\\) \\|", section(text, 13));
        assertFinds("6,000 \\| int\\[8\\]\\{1, 2, 3, 4, 5, 6, 7, 8 ", section(text, 14));
        assertFinds("\\d[\\d,]* \\| Object\\[2\\]\\(element class String\\)\\{\"a\", \"b\"\\} \\|", section(text, 15));
        assertFinds("6,000 \\| j\\.u\\.ArrayList<String>\\(size: 2, capacity: 2\\) \\{\"a\", \"b\"\\} \\|", section(text, 16));

        // Four copies of a big array pass the threshold by their elements, not by their headers
        Path report = Runs.DIR.resolve("bigDupArrays.html");
        Runs.Result r = Runs.beltarex(Runs.dump("bigDupArrays").toString(), report.toString());
        assertEquals(0, r.exitCode, r.err);
        assertFinds("\\| 4 \\| Object\\[50,000\\]", section(Runs.reportText(report), 15));
    }

    @Test
    void badCollectionsArraysAndBoxedNumbers() throws Exception {
        // The fixture's 6,000 HashMaps are empty; the regex lets the one-element ArrayList count
        // run from 1,000 to 1,099, starting at the 1,000 lists that each hold one string.
        assertFinds("empty \\| 6,000 / \\d+% \\| j\\.u\\.HashMap \\|", section(text, 9));
        assertFinds("1-elem \\| 1,0\\d\\d / \\d+% \\| j\\.u\\.ArrayList \\|", section(text, 9));
        // Each sparse long[100] has only two nonzero elements, so 98% are zero, above the default
        // 70% threshold.
        assertFinds("sparse \\| 1,000 / \\d+% \\| long\\[\\] \\|", section(text, 11));
        // Kept so that the run with raised thresholds can be compared with this one.
        long trailing = count("trail-0s \\| ([\\d,]+) / \\d+% \\| long\\[\\] \\|", section(text, 11));
        // Integer.valueOf of 1,000 and up falls outside the small-value cache, so each of the
        // 6,000 values is a separate object.
        assertTrue(count("([\\d,]+) \\| j\\.l\\.Integer \\|", section(text, 12)) >= 6_000);

        // Half of each such array is trailing zeroes, and 98 of 100 elements are zero in each
        // sparse one: neither passes the raised thresholds.
        Path report = Runs.DIR.resolve("rich-thresholds.html");
        Runs.Result r = Runs.beltarex("-min_trailing_zeroes_percent", "60", "-min_sparse_zeroes_percent", "99",
                dump.toString(), report.toString());
        assertEquals(0, r.exitCode, r.err);
        String arrays = section(Runs.reportText(report), 11);
        assertFalse(arrays.contains("sparse | 1,000"), arrays);
        // Raising the trailing-zero threshold from the default 25% to 60% drops at least the 1,000
        // half-zero arrays, whose 50% no longer counts.
        assertTrue(count("trail-0s \\| ([\\d,]+) / \\d+% \\| long\\[\\] \\|", arrays) <= trailing - 1_000);
    }

    @Test
    void finalizationWeakHashMapsAndLongChains() {
        // Section 7 must count at least 5,000 of the 6,000 Finalizable objects left queued behind
        // the first, blocked finalizer.
        assertTrue(count("Number of objects: (\\d+)", section(text, 7)) >= 5_000);
        assertFinds("There are \\d+ objects awaiting finalization\\.", text);
        // The one WeakHashMap, whose 5,000 values each refer back to their own key, is listed in
        // section 17.
        assertFinds("\n ?1 \\| 5,000 \\| [\\d,]+Kb", section(text, 17));
        assertTrue(section(text, 21).contains("Found 1 long reference chain(s)"));
        // The 1,500 Link and Hop pairs form one chain, printed as a single step and its repeat
        // count.
        assertTrue(section(text, 21).contains("com.beltarex.Fixture$Link.next } repeated 1500 times"));
        // No heading may repeat its first word.
        assertFalse(text.contains("Found Found"));
    }

    @Test
    void directByteBuffersAndHumongousObjects() {
        // Four direct buffers of 1 << 20 bytes, 1,024Kb each, total 4,096Kb.
        assertFinds("\n ?4 \\| 4,096Kb \\([\\d.]+%\\) \\| 4,096Kb", section(text, 18));
        // The 3,000,000-byte array is listed in section 19, where only zeroes are found in it.
        assertTrue(section(text, 19).contains("byte[3,000,000]{(all elements are 0s)}"));
    }

    @Test
    void threadsWithTheSameStackAreGrouped() {
        String threads = section(text, 22);
        // The five daemon waiters share one stack, so they are grouped under the name of the
        // first.
        assertTrue(threads.contains("5 threads, first thread name: \"fixture-waiter-0\", daemon: true"), threads);
        assertTrue(threads.contains("com.beltarex.Fixture.waitInFixture(Fixture.java:"));
    }

    @Test
    void objectValuesPrintAsTheProgramHeldThem() {
        // The BigInteger's signum and magnitude must print as its decimal value, as
        // BigIntegerPrinter builds it.
        assertTrue(text.contains("java.math.BigInteger(-123456789012345678901234567890)"));
        // Once escaped for HTML, not twice, and only the chars in use, not the capacity
        assertTrue(text.contains("j.l.StringBuilder(\"builder<value>\")"));
        // Field names in angle brackets are escaped, as method names are
        assertFinds("Java Static [\\w.$]+\\.<resolved_references>", text);
        // The stack-trace advice quotes its example once, without markup
        assertTrue(text.contains("Here is an example of such a string:\n\"java.lang.IllegalStateException: fixture failure"));
    }

    @Test
    void sizesAndCountsSortAsNumbers() {
        // The page's sortTable strips commas, reads the leading integer and multiplies by 1024
        // for "Kb": every size cell starts that way.
        Matcher cells = Pattern.compile("<td>(?:&nbsp)?([^<]*(?:Kb|b) \\([^<]*%\\))</td>").matcher(html);
        int n = 0;
        while (cells.find()) {
            // Digit groups of three, then Kb or b, then either the escaped less-than sign before
            // 0.1 or one decimal place, e.g. 1,234Kb (12.5%) or 512b (&#60;0.1%).
            assertTrue(cells.group(1).matches("\\d{1,3}(,\\d{3})*(Kb|b) \\((&#60;0\\.1|\\d+\\.\\d)%\\)"), cells.group(1));
            n++;
        }
        // More than 50 matches shows that the regex found the size columns and not a few stray
        // cells.
        assertTrue(n > 50, "size cells: " + n);
        // At least one share below 0.1% of the heap must print with the escaped less-than sign, as
        // MemNumFormatter.percent writes it.
        assertTrue(html.contains("(&#60;0.1%)"));
        // The sortable headers keep their markup whole around the sort arrows
        assertTrue(html.contains("Retained memory &#8593;&#8595; &nbsp;<i-s>&#x24d8;</i-s></span>&nbsp</b></th>"), "sortable header markup");
    }
}
