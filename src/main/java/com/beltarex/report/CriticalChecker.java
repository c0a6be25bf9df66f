/*
 * Builds the report's sections in the main buffer and, alongside them, a summary table of the
 * sections where critical issues were found. That summary is later inserted at the start of the
 * main output. Callers run startSection, then any of the criticalCheck or add...CriticalIssue
 * methods, then endSection for each section. Once every section is done they call
 * prependToMainOutputBuf. Issues collect in a per-section buffer that startSection replaces, so
 * endSection must run before the next startSection or that section's issues are lost.
 */
package com.beltarex.report;

import com.beltarex.util.MemNumFormatter;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("boxing")
class CriticalChecker {

  private final MemNumFormatter mf;
  private final FormattedOutputBuffer b;
  private final ElementFormatter f;
  private final FormattedOutputBuffer csb;
  private String curSection; //:= curSectionNum. section name
  private String curProblem;
  private String curProblemExpl;//:= explanation
  private String curOvhd;
  private String curWasteSrc;
  private String curSectionAncor;
  private String curHelpDocId;

  private int curSectionNum;
  private int curSubsectionNum;
  /**
   * Compared against mf.percentNum of each checked value; the overloads that take no level pass 0,
   * so the threshold test passes for any value whose percentNum is not negative.
   */
  private double curCriticalLevelInPercent;
  private boolean curInitiallyOpen;


  /**
   * Incremented once per addCritIssueHeader call across all sections; prependToMainOutputBuf only
   * tests whether it is above zero.
   */
  private int numIssuesFound;

  //true if the reported numbers are overhead, false if they are total size
  private boolean curOvhdVsSize;
  /**
   * Set by the first recorded issue of a section; endSection adds the section to the summary only
   * when it is true.
   */
  private boolean critIssuesInCurSectionFound;
  private boolean critIssuesLinesPrinted;
  /**
   * Per-section buffer holding the explanation, issue lines and threshold table, later wrapped
   * into the summary's Details block.
   */
  private FormattedOutputBuffer curCIB;
  private String curProblemHdr;
  private String curSectionRef;
  /**
   * First row is the column header, added together with the first threshold hit; null while the
   * section has no such hit.
   */
  private ArrayList<String[]> curCritIssuesTbl;

  CriticalChecker(FormattedOutputBuffer buf, ElementFormatter formatter, MemNumFormatter memNumFormatter) {
    mf = memNumFormatter;
    b = buf;
    f = formatter;
    // Summary table that stays open across all sections and is closed only in
    // prependToMainOutputBuf.
    csb = new FormattedOutputBuffer();
    csb.startTable(true, 10);
  }

  void startSection(String section, String ovhd, String sectionProblem, String problemExpl, String sectionWasteSrc,
      String helpDocId, double criticalLevel, boolean criticalValueVsSize) {
       startSection(section, ovhd, sectionProblem, problemExpl, sectionWasteSrc, helpDocId, criticalLevel,
           criticalValueVsSize, false, false);
  }

  void startSection(String section, String ovhd, String sectionProblem, String problemExpl, String sectionWasteSrc,
      String helpDocId, double criticalLevel, boolean criticalValueVsSize, boolean initiallyOpen, boolean noHeader) {
    // A positive number means an earlier section is still open in the main buffer; the first call
    // has nothing to close.
    if (curSectionNum > 0)
       b.endSection();


    curSectionNum++;
    curSubsectionNum = 0;
    // For example, the third section named "Heap" becomes "3. Heap" with anchor "Section-3", which
    // getCurSectionRef uses.
    curSection = curSectionNum + ". " + section;
    // A null overhead becomes "" because printSectionHeader calls isEmpty on it and
    // addCritIssueHeader concatenates it.
    curOvhd = (ovhd != null) ? ovhd : "";
    curProblem = sectionProblem;
    curProblemExpl = problemExpl;
    curWasteSrc = sectionWasteSrc;
    curSectionAncor = "Section-" + curSectionNum;
    curHelpDocId = helpDocId;
    curCriticalLevelInPercent = criticalLevel;
    curOvhdVsSize = criticalValueVsSize;
    curInitiallyOpen = initiallyOpen;
    // Clearing the issue state here keeps endSection from reporting an earlier section's issues
    // under this one.
    critIssuesInCurSectionFound = false;
    critIssuesLinesPrinted = false;
    curCritIssuesTbl = null;
    // With noHeader the header can be printed later through printSectionHeader, for example after
    // setCurOvhd or setCurInitiallyOpen.
    if (!noHeader)
      printSectionHeader();


    curCIB = new FormattedOutputBuffer(400);
    if (curProblemExpl != null && !curProblemExpl.isEmpty()) {
      curCIB.println(curProblemExpl);
      curCIB.println();
    }
  }

  void printSectionHeader() {
    b.horizLine();
    String ovhdPhrase = "";
    // The overhead text is appended after ". ", e.g. "3. Heap. Overhead 12%"; an empty overhead
    // adds nothing.
    if (!curOvhd.isEmpty() )
      ovhdPhrase = ". " + curOvhd;
    b.startCollapsedSection(f.fmtSectionHeader(curSection + ovhdPhrase, curHelpDocId), curInitiallyOpen, curSectionAncor);


  }

  void setCurOvhd(String curOvhd) {
    this.curOvhd = curOvhd;
  }

  /**
   * @param curInitiallyOpen
   * sets whether the current section is initially open or collapsed
   */
  void setCurInitiallyOpen(boolean curInitiallyOpen) {
    this.curInitiallyOpen = curInitiallyOpen;
  }

