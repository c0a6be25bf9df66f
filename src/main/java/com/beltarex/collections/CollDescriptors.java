/*
 * Builds a registry that maps collection class names found in a heap dump to descriptor factories,
 * then uses it to create a CID for an object. The constructor registers every factory once. Each
 * add method first looks up its collection class, and usually its entry or node class, in the
 * heap, and skips registration when any required class is absent. addFactory records each success
 * by exact class name and also swaps that class's statistics for a COLL container. Lookups then
 * match either the object's exact class or the nearest superclass that has a factory.
 */
package com.beltarex.collections;

import com.beltarex.dump.objects.Heap;
import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JObject;
import com.beltarex.dump.objects.JThing;
import com.beltarex.stats.ClassStats;

import java.util.HashMap;

public class CollDescriptors {

  /**
   * Source of every class lookup; it is only read here, except for the stats and wrap flags that
   * registration sets on classes.
   */
  private final Heap heap;
  /**
   * Keyed by fully qualified class name; a later registration under the same name replaces the
   * earlier one.
   */
  private final HashMap<String, CID.Factory> classNameToDescFactory = new HashMap<>();

  /**
   * All factories are built eagerly here, so only collection classes present in this heap ever get
   * a descriptor.
   */
  public CollDescriptors(Heap heap) {
    this.heap = heap;
    initFactories();
  }

  /**
   * Returns a collection instance descriptor for the given object if a factory is registered for the exact name of
   * its class, or null otherwise.
   */
  public CID getCollInstanceDesc(JObject obj, JThing[] refs) {
    // This is an exact-name match only, so a user subclass of a registered collection yields null
    // here.
    CID.Factory factory = classNameToDescFactory.get(obj.getClazz().name);
    return (factory != null ? factory.newCID(obj, refs) : null);
  }

  /**
   * Walks the superclass chain of the object's class in search of a descriptor factory, so that subclasses of
   * known collection classes are handled too.
   */
  public CID getCollInstanceDescAllowingSubclass(JObject obj, JThing[] refs) {
    // For example, for a class MyList extending java.util.ArrayList, the first lookup misses, c
    // moves to ArrayList, and the ArrayList factory builds the CID from the subclass object's own
    // refs.
    JClass c = obj.getClazz();
    CID.Factory factory = classNameToDescFactory.get(c.name);
    while (factory == null) {
      c = c.superclass;
      // The chain has run out of superclasses without a registered name, so the object is not
      // treated as a collection.
      if (c == null) {
        return null;
      }
      factory = classNameToDescFactory.get(c.name);
    }
    return factory.newCID(obj, refs);
  }

