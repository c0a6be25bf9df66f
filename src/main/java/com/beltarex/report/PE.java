/*
 * Holds the explanatory HTML paragraphs that a heap-dump report shows for each kind of memory
 * problem, plus the helpers that finish them. Each paragraph is built once, at class
 * initialization, from string pieces joined with <br> line breaks, and code terms are wrapped in
 * <cd> tags. Many paragraphs end with a link sentence produced by artclLink. Nine of them (BC, OA,
 * PA, BN, DO, DPA, DOA, DL, HO) carry a single %s placeholder, which fbn, fho or fClNames fill
 * with one or two class names formatted by appendClsName. The rest are used as they stand.
 */
package com.beltarex.report;

import com.beltarex.stats.BoxedNumStats;
import com.beltarex.stats.ClassStats;
import com.beltarex.stats.HumongousObjStats;

import java.util.List;
import java.util.function.ToLongFunction;

/**
 * All members are static, so the texts and helpers are used without an instance. The constants
 * that call artclLink are not compile-time constants, so they are computed when this class is
 * initialized rather than inlined into callers.
 */
class PE {

  /**
   * Has no placeholder and no link sentence; it refers the reader to the other report sections for
   * specifics.
   */
  static final String OOM =
      "This dump was generated after the thread below threw <cd>OutOfMemoryError</cd>.<br>\n"
          + "This may be caused by one or more of the following things:<br>\n"
          + "- your heap is too small<br>\n"
          + "- your app wastes memory somewhere<br>\n"
          + "- your app has a memory leak<br>\n"
          + "- your app tries to allocate an array bigger than the JVM limit<br>\n"
          + "See other report sections for more concrete clues and solutions.";

  /**
   * Plain text with no placeholder or link, so no formatting step is needed before showing it.
   */
  static final String OH =
      "Instances of some class(es) take up a big percentage of memory.<br>\n"
          + "That can happen when the number of instances is very high, or their size<br>\n"
          + "is very large (e.g. for arrays). Depending on whether all these instances<br>\n"
          + "are really necessary or not, and also whether they are live or garbage,<br>\n"
          + "this may or may not be a problem. See other report sections for more details<br>\n"
          + "about these objects.";

  /**
   * The trailing artclLink call appends the link sentence with a closing full stop. Calling a
   * static method here is fine because it runs during static initialization, whatever the method's
   * position in the class.
   */
  static final String ML =
      "Some GC root(s) retain a large percentage of memory, and/or there are signs of a memory leak.<br>\n"
          + "When one GC root holds most of the objects, it may be by design, or it may signal that<br>\n"
          + "more objects than expected are accumulated in memory. Alternatively, when a single object,<br>\n"
          + "typically a collection or array, references a very large number of other objects, AND they<br>\n"
          + "take up a lot of memory, it may signal a memory leak. However, we cannot say for sure<br>\n"
          + "that you have a real problem here. You need to inspect carefully the object trees in the<br>\n"
          + "report section below and check whether they match your expectations.<br>\n"
          + artclLink("https://dzone.com/articles/finding-java-memory-leaks-from-a-heap-dump");

  /**
   * Like ML, this ends in artclLink's default form, so the paragraph closes with a full stop after
   * the anchor.
   */
  static final String GO =
      "A big part of memory is occupied by objects that are unreachable (garbage), but not yet cleaned up.<br>\n"
          + "If your GC pauses are always short, these objects are most likely not a problem: either they<br>\n"
          + "are very short-lived (such as temporary Strings), or the GC works well, or both.<br>\n"
          + "However, if there are long GC pauses, then some of the garbage objects may be the cause,<br>\n"
          + "especially if their life span is neither short nor really long. You may want to see how<br>\n"
          + "to allocate fewer of such objects.<br>\n"
          + "Alternatively, if the garbage objects take several times more memory than the live ones,<br>\n"
          + "and your GC pauses are short, then your heap may be unnecessarily big. Your app performance<br>\n"
          + "will not get any worse if you reduce the heap size.<br>\n"
          + "See the report section below for concrete findings.<br>\n"
          + artclLink("https://dzone.com/articles/the-most-reliable-way-to-reduce-gc-pauses-is-not-b");

