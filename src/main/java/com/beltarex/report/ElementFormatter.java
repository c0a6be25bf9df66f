package com.beltarex.report;

import com.beltarex.support.Constants;
import com.beltarex.util.JFormatter;
import com.beltarex.util.MemNumFormatter;
import com.beltarex.util.MemNumbers;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;

public class ElementFormatter implements JFormatter {


 /**
  * Line separator for the JFormatter interface: an HTML break followed by a newline.
  */
 public static final String LS = "<br>\n";
 public static final String SPC2 = "&nbsp&nbsp";

 private final MemNumbers memNums;
 private final MemNumFormatter mf;

 private boolean encodeStrings;
 /**
  * Index-to-string table; a string's position here equals the index stored for it in
  * encodedString2Idx.
  */
 private final List<String> encodedStringList = new ArrayList<String>(400);
 private final Object2IntOpenHashMap<String> encodedString2Idx = new Object2IntOpenHashMap<String>(400);
 /**
  * Next index handed out for a newly seen encoded string, starting at 0.
  */
 private int nextEncodedStringIdx = 0;
 /**
  * Counter giving each summaryAndDetailsWithCCN block a distinct id.
  */
 private int nextSDId = 0;

  public ElementFormatter(MemNumbers memNums, MemNumFormatter numFormatter) {
    this.memNums = memNums;
    mf = numFormatter;
    // -1 marks a missing key, since getInt returns the default value for absent strings and valid
    // indices start at 0.
    encodedString2Idx.defaultReturnValue(-1);
  }

  @Override
  public String lineSep() {
    return LS;
  }

  @Override
  public String clsName(String className) {
    if (encodeStrings) return "|*/c" + getEncodedStringIdx(className) + "|";
    else return "<t-c>" + className + "</t-c>";
  }

  @Override
  public String fieldName(String fieldName) {
    return "<t-f>" + escapeHtml(fieldName) + "</t-f>";
  }

  @Override
  public String methodName(String name) {
    return "<t-m>" + escapeHtml(name) + "</t-m>";
  }

  @Override
  public String strLit(String str) {
    // Escaping happens first, so the encoded table holds the already escaped text.
    str = escapeHtml(str);
    // Empty strings are never encoded and always stay inline.
    if (encodeStrings && str.length() > 0) {
      boolean noBkslash = true;
      boolean hasQuote = false;
      // The scan stops at the first backslash. Quote, CR and LF only set a flag, because the list
      // wraps each entry in double quotes.
      for (int i = 0; i < str.length(); i++) {
        char c = str.charAt(i);
        if (c =='\\') {
          noBkslash = false;
          break;
        }
        else if (c == '"' || c == '\n' || c == '\r')
          hasQuote = true;
      }
      // Only quote, CR and LF get escaped below, so a string containing a backslash is kept inline
      // instead of going into the table.
      if (noBkslash == false)
        return "<t-s>" + str + "</t-s>";
      if (hasQuote) {
        // For example, a"b becomes a\"b, and a newline becomes the three characters backslash,
        // backslash, n.
        StringBuilder sb = new StringBuilder(str.length()+10);
        for (int i = 0; i < str.length(); i++) {
          char c = str.charAt(i);
          if (c == '"') {
            sb.append('\\');
            sb.append(c);
          }
          else if (c == '\n') {
            sb.append('\\');
            sb.append('\\');
            sb.append('n');
          }
          else if (c == '\r') {
            sb.append('\\');
            sb.append('\\');
            sb.append('r');
          }
          else sb.append(c);
        }
        str = sb.toString();
      }
      // Equal escaped texts share one index, so a repeated literal yields the same placeholder
      // each time.
      return "|*/s" + getEncodedStringIdx(str) +
          "|";
    }
    else return "<t-s>" + str + "</t-s>";
  }

  @Override
  public String k(long size) {
    return mf.k(size);
  }

  @Override
  public String kPlain(long size) {
    return mf.kPlain(size);
  }

