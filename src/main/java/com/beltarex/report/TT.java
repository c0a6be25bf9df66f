/*
 * Plain-text tooltip strings for the report's tables, one constant per header, list or column,
 * grouped by a prefix per report section. In the groups that have both, the one-digit constants
 * describe dump-wide totals, and the two-digit ones describe a single row (a given string, type,
 * value or problem), as their wording shows. Every constant is a concatenation of literals, so it
 * is a compile-time constant that Java inlines into any class that reads it; changing one needs
 * those classes recompiled.
 */
package com.beltarex.report;

/**
 * Tooltip texts for report table headers and columns. Quotes inside them are written as &quot; so
 * that they can be embedded in HTML attributes.
 */
class TT {

  /**
   * The MC texts all describe per-class columns; none of them uses &quot; entities.
   */
  static final String MC_1 =
      "How many instances of the given class there are in this dump.";

  static final String MC_2 =
      "How much memory is used by all instances of the given class.";

  /**
   * Compares implementation-inclusive size with shallow size: for a String it adds the backing
   * char[], and for a HashMap its internal HashMap$Node objects.
   */
  static final String MC_3 =
      "Implementation-inclusive size. This is bigger than shallow size for collections, Strings and a few other classes. It includes the size of implementation, for example memory used by internal HashMap$Node objects in HashMap, "
          + "internal char[] array in String, etc.";

  /**
   * Describes the transitive (retained-style) total, as opposed to MC_2's own-instance size.
   */
  static final String MC_4 =
      "How much memory is used by instances of the given class, plus all other objects that those instances reference, transitively.";

  /**
   * The sample values are written as &quot; entities. Four objects a, b, c, a count as 4.
   */
  static final String DS_1 =
      "Total number of String objects in this dump. E.g. 4 for objects &quot;a&quot;, &quot;b&quot;, &quot;c&quot;, &quot;a&quot;.";

  /**
   * The same sample as DS_1 gives 3 unique values, because the second a repeats the first.
   */
  static final String DS_2 =
      "Number of unique string values in this dump. E.g. 3 for objects &quot;a&quot;, &quot;b&quot;, &quot;c&quot;, &quot;a&quot;.";

  /**
   * Uses a different sample: a, b, c, a, b gives 2, since only a and b repeat. The underscores
   * around "more than one copy" are literal characters in the text.
   */
  static final String DS_3 =
      "Number of unique strings with _more than one copy_ in this dump. E.g. 2 for objects &quot;a&quot;, &quot;b&quot;, &quot;c&quot;, &quot;a&quot;, &quot;b&quot; (only values &quot;a&quot; and &quot;b&quot; have multiple copies)";

  /**
   * Dump-wide total; DS_11 gives the same measure for a single string.
   */
  static final String DS_4 =
      "How much memory you will save if you get rid of all string duplicates, i.e. if each unique string has only one copy.";

  static final String DS_11 =
      "How much memory you will save if you get rid of all copies of the given string except one.";

  /**
   * This can be smaller than the DS_13 count when several String objects share one char[].
   */
  static final String DS_12 =
      "Number of char[] arrays backing the copies of the given string. Usually the same as the number of String objects, "
          + "but can be smaller if several String objects are backed by a single char[] array.";

  static final String DS_13 =
      "How many separate String objects (duplicate copies) exist for the given string value";

  static final String BC_1 =
      "Total number of collection objects in this dump. Only collections recognized by BeltaRex, such as HashMap, ArrayList etc, are considered.";

  static final String BC_2 =
      "How many of the collections have problems. For example, empty, contain only one element, etc.";

  /**
   * Dump-wide saving; BC_11 is the same measure for one type and problem.
   */
  static final String BC_3 =
      "How much memory you would save if you fixed problems with all bad collections.";

  static final String BC_L1 =
      "How many collections of specific type (e.g. HashMap) with a specific problem (e.g. empty) are present in this dump, and how "
          + "much waste each such combination causes.";

  static final String BC_11 =
      "How much memory you will save if you fixed the given problem for the given collection type";

  /**
   * The thresholds in this text (2..4 elements, more than 25% nulls) are wording only; nothing
   * here enforces them.
   */
  static final String BC_12 =
      "Problem types: empty: no elements; "
          + "1-elem: has only one element; "
          + "small: has 2..4 elements; "
          + "sparse: capacity much bigger than size; "
          + "many nulls: list with >25% null elements.";

  /**
   * The sample line implies the total: 10 collections at 50% means 10 / 0.5 = 20 HashMaps. The
   * sample is quoted with single quotes, not &quot;.
   */
  static final String BC_13 =
      "The number of collections of the given type with the given problem. A line like '10/50% HashMap' "
          + "means 10 HashMaps have the given problem out of the total of 20 HashMaps in this dump.";

  static final String BO_1 =
      "Total number of object arrays, such as String[] or File[], in this dump";

  static final String BO_2 =
      "How many of the object arrays have problems. For example, length 0 or 1, all or most elements equal to null, etc.";

  static final String BO_3 =
      "How much memory you would save if you fixed problems with all bad object arrays.";

  static final String BO_L1 =
      "How many arrays of specific type (e.g. Object[]) with a specific problem (e.g. length 0) are present in this dump, "
          + "and how much waste each combination causes.";

  static final String BO_11 =
      "How much memory you will save if you fix the given problem for the given array type.";

  /**
   * Lists the object-array problem labels; "empty" here means all elements are null, unlike
   * "0-length".
   */
  static final String BO_12 =
      "empty: only null elements; "
          + "0-length: has length 0; "
          + "1-length: has length 1; "
          + "1-elem: has only one non-null element; "
          + "sparse: contains too many nulls";