  /**
   * The header sizes quoted here are fixed wording; nothing in this class measures them from the
   * dump.
   */
  static final String POO =
      "A big percentage of memory is used by per-object, internal JVM data (object headers).<br>\n"
      + "Each object in the heap has a fixed-size header, where the JVM keeps data such as<br>\n"
      + "a pointer to the object's class, lock bits, etc. In HotSpot JVM, the most common header size<br>\n"
      + "is 12 bytes for an ordinary object and 16 bytes for an array. When the heap size is over 32G,<br>\n"
      + "this becomes 16 bytes and 20 bytes respectively. In Android JVM, object headers are smaller.<br>\n"
      + "When there is a very large number of small objects in the heap, the percentage of memory<br>\n"
      + "used by their headers can become quite big. You need to check whether all these objects<br>\n"
      + "are necessary, or whether they can be combined with other objects to reduce their total number.<br>\n"
      + artclLink("https://dzone.com/articles/whats-wrong-with-small-objects-in-java");

  /**
   * No placeholder and no link; the text stands alone.
   */
  static final String FIN =
      "There are unreachable objects in this dump that override <cd>Object.finalize()</cd> method,<br>\n"
          + "but that method hasn't been called for them yet. These objects either take a lot of memory,<br>\n"
          + "or there are too many of them.<br>\n"
          + "The <cd>finalize()</cd> method is typically overwritten to close/clean up some resources associated<br>\n"
          + "with the given object before this object is GCed. If the number of such objects is small<br>\n"
          + "and their finalizers run quickly, it all works well. However, all the objects awaiting finalization<br>\n"
          + "are managed by a single queue and thread. Thus, if there are many such objects, and/or their<br>\n"
          + "finalizers take a long time, or just one finalizer hangs (e.g. because of a deadlock), the<br>\n"
          + "finalization queue builds up. In the worst case, it may use up all the memory.";

  /**
   * The escaped \" quotes put literal quote marks inside the <cd> tags, so the sample values show
   * up quoted. There is no placeholder, so the concrete duplicates are not inserted into this
   * text.
   */
  static final String DS =
      "There are multiple String instances with the same value, like <cd>\"yes\", \"yes\", \"no\", \"no\", \"no\"</cd>.<br>\n"
          +
          "String duplication often occurs when, for example, an app reads the same common word<br>\n"
          + "such as <cd>\"yes\"</cd> from the DB repeatedly, creating a new String instance every time.<br>\n"
          + "See the report section below for concrete findings and suggestions how to fix.<br>\n"
          + artclLink("https://dzone.com/articles/duplicate-strings-how-to-get-rid-of-them-and-save");

  /**
   * This is the first text with a %s. It must go through String.format with exactly one argument,
   * and any other percent sign added to the wording must be written as %%, or the format call
   * throws or misreads it.
   */
  static final String BC =
      "There are some collections, such as %s, with high overhead per element.<br>\n"
          + "Each collection needs memory for its implementation objects, which can be many.<br>\n"
          + "When a collection contains no elements (empty), all its memory is wasted completely.<br>\n"
          + "Consider creating such collections lazily. When a collection contains one or two elements,<br>\n"
          + "you may in some situations store these elements in a more economical data structure,<br>\n"
          + "such as an array, or at least make sure that you create the collection with the correct<br>\n"
          + "(small) capacity. Otherwise, the memory used by the collection itself vs its payload is<br>\n"
          + "disproportionally high. See the report section below for concrete findings and suggestions<br>\n"
          + "on how to fix.<br>\n"
          + artclLink("https://dzone.com/articles/preventing-your-java-collections-from-wasting-memo");

