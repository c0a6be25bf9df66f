/*
 * Holds the HTML fragments, format templates and one embedded stylesheet-and-script block that
 * together build a single self-contained HTML report page. A page is assembled as
 * HTML_DOC_HEADER_TEMPLATE, then HTML_DOC_STYLES_AND_SCRIPTS, then body content built from the
 * fragments, then HTML_FOOTER. Many fragments rely on CSS classes, custom tags and script
 * functions defined in that block, so names on both sides must stay in step. Some templates repeat
 * one value in several placeholders, and the script expands encoded string references from an
 * injected array when the page is viewed.
 */
package com.beltarex.report;

class C {
    /**
     * Emits a rendered line break plus a real newline, so the raw HTML stays line-oriented while
     * the page also breaks.
     */
    static final String LS = "<br>\n";
    static final String SPACE = "&nbsp";
    /**
     * Uses the custom rc_tab2 tag, which the stylesheet pads left by 1.5em.
     */
    static final String DOUBLESPACE = "<rc_tab2>";
    static final String HORIZ_LINE = "<hr>";
    static final String BOLD_START = "<b>";
    static final String BOLD_END = "</b>";
    static final String LESS_THAN = "&#60;";
    static final String LEFT_ANGLE = "&lt;";
    static final String RIGHT_ANGLE = "&gt;";
    /**
     * Placeholders are the href first, then the link text; the template escapes neither, so
     * arguments must already be valid inside an attribute and in HTML text.
     */
    static final String LINK_TEMPLATE = "<a href=\"%s\">%s</a>";
    /**
     * Same argument order as LINK_TEMPLATE; target _blank makes the browser open the link in a new
     * tab or window.
     */
    static final String LINK_TEMPLATE_NEW_PAGE = "<a href=\"%s\" target=\"_blank\">%s</a>";
    /**
     * The custom tags t-s, t-c, t-f and t-m get their colours and weights only from the
     * stylesheet; the script also emits t-c and t-s when it expands encoded strings.
     */
    static final String STR_LIT_START = "<t-s>";
    static final String STR_LIT_END = "</t-s>";
    static final String CLS_NAME_START = "<t-c>";
    static final String CLS_NAME_END = "</t-c>";
    static final String FIELD_NAME_START = "<t-f>";
    static final String FIELD_NAME_END = "</t-f>";
    static final String METHOD_NAME_START = "<t-m>";
    static final String METHOD_NAME_END = "</t-m>";
    /**
     * Each start opens a font element whose class the stylesheet paints red, orange or green with
     * white text, with a non-breaking space just inside each edge; all three share OVHD_END.
     */
    static final String OVHD_HIGH_START = "<font class=\"OvhdColorHigh\">&nbsp;";
    static final String OVHD_MED_START = "<font class=\"OvhdColorMed\">&nbsp;";
    static final String OVHD_LOW_START = "<font class=\"OvhdColorLow\">&nbsp;";
    static final String OVHD_END = "&nbsp;</font>";
    static final String BIGGER_TXT_START = "<font class=\"Bigger\">";
    static final String BIGGER_TXT_END = "</font>";
    static final String CODE_START = "<code>";
    static final String CODE_END = "</code>";
    /**
     * Lacks the closing angle bracket so the caller can append extra attributes and then close the
     * tag itself.
     */
    static final String TABLE_START_PREF = "<table border=\"1\" cellpadding=\"4\"";
    static final String TABLE_START = "<table border=\"1\" cellpadding=\"4\">";
    /**
     * sortTable looks a table up as "Table-" plus its number, so the id passed here has to take
     * that form for header clicks built from TH_START_TEMPLATE to find it.
     */
    static final String TABLE_SORTABLE_START_TEMPLATE = "<table border=\"1\" cellpadding=\"4\" id=\"%s\">";
    static final String TABLE_END = "</table>";
    /**
     * The four row classes map to header, normal, alternate and span background colours in the
     * stylesheet.
     */
    static final String TR_START_HDR = "<tr class=\"C_01\">";
    static final String TR_START_ROW = "<tr class=\"C_02\">";
    static final String TR_START_ALT_ROW = "<tr class=\"C_03\">";
    static final String TR_START_SPAN_ROW = "<tr class=\"C_04\">";
    static final String TR_END = "</tr>";
    static final String TD_START = "<td>";
    static final String TD_START_ALIGN_LEFT = "<td class=\"TAL\">";
    static final String TD_END = "</td>";
    static final String TH_START = "<th>";
    /**
     * First placeholder is the table number, second the zero-based cell index within a data row.
     * The script compares rows 1, 3, 5 and so on with the row two further down and moves each pair
     * of rows together, so a sortable table needs one header row followed by two rows per entry.
     * Cell text has commas stripped, is read with parseInt, and is multiplied by 1024 if it
     * contains Kb: "1,536" gives 1536 while "2Kb" gives 2048, so the latter sorts first in
     * descending order.
     */
    static final String TH_START_TEMPLATE = "<th onclick=\"sortTable(%d, %d)\">";
    static final String TH_START_ALIGN_LEFT = "<th class=\"TAL\">";
    static final String TH_END = "</th>";
    /**
     * The number is how many columns the cell spans; the TAL class left-aligns its content.
     */
    static final String TD_SPAN_START_TEMPLATE = "<td colspan=\"%d\" class=\"TAL\">";
    static final String TD_SPAN_1_START = "<td class=\"TSP_1\">";
    /**
     * Opens the same rc_tab2 tag as DOUBLESPACE but pairs it with a closing tag, so the 1.5em
     * indent wraps the span content.
     */
    static final String TD_SPAN_INDENT_START = "<rc_tab2>";
    static final String TD_SPAN_INDENT_END = "</rc_tab2>";
    static final String TBL_SORTED_COL_SYM = "&#8593;&#8595;";
    /**
     * The text becomes the title attribute, which browsers show as a hover tooltip; an unescaped
     * double quote in it would end the attribute early.
     */
    static final String TT_START_TEMPLATE = "<span title=\"%s\">";
    /**
     * Closes the tooltip span after a small green marker styled by the i-s rule, so the hover area
     * includes that marker.
     */
    static final String TT_END = " &nbsp;<i-s>&#x24d8;</i-s></span>";
    static final String SEC_HDR_START = "<font class=\"SecHdr\">";
    static final String SEC_HDR_END = "</font>\n";
    /**
     * Placeholders are extra attributes such as open or nothing, the element id, and the summary
     * text. The script's openSection(id) opens a details element by id and scrolls it into view,
     * so links to a section use the id given here.
     */
    static final String SECTION_START_TEMPLATE = "<details %s id=\"%s\">\n<summary>%s</summary><br>\n";
    static final String SECTION_END = "</details>\n";
    static final String PRE_DOC_REF_SPACE = "<rc_tab12>";
    static final String REFCHAIN_ARR = "&searr;";
    static final String REVERSE_REFCHAIN_ARR = "&nwarr;";
    /**
     * Both placeholders take the same id: the link's script call receives it and the hidden div
     * carries it.
     */
    static final String REFCHAIN_START_JS = "&nbsp;&nbsp;&nbsp;&nbsp;<a id=\"x\" href=\"javascript:toggle('%s');\">Toggle full reference chain</a>\n<div id=\"%s\" style=\"display: none\">";
    static final String REFCHAIN_END_JS = "</div>";
    static final String REFCHAIN_START_TEMPLATE = "<details>\n<summary>&nbsp;&nwarr;%s</summary>\n";
    static final String REFCHAIN_END = "</details>\n";
    /**
     * The stylesheet defines padding for rc_tab1 through rc_tab24 only, and this cap equals that
     * highest level, so indent tags built past it would get no style.
     */
    static final int MAX_REFCHAIN_INDENT = 24;
    static final int MAX_REVERSE_REFCHAIN_INDENT = 10;
    /**
     * An indent tag is this start, the level number and REFCHAIN_TAB_CLOSE: level 5 gives
     * <rc_tab5> and </rc_tab5>, which the stylesheet pads by 3em.
     */
    static final String REFCHAIN_OPEN_TAB_START = "<rc_tab";
    static final String REFCHAIN_CLOSE_TAB_START = "</rc_tab";
    static final String REFCHAIN_TAB_CLOSE = ">";
    // An encoded string reference is: prefix, type char, index into ENCODED_STRINGS, suffix
    static final String ENCODED_STR_PREF = "|*/";
    /**
     * The script wraps the array entry of a 'c' reference in the t-c class-name tags and of an 's'
     * reference in the t-s string-literal tags.
     */
    static final char ENCODED_CLASS_NAME = 'c';
    static final char ENCODED_STRING_CONST = 's';
    static final String ENCODED_STR_SUF = "|";
    /**
     * This marker is embedded inside the ENCODED_STRINGS array literal of the script, so the
     * output only parses once it is replaced by the quoted, comma-separated strings.
     */
    static final String INSERT_ENCODED_STR_LIST_HERE = "****INSERT_ENCODED_STR_LIST_HERE***";
    /**
     * The script finds the block to expand by this prefix plus a number, while
     * SUMMARY_AND_DETAILS_WITH_CCN_TEMPLATE writes the same prefix as literal text, so the two
     * change together.
     */
    static final String SD_ID_PREF = "sd-";
    /**
     * The first placeholder is appended directly after "details", so it needs its own leading
     * space, as in " open"; the others are the summary and the body.
     */
    static final String SUMMARY_AND_DETAILS_TEMPLATE = "<details%s>\n<summary>%s</summary>\n%s\n</details>";
    /**
     * Both numbers must be equal: the id becomes sd-N and, whenever the element is opened or
     * closed, replEncStrs(N) looks up that id and expands encoded references in every descendant
     * element. Text here therefore keeps its encoded form until the first toggle.
     */
    static final String SUMMARY_AND_DETAILS_WITH_CCN_TEMPLATE = "<details id=\"sd-%d\" ontoggle=\"replEncStrs(%d)\">\n<summary>%s</summary>\n%s\n</details>";
    /**
     * The modal id must match one written by MODAL_TEMPLATE; the number is the line count
     * openModal uses for height. With 10 lines the estimate is 10*15+90 = 240px; a click at
     * clientY 700 in an 800px window gives 720, which would overflow, so the top padding becomes
     * 800-240 = 560, and it is never below 0.
     */
    static final String STRACE_BUTTON_TEMPLATE = "<button onclick=\"openModal('%s', event, %d);\">Stack trace</button>";
    /**
     * The first two placeholders take the same modal id and the third the inner HTML. The close
     * mark hides the modal, and a click on the backdrop also hides it because window.onclick
     * compares the target with curModal, which openModal sets.
     */
    static final String MODAL_TEMPLATE = "<div id=\"%s\" class=\"modal\">\n  <div class=\"modal-content\">\n    <span class=\"close\" onclick=\"closeModal('%s')\">&times;</span>\n    %s  </div>\n</div>";
    static final String OL_START = "<ol>";
    static final String OL_END = "</ol>";
    static final String LI_START = "<li>";
    static final String LI_END = "</li>";
    /**
     * The number fills both the label's for attribute and the checkbox id, so clicking the label
     * toggles that checkbox; the last placeholder can add a checked attribute to start expanded.
     * The stylesheet hides the items of the following list until the checkbox is checked and draws
     * a plus or minus before it. The opened list is closed later with OL_END.
     */
    static final String SUBTREE_TEMPLATE = "<label for=\"st%d\">%s</label>\n<input type=\"checkbox\" id=\"st%d\"%s>\n<ol>\n";
    /**
     * Leaves the head element open, so HTML_DOC_STYLES_AND_SCRIPTS must follow directly; that
     * block closes head and opens body.
     */
    static final String HTML_DOC_HEADER_TEMPLATE = "<html>\n<head>\n<title>%s</title>\n";
    /**
     * Holds the stylesheet, then the script, then the closing head and the opening body tag. The
     * script part is built by concatenating constants of this class such as ENCODED_STR_PREF,
     * SD_ID_PREF and the t-c and t-s tags, so changing those constants also changes the page-side
     * parsing.
     */
    static final String HTML_DOC_STYLES_AND_SCRIPTS = "<style type=\"text/css\">\n\n" +
            "body {\n" +
            "    background-color:#ffffff;\n" +
            "    color:#353833;\n" +
            "    font-family:Arial, Helvetica, sans-serif;\n" +
            "    font-size:76%;\n" +
            "}\n" +
            "table {\n" +
            "    border-collapse: collapse;\n" +
            "}\n" +
            "td, th {\n" +
            "    border: 0px solid black;\n" +
            "    padding: 4px;\n" +
            "    text-align: right;\n" +
            "    font-size:76%;\n" +
            "}\n" +
            ".SecHdr          { font-weight: bold; font-size: 110%; }\n" +
            ".Bigger          { font-size: 110%; }\n" +
            ".TSP_1           { colspan=\"1\"; text-align:left; }\n\n" +
            ".OvhdColorHigh   { background-color: red; color: white}\n" +
            ".OvhdColorMed    { background-color: orange; color: white}\n" +
            ".OvhdColorLow    { background-color: green; color: white}\n\n" +
            ".C_01            { background-color: powderblue; } /* Table header color */\n" +
            ".C_02            { background-color: #FFFFFF; }    /* Table normal row color */\n" +
            ".C_03            { background-color: #EEEEEF; }    /* Table alternate row color */\n" +
            ".C_04            { background-color: lightcyan; }  /* Table span color */\n\n" +
            ".TAL             { text-align:left }\n\n" +
            "i-s              { color: green; font-size: 70%; }\n\n" +

