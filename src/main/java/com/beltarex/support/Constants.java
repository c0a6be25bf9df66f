/*
 * Holds only constants: size units, object-layout figures for 32-bit and 64-bit JVMs, generation
 * codes, display caps, and the binary names of JDK, Scala and other library classes, several
 * paired with one of their field names. Every field is public static final, and the primitive and
 * String ones are compile-time constants that the compiler copies into any code reading them, so a
 * changed value reaches that code only after it is recompiled. GEN_NAMES_CAPITAL is the only array
 * and is not inlined that way.
 */
package com.beltarex.support;

public class Constants {

    /**
     * 1 << 20 evaluates to 1,048,576.
     */
    public static final int ONE_MB = 1 << 20;
    /**
     * 1 << 30 is 1,073,741,824, the largest power of two a positive int can hold; 1 << 31 would
     * wrap to Integer.MIN_VALUE, so any larger unit has to be a long.
     */
    public static final int ONE_GB = 1 << 30;

    /**
     * Byte widths of the int and long primitives, which the Java language fixes at 4 and 8 on
     * every platform.
     */
    public static final int INT_SIZE_IN_BYTES = 4;
    public static final int LONG_SIZE_IN_BYTES = 8;

    /**
     * Reference widths are 4 bytes in a 32-bit JVM, and in a 64-bit JVM either 4 with compressed
     * references or 8 without; byte is wide enough because no value exceeds 8.
     */
    public static final byte POINTER_SIZE_IN_32BIT_MODE = 4;
    public static final byte NARROW_POINTER_SIZE_IN_64BIT_MODE = 4;
    public static final byte WIDE_POINTER_SIZE_IN_64BIT_MODE = 8;

    /**
     * The narrow and wide 64-bit header sizes, 12 and 16, differ by 4 bytes, the same gap as
     * between the narrow and wide pointer sizes above.
     */
    public static final byte OBJ_HEADER_SIZE_IN_32BIT_MODE = 8;
    public static final byte OBJ_HEADER_SIZE_IN_NARROW_PTR_64BIT_MODE = 12;
    public static final byte OBJ_HEADER_SIZE_IN_WIDE_PTR_64BIT_MODE = 16;

    /**
     * Rounding a size up to this 8-byte boundary turns 12 into 16 and 20 into 24, while 16 stays
     * 16.
     */
    public static final byte DEFAULT_OBJ_ALIGNMENT_IN_MEMORY = 8;

    //32G
    public static final long HEAP_MX_THRESHOLD = 32L << 30;

    //generations. Note: by the amount of bits used per generation, num of generations should be a power of 2
    public static final byte GEN_YOUNG = 1;
    /**
     * Together with GEN_YOUNG as 1 and GEN_UNDEFINED as 0, the codes fill 0 to 3 without gaps and
     * double as indexes into GEN_NAMES_CAPITAL, whose order NONE, YOUNG, OLD, PERM has to stay
     * aligned with these values.
     */
    public static final byte GEN_OLD = 2;
    public static final byte GEN_PERM = 3;
    public static final byte GEN_UNDEFINED = 0;
    public static final byte GEN_TOTAL_NUM = 4;
    /**
     * Two bits hold 2^2 = 4 distinct values, exactly GEN_TOTAL_NUM; a fifth code, 4, would not fit
     * in two bits.
     */
    public static final byte GEN_REQUIRED_BITS = 2;

    //indexed by generation
    public static final String[] GEN_NAMES_CAPITAL = {"NONE", "YOUNG", "OLD", "PERM"};

    /**
     * A limit of 1000 for reference-chain length, as an int so it compares directly with int
     * counters.
     */
    public static final int REF_CHAIN_LEN_THRESHOLD = 1000;

    /**
     * Display caps: strings up to 140 characters, primitive arrays 30 elements, object arrays or
     * lists 20, and maps 10, the smallest cap.
     */
    public static final int MAX_DISPLAYED_STRING_LEN = 140;
    public static final int MAX_DISPLAYED_PRIM_ARRAY_LEN = 30;
    public static final int MAX_DISPLAYED_OBJ_ARRAY_OR_LIST_LEN = 20;
    public static final int MAX_DISPLAYED_MAP_LEN = 10;

    /**
     * 1024 * 1024 is 1,048,576, the same value as ONE_MB, and the int product cannot overflow.
     */
    public static final int HUMONGOUS_OBJ_SIZE_THRESHOLD = 1024 * 1024; //1Mb

