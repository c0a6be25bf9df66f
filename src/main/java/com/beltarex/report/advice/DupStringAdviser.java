/*
 * Reports memory wasted by duplicate strings, grouped by the kind of object that refers to them.
 * It first notes garbage, then splits clusters held by plain fields and by collections or arrays
 * into app-rooted and JDK-rooted groups. Each group becomes a probList entry with its own fix
 * hint. If neither garbage nor any problem was reported it stops; otherwise it prints the totals,
 * the problems largest first, a mismatch note and a pointer to further reading.
 */
package com.beltarex.report.advice;

import com.beltarex.report.ElementFormatter;
import com.beltarex.report.FormattedOutputBuffer;
import com.beltarex.stats.DupStringStats;
import com.beltarex.stats.FinalObjCluster;
import com.beltarex.stats.FinalObjClusterBundle;
import com.beltarex.stats.HeapStats;
import com.beltarex.util.Flags;

import java.util.List;

public class DupStringAdviser extends Adviser {
    private final DupStringStats dupStringStats;
    private final String STR_INTERN_STR;
    private static final String ADVICE_TITLE = "What can I do to fix Duplicate Strings?";

    public DupStringAdviser(HeapStats heapStats, DupStringStats dupStringStats,
                            FinalObjClusterBundle clusters,
                            ElementFormatter formatter, long minReportedSize, Flags flags) {
        super(heapStats, clusters, formatter, minReportedSize, "strings", flags, ADVICE_TITLE,ADVICE_TITLE);
        this.dupStringStats = dupStringStats;
        // Built per instance because its formatting depends on the formatter passed in.
        STR_INTERN_STR = formatter.methodName("String.intern()");
    }

    @Override
    protected void generateAdvice() {
        var totalOvhd = dupStringStats.ovhd;
        // The boolean only decides whether the summary below is printed; any garbage text already
        // went into b.
        var reportedGarbage = checkAndReportGarbage(totalOvhd, "duplicate strings", "strings");

        List<FinalObjCluster> expDirectReferredByFields = filterDirectDataFields();
        // Checks the whole list once by its first cluster before splitting. Each half is then
        // checked by its summed overhead inside reportProblemIfExists.
        if (notEmptyAndEnoughOvhd(expDirectReferredByFields)) {
            var byAppCode = filterJdkReferers(expDirectReferredByFields, false);
            // Hints are passed as method references, so their text is built only when the problem
            // is reported.
            reportProblemIfExists(byAppCode, "Duplicate strings wasting %s are referenced directly by other objects.", this::hintsOnFixingDirectFieldRefDupStrings);

            var byJdkClasses = filterJdkReferers(expDirectReferredByFields, true);
            reportProblemIfExists(byJdkClasses, "Duplicate strings wasting %s are referenced directly by JDK classes.", this::hintsOnFixingJdkFieldRefDupStrings);
        }

        List<FinalObjCluster> collectionsAndArrays = filterCollsAndArrays();
        if (notEmptyAndEnoughOvhd(collectionsAndArrays)) {
            var byAppCode = filterJdkReferers(collectionsAndArrays, false);
            reportProblemIfExists(byAppCode, "Duplicate strings wasting %s are referenced by collections or arrays:", this::hintsOnFixingCollOrArrRefDupStrings);

            var byJdk = filterJdkReferers(collectionsAndArrays, true);
            reportProblemIfExists(byJdk, "Duplicate strings wasting %s are referenced by collections or arrays in JDK classes.", this::hintsOnJdkCollOrArrRefDupStrings);
        }

        // An early return keeps any text checkAndReportGarbage already wrote to b, so getAdvice
        // may still frame that note alone.
        if (!reportedGarbage && probList.isEmpty()) {
            return;
        }

        b.println(
                "The overhead (waste) of all " + f.numInst(dupStringStats.nStrings) + " duplicate strings is " +
                        fmtMem(totalOvhd) + "."
        );
        b.println(
                "That's how much memory you could save if all your string values were unique," +
                        LS+"i.e. all problematic strings were de-duplicated, for example using the "+STR_INTERN_STR+" call." +
                        LS
        );

        // Problems are printed only now, after the totals, in descending order of waste.
        sortAndPrintProbList();

        // Compares the same total overhead against the sum of the problems printed above.
        checkForReportedVsTotalOvhdMismatch(dupStringStats.ovhd, "duplicate strings");
        b.println(
                "For detailed information about duplicate strings in this dump, check the tables below." +
                        LS+"To learn more about fixing duplicate strings, check "+linkToArticle()
        );
    }

    /**
     * HTML text with non-breaking spaces to indent code samples; methodName formats each snippet.
     */
    private String hintsOnFixingDirectFieldRefDupStrings() {
        return "Such strings are usually easy to de-duplicate. Often all you need is insert a " +
                STR_INTERN_STR + " call in the constructor." + LS +
                "E.g. replace a line like" + LS +
                "&nbsp&nbsp" + f.methodName("this.name = name;") + LS +
                " with " + LS +
                "&nbsp&nbsp" + f.methodName("this.name = name.intern();") + LS + LS +
                "However, check whether " + f.methodName("name") + " is updated in other methods." + LS +
                "If so, you will need to add " + f.methodName("name.intern()") + " there as well.";
    }

    private String hintsOnFixingJdkFieldRefDupStrings() {
        return "Such strings may be hard to de-duplicate." + LS +
                "You may need to use reflection to intern strings managed by some JDK classes." + LS +
                "Check "+linkToArticle()+" for more information";
    }


    private String hintsOnFixingCollOrArrRefDupStrings() {
        return "These strings may or may not be easy to de-duplicate." + LS +
                "In some situations, it may be possible to replace a constructor line like"+LS+
                "&nbsp&nbsp"+f.methodName("this.strList = strList;")+LS+
                " with"+LS+
                "&nbsp&nbsp"+f.methodName("for (int i = 0; i < strList.size(); i++)"+LS+
                "&nbsp&nbsp"+"&nbsp&nbsp"+"strList.set(i, strList.get(i).intern());" +LS+
                "&nbsp&nbsp"+"this.strList = strList;")+LS+
                LS+
                "However, this may not always be enough. E.g. if strings are added to "+
                    f.methodName("strList") + " in other methods," + LS +
                "you will need to add " + STR_INTERN_STR + " there as well.";
    }

    private String hintsOnJdkCollOrArrRefDupStrings() {
        return "Such strings may be hard to de-duplicate." + LS +
                "You will need to check the code of the respective JDK classes to understand how they" + LS +
                "initialize and manage the strings in internal collections." + LS +
                "Depending on how these internals work, you may be able to pass deduplicated strings" + LS +
                "to these classes, or use reflection to deduplicate these strings in place." + LS +
                "Check "+linkToArticle()+" for more information";
    }

    private String linkToArticle() {
        return ElementFormatter.link("https://dzone.com/articles/duplicate-strings-how-to-get-rid-of-them-and-save","this article",
                true);
    }
}