            ".modal {\n" +
            "    display: none;\n" +
            "    position: fixed;\n" +
            "    z-index: 1;\n" +
            "    padding-top: 100px;\n" +
            "    left: 0;\n" +
            "    top: 0;\n" +
            "    width: 100%;\n" +
            "    height: 100%;\n" +
            "    overflow: auto;\n" +
            "    background-color: rgb(0,0,0);\n" +
            "    background-color: rgba(0,0,0,0.2);\n" +
            "}\n\n" +
            ".modal-content {\n" +
            "    background-color: #fefefe;\n" +
            "    margin: auto;\n" +
            "    padding: 20px;\n" +
            "    border: 1px solid #888;\n" +
            "    width: 80%;\n" +
            "}\n\n" +
            ".close {\n" +
            "    color: #aaaaaa;\n" +
            "    float: right;\n" +
            "    font-size: 28px;\n" +
            "    font-weight: bold;\n" +
            "}\n\n" +
            ".close:hover,\n" +
            ".close:focus {\n" +
            "    color: #000;\n" +
            "    text-decoration: none;\n" +
            "    cursor: pointer;\n" +
            "}\n\n" +

            "rc_tab1 { padding-left: 1em; }\n" +
            "rc_tab2 { padding-left: 1.5em; }\n" +
            "rc_tab3 { padding-left: 2em; }\n" +
            "rc_tab4 { padding-left: 2.5em; }\n" +
            "rc_tab5 { padding-left: 3em; }\n" +
            "rc_tab6 { padding-left: 3.5em; }\n" +
            "rc_tab7 { padding-left: 4em; }\n" +
            "rc_tab8 { padding-left: 4.5em; }\n" +
            "rc_tab9 { padding-left: 5em; }\n" +
            "rc_tab10 { padding-left: 5.5em; }\n" +
            "rc_tab11 { padding-left: 6.0em; }\n" +
            "rc_tab12 { padding-left: 6.5em; }\n" +
            "rc_tab13 { padding-left: 7em; }\n" +
            "rc_tab14 { padding-left: 7.5em; }\n" +
            "rc_tab15 { padding-left: 8em; }\n" +
            "rc_tab16 { padding-left: 8.5em; }\n" +
            "rc_tab17 { padding-left: 9em; }\n" +
            "rc_tab18 { padding-left: 9.5em; }\n" +
            "rc_tab19 { padding-left: 10em; }\n" +
            "rc_tab20 { padding-left: 10.5em; }\n" +
            "rc_tab21 { padding-left: 11em; }\n" +
            "rc_tab22 { padding-left: 11.5em; }\n" +
            "rc_tab23 { padding-left: 12em; }\n" +
            "rc_tab24 { padding-left: 12.5em; }\n\n" +
            "t-s      { color: #008000; }                     /* String literal */\n" +
            "t-c      { color: #6A5ACD; font-weight: 600; }   /* Class name */\n" +
            "t-f      { color: steelblue; font-weight: 600; } /* Field name */\n" +
            "t-m      { color: purple; font-weight: 600; }    /* Method name */\n" +
            "cd       { font-family: \"Courier New\", Courier, monospace; font-weight: 600; }  /* Code */\n\n" +
            "li {\n" +
            "    position: relative;\n" +
            "    margin-left: -15px;\n" +
            "    list-style: none;\n" +
            "}\n\n" +
            "li input {\n" +
            "    position: absolute;\n" +
            "    left: 0;\n" +
            "    margin-left: 0px;\n" +
            "    opacity: 0;\n" +
            "    z-index: 2;\n" +
            "    cursor: pointer;\n" +
            "    height: 1em;\n" +
            "    width: 1em;\n" +
            "    top: 0;\n" +
            "}\n\n" +
            "li input + ol:before {\n" +
            "    content: \"+\";\n" +
            "    position: absolute;\n" +
            "    margin-left: -40px;\n" +
            "    margin-top: -14px;\n" +
            "}\n\n" +
            "li input:checked + ol:before {\n" +
            "    content: \"-\";\n" +
            "    position: absolute;\n" +
            "    margin-left: -40px;\n" +
            "    margin-top: -14px;\n" +
            "}\n\n" +
            "li input + ol > li {\n" +
            "    display: none;\n" +
            "    margin-left: -18px !important;\n" +
            "    padding-left: 1px;\n" +
            "}\n\n" +
            "li label {\n" +
            "    cursor: pointer;\n" +
            "    display: block;\n" +
            "    padding-left: 12px;\n" +
            "}\n\n" +
            "li input:checked + ol > li { display: block; margin: 0 0 0.125em;  /* 2px */}\n" +
            "li input:checked + ol > li:last-child { margin: 0 0 0.063em; /* 1px */ }\n\n" +
            "</style>\n\n" +

