/*
 * Builds an HTML report as text in a single StringBuilder, with helpers for lines, tables,
 * collapsible sections, expandable trees, reference chains and modal boxes that all append to or
 * insert into that buffer. Tables follow a fixed order: startTable, then printTableRow or
 * printSpanTableRow calls, then endTable. startTable sets the last-column alignment and
 * row-shading state that the row methods read and flip. The static table and tree-label counters
 * are shared by every instance, so generated element ids stay distinct across buffers in one
 * process. addHtmlHeaderAndFooter puts the head, CSS and JavaScript in front of all existing text
 * and appends the closing tags, so anything printed after it lands past the end of the document.
 */
package com.beltarex.report;

import java.util.List;

public class FormattedOutputBuffer
{
    /**
     * lastIndexOfMarker and removeMarkerAndInsertString look for this char from the end of the
     * buffer and replace it; any '*' already in the buffer counts as a match, so the last one
     * found may be ordinary text.
     */
    final static char MARKER = '*';   // for delayed output
    private final static int MAX_REFCHAIN_ELS_TO_PRINT = 120;

    /**
     * Holds the whole report; print methods append here while insert, prependStartAdviceFormatting
     * and addHtmlHeaderAndFooter splice text in front, which shifts every later position.
     */
    private final StringBuilder sb;
    /**
     * Picks the shading class of the next row: false gives C_02, true gives C_03. printTableRow
     * and printReverseRefChain flip it, and startTable and printSpanTableRow reset it to false.
     */
    private       boolean       altRow;
    /**
     * Set by startTable and read by doPrintNonSpanTableRow for every row until the next
     * startTable, including the header row.
     */
    private       boolean       lastColAlignLeft;

    /**
     * Shared by all instances and never reset, so each expandable tree node gets a distinct "stN"
     * checkbox id for the whole process.
     */
    private static int objTreeLabelIdx = 0;
    /**
     * Shared by all instances and never reset, and only advanced for sortable tables, so each
     * "Table-N" id that sortTable looks up is distinct.
     */
    private static int curTableId = 0;

    /**
     * Presizes the builder to one million chars, so smaller reports are built without the
     * StringBuilder having to grow.
     */
    public FormattedOutputBuffer()
    {
        sb = new StringBuilder(1_000_000);
    }

    public FormattedOutputBuffer(int bufSize)
    {
        sb = new StringBuilder(bufSize);
    }

    /**
     * Copies only the text; altRow and lastColAlignLeft start false in the new buffer, whatever
     * their values in src.
     */
    public FormattedOutputBuffer(FormattedOutputBuffer src)
    {
        sb = new StringBuilder(src.sb);
    }

    /**
     * fmt goes through String.format, so a literal percent sign must be written as %%. No line
     * break is added.
     */
    public void format(String fmt, Object... args)
    {
        sb.append(String.format(fmt, args));
    }

    /**
     * Same formatting as format, followed by an HTML break plus a source newline, so the break
     * shows in the browser.
     */
    public void formatln(String fmt, Object... args)
    {
        String s = String.format(fmt, args);
        sb.append(s);

        sb.append("<br>\n");
    }

    public void print(String s)
    {
        sb.append(s);
    }


    /**
     * Ends with "<br>\n", which is a visible break; printn adds only a source newline, which the
     * browser does not show.
     */
    public void println(String s)
    {
        sb.append(s);
        sb.append("<br>\n");
    }

    /**
     * Prefixes the line with indent non-breaking-space entities, one per unit; zero or a negative
     * count gives no indent.
     */
    public void println(int indent, String s)
    {
        indent(indent);
        println(s);
    }

    public void println()
    {
        sb.append("<br>\n");
    }

    /**
     * A position taken here can later be passed to insert or insertln; any text inserted at or
     * before it shifts this position and every position recorded after it by the inserted length.
     */
    public int currentPos()
    {
        return sb.length();
    }

    public void insert(int pos, String s)
    {
        sb.insert(pos, s);
    }

    /**
     * Like insert, but the inserted text is followed by an HTML break and a newline.
     */
    public void insertln(int pos, String s)
    {
        sb.insert(pos, s + "<br>\n");
    }

    public void indent(int n)
    {
        // For html, need to use &nbsp to indent
        for (int i = 0 ; i < n ; i++)
            print("&nbsp");
    }