    public static final int COLLECT_REF_CHAINS_FACTOR = 10;

    /**
     * Class names here use the binary form Class.getName() returns, where a nested class follows
     * its outer class after '$', for example java.util.HashMap$Node.
     */
    public static final String J_U_HASHMAP = "java.util.HashMap";
    //key/value inner inner class of HashMap may change names between JVM versions
    public static final String J_U_HASHMAP_ENTRY_TEMPLATE = "java.util.HashMap$Entry|java.util.HashMap$Node|java.util.HashMap$HashMapEntry";
    public static final String J_U_LINKEDHASHMAP = "java.util.LinkedHashMap";
    //key/value inner inner class of LinkedHashMap may change names between JVM versions
    public static final String J_U_LINKEDHASHMAP_ENTRY_TEMPLATE = "java.util.LinkedHashMap$Entry|java.util.LinkedHashMap$LinkedHashMapEntry|java.util.LinkedHashMap$LinkedEntry";
    /**
     * Segment and HashEntry belong to the segmented ConcurrentHashMap layout, while Node,
     * ForwardingNode, TreeNode, TreeBin and CounterCell belong to the node-table layout.
     */
    public static final String J_U_CHM = "java.util.concurrent.ConcurrentHashMap";
    public static final String J_U_CHM_SEGMENT = "java.util.concurrent.ConcurrentHashMap$Segment";
    public static final String J_U_CHM_ENTRY = "java.util.concurrent.ConcurrentHashMap$HashEntry";
    public static final String J_U_CHM_NODE = "java.util.concurrent.ConcurrentHashMap$Node";
    public static final String J_U_CHM_FORWARDING_NODE = "java.util.concurrent.ConcurrentHashMap$ForwardingNode";
    public static final String J_U_CHM_TREE_NODE = "java.util.concurrent.ConcurrentHashMap$TreeNode";
    public static final String J_U_CHM_TREE_BIN = "java.util.concurrent.ConcurrentHashMap$TreeBin";
    public static final String J_U_CHM_COUNTERCELL = "java.util.concurrent.ConcurrentHashMap$CounterCell";
    public static final String J_U_HASHTABLE = "java.util.Hashtable";
    //key/value inner inner class of Hashtable may change names between JVM versions
    public static final String J_U_HASHTABLE_ENTRY_TEMPLATE = "java.util.Hashtable$Entry|java.util.Hashtable$HashtableEntry";
    public static final String J_U_PROPERTIES = "java.util.Properties";
    public static final String J_L_S_PROPERTIES_ANDROID = "java.lang.System$PropertiesWithNonOverrideableDefaults";
    public static final String J_U_ARRAYLIST = "java.util.ArrayList";
    public static final String J_U_VECTOR = "java.util.Vector";
    public static final String J_U_STACK = "java.util.Stack";
    public static final String J_U_LINKEDLIST = "java.util.LinkedList";
    /**
     * Like the other *_TEMPLATE strings, this packs several complete binary class names into one
     * string, separated by '|'; accepting another name means appending one more '|'-separated
     * entry.
     */
    public static final String J_U_LINKEDLIST_NODE_TEMPLATE = "java.util.LinkedList$Node|java.util.LinkedList$Entry|java.util.LinkedList$Link";
    public static final String J_U_C_LINKEDBLOCKINGQUEUE = "java.util.concurrent.LinkedBlockingQueue";
    public static final String J_U_C_LINKEDBLOCKINGQUEUE_NODE = "java.util.concurrent.LinkedBlockingQueue$Node";
    public static final String J_U_C_LINKEDBLOCKINGDEQUE = "java.util.concurrent.LinkedBlockingDeque";
    public static final String J_U_C_LINKEDBLOCKINGDEQUE_NODE = "java.util.concurrent.LinkedBlockingDeque$Node";
    /**
     * No entry-class constant goes with HashSet or LinkedHashSet, since in the JDK both keep their
     * elements as keys of an internal HashMap.
     */
    public static final String J_U_HASHSET = "java.util.HashSet";
    public static final String J_U_LINKEDHASHSET = "java.util.LinkedHashSet";
    public static final String J_U_TREEMAP = "java.util.TreeMap";
    /**
     * AscendingSubMap and DescendingSubMap are the view classes that TreeMap returns from subMap,
     * headMap, tailMap and descendingMap.
     */
    public static final String J_U_TREEMAP_SUBASC = "java.util.TreeMap$AscendingSubMap";
    public static final String J_U_TREEMAP_SUBDESC = "java.util.TreeMap$DescendingSubMap";
    //key/value inner inner class of TreeMap may change names between JVM versions
    public static final String J_U_TREEMAP_ENTRY_TEMPLATE = "java.util.TreeMap$Entry|java.util.TreeMap$TreeMapEntry|java.util.TreeMap$Node";
    public static final String J_U_TREESET = "java.util.TreeSet";
    public static final String J_U_WEAKHASHMAP = "java.util.WeakHashMap";
    public static final String J_U_WEAKHASHMAP_ENTRY = "java.util.WeakHashMap$Entry";
    public static final String J_U_CSLM = "java.util.concurrent.ConcurrentSkipListMap";
    public static final String J_U_CSLM_NODE = "java.util.concurrent.ConcurrentSkipListMap$Node";
    public static final String J_U_CSLM_INDEX = "java.util.concurrent.ConcurrentSkipListMap$Index";
    public static final String J_U_IDENTITYHASHMAP = "java.util.IdentityHashMap";
    /**
     * HashTrieMap, HashMap1 and HashMapCollision1 are node kinds of one Scala immutable hash trie;
     * the HashSet constants below mirror them for sets.
     */
    public static final String S_IMMUT_HASHTRIEMAP = "scala.collection.immutable.HashMap$HashTrieMap";
    public static final String S_IMMUT_HASHMAP1 = "scala.collection.immutable.HashMap$HashMap1";
    public static final String S_IMMUT_HASHMAPCOLLISION1 = "scala.collection.immutable.HashMap$HashMapCollision1";
    public static final String SCALA_IMMUT_LISTMAP = "scala.collection.immutable.ListMap";
    public static final String S_IMMUT_LISTMAPNODE = "scala.collection.immutable.ListMap$Node";
    public static final String S_IMMUT_EMPTYLISTMAP = "scala.collection.immutable.ListMap$EmptyListMap$";
    public static final String S_IMMUT_HASHTRIESET = "scala.collection.immutable.HashSet$HashTrieSet";
    public static final String S_IMMUT_HASHSET1 = "scala.collection.immutable.HashSet$HashSet1";
    public static final String S_IMMUT_HASHSETCOLLISION1 = "scala.collection.immutable.HashSet$HashSetCollision1";
    public static final String SCALA_IMMUT_LISTSET = "scala.collection.immutable.ListSet";
    public static final String S_IMMUT_LISTSETNODE = "scala.collection.immutable.ListSet$Node";
    public static final String S_IMMUT_EMPTYLISTSET = "scala.collection.immutable.ListSet$EmptyListSet$";
    /**
     * Scala names ending in '$' are the classes of singleton objects, such as Nil$ and
     * EmptyListMap$, and $colon$colon is Scala's encoded class name for the :: list cell.
     */
    public static final String S_IMMUT_COLON_COLON = "scala.collection.immutable.$colon$colon";
    public static final String S_IMMUT_NIL = "scala.collection.immutable.Nil$";
    public static final String S_MUT_HASHMAP = "scala.collection.mutable.HashMap";
    public static final String S_MUT_DEFAULTENTRY = "scala.collection.mutable.DefaultEntry";
    public static final String S_MUT_ARRAYBUFFER = "scala.collection.mutable.ArrayBuffer";
    public static final String S_MUT_LISTBUFFER = "scala.collection.mutable.ListBuffer";
    public static final String C_G_C_REG_IMMUT_MAP = "com.google.common.collect.RegularImmutableMap";
    public static final String C_G_C_REG_IMMUT_MAP_TERM_ENTRY = "com.google.common.collect.RegularImmutableMap$TerminalEntry";
    public static final String C_G_C_REG_IMMUT_MAP_NONTERM_ENTRY = "com.google.common.collect.RegularImmutableMap$NonTerminalEntry";
    public static final String J_U_C_ATOMIC_INT = "java.util.concurrent.atomic.AtomicInteger";
    public static final String J_U_C_ATOMICREFERENCE = "java.util.concurrent.atomic.AtomicReference";
    public static final String J_U_C_ATOMICINTEGERARRAY = "java.util.concurrent.atomic.AtomicIntegerArray";
    public static final String J_U_C_ATOMICLONGARRAY = "java.util.concurrent.atomic.AtomicLongArray";
    public static final String J_U_C_ATOMICREFERENCEARRAY = "java.util.concurrent.atomic.AtomicReferenceArray";