            "<script>\n" +
            "function openSection(id) {\n" +
            "  var el = document.getElementById(id);\n" +
            "  el.open = true;\n" +
            "  el.scrollIntoView();\n" +
            "}\n\n" +
            "var curModal;\n\n" +
            "function openModal(modalId, event, numModalLines) {\n" +
            "  var modal = document.getElementById(modalId);\n" +
            "  curModal = modal;\n" +
            "  y = event.clientY + 20;\n" +
            "  ySize = numModalLines * 15 + 90;\n" +
            "  if (y + ySize > window.innerHeight) y = window.innerHeight - ySize;\n" +
            "  if (y < 0) y = 0;\n" +
            "  modal.style.paddingTop = y;\n" +
            "  modal.style.display = \"block\";\n" +
            "}\n\n" +

            "function closeModal(modalId) {\n" +
            "  var modal = document.getElementById(modalId);\n" +
            "  modal.style.display = \"none\";\n" +
            "}\n\n" +

            "// When the user clicks anywhere outside of the modal, close it\n" +
            "window.onclick = function(event) {\n" +
            "    if (event.target == curModal) {\n" +
            "       curModal.style.display = \"none\";\n" +
            "    }\n" +
            "}\n\n" +

            "function sortTable(tableIdNum, col) {\n" +
            "  var table, rows, switching, i, xs, ys, x, y, shouldSwitch, dir, switchcount = 0;\n" +
            "  table = document.getElementById(\"Table-\" + tableIdNum);\n" +
            "  switching = true;\n" +
            "  dir = \"desc\";\n" +
            "  while (switching) {\n" +
            "    switching = false;\n" +
            "    rows = table.rows;\n" +
            "    for (i = 1; i < (rows.length - 2); i += 2) {\n" +
            "      shouldSwitch = false;\n" +
            "      xs = rows[i].getElementsByTagName(\"TD\")[col].innerText;\n" +
            "      ys = rows[i + 2].getElementsByTagName(\"TD\")[col].innerText;\n" +
            "      x = parseInt(xs.replace(/,/g, ''));\n" +
            "      y = parseInt(ys.replace(/,/g, ''));\n" +
            "      if (xs.indexOf(\"Kb\") != -1) x *= 1024;\n" +
            "      if (ys.indexOf(\"Kb\") != -1) y *= 1024;\n" +
            "      if (dir == \"asc\") {\n" +
            "        if (x > y) {\n" +
            "          shouldSwitch = true;\n" +
            "          break;\n" +
            "        }\n" +
            "      } else if (dir == \"desc\") {\n" +
            "        if (x < y) {\n" +
            "          shouldSwitch = true;\n" +
            "          break;\n" +
            "        }\n" +
            "      }\n" +
            "    }\n" +
            "    if (shouldSwitch) {\n" +
            "      rows[i].parentNode.insertBefore(rows[i + 2], rows[i]);\n" +
            "      rows[i+1].parentNode.insertBefore(rows[i + 3], rows[i + 1]);\n" +
            "      switching = true;\n" +
            "      switchcount++;\n" +
            "    } else {\n" +
            "      if (switchcount == 0 && dir == \"asc\") {\n" +
            "        dir = \"desc\";\n" +
            "        switching = true;\n" +
            "      }\n" +
            "    }\n" +
            "  }\n" +
            "}\n\n" +