    /**
     * Wraps the rule in HTML breaks on both sides, so it always sits on a line of its own.
     */
    public void horizLine()
    {
        println();
        print("<hr>");
        println();
    }

    /**
     * Writes an opening details tag that carries the open attribute only when shouldOpen is true.
     * name becomes the element id, which the script's openSection uses to expand the section and
     * scroll to it. endSection closes it.
     */
    public void startCollapsedSection(String title, boolean shouldOpen, String name)
    {
        format("<details %s id=\"%s\">\n<summary>%s</summary><br>\n", shouldOpen?"open":"", name, title);
    }

    public void endSection()
    {
        print("</details>\n");
    }

    /**
     * println adds a third break, so the output is "<br>\n" + title + "<br>\n<br>\n".
     */
    public void startSubsection(String title)
    {
        println("<br>\n" + title + "<br>\n");
    }

    /**
     * Inserts the opening Bigger font tag at position 0, so it wraps all text already in the
     * buffer. endAdvice later appends the matching closing tag at the current end.
     */
    public void prependStartAdviceFormatting()
    {
        insertln(0, "<font class=\"Bigger\">");
    }

    public void endAdvice()
    {
        decreaseFontSize();
    }

    /**
     * Must be paired with decreaseFontSize, which only appends a closing font tag and does not
     * check nesting.
     */
    public void increaseFontSize()
    {
        print("<font class=\"Bigger\">");
    }

    public void decreaseFontSize()
    {
        print("</font>");
    }

    /**
     * Opens a wrapping div and a table, and resets the row shading so the first data row gets
     * C_02. numRows only decides the div style. headers may be null or empty, in which case no
     * header row is written.
     */
    public void startTable(boolean isLastColumnAlignLeft, int numRows, String... headers)
    {
        altRow = false;
        lastColAlignLeft = isLastColumnAlignLeft;

        // With 101 or more rows the div is capped at 480px and scrolls vertically; 100 rows or
        // fewer get a plain div.
        if (numRows > 100)
            // fixed height for tables with many rows (will display as scrollable)
            print("<div style=\"height:480px; overflow-y: auto;\">\n");
        else
            // auto height for small tables
            print("<div>\n");

        // check if headers include sort key
        boolean useSort = false;
        // A '|' in any header marks the table as sortable. Each header string must be non-null,
        // because indexOf is called on it.
        if (headers != null)
        {
            for (String s : headers)
            {
                if (s.indexOf('|') != -1)
                {
                    useSort = true;
                    break;
                }
            }
        }

        // Non-sortable tables keep tableId 0 and get no id attribute. Because 0 is still >= 0,
        // doPrintNonSpanTableRow treats the headers as th cells. Example: the first sortable table
        // in the process gets id "Table-0", and curTableId becomes 1.
        int tableId = 0;
        if (useSort)
        {
            tableId = curTableId++;
            String id = "Table-" + tableId;
            formatln("<table border=\"1\" cellpadding=\"4\" id=\"%s\">", id);
        }
        else
            println("<table border=\"1\" cellpadding=\"4\">");

        if (headers == null || headers.length == 0)
            return;
        String[] headers2 = new String[headers.length];
        for (int i= 0; i < headers.length; i++)
        {
            // Each header is bolded with a non-breaking space on both sides; a '|' inside stays in
            // place until doPrintNonSpanTableRow turns it into sort arrows.
            String s = "<b>&nbsp" + headers[i] + "&nbsp</b>";
            headers2[i] = s;
        }
        doPrintNonSpanTableRow("<tr class=\"C_01\">", tableId, headers2);
    }

    /**
     * Passes tableId -1 so the cells are td rather than th, then flips the shading for the next
     * row.
     */
    public void printTableRow(String... items)
    {
        doPrintNonSpanTableRow(altRow ? "<tr class=\"C_03\">" : "<tr class=\"C_02\">", -1, items);
        altRow = !altRow;
    }

    /**
     * println adds a break after the table, so later text starts on a new line.
     */
    public void endTable()
    {
        println("</table>");
        print("</div>\n");
    }