    public static final String J_L_R_REFERENCE_QUEUE = "java.lang.ref.ReferenceQueue";
    public static final String J_L_CLASS = "java.lang.Class";
    public static final String J_L_OBJECT = "java.lang.Object";
    public static final String J_L_STRING = "java.lang.String";
    /**
     * [Ljava.lang.String; and [C are the names Class.getName() returns for String[] and char[],
     * not their source spellings.
     */
    public static final String J_L_STRING_ARRAY = "[Ljava.lang.String;";
    public static final String J_L_CHAR_ARRAY = "[C";
    public static final String J_L_STRINGBUILDER = "java.lang.StringBuilder";
    public static final String J_L_STRINGBUFFER = "java.lang.StringBuffer";
    public static final String J_L_SYSTEM = "java.lang.System";
    public static final String J_L_THREAD = "java.lang.Thread";
    public static final String J_L_THREADGROUP = "java.lang.ThreadGroup";
    public static final String J_L_OUTOFMEMORYERROR = "java.lang.OutOfMemoryError";

    /**
     * In this block each field-name constant sits right under the class whose field it names:
     * unfinalized for Finalizer, head for FinalizerReference, pending for Reference.
     */
    public static final String J_L_R_FINALIZER = "java.lang.ref.Finalizer";
    public static final String J_L_R_FINALIZER_UNFINALIZED = "unfinalized";
    public static final String J_L_R_FINALIZERREFERENCE = "java.lang.ref.FinalizerReference";
    public static final String J_L_R_FINALIZERREFERENCE_HEAD = "head";
    public static final String J_L_R_REFERENCE = "java.lang.ref.Reference";
    public static final String J_L_R_REFERENCE_PENDING = "pending";

