/*
 * Command-line entry point that checks the arguments, reads an HPROF heap dump, analyzes it,
 * writes an HTML report and optionally mails a copy. Parsed options go into the single static
 * Flags object, which the dump parser, analyzer and report generator all read, so parsing must
 * finish before reading starts. Each of the three stages runs under a progress meter that keeps
 * rewriting one stderr line. A GC monitor started before reading warns when the tool itself is
 * short of heap. Errors become a message and a -1 exit through errExit, and a pointer collision
 * while reading triggers one re-read with 8-byte pointers.
 */
package com.beltarex;

import com.beltarex.analysis.TopAnalyzer;
import com.beltarex.dump.objects.Heap;
import com.beltarex.dump.read.DumpReadException;
import com.beltarex.dump.read.HprofFileParser;
import com.beltarex.dump.read.InsufficientMemoryException;
import com.beltarex.report.ReportGenerator;
import com.beltarex.stats.HeapStats;
import com.beltarex.support.Constants;
import com.beltarex.support.HprofIdToIntMap;
import com.beltarex.util.EmailSender;
import com.beltarex.util.Flags;
import com.beltarex.util.GcIntensityMonitor;
import com.beltarex.util.MiscUtils;
import com.beltarex.util.ProgressMeter;
import com.beltarex.util.UserErrorException;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Main {

	private static final String VERSION = "2.8u3";

	/**
	 * Matched against the file name from its last dot onward, so "heap.hprof.gz" yields ".gz" and
	 * is rejected.
	 */
	private static final Set<String> COMPRESSED_EXT = new HashSet<String>(Arrays.asList(".zip", ".gz", ".tgz", ".rar", ".bz2"));

	/**
	 * Shared mutable settings: filled during argument parsing, changed again on the wide-pointer
	 * retry, and passed to the parser, analyzer and report generator.
	 */
	private static final Flags flags = new Flags(VERSION, true);

	public static void main(final String[] args) {

		System.err.println("BeltaRex version " + VERSION);
		System.err.println("Copyright (c) 2022 dumptool.example\n");

		// With no arguments, or a lone help flag, usage goes to stdout and the process exits with
		// code 0 instead of an error.
		if (args.length == 0
				|| (args.length == 1 && (args[0].equals("-help") || args[0].equals("--help") || args[0].equals("-h")))) {
			usageAndExit(0);
		}

		File hprofFile = null;
		PrintStream reportOutput = null;
		// Counts non-flag arguments so the first is taken as the dump file and the second as the
		// report file.
		int positionalArgIdx = 0;
		String emailAddr = null;
		for (int i = 0; i < args.length; ++i) {
			final String arg = args[i];
			if (arg.startsWith("-")) {

				// Checked before the switch because explainJFlag always exits, so a -J flag never
				// reaches the "Unknown flag" branch.
				if (arg.startsWith("-J-")) {
					explainJFlag(arg);
				}

				// Flags that take a value call checkForValue and then read args[++i], so the value
				// is consumed and the loop skips it; "-min_reported_percent 0.5" uses two entries.
				switch (arg) {
					case "-help":
					case "--help":
					case "-h":
						printUsage();
						break;
					case "-hprof_pointer_size":
						checkForValue(args, i);
						flags.hprofPointerSize = convertInt(args[++i]);
						// Only 4 and 8 are accepted here, so a pointer size of 0 later means the
						// user did not set it.
						if (flags.hprofPointerSize != 4 && flags.hprofPointerSize != 8) {
							errExit("HPROF pointer size can only be set to 4 or 8", true);
						}
						break;
					case "-hprof_file_cache_size":
						checkForValue(args, i);
						flags.hprofFileCacheSize = convertLong(args[++i]);
						break;
					case "-disable_file_size_check":
						flags.fileSizeCheckEnabled = false;
						break;
					case "-extra_classes":
						checkForValue(args, i);
						flags.setExtraClassNames(args[++i]);
						break;
					case "-min_reported_percent":
						checkForValue(args, i);
						flags.minReportedPercent = convertDouble(args[++i]);
						break;
					case "-min_dup_obj_vals_to_print":
						checkForValue(args, i);
						flags.minDupObjValsToPrint = convertInt(args[++i]);
						break;
					case "-min_trailing_zeroes_percent":
						checkForValue(args, i);
						flags.minTrailingZeroesPercentage = convertDouble(args[++i]);
						break;
					case "-min_sparse_zeroes_percent":
						checkForValue(args, i);
						flags.minSparseZeroesPercentage = convertDouble(args[++i]);
						break;
					case "-min_unused_hi_bits_percent":
						checkForValue(args, i);
						flags.minUnusedHiBitsPercentage = convertDouble(args[++i]);
						break;
					case "-email":
						checkForValue(args, i);
						emailAddr = args[++i];
						break;
					case "-Xhprof_file_cache_page_size_bits":
						checkForValue(args, i);
						flags.hprofFileCachePageSizeBits = convertInt(args[++i]);
						break;
					case "-Xdebug":
						MiscUtils.setDebugOutput(true);
						break;
					case "-Xdebug_max_obj_graph_scan_threads":
						checkForValue(args, i);
						flags.maxObjGraphScanThreads = convertInt(args[++i]);
						break;
					default:
						errExit("Unknown flag: " + arg, true);
				}
			} else {
				// A third positional argument is an error; the increment happens even then, but
				// errExit ends the process.
				switch (positionalArgIdx++) {
					case 0:
						hprofFile = checkFileExistsAndReadable(args[i]);
						break;
					case 1:
						reportOutput = MiscUtils.checkFileWritable(args[i]);
						break;
					default:
						errExit("Unknown argument: " + args[i], true);
				}
			}
		}

		if (hprofFile == null) {
			errExit("Heap dump file not specified", true);
		}
		// Without an explicit report file, the report goes beside the dump, e.g. "dump.hprof"
		// becomes "dump.html".
		if (reportOutput == null) {
			reportOutput = MiscUtils.checkFileWritable(replaceExtensionWithHtml(hprofFile.getPath()));
		}

		if (!flags.fileSizeCheckEnabled && flags.hprofFileCacheSize == 0L) {
			flags.hprofFileCacheSize = -1L; // file size check disabled and no explicit cache size given
		}

		final int gcCheckPeriodMills = 30 * 1000; // 30 seconds
		// The alert period equals the check period, so the handler prints at most one warning per
		// 30-second window.
		final long gcAlertPeriodMills = gcCheckPeriodMills;
		final int gcAlertPercentageThreshold = 60;
		new GcIntensityMonitor(gcCheckPeriodMills, 200, gcAlertPercentageThreshold, new GcAlertHandler(gcAlertPeriodMills)).start();

		try {
			Heap heap = null;
			try {
				heap = readDump(hprofFile);
			} catch (final HprofIdToIntMap.PtrCollisionException e) {
				// The retry with 8-byte pointers happens only when the size was not given on the
				// command line; an explicit size that collides is fatal, and a second collision on
				// the retry is caught by the generic Throwable handler.
				if (flags.hprofPointerSize == 0) {
					System.out.println("\nProbably this heap dump has been generated by the JVM that used true 64-bit\n" +
							"(wide) pointers. Our heuristics assumed that it used 32-bit (narrow) pointers.\n" +
							"Re-reading the dump assuming wide pointers now.");
					flags.hprofPointerSize = 8;
					heap = readDump(hprofFile);
				} else {
					errExit("Error reading heap dump: " + e.getMessage(), false);
				}
			}
			final HeapStats heapStats = analyzeDump(heap);
			final String report = printReport(heapStats, reportOutput);
			// The report text returned by printReport is reused as the message body, so the file
			// and the mail have the same content.
			if (emailAddr != null) {
				EmailSender.sendMessageForUser(emailAddr, hprofFile.getName(), report, null);
			}
		} catch (final DumpReadException e) {
			final String msg = "Error reading heap dump: " + e.getMessage() + "\n" +
			"The dump may be in a wrong format or corrupt.\n" +
			"Please consult https://dumptool.example/documentation on \n" +
			"how to obtain a correct heap dump.";
			errExit(msg, false);
		} catch (final InsufficientMemoryException | OutOfMemoryError | UserErrorException e) {
			errExit(e.getMessage(), false);
		} catch (final Throwable t) {
			// Normally, we don't expect this to happen
			if (t.getStackTrace().length == 0) {
				errExit("", false);
			}
			final StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			errExit(sw.toString() + "\n\nThis is an unexpected error. Please email info@dumptool.example about it.", false);
		}
	}

	/**
	 * Fails when the flag is the last argument, since args[iArg + 1] would then be out of range.
	 */
	private static void checkForValue(final String[] args, final int iArg) {
		if (iArg == args.length - 1) {
			errExit("No value for flag " + args[iArg] + " specified", true);
		}
	}

	/**
	 * The memory check runs first, so an undersized JVM exits before any parsing work is done.
	 */
	private static Heap readDump(final File hprofFile) throws IOException {

		verifyEnoughMemoryForDump(hprofFile);

		final HprofFileParser hprofParser = new HprofFileParser(hprofFile, flags);
		System.err.println("Reading heap dump...");
		// The meter polls the parser from its own schedule while read() runs on this thread.
		final ProgressMeter pr = new PrintingProgressMeter() {

			private int prevObjsRead = 0;

			@Override
			public int getProgressPercentage() {
				return hprofParser.getProgressPercentage();
			}

			@Override
			public String getExtraInfo() {
				final int numObjsRead = hprofParser.getNumObjsRead();
				// A blank run of spaces is shown before any object is read, or when the parser
				// reports a negative count.
				if ((prevObjsRead == 0 && numObjsRead == 0) || numObjsRead < 0) {
					return "                                                                 ";
				}
				// Difference from the previous poll; e.g. counts of 1000 then 4500 show "(3500
				// objects/sec)", and prevObjsRead then becomes 4500.
				final int newObjs = numObjsRead - prevObjsRead;
				prevObjsRead = numObjsRead;
				String info = "(" + newObjs + " objects/sec)";
				if (MiscUtils.isDebugOutputEnabled()) {
					info += " " + hprofParser.getObjIdMapDebugInfo();
				}
				return info;
			}
		};

		pr.start();
		final Heap heap;
		try {
			heap = hprofParser.read();
		} finally {
			pr.stopReporting();
		}
		System.err.println(heap.getObjLayoutReport());
		return heap;
	}

	private static HeapStats analyzeDump(final Heap heap) {
		final TopAnalyzer analyzer = new TopAnalyzer(heap, flags);
		System.err.println("Analyzing...");
		final ProgressMeter pr = new PrintingProgressMeter() {
			@Override
			public int getProgressPercentage() {
				return analyzer.getProgressPercentage();
			}

			@Override
			public String getExtraInfo() {
				if (MiscUtils.isDebugOutputEnabled()) {
					return heap.hprofFileCache.getDebugInfo();
				} else {
					return "";
				}
			}
		};
		pr.start();
		final HeapStats heapStats = analyzer.analyze();
		pr.stopReporting();
		return heapStats;
	}

	/**
	 * Writes the report, closes the output stream and returns the text so main can mail it; the
	 * stream cannot be used after this call.
	 */
	private static String printReport(final HeapStats heapStats, final PrintStream reportOutput) {
		final ReportGenerator reportGenerator = new ReportGenerator(heapStats, flags);
		System.err.println("Generating report...");
		final ProgressMeter pr = new PrintingProgressMeter() {
			@Override
			public int getProgressPercentage() {
				return reportGenerator.getProgressPercentage();
			}
		};
		pr.start();
		final String reportText = reportGenerator.generateReport();
		pr.stopReporting();
		reportOutput.println(reportText);
		reportOutput.close();
		return reportText;
	}

	/**
	 * Console meter: each update returns to the line start and overwrites the previous percentage
	 * on stderr.
	 */
	private static abstract class PrintingProgressMeter extends ProgressMeter {
		@Override
		public void stopReporting() {
			super.stopReporting();
			// Printing a carriage return and a newline ends the progress line so later messages
			// start on a fresh line.
			System.err.println('\r');
		}

		@Override
		public void reportProgress(final int progressPercentage, final String extraInfo) {
			System.err.print('\r');
			System.err.print(progressPercentage + "%");
			if (extraInfo != null) {
				System.err.print(" " + extraInfo);
			}
		}
	}

	/**
	 * Checks existence, then regular-file status, then readability, exiting with -1 and a specific
	 * message at the first failure; a compressed extension also exits.
	 */
	private static File checkFileExistsAndReadable(final String fileName) {
		final File file = new File(fileName);
		if (!file.exists()) {
			System.err.println("File " + fileName + " does not exist");
			System.exit(-1);
		} else if (!file.isFile()) {
			System.err.println("File " + fileName + " is not a normal file");
			System.exit(-1);
		} else if (!file.canRead()) {
			System.err.println("File " + fileName + " is not readable");
			System.exit(-1);
		}
		final int dotPos = fileName.lastIndexOf('.');
		if (dotPos != -1) {
			final String ext = fileName.substring(dotPos);
			if (COMPRESSED_EXT.contains(ext)) {
				System.err.println("BeltaRex cannot analyze a compressed heap dump file.");
				System.err.println("Please uncompress it and rerun the tool.");
				System.exit(-1);
			}
		}
		return file;
	}

	/**
	 * Compares the JVM max heap with the dump file size and has three outcomes: silent when the
	 * heap is at least as big, a warning when it is at least 3/4 of the file, and an exit
	 * otherwise unless the size check is disabled.
	 */
	private static void verifyEnoughMemoryForDump(final File file) {
		final long availableMem = Runtime.getRuntime().maxMemory();
		final long fileSize = file.length();
		if (availableMem >= fileSize) {
			// enough memory - do not print anything
			return;
		}

		// The figures are in GiB; a 6442450944-byte file shows as 6.0 GB.
		final double availableMemGB = availableMem / (double) Constants.ONE_GB;
		final double fileSizeGB = fileSize / (double) Constants.ONE_GB;
		final StringBuilder sb = new StringBuilder(1000);
		sb.append(String.format(
				"Warning: heap dump size is %.1f GB and available JVM memory is %.1f GB.\n",
				fileSizeGB, availableMemGB));

		// Example: an 8 GB file needs at least 6 GB; a 5 GB heap takes this branch, while a 7 GB
		// heap only gets the warning below.
		if (availableMem < fileSize * 3 / 4) {
			sb.append("Available JVM memory is less than 3/4 of the heap dump size.\n");
			// With the check enabled, errExit ends the process here, so reading never starts.
			if (flags.fileSizeCheckEnabled) {
				sb.append(String.format(
						"The tool will likely fail with OutOfMemoryError.\n" +
						"Please run beltarex.sh with increased heap flag: -J-Xmx%dg (or bigger, if possible).\n" +
						"If your machine doesn't have enough RAM, you can try -disable_file_size_check flag,\n" +
						"but be ready for an OutOfMemoryError.\n",
						MiscUtils.sizeInGCeil(fileSize) + 2));
				errExit(sb + "Exiting now...", false);
			} else {
				System.err.println(sb);
				System.err.println("Will proceed now, since you have the -disable_file_size_check flag set");
				System.err.println("However, the tool may fail with OutOfMemoryError");
			}
		} else {
			// Heap between 3/4 and the full file size: the warning is printed and reading
			// continues.
			System.err.println(sb);
			System.err.format(
					"The tool may fail with OutOfMemoryError or run too slow.\n" +
					"If your machine has enough RAM, it will be beneficial to stop beltarex now,\n" +
					"and restart it with increased heap flag: -J-Xmx%dg (or bigger, if possible).\n",
					MiscUtils.sizeInGCeil(fileSize) + 2);
		}
	}

	/**
	 * Only a dot after the last path separator counts as an extension: "/tmp/dump.hprof" gives
	 * "/tmp/dump.html", while "/tmp/v1.2/dump" and "dump" just get ".html" appended.
	 */
	private static String replaceExtensionWithHtml(final String fname) {
		final int dotPos = fname.lastIndexOf('.');
		final int separatorPos = fname.lastIndexOf(File.separatorChar);
		return dotPos == -1 || dotPos <= separatorPos
				? fname + ".html"
				: fname.substring(0, dotPos) + ".html";
	}

	/**
	 * The three converters share one pattern: a bad number goes to errExit with usage, and since
	 * that exits the process the trailing return only satisfies the compiler.
	 */
	private static double convertDouble(final String s) {
		try {
			return Double.valueOf(s);
		} catch (final NumberFormatException e) {
			errExit(s + " is not a valid number", true);
		}
		return 0.0;
	}

	private static int convertInt(final String s) {
		try {
			return Integer.valueOf(s);
		} catch (final NumberFormatException e) {
			errExit(s + " is not a valid number", true);
		}
		return 0;
	}

	private static long convertLong(final String s) {
		try {
			return Long.valueOf(s);
		} catch (final NumberFormatException e) {
			errExit(s + " is not a valid number", true);
		}
		return 0L;
	}

	/**
	 * Throttles the GC monitor's alerts so heavy GC produces at most one stderr warning per
	 * reportInterval milliseconds.
	 */
	private static class GcAlertHandler implements GcIntensityMonitor.GcTimeAlertHandler {
		private final long reportInterval;
		private final String maxHeapSizeGB;
		/**
		 * Starting at 0 means the first alert is always printed.
		 */
		private long lastReportTs = 0;

		GcAlertHandler(final long reportInterval) {
			this.reportInterval = reportInterval;
			// Computed once, so every warning shows the same max heap figure.
			maxHeapSizeGB = String.format("%.1f GB", Runtime.getRuntime().maxMemory() / (double) Constants.ONE_GB);
		}

		@Override
		public void alert(final GcIntensityMonitor.GcData data) {
			final long ts = System.currentTimeMillis();
			// An alert within reportInterval of the last printed one is dropped without updating
			// lastReportTs.
			if (ts - lastReportTs >= reportInterval) {
				lastReportTs = ts;
				final String msg =
				"WARNING: the JVM running BeltaRex experiences heavy GC activity!\n" +
				"Currently spending " + data.getGcTimePercentage() + "% of time in GC.\n" +
				"Maximum heap size is currently set to " + maxHeapSizeGB + "\n" +
				"You may need to restart BeltaRex with a bigger heap using -J-Xmx flag.";
				System.err.println(msg);
			}
		}
	}

	/**
	 * Exits on any -J flag, which the wrapper script should have stripped; e.g. "-J-Xmx31g" tells
	 * the user to pass -Xmx31g to the JVM.
	 */
	private static void explainJFlag(final String arg) {
		final String jvmFlag = arg.substring(2); // strip the "-J" prefix to show the underlying JVM flag
		final String explanation = "The " + arg + " should be passed to the beltarex.sh script,\n" +
		"NOT to the com.beltarex.Main class. This flag wraps the " + jvmFlag +
		" JVM flag.\nIf you run on a non-Unix OS and don't use beltarex.sh, please start the JVM\n" +
		"that runs BeltaRex with the " + jvmFlag + " flag.";
		errExit(explanation, false);
	}

	/**
	 * Never returns: prints the message after two blank lines, then exits with -1, through
	 * usageAndExit when showUsage is set.
	 */
	private static void errExit(final String errMsg, final boolean showUsage) {
		System.err.println("\n\n" + errMsg);
		if (showUsage) {
			usageAndExit(-1);
		} else {
			System.exit(-1);
		}
	}

	/**
	 * Usage goes to stdout while errors go to stderr.
	 */
	private static void usageAndExit(final int exitCode) {
		printUsage();
		System.exit(exitCode);
	}

	/**
	 * Lists only the public options; the -X debugging flags accepted by main are not shown.
	 */
	private static void printUsage() {
		System.out.println("Usage: beltarex.sh [options] dump_file [report_html_file]\n\n" +
			"Options:\n" +
				" -J<JVM flag> : pass the given JVM flag to the beltarex.sh script and eventually\n" +
				"                to the JVM that runs the BeltaRex jar. E.g to increase the heap, use\n" +
				"                beltarex.sh -J-Xmx31g mydump.hprof\n" +
				" -min_reported_percent <value> : report problems with overhead higher than\n" +
				"                the specified value, in percent of heap size. The default\n" +
				"                value is 0.1\n" +
				" -extra_classes <class1,class2,...> : additional classes to be included\n" +
				"                in the \"Where memory goes, by class\" report section.\n" +
				" -hprof_pointer_size <value> : explicitly specify the size of pointers in the\n" +
				"                heap dump, in bytes. Valid numbers are 4 and 8\n" +
				" -disable_file_size_check : disable checking BeltaRex's JVM memory size relative\n" +
				"                to the heap dump file size. May cause BeltaRex to fail with OOM.\n" +
				" -hprof_file_cache_size <value> : explicitly specify HPROF file cache size.\n" +
				"                By default, it's chosen automatically.\n" +
				" -min_trailing_zeroes_percent <value> : minimum percentage of trailing zeroes\n" +
				"                in an array to report it as problematic. 25 by default.\n" +
				" -min_sparse_zeroes_percent <value> : minimum percentage of zero elements\n" +
				"                in an array to report it as problematic. 70 by default.\n" +
				" -min_unused_hi_bits_percent <value> : mininum percentage of elements with zero\n" +
				"                high bits in an array to report it as problematic. 70 by default.\n" +
				" -email <addr> : send a copy of analysis report to the specified address\n" +
				"                using /usr/bin/mail utility.\n");
	}
}