  /**
   * Takes one %s like BC, but has no link sentence, so it ends with its own full stop.
   */
  static final String OA =
      "There are some object arrays, such as %s, with high overhead per element.<br>\n"
          + "Each object array has a fixed-size internal, JVM-managed header, with most common<br>\n"
          +
          "size of 16 bytes in HotSpot JVM and 12 bytes in Android. Each array slot,<br>\n"
          +
          "whether it points to an object or is null, takes memory as well (4 bytes is most common).<br>\n"
          + "Thus an empty array (with all elements null) wastes all its memory. Consider creating such<br>\n"
          + "arrays lazily. When an array contains just one or two objects, you may in some situations<br>\n"
          +
          "be able to store these elements more economically, e.g. as data fields in the enclosing class,<br>\n"
          + "or at least make sure you create the array with the correct (small) size. Otherwise, the<br>\n"
          +
          "memory used by the array internals vs its payload is disproportionally high. See the report<br>\n"
          + "section below for concrete findings.";

  /**
   * Same single-placeholder pattern as OA, also without a link sentence.
   */
  static final String PA =
      "There are some primitive arrays, such as %s, with high overhead per element.<br>\n"
          + "Each primitive array has a fixed-size internal, JVM-managed header, with most common<br>\n"
          + "size of 16 bytes in HotSpot JVM and 12 bytes in Android. Each array slot takes<br>\n"
          + "memory as well. Thus an empty array (with all elements equal to 0) wastes all its memory.<br>\n"
          + "Consider creating such arrays lazily. Another common problem is underutilized buffers:<br>\n"
          + "arrays where less than a half of the capacity is ever used. See if such buffers can be<br>\n"
          + "allocated with more appropriate capacity. When an array contains just one or two elements,<br>\n"
          + "you may in some situations be able to store these elements more economically, e.g. as<br>\n"
          + "data fields in the enclosing class, or at least make sure you create the array with the<br>\n"
          + "correct (small) size. Otherwise, the memory used by the array internals vs its payload is<br>\n"
          + "disproportionally high. See the report section below for concrete findings.";

  /**
   * fbn fills this placeholder. The link sentence is appended after the %s text, so formatting
   * also passes through the link markup, which contains no percent sign.
   */
  static final String BN =
      "There are some boxed number objects, such as %s.<br>\n"
          + "Each such object represents one number, but needs extra memory to store some per-object<br>\n"
          + "internal JVM data (object header), and memory padding. Thus, for example a <cd>java.lang.Integer</cd><br>\n"
          + "object has a 4-byte <cd>int</cd> payload, but in the HotSpot JVM its total size is 16 bytes in the most<br>\n"
          + "common case. For other boxed types, waste percentage per object can be even bigger.<br>\n"
          + "Avoid using more than just a few boxed numbers in your app. See the report section below<br>\n"
          + "for concrete findings.<br>\n"
          + artclLink("https://dzone.com/articles/whats-wrong-with-java-boxed-numbers");

  /**
   * DO, DPA, DOA and DL share the same article link and the same single-%s layout.
   */
  static final String DO =
      "There are some duplicate objects, such as %s.<br>\n"
          + "That is, there are multiple instances of some class(es) with the same contents.<br>\n"
          +
          "Object duplication often occurs when, for example, an app reads the same frequently used<br>\n"
          + "piece of data from the DB repeatedly, creating a new Java object for it every time.<br>\n"
          + "See the report section below for concrete findings.<br>\n"
          + artclLink("https://dzone.com/articles/duplicate-objects-in-java-not-just-strings");

  /**
   * Same form as DO, worded for primitive arrays.
   */
  static final String DPA =
      "There are some duplicate primitive arrays, such as %s.<br>\n"
          + "That is, there are multiple arrays with the same elements in the same order.<br>\n"
          +
          "Duplication of primitive arrays often occurs when, for example, an app reads<br>\n"
          + "the same frequently used piece of data, such as an image, from the DB repeatedly,<br>\n"
          + "creating a new Java array for it every time. See the report section below for<br>\n"
          + "concrete findings.<br>\n"
          + artclLink("https://dzone.com/articles/duplicate-objects-in-java-not-just-strings");