  /**
   * Same 10/50% reading as BC_13, applied to String[] arrays.
   */
  static final String BO_13 =
      "The number of arrays of the given type with the given problem. A line like '10/50% String[]' "
          + "means 10 String[] arrays have the given problem out of the total of 20 String[] arrays in this dump.";

  static final String BP_1 =
      "Total number of primitive arrays, such as int[], double[] or char[], in this dump.";

  static final String BP_2 =
      "How many of the primitive arrays have problems, e.g. length 0 or 1, all elements equal to 0, etc.";

  static final String BP_3 =
      "How much memory you would save if you fixed problems with all bad primitive arrays.";

  static final String BP_L1 =
      "How many arrays of specific type (e.g. int[]) with a specific problem (e.g. length 1) are present in this dump, "
          + "and how much waste each combination causes.";

  static final String BP_11 =
      "How much memory you will save if you fix the given problem for the given array type.";

  /**
   * Primitive-array labels. "empty" here means all zeroes, and two labels (trail-0s, hi-bits-0s)
   * are introduced with " - " rather than ": ".
   */
  static final String BP_12 =
      "empty: contains only zeroes; "
          + "0-length: has length 0; "
          + "1-length: has length 1; "
          + "trail-0s - 25% or more last elements are zeroes; "
          + "sparse: too many zeroes; "
          + "hi-bits-0s - too many elements don't utilize their high bits.";

  /**
   * Same 10/50% reading as BC_13, for long[] arrays.
   */
  static final String BP_13 =
      "The number of arrays of the given type with the given problem. A line like '10/50% long[]' means "
          + "10 long[] arrays have the given problem out of the total of 20 long[] arrays in this dump.";

  static final String BN_1 =
      "How many boxed number objects, e.g. java.lang.Integer, java.lang.Double etc., are present in this dump.";

  /**
   * Dump-wide saving; BN_11 is the per-type version.
   */
  static final String BN_2 =
      "How much memory you would save if you replace each boxed number object with the respective primitive value.";

  static final String BN_11 =
      "How much memory you will save if you get rid of all boxed numbers of the given type, replacing them with the respective primitive values.";

  static final String BN_12 =
      "How much memory all the objects of the given boxed type take.";

  static final String BN_13 =
      "Number of objects of the given boxed type.";

  /**
   * Counts instances across all classes that have duplicates, not only the duplicated ones.
   */
  static final String DO_1 =
      "If instances of class A and B have duplicates, this is the _total_ number of instances of A and B.";

  /**
   * Five objects a, b, c, a, b give 3 unique objects. DO_13 repeats this example for a single
   * type.
   */
  static final String DO_2 =
      "Number of unique objects of the given type(s). For example, when there are 5 objects with values "
          + "a, b, c, a, b, there are 3 unique objects (a, b, c).";

  /**
   * a, b, c, d, a, b gives 2, since only a and b have copies.
   */
  static final String DO_3 =
      "Number of unique objects with _more than one copy_ in this dump. E.g. 2 for objects a, b, c, d, a, b (only a and b have multiple copies).";

  static final String DO_4 =
      "How much memory you will save if you get rid of all the duplicates, i.e. if each unique object has only one copy.";

  static final String DO_11 =
      "How much memory you will save if you get rid of all duplicates of the given object type.";

  static final String DO_12 =
      "Total number of objects of the given type.";

  static final String DO_13 =
      "Number of unique objects of the given type. For example, when there are 5 objects with values "
          + "a, b, c, a, b, there are 3 unique objects (a, b, c).";

  /**
   * The DO_2x texts work at the level of one value, below DO_1x's one type.
   */
  static final String DO_21 =
      "How much memory you will save if you get rid of all duplicates of the object with the given value.";

  static final String DO_22 =
      "The number of objects with the given value in this dump.";

  /**
   * Counts all primitive arrays in the dump, not only the duplicated ones.
   */
  static final String DP_1 =
      "The number of _all_ primitve arrays (byte[], int[], double[] etc.) in this dump.";

  /**
   * Array counterpart of DO_1: the total number of arrays across all array types that have
   * duplicates.
   */
  static final String DA_1 =
      "If arrays of type A[] and B[] have duplicates, this is the _total_ number of A[] and B[] arrays.";

  /**
   * The 1MB threshold in the HO tooltips matches the wording of the humongous-object paragraph.
   */
  static final String HO_1 =
      "How many potentially humongous objects (those bigger than 1MB) are present in this dump.";

  static final String HO_2 =
      "How much memory is used by all potentially humongous (bigger than 1MB) objects.";

  static final String HO_11 =
      "How much memory all the potentially humongous objects of the given type take.";

  static final String HO_12 =
      "Number of potentially humongous objects of the given type.";

  /**
   * The MLK texts explain why a chain was flagged: MLK_1 for one object holding many, MLK_2 for
   * lambda instances, and MLK_3 for nested Builder instances reachable from a static root.
   */
  static final String MLK_1 =
      "This is a potential memory leak, because one or a few objects hold many more objects, and they take considerable amount of memory.";

  static final String MLK_2 =
      "This is a potential memory leak, because instances of lambda inner class, generated from lambda expressions and expected to be very short-lived, are reachable from a static GC root and hold a considerable amount of memory.";

  static final String MLK_3 =
      "This is a potential memory leak, because instances of a nested Builder class, which are expected to be temporary and short-lived, are reachable from a static GC root and hold a considerable amount of memory.";
}