  /**
   * Pipe-separated strings list alternative names for classes or fields. Each add method returns
   * null when its classes are missing or broken, so one absent collection never blocks the others.
   */
  private void initFactories() {
    addArrayBasedNoEntryListFactory("java.util.ArrayList", "size", "elementData|array", 10);
    addArrayBasedNoEntryListFactory("java.util.Vector", "elementCount", "elementData", 10);
    addArrayBasedNoEntryListFactory("java.util.Stack", "elementCount", "elementData", 10);
    addArrayBasedEntryMapFactory("java.util.HashMap", "size", "table", 16, "java.util.HashMap$Entry|java.util.HashMap$Node|java.util.HashMap$HashMapEntry", "next");
    addArrayBasedEntryMapFactory("java.util.Hashtable", "count|size", "table", 1, "java.util.Hashtable$Entry|java.util.Hashtable$HashtableEntry", "next");
    addArrayBasedEntryMapFactory("java.lang.System$PropertiesWithNonOverrideableDefaults", "count|size", "table", 1, "java.util.Hashtable$Entry|java.util.Hashtable$HashtableEntry", "next");
    addArrayBasedEntryMapFactory("java.lang.ThreadLocal$ThreadLocalMap", "size", "table", 16, "java.lang.ThreadLocal$ThreadLocalMap$Entry", null);
    addJULinkedHashMapFactory();
    addConcurrentHashMapFactory();
    addJUPropertiesFactory();
    addSetWrappingMapFactory("java.util.HashSet", "map|backingMap", "java.util.HashMap");
    addSetWrappingMapFactory("java.util.LinkedHashSet", "map|backingMap", "java.util.LinkedHashMap");
    addJavaUtilLinkedListFactory();
    addJavaUtilLinkedBlockingQueueFactory();
    addJavaUtilLinkedBlockingDequeFactory();
    // The TreeMap sub-map wrappers are registered only when TreeMap itself got a factory.
    CID.Factory treeMapFactory = addJavaUtilTreeMapFactory();
    if (treeMapFactory != null) {
      addMapWrappingMapFactory("java.util.TreeMap$AscendingSubMap", "m", "java.util.TreeMap");
      addMapWrappingMapFactory("java.util.TreeMap$DescendingSubMap", "m", "java.util.TreeMap");
    }
    addSetWrappingMapFactory("java.util.TreeSet", "m|backingMap", "java.util.TreeMap");
    addJavaUtilWeakHashMapFactory();
    addConcurrentSkipListMapFactory();
    addArrayBasedNoEntryMapFactory("java.util.IdentityHashMap", "size", "table|elementData", 32);
    //  scala
    addArrayBasedNoEntryListFactory("scala.collection.mutable.ArrayBuffer", "size0|scala$collection$mutable$ResizableArray$$size1", "array", 16);
    addArrayBasedEntryMapFactory("scala.collection.mutable.HashMap", "tableSize", "table", 16, "scala.collection.mutable.DefaultEntry", "next");
    // The ListMap and ListSet factories are passed on to the hash-trie factories, and they may be
    // null there when those classes are absent.
    CID.Factory scalaListMapFactory = addScalaListMapFactory();
    addScalaHashTrieMapFactory(scalaListMapFactory);
    CID.Factory scalaListSetFactory = addScalaListSetFactory();
    addScalaHashTrieSetFactory(scalaListSetFactory);
    addScalaColonColonListFactory();
    addLinkedListFactory("scala.collection.mutable.ListBuffer", "len", "scala$collection$mutable$ListBuffer$$start|first", "scala.collection.immutable.$colon$colon",
        "scala$collection$immutable$$colon$colon$$hd|head", "tl|next", "scala.collection.immutable.Nil$");
    //  guava
    addGoogImmutableMapFactory();
  }

  /**
   * The length and array field names are passed as-is to the factory, and its constructor throws
   * NoSuchFieldException if the class layout does not match.
   */
  private CID.Factory addArrayBasedNoEntryListFactory(String collClassName, String lengthFieldNames,
                                                      String arrayFieldNames, int defaultCapacity) {
    JClass collClass = heap.getClassForName(collClassName);
    if (collClass == null) {
      return null;
    }
    try {
      return addFactory(new ArrayBasedNoEntryListCIDFactory(collClass, lengthFieldNames, arrayFieldNames, defaultCapacity));
    } catch (JClass.NoSuchFieldException e) {
      reportBrokenCollCls(collClassName, e.getMessage());
      return null;
    }
  }

  /**
   * Every map built here reads keys from "key" or "referent" and values from "value";
   * nextFieldNames may be null, as for ThreadLocalMap, whose entries are not chained.
   */
  private CID.Factory addArrayBasedEntryMapFactory(String collClassName, String lengthFieldNames,
                                                   String arrayFieldNames, int defaultCapacity,
                                                   String entryClsNames, String nextFieldNames) {
    ClAndE mapClassAndEntryClass = getTopAndEntryClazz(collClassName, entryClsNames);
    if (mapClassAndEntryClass == null) {
      return null;
    }
    try {
      return addFactory(new ArrayBasedEntryMapCIDFactory(mapClassAndEntryClass.collClass, lengthFieldNames, arrayFieldNames, defaultCapacity, mapClassAndEntryClass.entryClass, nextFieldNames, "key|referent", "value"));
    } catch (JClass.NoSuchFieldException e) {
      reportBrokenCollCls(collClassName, e.getMessage());
      return null;
    }
  }