  @Override
  public String numInst(long n) {
    // Groups digits using the default locale, e.g. 1234567 becomes "1,234,567" in an English
    // locale.
    return String.format("%,d", n);
  }

  @Override
  public String refChainArrow() {
    return "&searr;";
  }

  @Override
  public String revRefChainArrow() {
    return "&nwarr;";
  }


  @Override
  public String leftAngle() {
    return "&lt;";
  }

  @Override
  public String rightAngle() {
    return "&gt;";
  }

  @Override
  public String space() {
    return "&nbsp";
  }

  @Override
  public String doubleSpace() {
    return "<rc_tab2>";
  }

  @Override
  public String tt(String s, String tooltip) {
    // Shows tooltip as the span's title, followed by a circled-i info glyph after the text.
    return String.format("<span title=\"%s\">", tooltip) + s + " &nbsp;<i-s>&#x24d8;</i-s></span>";
  }




  @Override
  public void setEncodeStrings(boolean encode) {
    encodeStrings = encode;
  }

  public static String htmlLessThanSymbol() {
    return "&#60;";
  }


  public static String bold(String s) {
    return "<b>" + s + "</b>";
  }

  public static String bigger(String s) {
    return "<font class=\"Bigger\">" + s + "</font>";
  }

  public static String code(String s) {
    return "<font class=\"Bigger\"><code>" + s + "</code></font>";
  }

  public static String summaryAndDetails(String summary, List<String[]> table) {
    // A null or empty table yields just the summary text, with no details element.
    if (table == null || table.isEmpty())
      return summary;
    FormattedOutputBuffer b = new FormattedOutputBuffer();
    b.printTable(table, true);
    return summaryAndDetails(summary, b.getOutput());
  }

  public static String summaryAndDetails(String summary, String details) {
    return summaryAndDetailsPreopen(summary, details, false);
  }

  public static String summaryAndDetailsPreopen(String summary, String details, boolean open) {
    // Passing open adds the open attribute, so the block starts expanded.
    return String.format("<details%s>\n<summary>%s</summary>\n%s\n</details>", open ? " open" : "", summary, details);
  }

  public String summaryAndDetailsWithCCN(String summary, String details) {
    // Each call uses up a new id, so blocks from one formatter never share an id.
    int idx = nextSDId++;
    return String.format("<details id=\"sd-%d\" ontoggle=\"replEncStrs(%d)\">\n<summary>%s</summary>\n%s\n</details>",
        idx, idx, summary, details);
  }

  public static String straceButton(String stackTrace, int numLines) {
    return String.format("<button onclick=\"openModal('%s', event, %d);\">Stack trace</button>", stackTrace, numLines);
  }

  public static String link(String target, String desc, boolean openInNewWindow) {
    return openInNewWindow ? String.format("<a href=\"%s\" target=\"_blank\">%s</a>", target, desc) :
            String.format("<a href=\"%s\">%s</a>", target, desc);
  }


  public String fmtSectionHeader(String sectionName, String helpDocId) {
    String s = "<font class=\"SecHdr\">" + sectionName + "</font>\n";
    // A null helpDocId gives a header with no "What's this?" link, as in
    // CriticalChecker.startSubsection.
    if (helpDocId != null) {
      String helpLink = "http://www.heapreport.example/documentation/" + helpDocId;
      String helpLinkText = "<i>What's this?</i>";
      s += "<rc_tab12>" + link(helpLink, helpLinkText, true);
    }
    return s;
  }