    public static final String SUN_MISC_CLEANER = "sun.misc.Cleaner";
    public static final String JDK_INTRNL_REF_CLEANER = "jdk.internal.ref.Cleaner";

    public static final String J_L_APP_SHUTDOWN_HOOKS = "java.lang.ApplicationShutdownHooks";
    public static final String J_L_APP_SHUTDOWN_HOOK_HOOKS = "hooks";

    public static final String JDK_INTRNL_MISC_INNOCUOUS_THREAD = "jdk.internal.misc.InnocuousThread";
    public static final String INNOCUOUS_THR_GROUP = "INNOCUOUSTHREADGROUP";

    //Preferences timer instance thread
    public static final String J_U_P_MAC_PREF_FILE = "java.util.prefs.MacOSXPreferencesFile";
    public static final String J_U_P_MAC_PREF_FILE_TIMER= "timer";

    //private field 'queue'
    public static final String J_L_R_WEAKREFERENCE = "java.lang.ref.WeakReference";
    /**
     * The weak, soft and phantom reference classes all extend java.lang.ref.Reference, whose name
     * is held above.
     */
    public static final String J_L_R_SOFTREFERENCE = "java.lang.ref.SoftReference";
    public static final String J_L_R_PHANTOMREFERENCE = "java.lang.ref.PhantomReference";

    /**
     * HeapByteBuffer wraps a Java byte array, while DirectByteBuffer and its read-only subclass
     * DirectByteBufferR refer to native memory released through the nested Deallocator.
     */
    public static final String J_NIO_HEAPBYTEBUFFER = "java.nio.HeapByteBuffer";
    public static final String J_NIO_DIRECTBYTEBUFFER = "java.nio.DirectByteBuffer";

    public static final String J_NIO_DIRECTBYTEBUFFER_R = "java.nio.DirectByteBufferR";
    public static final String J_NIO_DIRECTBYTEBUFFER_DEALLOC = "java.nio.DirectByteBuffer$Deallocator";

    public static final String J_NIO_BYTEBUFFER = "java.nio.ByteBuffer";

    public static final String SUN_NIO_BBCACHE = "sun.nio.ch.Util$BufferCache";

    /**
     * ThreadLocalMap is nested in ThreadLocal and its Entry is nested one level deeper, which is
     * why there are two '$' separators.
     */
    public static final String J_L_THREADLOCAL_MAP = "java.lang.ThreadLocal$ThreadLocalMap";
    public static final String J_L_THREADLOCAL_MAP_ENTRY = "java.lang.ThreadLocal$ThreadLocalMap$Entry";