  /**
   * Differs from the entry map variant in that no entry class is looked up, so only the collection
   * class must be present.
   */
  private CID.Factory addArrayBasedNoEntryMapFactory(String collClassName, String lengthFieldNames,
                                                     String arrayFieldNames, int defaultCapacity) {
    JClass collClass = heap.getClassForName(collClassName);
    if (collClass == null) {
      return null;
    }
    try {
      return addFactory(new ArrayBasedNoEntryMapCIDFactory(collClass, lengthFieldNames, arrayFieldNames, defaultCapacity));
    } catch (JClass.NoSuchFieldException e) {
      reportBrokenCollCls(collClassName, e.getMessage());
      return null;
    }
  }

  /**
   * The entry class is the first of the three candidate names found in the heap.
   */
  private CID.Factory addJULinkedHashMapFactory() {
    ClAndE mapClassAndEntryClass = getTopAndEntryClazz("java.util.LinkedHashMap", "java.util.LinkedHashMap$Entry|java.util.LinkedHashMap$LinkedHashMapEntry|java.util.LinkedHashMap$LinkedEntry");
    if (mapClassAndEntryClass == null) {
      return null;
    }
    try {
      return addFactory(new JULinkedHashMapCIDFactory(mapClassAndEntryClass.collClass, mapClassAndEntryClass.entryClass));
    } catch (JClass.NoSuchFieldException e) {
      reportBrokenCollCls("java.util.LinkedHashMap", e.getMessage());
      return null;
    }
  }

  private CID.Factory addJUPropertiesFactory() {
    JClass jClass = heap.getClassForName("java.util.Properties");
    if (jClass == null) {
      return null;
    }
    // An absent "map" field maps to -1, which selects the Hashtable-style table layout; a present
    // one registers Properties as a wrapper of a ConcurrentHashMap.
    int mapFieldIdx = jClass.getLastDefinedFieldIdxForNameAsOption("map").orElse(
            -1);
    try {
      return mapFieldIdx == -1
          ? addArrayBasedEntryMapFactory("java.util.Properties", "count|size", "table", 1, "java.util.Hashtable$Entry|java.util.Hashtable$HashtableEntry", "next")
          : addMapWrappingMapFactory("java.util.Properties", "map", "java.util.concurrent.ConcurrentHashMap");
    } catch (JClass.NoSuchFieldException e) {
      reportBrokenCollCls("java.util.Properties", e.getMessage());
      return null;
    }
  }