    // Code that prints entire tables
    public void printTable(List<String[]> rows, boolean firstRowIsHeader)
    {
        // rows must hold at least one row, since rows.get(0) sets the column count used to
        // recognise span rows.
        int idx = 0;
        String[] firstRow = rows.get(idx);
        int numOfCols = firstRow.length;
        if (firstRowIsHeader)
        {
            // rows.size() counts the header row too, so 100 data rows plus a header reach the
            // 101-row scroll threshold.
            startTable(true, rows.size(), firstRow);  // first row is table headers
            idx++;
        }
        else
            startTable(true, rows.size());

        for (; idx < rows.size(); idx++)
        {
            String[] row = rows.get(idx);

            // check if this is a span row
            if (row.length == 1 && numOfCols > 1) // if the table has rows of multiple elements, single element row is span
            {
                // Example: in a 3-column table the row {"Total"} becomes a colspan="3" cell with
                // its text in rc_tab2 padding, and the next row's shading restarts at C_02.
                printSpanTableRow(row[0], numOfCols, true);
            }
            else
            {
                printTableRow(row);
            }
        }
        endTable();
    }

    /**
     * items must hold at least one element. Every item except the last gets a leading &nbsp, and
     * only the last can be left aligned through lastColAlignLeft. As a result, the last header
     * column never gets a sort handler.
     */
    private void doPrintNonSpanTableRow(String rowHdr, int tableId, String... items)
    {
        // Callers pass -1 for data rows, so any tableId >= 0, including 0, produces th cells.
        boolean isHeader = (tableId >= 0);
        String tag = isHeader ? "<th>" : "<td>";
        String clTag = isHeader ? "</th>" : "</td>";
        String alignLeftTag = isHeader ? "<th class=\"TAL\">" : "<td class=\"TAL\">";

        // printn adds only a source newline, keeping each row on its own line in the HTML text
        // without adding a visible break.
        printn(rowHdr);

        // Keep 1 blank space between columns
        for (int i = 0; i < items.length - 1; i++)
        {
            String item = items[i];
            int sortOptionInd;
            // For a sortable header, the arrows replace the '|'. Example: "<b>Size |</b>" becomes
            // "<b>Size " followed by the arrows and "</b>". The column index i passed to sortTable
            // counts cells from 0.
            if (isHeader && ((sortOptionInd = item.indexOf('|')) != -1))
            { // add sort icon if needed
                String tag2 = "<th onclick=\"sortTable(" + tableId + ", " + i + ")\">";
                item = item.substring(0, sortOptionInd) + "&#8593;&#8595;" +
                        item.substring(sortOptionInd+1);
                format(tag2);
            }
            else
                print(tag);
            // Only cells before the last get this leading space; the last cell is printed without
            // it.
            print("&nbsp");
            print(item);
            print(clTag);
        }

        // Print last item
        String lastItem = items[items.length - 1];

        // The TAL class sets text-align:left, overriding the right alignment that the CSS gives
        // all other td and th cells.
        if (lastColAlignLeft)
            tag = alignLeftTag;

        print(tag);
        print(lastItem);
        print(clTag);

        printn("</tr>");
    }

    // 'colSpan' is column span
    public void printSpanTableRow(String text, int colSpan, boolean putInTab)
    {
        // Uses the C_04 background, which is distinct from the header and the alternating row
        // colors.
        printn("<tr class=\"C_04\">");
        // A span of 1 uses the TSP_1 class for left alignment; wider spans get a colspan attribute
        // plus TAL.
        if (colSpan == 1)
            print("<td class=\"TSP_1\">");
        else
            print(String.format("<td colspan=\"%d\" class=\"TAL\">", colSpan));

        // rc_tab2 is styled with 1.5em left padding by the CSS from addHtmlHeaderAndFooter.
        if (putInTab)
            print("<rc_tab2>");

        print(text);

        if (putInTab)
            print("</rc_tab2>");

        print("</tr>");

        // After a span row the next printTableRow starts again at C_02.
        altRow = false;
    }

    /**
     * Draws text as a one-cell table. startTable(true, ...) makes that cell left aligned, and
     * isHeader only picks the header color C_01 instead of C_02.
     */
    public void printFrame(String text, boolean isHeader)
    {
        startTable(true, 1);
        doPrintNonSpanTableRow(isHeader ? "<tr class=\"C_01\">" : "<tr class=\"C_02\">", -1, text);
        endTable();
    }