  /**
   * Same form as DO, worded for arrays of objects.
   */
  static final String DOA =
      "There are some duplicate arrays of objects, such as %s.<br>\n"
          + "That is, there are multiple arrays with the same elements in the same order.<br>\n"
          + "Duplication of arrays may occur when, for example, an app repeatedly reads<br>\n"
          + "or generates the same data block, such as search results, creating a new Java array<br>\n"
          + "for it every time. See the report section below for concrete findings.<br>\n"
          + artclLink("https://dzone.com/articles/duplicate-objects-in-java-not-just-strings");

  /**
   * Same form as DO, worded for array-backed lists.
   */
  static final String DL =
      "There are some duplicate array-backed lists of objects, such as %s.<br>\n"
          + "That is, there are multiple lists with the same elements in the same order.<br>\n"
          + "Duplication of lists may occur when, for example, an app repeatedly reads<br>\n"
          + "or generates the same data block, such as search results, creating a new list<br>\n"
          + "for it every time. See the report section below for concrete findings.<br>\n"
          + artclLink("https://dzone.com/articles/duplicate-objects-in-java-not-just-strings");

  /**
   * No placeholder and no link; the concrete maps are left to the report section.
   */
  static final String WHM =
      "There are <cd>WeakHashMap</cd>s where value objects have hard references to the key objects.<br>\n"
          + "A <cd>WeakHashMap</cd> with such contents is a mistake, since such key-value pairs can never<br>\n"
          + "be removed from the map by the GC, even when there are no references to the respective keys<br>\n"
          + "from anywhere else. In other words, such a <cd>WeakHashMap</cd> is, in effect, no different<br>\n"
          + "than an ordinary <cd>HashMap</cd>, but takes much more space. See the report section below<br>\n"
          + "for concrete findings.";

  /**
   * Ends with the default link sentence and its full stop.
   */
  static final String DBB =
      "A considerable off-heap memory is allocated and retained by <cd>java.nio.DirectByteBuffer</cd><br>\n"
          + "objects in this app. Depending on whether all these buffers are really necessary or not,<br>\n"
          + "and also whether they are live or garbage, this may or may not be a problem. Note that<br>\n"
          + "a garbage (unreachable) <cd>DirectByteBuffer</cd> Java object still retains off-heap memory.<br>\n"
          + "That memory area is released only when the GC gets to this Java object and wipes it out.<br>\n"
          + "Sometimes that takes a lot of time. See the report section below for concrete findings.<br>\n"
          + artclLink("https://dzone.com/articles/troubleshooting-problems-with-native-off-heap-memo");

  /**
   * fho fills this placeholder. artclLink is called with false so that no full stop follows the
   * anchor, because the sentence continues: it reads "see <a ...>this article</a>, \"Humongous
   * Objects\" section."
   */
  static final String HO =
      "There are some objects bigger than 1MB, such as %s.<br>\n"
          + "Big objects are generally more expensive for the JVM to handle.<br>\n"
          +
          "This is especially true for the G1 GC, where any object bigger than half a GC region size<br>\n"
          +
          "is considered a <i>humongous object</i>. Such objects are allocated directly in the<br>\n"
          +
          "Old Generation into special \"humongous regions\", that are contiguous sets of ordinary regions.<br>\n"
          +
          "A humongous allocation often requires extra work from the GC. Collecting humongous objects is<br>\n"
          +
          "also more expensive than collecting normal objects. Thus if you see any potentially humongous<br>\n"
          + "objects reported for your heap dump, you may want to check your actual GC region size, and<br>\n"
          +
          "then check your GC log for any records of Humongous object allocations. Normally, G1 region<br>\n"
          +
          "size is 2MB for heap < 4G, 4MB for heap < 8G, 8MB for heap < 16GB and so on. If there are<br>\n"
          + "many humongous objects, you may need to consider reducing their size, increasing region size,<br>\n"
          + "increasing heap size, or all of the above.<br>\n"
          + artclLink("https://www.oracle.com/technical-resources/articles/java/g1gc.html", false)
          + ", \"Humongous Objects\" section."
          ;