  /**
   * The presence of the ConcurrentHashMap$Node class picks the layout: node-based when found,
   * segment-based otherwise.
   */
  private CID.Factory addConcurrentHashMapFactory() {
    CID.Factory ret;
    JClass jdk8NodeClass = heap.getClassForName("java.util.concurrent.ConcurrentHashMap$Node");
    if (jdk8NodeClass != null) {
      ClAndE mapClassAndEntryClass = getTopAndEntryClazz("java.util.concurrent.ConcurrentHashMap", "java.util.concurrent.ConcurrentHashMap$Node");
      if (mapClassAndEntryClass == null) {
        return null;
      }
      // These four helper classes are looked up but not required, so any of them may be null when
      // passed to the factory.
      JClass forwardingNode = heap.getClassForName("java.util.concurrent.ConcurrentHashMap$ForwardingNode");
      JClass treeNodeClass = heap.getClassForName("java.util.concurrent.ConcurrentHashMap$TreeNode");
      JClass treeBinClass = heap.getClassForName("java.util.concurrent.ConcurrentHashMap$TreeBin");
      JClass counterCellClass = heap.getClassForName("java.util.concurrent.ConcurrentHashMap$CounterCell");
      try {
        ret = addFactory(new ConcurrentHashMapJdk8CIDFactory(mapClassAndEntryClass.collClass, mapClassAndEntryClass.entryClass, forwardingNode, treeNodeClass, treeBinClass, counterCellClass));
      } catch (JClass.NoSuchFieldException e) {
        reportBrokenCollCls("java.util.concurrent.ConcurrentHashMap", e.getMessage());
        return null;
      }
    } else {
      // In the segment layout, Segment stands as the "entry" class for the top-level table, and
      // HashEntry is the per-segment entry.
      ClAndE mapClassAndEntryClass = getTopAndEntryClazz("java.util.concurrent.ConcurrentHashMap", "java.util.concurrent.ConcurrentHashMap$Segment");
      if (mapClassAndEntryClass == null) {
        return null;
      }
      JClass entryClass = heap.getClassForName("java.util.concurrent.ConcurrentHashMap$HashEntry");
      if (entryClass == null) {
        // In this branch jdk8NodeClass is always null, so a missing HashEntry always returns
        // null.
        if (jdk8NodeClass == null) {
          return null;
        } else {
          entryClass = jdk8NodeClass;
        }
      }
      try {
        ret = addFactory(new ConcurrentHashMapCIDFactory(mapClassAndEntryClass.collClass, mapClassAndEntryClass.entryClass, entryClass));
      } catch (JClass.NoSuchFieldException e) {
        reportBrokenCollCls("java.util.concurrent.ConcurrentHashMap", e.getMessage());
        return null;
      }
    }
    return ret;
  }

  private CID.Factory addJavaUtilLinkedListFactory() {
    return addLinkedListFactory("java.util.LinkedList", "size", "first|header|voidLink",
        "java.util.LinkedList$Node|java.util.LinkedList$Entry|java.util.LinkedList$Link", "item|element|data", "next", null);
  }

  private CID.Factory addJavaUtilLinkedBlockingQueueFactory() {
    // Requires the Node class as well as the AtomicInteger class, and skips registration if either
    // is missing.
    ClAndE mapClassAndEntryClass = getTopAndEntryClazz("java.util.concurrent.LinkedBlockingQueue", "java.util.concurrent.LinkedBlockingQueue$Node");
    if (mapClassAndEntryClass == null) {
      return null;
    }
    JClass atomicIntClass = heap.getClassForName("java.util.concurrent.atomic.AtomicInteger");
    if (atomicIntClass == null) {
      return null;
    }
    try {
      return addFactory(new LinkedBlockingQueueCIDFactory(mapClassAndEntryClass.collClass, mapClassAndEntryClass.entryClass, atomicIntClass));
    } catch (JClass.NoSuchFieldException e) {
      reportBrokenCollCls("java.util.concurrent.LinkedBlockingQueue", e.getMessage());
      return null;
    }
  }

  private CID.Factory addJavaUtilLinkedBlockingDequeFactory() {
    return addLinkedListFactory("java.util.concurrent.LinkedBlockingDeque", "count", "first",
        "java.util.concurrent.LinkedBlockingDeque$Node", "item", "next", null);
  }

  private CID.Factory addJavaUtilTreeMapFactory() {
    ClAndE mapClassAndEntryClass = getTopAndEntryClazz("java.util.TreeMap", "java.util.TreeMap$Entry|java.util.TreeMap$TreeMapEntry|java.util.TreeMap$Node");
    if (mapClassAndEntryClass == null) {
      return null;
    }
    try {
      return addFactory(new TreeMapCIDFactory(mapClassAndEntryClass.collClass, mapClassAndEntryClass.entryClass));
    } catch (JClass.NoSuchFieldException e) {
      reportBrokenCollCls("java.util.TreeMap", e.getMessage());
      return null;
    }
  }