    /**
     * Renders a flat list of nodes, in tree order with depths, as nested ordered lists. The tags
     * balance when the first node has depth 0 and each step down increases depth by exactly one.
     * An empty list prints just an opening and a closing ol.
     */
    public void printObjTree(List<ObjTreeProcessor.PrintObjTreeNode> objTree)
    {
        printn("<ol>");
        int lastIdx = objTree.size() - 1;
        for (int i = 0; i <= lastIdx; i++)
        {
            ObjTreeProcessor.PrintObjTreeNode curNode = objTree.get(i);
            String nodeInfo = curNode.nodeInfo;
            if (i < lastIdx)
            {
                // Example with depths 0,1,1,0: node 0 opens a checkbox-controlled nested list,
                // node 1 is a plain item, node 2 is an item followed by one "</ol></li>" pair, and
                // node 3, being last at depth 0, closes nothing.
                int nextDepth = objTree.get(i+1).depth;
                if (nextDepth == curNode.depth)
                    printn("<li>" + nodeInfo + "</li>");
                else if (nextDepth < curNode.depth)
                {
                    printn("<li>" + nodeInfo + "</li>");
                    // Closes one nested list and its parent item for each level the next node
                    // climbs; for depth 3 to 1 that is two pairs.
                    for (int j = curNode.depth; j > nextDepth; j--)
                    {
                        printn("</ol>");
                        printn("</li>");
                    }
                }
                else
                {
                    // The label's for attribute ties a click on nodeInfo to the invisible
                    // checkbox. The CSS shows the children only while the box is checked, so
                    // shouldOpen decides whether the subtree starts expanded.
                    printn("<li>");

                    printn(String.format("<label for=\"st%d\">%s</label>\n" +
                                         "<input type=\"checkbox\" id=\"st%d\"%s>\n" +
                                         "<ol>\n",
                            objTreeLabelIdx, nodeInfo,
                            objTreeLabelIdx, (curNode.shouldOpen ? " checked" : "")));
                    objTreeLabelIdx++ ;
                }
            }
            else
            {
                printn("<li>" + nodeInfo + "</li>");

                // The last node closes every level still open back to depth 0, before the outer
                // list is closed.
                for (int j = 0; j < curNode.depth; j++)
                {
                    printn("</ol>");
                    printn("</li>");
                }
            }
        }
        printn("</ol>");
    }

    /**
     * Prints one shaded table row holding the chain, with the first element as the visible line.
     * chain must hold at least one element, since get(0) is read in both branches.
     */
    public void printReverseRefChain(List<String> chain, String afterword, boolean printAsDetails)
    {
        printn(altRow ? "<tr class=\"C_03\">" : "<tr class=\"C_02\">");
        print("<td class=\"TAL\">");  // only left aligned!
        // A single element prints inline unless printAsDetails is true. Otherwise the remaining
        // elements sit inside a collapsible block whose summary is the first element.
        if (chain.size() > 1 || printAsDetails)
        {
            print(String.format("<details>\n<summary>&nbsp;&nwarr;%s</summary>\n", chain.get(0)));
            int tabLevel = 2;
            for (int i = 1; i < chain.size(); i++)
            {
                // Each printed line indents one level deeper, starting at rc_tab3 and capped at
                // rc_tab10. Example: five elements with no repeats use rc_tab3 through rc_tab6.
                tabLevel = tabLevel < 10 ? tabLevel + 1 : tabLevel;
                // printElOrEls returns the last index it consumed, so folded repeats and skipped
                // ranges are not printed again when the loop increments i.
                i = printElOrEls(chain, i, tabLevel);
            }
            if (afterword != null && !afterword.isEmpty())
                println(afterword);
            print("</details>\n");
        }
        else
        {
            // In this branch the afterword follows the element without an HTML break.
            print("&nbsp");
            print("&nbsp");
            print("&nwarr;");
            printn(chain.get(0));
            if (afterword != null && !afterword.isEmpty())
                printn(afterword);
        }
        print("</td>");
        printn("</tr>");
        altRow = !altRow;
    }