  /**
   * The artclLink argument is wrapped onto its own line only for length; the result is the usual
   * link sentence with a full stop.
   */
  static final String HC =
      "The heap of the JVM that generated this dump was likely misconfigured, that is, made<br>\n"
          + "unnecessarily large. With heaps smaller than 32GB, the HotSpot JVM implements an optimization<br>\n"
          +
          "that allows it to use narrow (4-byte) pointers for references between objects on the heap.<br>\n"
          +
          "However, when you start a JVM with <cd>-Xmx</cd> above 32GB, this optimization no longer works,<br>\n"
          +
          "and pointers become wide (8-byte). As a result, if a set of objects takes <cd>N</cd> bytes<br>\n"
          + "on the heap smaller than 32GB, an exactly the same set of objects would require <cd>~1.5*N</cd><br>\n"
          + "bytes on the heap bigger than 32GB. In many situations you can/should adjust <cd>-Xmx</cd> to the value<br>\n"
          + "below 32GB, to reduce its memory footprint and GC pauses. See the report section below for<br>\n"
          + "concrete findings.<br>\n"
          + artclLink(
              "https://blog.codecentric.de/en/2014/02/35gb-heap-less-32gb-java-jvm-memory-oddities/");

  /**
   * Alternative to HC for a dump from a JVM that always uses wide pointers. It has no placeholder
   * and no link.
   */
  static final String HC_ZING =
      "This dump was generated by the Zing JVM.<br>\n"
          + "This JVM always uses wide (8-byte) pointers (references between objects on the heap),<br>\n"
          + "whereas the HotSpot JVM implements an optimization that allows it to use narrow (4-byte)<br>\n"
          + "pointers when the max heap size (<cd>-Xmx</cd>) is smaller than 32G. Thus, if a set of objects<br>\n"
          + "takes <cd>N</cd> bytes in the HotSpot JVM with heap smaller than 32GB, an exactly the same<br>\n"
          + "set of objects would require <cd>~1.5*N</cd> bytes in Zing JVM heap. Therefore if you don't have<br>\n"
          + "a compelling reason, such as much shorter GC pauses, to run your app on Zing JVM, you<br>\n"
          + "may be able to save memory by switching to the HotSpot JVM. See the report section below<br>\n"
          + "for concrete findings.";

  /**
   * No placeholder and no link.
   */
  static final String LRC =
      "There are some very long reference chains in memory, that is, objects pointing<br>\n"
          + "to each other as in linked lists. Such chains may slow down the app and/or the GC,<br>\n"
          + "and are generally not the most economic way to store data. See the report section<br>\n"
          + "below for concrete findings.";

  /**
   * No placeholder and no link; it refers the reader to the thread stacks section.
   */
  static final String MT =
      "There is a high number of threads. This is generally not optimal, since, for one thing,<br>\n"
          +
          "when the number of threads is much bigger than the number of CPU cores, frequent context<br>\n"
          + "switching between threads wastes time. Each thread stack also takes memory. You may want to<br>\n"
          + "check the thread stacks in the section below and see whether all these threads are doing<br>\n"
          + "something useful and whether you really need all of them.";

  /**
   * Takes the first two entries of boxedNumByType, in list order, whose ovhd is positive, and
   * inserts their names into BN. Which types are named depends on the order the list arrives in.
   * With no positive entry, BN is formatted with an empty string.
   */
  static String fbn(BoxedNumStats boxedNumStats) {
    return selectFirstFewNames(BN, boxedNumStats.boxedNumByType, cls -> cls.ovhd);
  }

  /**
   * Same selection as fbn, but it counts entries by totalHumInstSize and fills HO.
   */
  static String fho(HumongousObjStats humongousObjStats) {
    return selectFirstFewNames(HO, humongousObjStats.humObjsByType, cls -> cls.totalHumInstSize);
  }

