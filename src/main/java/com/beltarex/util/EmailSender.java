package com.beltarex.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Sends the report by email through the /usr/bin/mail utility.
 */
public class EmailSender {

    private static final String MAIL_COMMAND = "/usr/bin/mail";

    /**
     * Sends reportText to toAddr. The report is already written when this is called, so a
     * failure only prints a warning.
     *
     * @param unused Main passes null; it is not read
     */
    public static void sendMessageForUser(String toAddr, String dumpFileName, String reportText, String unused) {
        String subject = "BeltaRex report for heap dump " + dumpFileName;
        try {
            // Subject and address go as separate arguments with no shell in between, so spaces or
            // quotes in them stay part of the value.
            Process mail = new ProcessBuilder(MAIL_COMMAND, "-s", subject, toAddr)
                    .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                    .redirectError(ProcessBuilder.Redirect.INHERIT)
                    .start();
            // The stream is closed before waitFor, so the child sees the end of its input and can
            // finish sending.
            try (OutputStream in = mail.getOutputStream()) {
                in.write(reportText.getBytes(StandardCharsets.UTF_8));
            }
            // A nonzero exit only prints a warning. The caller carries on as if the mail had been
            // sent.
            int exitCode = mail.waitFor();
            if (exitCode != 0) {
                System.err.println("Warning: " + MAIL_COMMAND + " exited with code " + exitCode +
                        "; the report may not have been sent to " + toAddr);
            }
        } catch (IOException | InterruptedException e) {
            System.err.println("Warning: could not send the report to " + toAddr + " using " + MAIL_COMMAND +
                    ": " + e.getMessage());
        }
    }
}
