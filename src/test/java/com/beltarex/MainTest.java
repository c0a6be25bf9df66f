/*
 * Runs BeltaRex with no arguments, with -help, and with command lines it must refuse, and checks
 * the exit code and what is printed. Usage goes to stdout with exit code 0; each refused line
 * names its cause on stderr.
 */
package com.beltarex;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The command line: usage, and every way a run is refused before a dump is read. */
class MainTest {

    @Test
    void noArgumentsOrHelpPrintUsage() throws Exception {
        // Both an empty argument list and -help must print the usage text.
        for (String[] args : new String[][] {{}, {"-help"}}) {
            Runs.Result r = Runs.beltarex(args);
            assertEquals(0, r.exitCode);
            assertTrue(r.out.startsWith("Usage: beltarex.sh [options] dump_file [report_html_file]"), r.out);
        }
    }

    /**
     * Each row is a command line, split at single spaces, then a part of the error message
     * expected on stderr; CsvSource trims the spaces after the semicolon.
     */
    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
            "-bogus;                                Unknown flag: -bogus",
            "-min_reported_percent;                  No value for flag -min_reported_percent specified",
            "-min_reported_percent lots x.hprof;     lots is not a valid number",
            "-hprof_pointer_size 5 x.hprof;          HPROF pointer size can only be set to 4 or 8",
            "no-such.hprof;                          File no-such.hprof does not exist",
            "DIR/x.gz;                               BeltaRex cannot analyze a compressed heap dump file.",
            "-J-Xmx1g x.hprof;                       The -J-Xmx1g should be passed to the beltarex.sh script",
            "DIR/x.hprof DIR/x.html extra;           Unknown argument: extra",
            "DIR/x.hprof /no/such/dir/x.html;        File /no/such/dir/x.html is not writable",
    })
    void badArgumentsEndTheRun(String args, String message) throws Exception {
        // The one-byte x.gz and x.hprof files exist, so the rows that name them fail for their
        // stated reason and not because the file is missing.
        Files.createDirectories(Runs.DIR);
        Files.write(Runs.DIR.resolve("x.gz"), new byte[1]);
        Files.write(Runs.DIR.resolve("x.hprof"), new byte[1]);
        Runs.Result r = Runs.beltarex(args.replace("DIR", Runs.DIR.toString()).split(" "));
        // System.exit(-1) shows up as 255 in the process exit status.
        assertEquals(255, r.exitCode);
        assertTrue(r.err.contains(message), r.err);
    }
}