  // Fills in the first class name and, if it still fits, the next different one
  static String fClNames(String textFmt, List<String> sortedClsNames) {
    // A null list returns an empty string rather than formatted text. An empty list instead
    // returns textFmt with %s replaced by nothing.
    if (sortedClsNames == null) return "";
    // 60 is only the initial capacity; the builder grows if the names are longer.
    StringBuilder buf = new StringBuilder(60);
    // A null prevClsName marks that no name has been appended yet. After the first pass it always
    // holds the last name looked at.
    String prevClsName = null;
    for (String clsName : sortedClsNames) {
      // The first name is always appended, however long it is. If the tagged buffer is already
      // over 40 characters, the loop stops and only that one name is used.
      if (prevClsName == null) {
        appendClsName(buf, clsName);
        if (buf.length() > 40) break;
      } else if (clsName.equals(prevClsName)) {
        // skip dup
      } else {
        // The 50-character limit adds the raw new name to the current buffer length (tags
        // included), without the 14 characters of " and " and the new <cd></cd> pair. Example:
        // java.util.HashMap, java.util.HashMap, java.util.ArrayList gives a 26-character buffer,
        // skips the duplicate, then checks 26 + 19 = 45, which is not over 50. The result is
        // "<cd>java.util.HashMap</cd> and <cd>java.util.ArrayList</cd>".
        if (buf.length() + clsName.length() > 50) break;
        buf.append(" and ");
        appendClsName(buf, clsName);
        // Stops right after the second distinct name, so at most two names are ever inserted.
        break;
      }
      // Reached only for the first name and for skipped duplicates. Because each name is compared
      // only with the one just before it, a duplicate is skipped only when equal names are
      // adjacent in the list.
      prevClsName = clsName;
    }
    // The class names are passed as a format argument, so a percent sign inside a name is not read
    // as a format specifier.
    return String.format(textFmt, buf.toString());
  }

  private static void appendClsName(StringBuilder buf, String clsName) {
    // Both helpers use this, so names look the same in every placeholder, as <cd>name</cd>.
    buf.append(String.format("<cd>%s</cd>", clsName));
  }

  private static String artclLink(String url) {
    // Default form: the link sentence ends with a full stop.
    return artclLink(url, true);
  }

  private static String artclLink(String url, boolean useFullStop) {
    // The anchor text is always "this article" and opens in a new window via target _blank.
    // useFullStop only controls the trailing period, so callers can append more words, as HO does.
    return "For general discussion of this problem, see "
        +
        String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url, "this article")
        + (useFullStop ? "." : "");
  }

  /**
   * Unlike fClNames, this has no length limit and no duplicate check. It takes the first two
   * entries whose getBytes value is positive and uses each entry's humanFriendlyName.
   */
  private static String selectFirstFewNames(String textFmt, List<ClassStats> clsList, ToLongFunction<ClassStats> getBytes) {
    // Initial capacity only; two long names simply make the builder grow.
    StringBuilder buf = new StringBuilder(50);
    int nEntries = 0;
    // clsList must not be null: a for-each over null throws NullPointerException, whereas fClNames
    // checks for null.
    for (ClassStats cls : clsList) {
      // Entries with zero or negative bytes are skipped and do not count toward the two names.
      // Example: values 0, 500, 300, 200 name the second and third entries, and the loop stops at
      // the fourth.
      if (getBytes.applyAsLong(cls) <= 0) continue;
      ++nEntries;
      if (nEntries == 1) {
        appendClsName(buf, cls.clazz.humanFriendlyName);
      } else if (nEntries == 2) {
        buf.append(" and ");
        appendClsName(buf, cls.clazz.humanFriendlyName);
      } else {
        // The third positive entry ends the loop, so the rest of the list is never scanned.
        break;
      }
    }
    // If no entry had positive bytes, the buffer is empty and %s becomes an empty string.
    return String.format(textFmt, buf.toString());
  }
}