  void startSection(String section, String ovhd, String sectionProblem, String problemExpl, String helpDocId) {
    // Uses overhead wording, a closed section, an empty waste source and a threshold level of 0.
    startSection(section, ovhd, sectionProblem, problemExpl, helpDocId, true, false);
  }

  void startSection(String section, String ovhd, String sectionProblem, String problemExpl, String helpDocId,
      boolean criticalValueVsSize, boolean initiallyOpen) {
    startSection(section, ovhd, sectionProblem, problemExpl, "", helpDocId, 0, criticalValueVsSize, initiallyOpen, false);
  }

  void startSubsection(String subSection) {
    curSubsectionNum++;
    b.startSubsection(f.fmtSectionHeader(subSection, null));
  }

  void endSection() {
    // Sections with no recorded issue contribute nothing to the summary.
    if (!critIssuesInCurSectionFound)  return;

    // A blank line separates boolean or free-form issue lines from the table that follows.
    if (critIssuesLinesPrinted)
      curCIB.println();
    if (curCritIssuesTbl != null) {
       curCIB.println(f.bold("Threshold exceeded for:"));
       curCIB.printTable(curCritIssuesTbl, true);
    }
    curCIB.println(curSectionRef);
    curCIB.println();
    // Each reported section adds two summary rows: the problem header, then a collapsible
    // "Details" element with the section's issue buffer inside a one-column table.
    csb.printTableRow(f.bigger(curProblemHdr));
    FormattedOutputBuffer b1 = new FormattedOutputBuffer(1000);
    b1.startTable(true, 1);
    b1.printTableRow(f.bigger(curCIB.getOutput()));
    b1.endTable();
    csb.printTableRow(f.bigger(f.summaryAndDetails("Details", b1.getOutput())));
  }


  /**
   * For example, with level 5 and percentNum(waste) = 7.2, a row with mf.k(waste) and the waste
   * source followed by keyMsg is added. At 4.9 the method returns without recording anything.
   */
  void criticalCheck(long waste, String keyMsg) {
    if (mf.percentNum(waste) < curCriticalLevelInPercent)
      return;
    if (!critIssuesInCurSectionFound)
      addCritIssueHeader();
    if (curCritIssuesTbl == null) {
       curCritIssuesTbl = new ArrayList<String[]>();
       // The header row shows "Overhead" or "Total size" depending on the flag passed to
       // startSection.
       String hdr = curOvhdVsSize? "Overhead" : "Total size";
       curCritIssuesTbl.add(new String[] {hdr, "Source"});
    }
    curCritIssuesTbl.add(new String[] {mf.k(waste), curWasteSrc + " " + keyMsg});
  }

  /**
   * Unlike the two-argument form this adds no table row; it only marks the section as having an
   * issue.
   */
  void criticalCheck(long size) {
    if (mf.percentNum(size) < curCriticalLevelInPercent)
      return;
    if (!critIssuesInCurSectionFound)
      addCritIssueHeader();
  }


  void addBooleanCriticalIssue(String issueText) {
    // Recorded without any threshold test.
    if (!critIssuesInCurSectionFound)
      addCritIssueHeader();
    curCIB.println(f.bold("Found " + issueText));
    critIssuesLinesPrinted = true;
  }

  void addFreeFormCriticalIssue(String line) {
    // The header is rebuilt and numIssuesFound incremented on every call, even if the section
    // already has an issue; a null line only marks the section.
    addCritIssueHeader();
    if (line != null) {
      curCIB.println(f.bold(line));
      critIssuesLinesPrinted = true;
    }
  }

  boolean foundCriticalIssuesInCurSection() {
    return critIssuesInCurSectionFound;
  }


  void prependToMainOutputBuf(List<String> mostWasteInfo) {
    // With no issues and no easy-fix lines the main buffer is left untouched.
    if (numIssuesFound <= 0 && mostWasteInfo.size() <= 0)
      return;
    FormattedOutputBuffer b1 = new FormattedOutputBuffer(1000);



    b1.println(f.fmtSectionHeader("MOST IMPORTANT ISSUES", "#most_important_issues"));
    b1.println();
    b1.increaseFontSize();
    b1.println("We found the following problems in this heap dump.");
    b1.println("For each problem where possible we report " + f.bold("overhead") + ": how much memory you would save");
    b1.println("(in Kbytes and as a percentage of used memory) if you get rid of this problem.");

    if (!mostWasteInfo.isEmpty()) {
      b1.println();
      b1.println(f.bigger(f.bold("Good news! Some problems that we found are easy to fix, see below:")));
      for (String s: mostWasteInfo)
        b1.println(s);
      b1.println();
      b1.println(f.bigger(f.bold("All problems:")));
    }
    // Closing the summary table here means this must be called once, after all sections have
    // ended.
    csb.endTable();
    b1.print(csb.getOutput());
    b1.decreaseFontSize();
    // The summary block goes in front of everything already written to the main buffer.
    b.insert(0, b1.getOutput());
  }

  String getCurSectionRef() {
    // The button calls a page function openSection with this section's anchor, such as
    // "Section-3".
    return "For full details, go to <button onclick=\"openSection('" + curSectionAncor + "');\">Section " + curSection + "</button>";
  }


  private void addCritIssueHeader() {
    numIssuesFound++;
    // Captures curOvhd as it is now; a later setCurOvhd changes the header only if another issue
    // calls this again.
    curProblemHdr = f.bold("Problem") + ": " + curProblem + " " + curOvhd;
    curSectionRef = getCurSectionRef();
    critIssuesInCurSectionFound = true;
  }


}
