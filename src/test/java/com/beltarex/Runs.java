package com.beltarex;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the Fixture and BeltaRex's Main in child JVMs, as the program is run, and reads what they
 * leave: exit status, console output, report.
 */
final class Runs {

    static final Path DIR = Paths.get("target", "test-dumps");
    private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    private static final String CLASS_PATH = System.getProperty("java.class.path");
    private static final Map<String, Path> DUMPS = new HashMap<>();

    static final class Result {
        final int exitCode;
        final String out;
        final String err;

        Result(int exitCode, String out, String err) {
            this.exitCode = exitCode;
            this.out = out;
            this.err = err;
        }
    }

    /** A dump of the Fixture run with the given scenario and JVM flags, made once per test JVM. */
    static synchronized Path dump(String scenario, String... jvmFlags) throws Exception {
        // Flags are stripped to letters and digits and appended, so each scenario and flag set
        // gets its own cache key and file name, e.g. "-XX:+UseG1GC" gives "XXUseG1GC".
        String name = scenario + String.join("", jvmFlags).replaceAll("[^A-Za-z0-9]", "");
        Path dump = DUMPS.get(name);
        if (dump == null) {
            Files.createDirectories(DIR);
            dump = DIR.resolve(name + ".hprof");
            // Deleting first means the existence check below passes only for a dump written by
            // this run.
            Files.deleteIfExists(dump);
            List<String> cmd = new ArrayList<>(List.of(JAVA, "-Xms512m", "-Xmx512m", "-Xmn400m"));
            cmd.addAll(Arrays.asList(jvmFlags));
            cmd.addAll(List.of("-XX:HeapDumpPath=" + dump, "-cp", CLASS_PATH, Fixture.class.getName(), scenario, dump.toString()));
            run(cmd);
            if (!Files.exists(dump)) {
                throw new IllegalStateException("Fixture " + scenario + " wrote no dump");
            }
            DUMPS.put(name, dump);
        }
        return dump;
    }

    /** Runs com.beltarex.Main with the given arguments. */
    static Result beltarex(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(JAVA, "-Xmx1g", "-cp", CLASS_PATH, Main.class.getName()));
        cmd.addAll(Arrays.asList(args));
        return run(cmd);
    }

    private static Result run(List<String> cmd) throws Exception {
        Files.createDirectories(DIR);
        File out = File.createTempFile("out", ".txt", DIR.toFile());
        File err = File.createTempFile("err", ".txt", DIR.toFile());
        // Output goes to files rather than pipes, so a chatty child can't stall on a full pipe
        // buffer.
        Process p = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err).start();
        if (!p.waitFor(5, TimeUnit.MINUTES)) {
            p.destroyForcibly();
            throw new IllegalStateException("Timed out: " + cmd);
        }
        return new Result(p.exitValue(), read(out.toPath()), read(err.toPath()));
    }

    static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /**
     * The report as text: encoded strings put back from the report's own table, markup dropped,
     * table cells separated by " | ", one line per row or line break.
     */
    static String reportText(Path html) throws IOException {
        String s = read(html);
        List<String> encoded = new ArrayList<>();
        Matcher table = Pattern.compile("var ENCODED_STRINGS = \\[(.*?)\\];", Pattern.DOTALL).matcher(s);
        if (table.find()) {
            Matcher entry = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(table.group(1));
            while (entry.find()) {
                encoded.add(entry.group(1).replace("\\\"", "\""));
            }
        }
        // Scripts are dropped only after the string table, which lives in one, has been read.
        s = s.replaceAll("(?s)<script.*?</script>|<style.*?</style>", "");
        s = Pattern.compile("\\|\\*/[cs](\\d+)\\|").matcher(s)
                .replaceAll(m -> Matcher.quoteReplacement(encoded.get(Integer.parseInt(m.group(1)))));
        s = s.replaceAll("<br>|</tr>|</summary>", "\n").replaceAll("</td>|</th>", " | ").replaceAll("<[^>]*>", "");
        // "&amp;" is decoded last so "&amp;lt;" yields "&lt;", not "<".
        s = s.replace("&nbsp;", " ").replace("&nbsp", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#60;", "<").replace("&amp;", "&");
        return s.replaceAll("[ \\t]+", " ").replaceAll("\\n( ?\\n)+", "\n");
    }

    /** The text of the report section with the given number, up to the next numbered section. */
    static String section(String text, int number) {
        // A missing section leaves start at -1, and substring then throws.
        int start = text.indexOf("\n" + number + ". ");
        int end = text.indexOf("\n" + (number + 1) + ". ", start);
        // With no next section, the last one runs to the end of the text.
        return text.substring(start, end < 0 ? text.length() : end);
    }
}