    /**
     * Wrapper classes for all eight primitive types.
     */
    public static final String J_L_BYTE = "java.lang.Byte";
    public static final String J_L_BOOLEAN = "java.lang.Boolean";
    public static final String J_L_SHORT = "java.lang.Short";
    public static final String J_L_CHARACTER = "java.lang.Character";
    public static final String J_L_INTEGER = "java.lang.Integer";
    public static final String J_L_FLOAT = "java.lang.Float";
    public static final String J_L_LONG = "java.lang.Long";
    public static final String J_L_DOUBLE = "java.lang.Double";
    /**
     * These three are prefixes, not full names: the JDK's nested classes are
     * Collections$UnmodifiableList, Collections$SynchronizedMap and the like, so an exact equality
     * check against one of these strings matches none of them.
     */
    public static final String J_U_COLL_UNMOD = "java.util.Collections$Unmodifiable";
    public static final String J_U_COLL_SYNC = "java.util.Collections$Synchronized";
    public static final String J_U_COLL_CHECKED = "java.util.Collections$Checked";

    /**
     * A package prefix ending in '.', which covers every class under the fastutil packages rather
     * than naming a single class.
     */
    public static final String FASTUTIL = "it.unimi.dsi.fastutil.";

    public static final String J_U_BITSET = "java.util.BitSet";

    public static final String J_N_URL = "java.net.URL";
    public static final String J_N_URI = "java.net.URI";

    public static final String GOOGLE_PB_LITERALBYTESTRING = "com.google.protobuf.LiteralByteString";
    public static final String AVRO_UTIL_UTF8 = "org.apache.avro.util.Utf8";

    public static final String GOOGLE_LINKEDHMM = "com.google.common.collect.LinkedHashMultimap";
    public static final String J_U_DATE = "java.util.Date";

    public static final String J_MATH_BIG_INTEGER = "java.math.BigInteger";

    public static final String J_L_REFLECT_METHOD = "java.lang.reflect.Method";
    public static final String J_L_REFLECT_CONSTRUCTOR = "java.lang.reflect.Constructor";
    public static final String J_L_REFLECT_FIELD = "java.lang.reflect.Field";

    public static final String SUN_MISC_UNSAFE = "sun.misc.Unsafe";

    public static final String EPOLL_ARRAY_WRAPPER = "sun.nio.ch.EPollArrayWrapper";
    public static final String SERVER_SOCKET_CHANNEL_IMPL = "sun.nio.ch.ServerSocketChannelImpl";
    public static final String PLAIN_SOCKET_IMPL = "java.net.PlainSocketImpl";

    /**
     * The three field names that follow belong to the class named here, and the leading underscore
     * is part of each name.
     */
    public static final String JETTY_ARR_TERNARY_TRIE = "org.eclipse.jetty.util.ArrayTernaryTrie";
    public static final String JETTY_ARR_TERNARY_TRIE_KEY = "_key";
    public static final String JETTY_ARR_TERNARY_TRIE_VALUE = "_value";
    public static final String JETTY_ARR_TERNARY_TRIE_TREE = "_tree";

    public static final String NETTY_BUFFER_POOLCHUNK = "io.netty.buffer.PoolChunk";

    public static final String SUN_SEC_SSL_ENGINEINPUTREC = "sun.security.ssl.EngineInputRecord";

    public static final String JACKSON_BQC_TABLEINFO = "com.fasterxml.jackson.core.sym.ByteQuadsCanonicalizer$TableInfo";

    /**
     * Bare field names with no single class constant attached, unlike the paired ones above.
     */
    public static final String FIELD_FIRST = "first";
    public static final String FIELD_REFERENT = "referent";
    public static final String FIELD_QUEUE = "queue";
    public static final String FIELD_BUF = "buf";
    public static final String FIELD_VALUE = "value";
    public static final String FIELD_MEMORY = "memory";

    public static final String FIELD_BUFFERS = "buffers";

    public static final String FIELD_MAINHASH = "mainHash";

    /**
     * Three leak categories whose ordinal() values follow declaration order, with HIGH_NUM_OBJS as
     * 0, so reordering them changes any ordinal-based use.
     */
    public enum MemLeakType {
        HIGH_NUM_OBJS,
        LAMBDA_INNER_CLASS,
        BUILDER_NESTED_CLASS
    }

}