  private CID.Factory addJavaUtilWeakHashMapFactory() {
    ClAndE mapClassAndEntryClass = getTopAndEntryClazz("java.util.WeakHashMap", "java.util.WeakHashMap$Entry");
    if (mapClassAndEntryClass == null) {
      return null;
    }
    // ReferenceQueue is optional here and may be passed to the factory as null.
    JClass refQCls = heap.getClassForName("java.lang.ref.ReferenceQueue");
    try {
      return addFactory(new WeakHashMapCIDFactory(mapClassAndEntryClass.collClass, mapClassAndEntryClass.entryClass, refQCls));
    } catch (JClass.NoSuchFieldException e) {
      reportBrokenCollCls("java.util.WeakHashMap", e.getMessage());
      return null;
    }
  }

  private CID.Factory addConcurrentSkipListMapFactory() {
    ClAndE mapClassAndEntryClass = getTopAndEntryClazz("java.util.concurrent.ConcurrentSkipListMap", "java.util.concurrent.ConcurrentSkipListMap$Node");
    if (mapClassAndEntryClass == null) {
      return null;
    }
    JClass jIndexEntryClass = heap.getClassForName("java.util.concurrent.ConcurrentSkipListMap$Index");
    if (jIndexEntryClass == null) {
      return null;
    }
    // Unlike most add methods, this also catches BrokenCollClassException, so the factory
    // constructor can reject a mismatched layout and have it reported the same way.
    try {
      return addFactory(new ConcurrentSkipListMapCIDFactory(mapClassAndEntryClass.collClass, mapClassAndEntryClass.entryClass, jIndexEntryClass));
    } catch (BrokenCollClassException | JClass.NoSuchFieldException e) {
      reportBrokenCollCls("java.util.concurrent.ConcurrentSkipListMap", e.getMessage());
      return null;
    }
  }

  private CID.Factory addScalaListMapFactory() {
    // The "entry" slot holds the empty-list singleton class, which serves as the list terminator
    // rather than a node type.
    ClAndE mapClassAndEntryClass = getTopAndEntryClazz("scala.collection.immutable.ListMap$Node", "scala.collection.immutable.ListMap$EmptyListMap$");
    if (mapClassAndEntryClass == null) {
      return null;
    }
    try {
      return addFactory(new ScalaListMapCIDFactory(mapClassAndEntryClass.collClass, mapClassAndEntryClass.entryClass));
    } catch (JClass.NoSuchFieldException e) {
      reportBrokenCollCls("scala.collection.immutable.ListMap$Node", e.getMessage());
      return null;
    }
  }

  private CID.Factory addScalaHashTrieMapFactory(CID.Factory listMapFactory) {
    ClAndE htMapClassAndEntryClass = getTopAndEntryClazz("scala.collection.immutable.HashMap$HashTrieMap", "scala.collection.immutable.HashMap$HashMap1");
    if (htMapClassAndEntryClass == null) {
      return null;
    }
    // The collision class is optional and may be passed to the factory as null.
    JClass collisionCls = heap.getClassForName("scala.collection.immutable.HashMap$HashMapCollision1");
    try {
      return addFactory(new ScalaHashTrieMapCIDFactory(htMapClassAndEntryClass.collClass, htMapClassAndEntryClass.entryClass, collisionCls,
          listMapFactory));
    } catch (JClass.NoSuchFieldException e) {
      reportBrokenCollCls("scala.collection.immutable.HashMap$HashTrieMap", e.getMessage());
      return null;
    }
  }

  private CID.Factory addScalaListSetFactory() {
    // This pre-check returns null before getTopAndEntryClazz runs, so a missing empty-set class
    // causes no stderr warning.
    if (heap.getClassForName("scala.collection.immutable.ListSet$EmptyListSet$") == null) {
      return null;
    }
    ClAndE setClassAndEntryClass = getTopAndEntryClazz("scala.collection.immutable.ListSet$Node", "scala.collection.immutable.ListSet$EmptyListSet$");
    if (setClassAndEntryClass == null) {
      return null;
    }
    try {
      // Nodes are followed through "$outer", with each element read from "head" or "elem".
      return addFactory(new ScalaSimpleListCIDFactory(setClassAndEntryClass.collClass, "head|elem", "$outer", setClassAndEntryClass.entryClass));
    } catch (JClass.NoSuchFieldException e) {
      reportBrokenCollCls("scala.collection.immutable.ListSet$Node", e.getMessage());
      return null;
    }
  }