    /**
     * Prints one indented line for chain[ind], or folds a run of repeating element pairs, or after
     * the 60th element jumps over the middle of a long chain. Returns the last index handled.
     */
    private int printElOrEls(List<String> chain, int ind, int tabLevel)
    {
        final int MAX_EL_TO_PRINT_PREC = 60;

        print("<rc_tab" + tabLevel + ">");
        print("&nwarr;");

        int numRepE2 = 0;
        // Pairs are compared only while index ind+4 still exists in the chain. Example: for
        // [X,A,B,A,B,A,B,C] called with ind 1, the loop runs twice (numRepE2 2) and stops with ind
        // at 5.
        String curEl = chain.get(ind);

        // Detect a repeating pair of elements
        while (ind < chain.size() - 4 &&
               curEl.equals(chain.get(ind+2)) &&
               chain.get(ind + 1).equals(chain.get(ind + 3)))
        {
            numRepE2++;
            ind += 2;
            curEl = chain.get(ind);
        }

        // Continuing that example, A and B are printed on two lines with "repeated 3 times". ind
        // becomes 6, so the pair at 5..6 counts as consumed and the caller resumes at C.
        if (numRepE2 > 0)  // We have a repeating sequence of element pairs
        {
            print("{ ");
            println(chain.get(ind - 2));
            print("</rc_tab" + tabLevel + ">");
            print("<rc_tab" + tabLevel + ">");
            print("&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp");

            print(chain.get(ind - 1));
            println(" } repeated " + (numRepE2 + 1) + " times");
            ind++;
        }
        else
        {
            println(chain.get(ind));  // printing single element

            // The test is an equality, so the skip is considered only when a single element is
            // printed at index 59; a folded run that steps over 59 leaves every later element
            // printed.
            if (ind == MAX_EL_TO_PRINT_PREC - 1)
            {
                // Example: with 200 elements, ind2 is 140, so elements 60..140 are skipped (81
                // elements). The caller then resumes at 141, and the 59 elements 141..199 are
                // printed. Short chains, where 8 or fewer elements would be hidden, print every
                // element.
                int ind2 = chain.size() - MAX_EL_TO_PRINT_PREC;
                if (ind2 > ind + 8) // skip only if enough elements would be skipped
                {
                    int nElsSkipped = ind2 - ind;  // number of elements skipped
                    print("</rc_tab" + tabLevel + ">");
                    print("<rc_tab" + tabLevel + ">");
                    print("&nbsp&nbsp&nbsp&nbsp");
                    println("... " + nElsSkipped + " elements skipped...");
                    ind = ind2;
                }
            }
        }
        // Closes the indentation tag opened at the start, whichever of the three paths was taken.
        print("</rc_tab" + tabLevel + ">");
        return ind;
    }

    /**
     * The outer div starts hidden through the modal CSS class, and the script's openModal shows
     * it. The close icon calls closeModal with the same id, and s is inserted unchanged as the box
     * body.
     */
    public void printModalContents(String id, String s)
    {
        printn(String.format("<div id=\"%s\" class=\"modal\">\n" +
                             "  <div class=\"modal-content\">\n" +
                             "    <span class=\"close\" onclick=\"closeModal('%s')\">&times;</span>\n" +
                             "    %s" +
                             "  </div>\n" +
                             "</div>",
                             id, id, s));
    }