            "var ENCODED_STRINGS = [\n" + C.INSERT_ENCODED_STR_LIST_HERE + "];\n\n" +
            "var ENCODED_STR_PREF = \"" + C.ENCODED_STR_PREF + "\";\n" +
            "var ENCODED_STR_SUF = \"" + C.ENCODED_STR_SUF + "\";\n" +
            "var ENCODED_CLASS_NAME = " + '\'' + C.ENCODED_CLASS_NAME + '\'' + ";\n" +
            "var ENCODED_STRING_CONST = " + '\'' + C.ENCODED_STRING_CONST + '\'' + ";\n\n" +
            "function replEncStrs(elIdNum) {\n" +
            "  var element = document.getElementById(\"" + C.SD_ID_PREF + "\" + elIdNum);\n" +
            "  replEncodedStringsRecursively(element);\n" +
            "}\n\n" +
            "function replEncodedStringsRecursively(el) {\n" +
            "  var children = el.children;\n" +
            "  for (var i = 0; i < children.length; i++) {\n" +
            "    var child = children[i];\n" +
            "    replaceEncodedStringsInEl(child);\n" +
            "    replEncodedStringsRecursively(child);\n" +
            "  }\n" +
            "}\n\n" +
            "function replaceEncodedStringsInEl(el) {\n" +
            "  var replTxt = \"\";\n" +
            "  var startIdx = 0;\n" +
            "  var txt = el.innerHTML;\n" +
            "  var prefIdx = txt.indexOf(ENCODED_STR_PREF);\n" +
            "  while (prefIdx != -1) {\n" +
            "    replTxt += txt.substring(startIdx, prefIdx);\n" +
            "    var nextIdx = prefIdx + 3;\n" +
            "    var strType = 0;\n" +
            "    var nextChar = txt.charAt(nextIdx);\n" +
            "    if (nextChar == ENCODED_CLASS_NAME) strType = 1;\n" +
            "    else if (nextChar == ENCODED_STRING_CONST) strType = 2;\n" +
            "    if (strType == 0) {\n" +
            "      startIdx = nextIdx;\n" +
            "      replTxt += txt.substring(prefIdx, nextIdx);\n" +
            "      continue;\n" +
            "    }\n" +
            "    var numEndIdx = txt.indexOf(ENCODED_STR_SUF, nextIdx + 1);\n" +
            "    if (numEndIdx != -1 && numEndIdx - nextIdx <= 7) {\n" +
            "      var numStr = txt.substring(nextIdx + 1, numEndIdx);\n" +
            "      var num = parseInt(numStr);\n" +
            "      if (!isNaN(num) && num >= 0 && num <= ENCODED_STRINGS.length) {\n" +
            "        var str = ENCODED_STRINGS[num];\n" +
            "        if (strType == 1) replTxt += (\"" + C.CLS_NAME_START + "\" + str + \"" + C.CLS_NAME_END + "\");\n" +
            "        else replTxt += (\"" + C.STR_LIT_START + "\" + str + \"" + C.STR_LIT_END + "\");\n" +
            "      } else {\n" +
            "        replTxt += txt.substring(prefIdx, numEndIdx + 1);\n" +
            "      }\n" +
            "      startIdx = numEndIdx + 1;\n" +
            "    } else {\n" +
            "      startIdx = nextIdx;\n" +
            "      replTxt += txt.substring(prefIdx, nextIdx);\n" +
            "    }\n" +
            "    prefIdx = txt.indexOf(ENCODED_STR_PREF, startIdx);\n" +
            "  }\n\n" +
            "  if (replTxt.length != 0) {\n" +
            "    replTxt += txt.substring(startIdx);\n" +
            "    el.innerHTML = replTxt;\n" +
            "  }\n" +
            "}\n" +
            "</script>\n\n" +
            "</head>\n\n" +
            "<body>\n\n";

    /**
     * The header ends right after the opening body tag, so the div closed here has to be opened by
     * the body content written in between.
     */
    static final String HTML_FOOTER = "</div>\n\n</body>\n</html>";
}