  private CID.Factory addScalaHashTrieSetFactory(CID.Factory listSetFactory) {
    ClAndE htSetClassAndEntryClass = getTopAndEntryClazz("scala.collection.immutable.HashSet$HashTrieSet", "scala.collection.immutable.HashSet$HashSet1");
    if (htSetClassAndEntryClass == null) {
      return null;
    }
    JClass collisionCls = heap.getClassForName("scala.collection.immutable.HashSet$HashSetCollision1");
    try {
      return addFactory(new ScalaHashTrieSetCIDFactory(htSetClassAndEntryClass.collClass, htSetClassAndEntryClass.entryClass, collisionCls,
          listSetFactory));
    } catch (JClass.NoSuchFieldException e) {
      reportBrokenCollCls("scala.collection.immutable.HashSet$HashTrieSet", e.getMessage());
      return null;
    }
  }

  private CID.Factory addScalaColonColonListFactory() {
    // Nil$ is passed as the terminal class, and both the head and tail field names allow two
    // alternatives.
    ClAndE mapClassAndEntryClass = getTopAndEntryClazz("scala.collection.immutable.$colon$colon", "scala.collection.immutable.Nil$");
    if (mapClassAndEntryClass == null) {
      return null;
    }
    try {
      return addFactory(new ScalaSimpleListCIDFactory(mapClassAndEntryClass.collClass, "scala$collection$immutable$$colon$colon$$hd|head", "tl|next", mapClassAndEntryClass.entryClass));
    } catch (JClass.NoSuchFieldException e) {
      reportBrokenCollCls("scala.collection.immutable.$colon$colon", e.getMessage());
      return null;
    }
  }

  /**
   * Shared by the java.util linked lists and the Scala ListBuffer; only the last of these passes a
   * terminal node class name.
   */
  private CID.Factory addLinkedListFactory(String collClassName, String lengthFieldNames, String headFieldNames,
                                           String entryClsNames, String itemFieldNames, String nextFieldNames,
                                           String terminalNodeClassName) {
    ClAndE listClAndE = getTopAndEntryClazz(collClassName, entryClsNames);
    if (listClAndE == null) {
      return null;
    }
    // terminalNodeClassName may be null; the resulting terminalNodeClass is passed through whether
    // found or not.
    JClass terminalNodeClass = heap.getClassForName(terminalNodeClassName);
    try {
      return addFactory(new LinkedListCIDFactory(listClAndE.collClass, lengthFieldNames, headFieldNames, listClAndE.entryClass, itemFieldNames, nextFieldNames,
          terminalNodeClass));
    } catch (JClass.NoSuchFieldException e) {
      reportBrokenCollCls(collClassName, e.getMessage());
      return null;
    }
  }

  private CID.Factory addGoogImmutableMapFactory() {
    JClass regImmutMapCls = heap.getClassForName("com.google.common.collect.RegularImmutableMap");
    if (regImmutMapCls == null) {
      return null;
    }
    // Prefers NonTerminalEntry and falls back to TerminalEntry; when neither exists, nothing is
    // registered.
    JClass immutMapEntryClass = heap.getClassForName("com.google.common.collect.RegularImmutableMap$NonTerminalEntry");
    if (immutMapEntryClass == null) {
      immutMapEntryClass = heap.getClassForName("com.google.common.collect.RegularImmutableMap$TerminalEntry");
      if (immutMapEntryClass == null) {
        return null;
      }
    }
    try {
      return addFactory(new GoogRegImmutableMapCIDFactory(regImmutMapCls, immutMapEntryClass));
    } catch (JClass.NoSuchFieldException e) {
      reportBrokenCollCls("com.google.common.collect.RegularImmutableMap", e.getMessage());
      return null;
    }
  }

