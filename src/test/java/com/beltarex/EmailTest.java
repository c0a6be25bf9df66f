/*
 * Checks that -email sends the HTML report through the mail command and that it arrives in the
 * local mailbox. The test is skipped where /usr/bin/mail is not executable.
 */
package com.beltarex;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** -email, where /usr/bin/mail is Debian's bsd-mailx, whose local transport delivers root's mail to the mail user. */
class EmailTest {

    private static final Path MAILBOX = Paths.get("/var/mail/mail");

    @Test
    void reportArrivesInTheMailbox() throws Exception {
        assumeTrue(Files.isExecutable(Paths.get("/usr/bin/mail")), "no /usr/bin/mail");
        Path dump = Runs.dump("small");
        // Only bytes appended after this size belong to this run's message, so older mail in the
        // box is skipped.
        long before = Files.exists(MAILBOX) ? Files.size(MAILBOX) : 0;
        Runs.Result r = Runs.beltarex("-email", "root", dump.toString(), Runs.DIR.resolve("mailed.html").toString());
        assertEquals(0, r.exitCode, r.err);
        String report = Runs.read(Runs.DIR.resolve("mailed.html"));
        String mail = "";
        // Delivery may finish after the mail command exits, so the box is polled every 100 ms, up
        // to about ten seconds, until the closing html tag appears.
        for (int i = 0; i < 100 && !mail.contains("</html>"); i++) {
            Thread.sleep(100);
            mail = Files.exists(MAILBOX) ? Runs.read(MAILBOX).substring((int) before) : "";
        }
        assertTrue(mail.contains("Subject: BeltaRex report for heap dump " + dump.getFileName()), mail);
        // The report's title text must appear in the mail body, which shows that the report itself
        // was sent.
        assertTrue(mail.contains(report.substring(report.indexOf("<title>"), report.indexOf("</title>"))), mail);
    }
}