    /**
     * Both inserts go to position 0, so the title block inserted second ends up first. The final
     * order is html, head, title, style, script, closing head, body, then the existing report,
     * followed by the appended closing tags.
     */
    public void addHtmlHeaderAndFooter(String appName, ElementFormatter elFormatter)
    {
        // The placeholder is replaced by the string list from elFormatter, filling the script's
        // ENCODED_STRINGS array. The script's decoding replaces a token made of the prefix, 'c' or
        // 's', an index of up to six digits and '|' with ENCODED_STRINGS[index], wrapped in t-c or
        // t-s tags. sortTable compares cell col in rows 1, 3, 5 and so on, moving rows in pairs.
        // It parses numbers with commas removed, scales values marked Kb by 1024 and orders them
        // descending.
        insert(0,
                ("<style type=\"text/css\">\n" +
                 "\n" +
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
                 ".TSP_1           { colspan=\"1\"; text-align:left; }\n" +
                 "\n" +
                 ".OvhdColorHigh   { background-color: red; color: white}\n" +
                 ".OvhdColorMed    { background-color: orange; color: white}\n" +
                 ".OvhdColorLow    { background-color: green; color: white}\n" +
                 "\n" +
                 ".C_01            { background-color: powderblue; } /* Table header color */\n" +
                 ".C_02            { background-color: #FFFFFF; }    /* Table normal row color */\n" +
                 ".C_03            { background-color: #EEEEEF; }    /* Table alternate row color */\n" +
                 ".C_04            { background-color: lightcyan; }  /* Table span color */\n" +
                 "\n" +
                 ".TAL             { text-align:left }\n" +
                 "\n" +
                 "i-s              { color: green; font-size: 70%; }\n" +
                 "\n" +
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
                 "}\n" +
                 "\n" +
                 ".modal-content {\n" +
                 "    background-color: #fefefe;\n" +
                 "    margin: auto;\n" +
                 "    padding: 20px;\n" +
                 "    border: 1px solid #888;\n" +
                 "    width: 80%;\n" +
                 "}\n" +
                 "\n" +
                 ".close {\n" +
                 "    color: #aaaaaa;\n" +
                 "    float: right;\n" +
                 "    font-size: 28px;\n" +
                 "    font-weight: bold;\n" +
                 "}\n" +
                 "\n" +
                 ".close:hover,\n" +
                 ".close:focus {\n" +
                 "    color: #000;\n" +
                 "    text-decoration: none;\n" +
                 "    cursor: pointer;\n" +
                 "}\n" +
                 "\n" +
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
                 "rc_tab24 { padding-left: 12.5em; }\n" +
                 "\n" +
                 "t-s      { color: #008000; }                     /* String literal */\n" +
                 "t-c      { color: #6A5ACD; font-weight: 600; }   /* Class name */\n" +
                 "t-f      { color: steelblue; font-weight: 600; } /* Field name */\n" +
                 "t-m      { color: purple; font-weight: 600; }    /* Method name */\n" +
                 "cd       { font-family: \"Courier New\", Courier, monospace; font-weight: 600; }  /* Code */\n" +
                 "\n" +
                 // CSS for expandable list
                 "li {\n" +
                 "    position: relative;\n" +
                 "    margin-left: -15px;\n" +
                 "    list-style: none;\n" +
                 "}\n" +
                 "\n" +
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
                 "}\n" +
                 "\n" +
                 "li input + ol:before {\n" +
                 "    content: \"+\";\n" +
                 "    position: absolute;\n" +
                 "    margin-left: -40px;\n" +
                 "    margin-top: -14px;\n" +
                 "}\n" +
                 "\n" +
                 "li input:checked + ol:before {\n" +
                 "    content: \"-\";\n" +
                 "    position: absolute;\n" +
                 "    margin-left: -40px;\n" +
                 "    margin-top: -14px;\n" +
                 "}\n" +
                 "\n" +
                 "li input + ol > li {\n" +
                 "    display: none;\n" +
                 "    margin-left: -18px !important;\n" +
                 "    padding-left: 1px;\n" +
                 "}\n" +
                 "\n" +
                 "li label {\n" +
                 "    cursor: pointer;\n" +
                 "    display: block;\n" +
                 "    padding-left: 12px;\n" +
                 "}\n" +
                 "\n" +
                 "li input:checked + ol > li { display: block; margin: 0 0 0.125em;  /* 2px */}\n" +
                 "li input:checked + ol > li:last-child { margin: 0 0 0.063em; /* 1px */ }\n" +
                 "\n" +
                 "</style>\n" +
                 "\n" +
                 "<script>\n" +
                 "function openSection(id) {\n" +
                 "  var el = document.getElementById(id);\n" +
                 "  el.open = true;\n" +
                 "  el.scrollIntoView();\n" +
                 "}\n" +
                 "\n" +
                 "var curModal;\n" +
                 "\n" +
                 "function openModal(modalId, event, numModalLines) {\n" +
                 "  var modal = document.getElementById(modalId);\n" +
                 "  curModal = modal;\n" +
                 "  y = event.clientY + 20;\n" +
                 "  ySize = numModalLines * 15 + 90;\n" +
                 "  if (y + ySize > window.innerHeight) y = window.innerHeight - ySize;\n" +
                 "  if (y < 0) y = 0;\n" +
                 "  modal.style.paddingTop = y;\n" +
                 "  modal.style.display = \"block\";\n" +
                 "}\n" +
                 "\n" +
                 "function closeModal(modalId) {\n" +
                 "  var modal = document.getElementById(modalId);\n" +
                 "  modal.style.display = \"none\";\n" +
                 "}\n" +
                 "\n" +
                 "// When the user clicks anywhere outside of the modal, close it\n" +
                 "window.onclick = function(event) {\n" +
                 "    if (event.target == curModal) {\n" +
                 "       curModal.style.display = \"none\";\n" +
                 "    }\n" +
                 "}\n" +
                 "\n" +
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
                 "}\n" +
                 "\n" +
                 "var ENCODED_STRINGS = [\n" +
                 "****INSERT_ENCODED_STR_LIST_HERE***];\n" +
                 "\n" +
                 "var ENCODED_STR_PREF = \"|*/\";\n" +
                 "var ENCODED_STR_SUF = \"|\";\n" +
                 "var ENCODED_CLASS_NAME = 'c';\n" +
                 "var ENCODED_STRING_CONST = 's';\n" +
                 "\n" +
                 "function replEncStrs(elIdNum) {\n" +
                 "  var element = document.getElementById(\"sd-\" + elIdNum);\n" +
                 "  replEncodedStringsRecursively(element);\n" +
                 "}\n" +
                 "\n" +
                 "function replEncodedStringsRecursively(el) {\n" +
                 "  var children = el.children;\n" +
                 "  for (var i = 0; i < children.length; i++) {\n" +
                 "    var child = children[i];\n" +
                 "    replaceEncodedStringsInEl(child);\n" +
                 "    replEncodedStringsRecursively(child);\n" +
                 "  }\n" +
                 "}\n" +
                 "\n" +
                 // Replaces encoded string references in an element with the real text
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
                 "      prefIdx = txt.indexOf(ENCODED_STR_PREF, startIdx);\n" +
                 "      continue;\n" +
                 "    }\n" +
                 "    var numEndIdx = txt.indexOf(ENCODED_STR_SUF, nextIdx + 1);\n" +
                 "    if (numEndIdx != -1 && numEndIdx - nextIdx <= 7) {\n" +
                 "      var numStr = txt.substring(nextIdx + 1, numEndIdx);\n" +
                 "      var num = parseInt(numStr);\n" +
                 "      if (!isNaN(num) && num >= 0 && num < ENCODED_STRINGS.length) {\n" +
                 "        var str = ENCODED_STRINGS[num];\n" +
                 "        if (strType == 1) replTxt += (\"<t-c>\" + str + \"</t-c>\");\n" +
                 "        else replTxt += (\"<t-s>\" + str + \"</t-s>\");\n" +
                 "      } else {\n" +
                 "        replTxt += txt.substring(prefIdx, numEndIdx + 1);\n" +
                 "      }\n" +
                 "      startIdx = numEndIdx + 1;\n" +
                 "    } else {\n" +
                 "      startIdx = nextIdx;\n" +
                 "      replTxt += txt.substring(prefIdx, nextIdx);\n" +
                 "    }\n" +
                 "    prefIdx = txt.indexOf(ENCODED_STR_PREF, startIdx);\n" +
                 "  }\n" +
                 "\n" +
                 "  if (replTxt.length != 0) {\n" +
                 "    replTxt += txt.substring(startIdx);\n" +
                 "    el.innerHTML = replTxt;\n" +
                 "  }\n" +
                 "}\n" +
                 "</script>\n" +
                 "\n" +
                 "</head>\n" +
                 "\n" +
                 "<body>\n" +
                 "\n")
                .replace("****INSERT_ENCODED_STR_LIST_HERE***", elFormatter.getEncodedStringListAsString()));
        // Inserted after the style and script block so that it lands in front of it.
        insert(0, String.format("<html>\n<head>\n<title>%s</title>\n", "BeltaRex report for " + appName));
        // Appended at the current end, so anything printed after this call falls outside the
        // closing html tag.
        print("</div>\n\n</body>\n</html>");
    }

    public String getOutput()
    {
        return sb.toString();
    }

    public boolean isEmpty()
    {
        // True only when nothing has been printed or inserted since construction or the last
        // reset.
        return sb.length() == 0;
    }

    public void reset()
    {
        // Clears the text while keeping the builder's capacity. altRow, lastColAlignLeft and the
        // static id counters keep their values.
        sb.setLength(0);
    }

    /**
     * Returns -1 when no '*' is present.
     */
    public int lastIndexOfMarker()
    {
        String s = new String(new char[] {MARKER});
        return sb.lastIndexOf(s);
    }

    /**
     * Example: for buffer "ab*c" with ind 2 and s "XY" the result is "abXYc". A null s only
     * deletes the char at ind, and an ind outside the buffer makes deleteCharAt throw.
     */
    public void removeMarkerAndInsertString(int ind, String s)
    {
        sb.deleteCharAt(ind);
        if (s != null)
            sb.insert(ind, s);
    }

    /**
     * Adds a plain newline without an HTML break, for line structure in the generated markup only.
     */
    private void printn(String s)
    {
        sb.append(s);
        sb.append('\n');
    }
}