  /**
   * The backing map class is flagged as wrappable only when the set class is present; passing this
   * registry lets the factory resolve the wrapped map.
   */
  private CID.Factory addSetWrappingMapFactory(String collClassName, String backingMapFieldNames, String wrappedBackingClassName) {
    JClass collClass = heap.getClassForName(collClassName);
    if (collClass == null) {
      return null;
    }
    JClass backingMapClass = heap.getClassForName(wrappedBackingClassName);
    if (backingMapClass != null) {
      backingMapClass.canBeWrappedByOtherCollection = true;
    }
    try {
      return addFactory(new SetWrappingMapCIDFactory(collClass, backingMapFieldNames, this));
    } catch (JClass.NoSuchFieldException e) {
      reportBrokenCollCls(collClassName, e.getMessage());
      return null;
    }
  }

  private CID.Factory addMapWrappingMapFactory(String collClassName, String backingMapFieldNames, String wrappedMapClassName) {
    JClass collClass = heap.getClassForName(collClassName);
    // The wrapped class is flagged before collClass is checked, so the flag is set even when the
    // wrapper class is absent from the heap.
    JClass wrappedMapClass = heap.getClassForName(wrappedMapClassName);
    if (wrappedMapClass != null) {
      wrappedMapClass.canBeWrappedByOtherCollection = true;
    }
    if (collClass == null) {
      return null;
    }
    try {
      return addFactory(new MapWrappingMapCIDFactory(collClass, backingMapFieldNames, this));
    } catch (JClass.NoSuchFieldException e) {
      reportBrokenCollCls(collClassName, e.getMessage());
      return null;
    }
  }

  /**
   * When the collection class is missing, this returns null silently; it warns only when that
   * class is present but none of the entry candidates are.
   */
  private ClAndE getTopAndEntryClazz(String mapClassName, String entryClsNames) {
    JClass mapClass = heap.getClassForName(mapClassName);
    if (mapClass == null) {
      return null;
    }
    JClass entryClass = getClassForTemplate(entryClsNames);
    if (entryClass == null) {
      System.err.println("Warning: collection class " + mapClassName + " found in heap dump," +
          " but its implementation class " + entryClsNames + " is not");
      return null;
    }
    return new ClAndE(mapClass, entryClass);
  }

  /**
   * Swapping in a COLL stats container happens at registration, so only classes that got a working
   * factory are counted as collections.
   */
  private CID.Factory addFactory(CID.Factory factory) {
    // Returns the same factory so callers can pass it on, as the TreeMap and Scala list factories
    // are.
    factory.clazz.replaceClassStats(new ClassStats.Container(factory.clazz, ClassStats.Container.Type.COLL));
    classNameToDescFactory.put(factory.clazz.name, factory);
    return factory;
  }

  private JClass getClassForTemplate(String classNamesTemplates) {
    // A name without '|' needs a single lookup.
    if (classNamesTemplates.indexOf('|') == -1) {
      return heap.getClassForName(classNamesTemplates);
    }
    // The '|' is escaped because split takes a regex. Candidates are tried in order, and the first
    // one present wins: for "java.util.HashMap$Entry|java.util.HashMap$Node", Entry is returned if
    // found, else Node, else null.
    String[] clsNamesTemplates = classNamesTemplates.split("\\|");
    for (String name : clsNamesTemplates) {
      JClass cls = heap.getClassForName(name);
      if (cls != null) {
        return cls;
      }
    }

    return null;
  }

  /**
   * Prints the problem to stderr instead of throwing, so the callers can return null and
   * registration continues.
   */
  private void reportBrokenCollCls(String collClassName, String errorDescr) {
    System.err.println("Warning: collection class " + collClassName + " in this heap dump has a problem. " + errorDescr);
  }


  /**
   * Holds a collection class and its entry class, both non-null as built by getTopAndEntryClazz.
   */
  private static class ClAndE {
    final JClass collClass;
    final JClass entryClass;

    ClAndE(JClass collClass, JClass entryClass) {
      this.collClass = collClass;
      this.entryClass = entryClass;
    }
  }

}