  /**
   * Sizes below minReportedSize are labelled "no significant overhead" in low colour regardless of
   * percent. Otherwise the colour comes from the percentage and the critical level.
   */
  public String fmtOverhead(long size, double criticalLevelInPercent) {
    double percent = mf.percentNum(size);
    final int OC_LO = 2;
    final int OC_MED = 1;
    final int OC_HIGH = 0;


    String ovhdText;
    int overheadClass;
    if (size < memNums.minReportedSize) {
      ovhdText = "no significant overhead";
      overheadClass = OC_LO;
    }
    else {
      ovhdText = "Overhead " + mf.percent(size) + "&nbsp ( "  + mf.kPlain(size) + " )";
      if (percent < criticalLevelInPercent)
        overheadClass = OC_LO;
      else {
        // For example, level 2 gives a medium threshold of min(8, 10) = 8, so below 2% is low,
        // 2–8% medium and 8% or more high. Level 5 caps at 10, and level 20 gives 40.
        double mediumOverheadThresholdInPercent = criticalLevelInPercent <= 10? Math.min(criticalLevelInPercent * 4, 10) : criticalLevelInPercent * 2;
        overheadClass = percent < mediumOverheadThresholdInPercent? OC_MED : OC_HIGH;
      }
    }
    return fmtOverheadText(ovhdText, overheadClass, false);
  }

  /**
   * 0 selects high colour, 1 medium, and any other value low; these match the constants in
   * fmtOverhead.
   */
  public String fmtOverheadText(String text, int overheadClass, boolean prependDot) {
    final String prefix;
    final int OC_MED = 1;
    final int OC_HIGH = 0;
    if (overheadClass == OC_HIGH)
       prefix = "<font class=\"OvhdColorHigh\">&nbsp;";
    else if (overheadClass == OC_MED)
       prefix = "<font class=\"OvhdColorMed\">&nbsp;";
    else prefix = "<font class=\"OvhdColorLow\">&nbsp;";
    return (prependDot? ". " : "") + prefix + text + "&nbsp;</font>";
  }

  public String fmtSizePlainLg(long size) {
    return mf.kPlain(size) + ", or " + mf.percent(size) + " of used heap";
  }

  public String fmtMemLeakType(Constants.MemLeakType memLeakType) {
    String label = "LEAK CANDIDATE";
    String hint = "";

    // A type matched by no case keeps the plain label and an empty tooltip.
    switch (memLeakType) {
      case HIGH_NUM_OBJS:
        hint = "This is a potential memory leak, because one or a few objects hold many more objects, " +
                    "and they take considerable amount of memory.";
        break;
      case LAMBDA_INNER_CLASS:
        label += " - lambda inner class";
        hint = "This is a potential memory leak, " +
                     "because instances of lambda inner class, generated from lambda expressions " +
                     "and expected to be very short-lived, " +
                     "are reachable from a static GC root and hold a considerable amount of memory.";
        break;
      case BUILDER_NESTED_CLASS:
        label += " - nested Builder class";
        hint = "This is a potential memory leak, " +
                     "because instances of a nested Builder class, which are expected to be temporary and short-lived, " +
                     "are reachable from a static GC root and hold a considerable amount of memory.";
    }

    return " " + tt("<font class=\"OvhdColorHigh\">&nbsp;" + label + "&nbsp;</font>", hint);
  }

  /**
   * @return the encoded strings as a comma-separated list of quoted strings
   */
  String getEncodedStringListAsString() {
    // Capacity is sized at an estimated 16 characters per entry.
    StringBuilder sb = new StringBuilder(encodedStringList.size()*16);
    for (String s: encodedStringList) {
      sb.append('\"');
      sb.append(s);
      sb.append("\",\n");
    }
    // drop the trailing ",\n"
    if (!encodedStringList.isEmpty())
      sb.setLength(sb.length() - 2);
    return sb.toString();
  }

  /**
   * Only &, < and > are replaced; quotes pass through unchanged.
   */
  private static String escapeHtml(String s) {
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '&') sb.append("&amp;");
      else if (c == '<') sb.append("&lt;");
      else if (c == '>') sb.append("&gt;");
      else sb.append(c);
    }
    return sb.toString();
  }

  /**
   * A string seen for the first time gets the next index and is appended to the list, so the two
   * structures stay aligned.
   */
  private int getEncodedStringIdx(String s) {
    int idx = encodedString2Idx.getInt(s);
    if (idx < 0) {
      idx = nextEncodedStringIdx++;
      encodedString2Idx.put(s, idx);
      encodedStringList.add(s);
    }
    return idx;
  }



}
