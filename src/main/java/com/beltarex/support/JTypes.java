/*
 * Static lookups for the eight JVM primitive types that translate between small ids 0 to 7,
 * descriptor letters such as 'I' and 'J', keyword names and element sizes. It also has helpers
 * that shorten names of common JDK classes and give the value size of boxed types. All tables are
 * filled once in static initializers and are only read afterwards.
 */
package com.beltarex.support;

import java.util.HashMap;
import java.util.Map;

public final class JTypes {

    /**
     * These ids are the values shared by the three maps below.
     */
    public static final int PRIM_SIG_ID_BOOLEAN = 0;
    public static final int PRIM_SIG_ID_BYTE = 1;
    public static final int PRIM_SIG_ID_CHAR = 2;
    public static final int PRIM_SIG_ID_SHORT = 3;
    public static final int PRIM_SIG_ID_INT = 4;
    public static final int PRIM_SIG_ID_FLOAT = 5;
    public static final int PRIM_SIG_ID_LONG = 6;
    public static final int PRIM_SIG_ID_DOUBLE = 7;

    /**
     * The maps below all use the same eight ids, so a letter or keyword name can be turned into an
     * id and an id into a name.
     */
    private static final Map<Integer,String> PRIM_ID_TO_NAME = new HashMap<>();
    static {
        PRIM_ID_TO_NAME.put(PRIM_SIG_ID_BOOLEAN, "boolean");
        PRIM_ID_TO_NAME.put(PRIM_SIG_ID_BYTE, "byte");
        PRIM_ID_TO_NAME.put(PRIM_SIG_ID_CHAR, "char");
        PRIM_ID_TO_NAME.put(PRIM_SIG_ID_SHORT, "short");
        PRIM_ID_TO_NAME.put(PRIM_SIG_ID_INT, "int");
        PRIM_ID_TO_NAME.put(PRIM_SIG_ID_FLOAT, "float");
        PRIM_ID_TO_NAME.put(PRIM_SIG_ID_LONG, "long");
        PRIM_ID_TO_NAME.put(PRIM_SIG_ID_DOUBLE, "double");
    }

    private static final Map<Character,Integer> PRIM_SIG_TO_ID = new HashMap<>();
    static {
        PRIM_SIG_TO_ID.put('Z', PRIM_SIG_ID_BOOLEAN);
        PRIM_SIG_TO_ID.put('B', PRIM_SIG_ID_BYTE);
        PRIM_SIG_TO_ID.put('C', PRIM_SIG_ID_CHAR);
        PRIM_SIG_TO_ID.put('S', PRIM_SIG_ID_SHORT);
        PRIM_SIG_TO_ID.put('I', PRIM_SIG_ID_INT);
        PRIM_SIG_TO_ID.put('F', PRIM_SIG_ID_FLOAT);
        PRIM_SIG_TO_ID.put('J', PRIM_SIG_ID_LONG);
        PRIM_SIG_TO_ID.put('D', PRIM_SIG_ID_DOUBLE);
    }

    private static final Map<String,Integer> PRIM_NAME_TO_ID = new HashMap<>();
    static {
        PRIM_NAME_TO_ID.put("boolean", PRIM_SIG_ID_BOOLEAN);
        PRIM_NAME_TO_ID.put("byte", PRIM_SIG_ID_BYTE);
        PRIM_NAME_TO_ID.put("char", PRIM_SIG_ID_CHAR);
        PRIM_NAME_TO_ID.put("short", PRIM_SIG_ID_SHORT);
        PRIM_NAME_TO_ID.put("int", PRIM_SIG_ID_INT);
        PRIM_NAME_TO_ID.put("float", PRIM_SIG_ID_FLOAT);
        PRIM_NAME_TO_ID.put("long", PRIM_SIG_ID_LONG);
        PRIM_NAME_TO_ID.put("double", PRIM_SIG_ID_DOUBLE);
    }

    /**
     * Keys are whole package prefixes including the trailing dot and are matched exactly, so a
     * package such as java.util.function has no entry and keeps its full name.
     */
    private static final Map<String,String> POPULAR_PKG_SHORT_NAMES = new HashMap<>();
    static {
        POPULAR_PKG_SHORT_NAMES.put("java.lang.", "j.l.");
        POPULAR_PKG_SHORT_NAMES.put("java.util.", "j.u.");
        POPULAR_PKG_SHORT_NAMES.put("java.util.concurrent.", "j.u.concurrent.");
        POPULAR_PKG_SHORT_NAMES.put("java.lang.ref.", "j.l.r.");
    }

    public static String primitiveArrElementName(int primTypeId) {
        // HashMap.get returns null for an id outside 0 to 7.
        return PRIM_ID_TO_NAME.get(primTypeId);
    }

    /**
     * Size in bytes of one array element; 0 for an unknown id, a value no real type has.
     */
    public static byte primitiveArrElementSize(int primTypeId) {
        switch (primTypeId) {
            case PRIM_SIG_ID_BOOLEAN:
            case PRIM_SIG_ID_BYTE:
                return 1;
            case PRIM_SIG_ID_CHAR:
            case PRIM_SIG_ID_SHORT:
                return 2;
            case PRIM_SIG_ID_INT:
            case PRIM_SIG_ID_FLOAT:
                return 4;
            case PRIM_SIG_ID_LONG:
            case PRIM_SIG_ID_DOUBLE:
                return 8;

            default:
                return 0;
        }
    }

    public static int primitiveSigId(char sigType) {
        // Only Z, B, C, S, I, F, J and D are mapped; for any other char the null lookup result
        // fails to unbox and a NullPointerException is thrown.
        return PRIM_SIG_TO_ID.get(sigType);
    }

    public static int primitiveSigId(String typeName) {
        Integer sigId = PRIM_NAME_TO_ID.get(typeName);
        // -1 for a name that is not a primitive keyword.
        return sigId != null ? sigId : -1;
    }

    public static String shortNameForPopularClass(String className) {
        // String and Object lose their package entirely, while the other listed packages are only
        // abbreviated.
        if (className.equals("java.lang.String")) {
            return "String";
        }
        if (className.equals("java.lang.Object")) {
            return "Object";
        }

        int dotIdx = className.lastIndexOf('.');
        if (dotIdx == -1) {
            return className;
        }
        // Example: "java.util.concurrent.ConcurrentHashMap" gives
        // "j.u.concurrent.ConcurrentHashMap", and "java.util.Map$Entry" gives "j.u.Map$Entry".
        String pkg = className.substring(0, dotIdx + 1);
        String shortPkg = POPULAR_PKG_SHORT_NAMES.get(pkg);
        if (shortPkg != null) {
            return shortPkg + className.substring(dotIdx + 1);
        }
        return className;
    }

    /**
     * Byte size of the primitive each wrapper holds, with Boolean counted as 1 and Character as 2;
     * 0 for any other class name.
     */
    public static byte boxedNumberSize(String className) {
        switch (className) {
            case "java.lang.Byte":
            case "java.lang.Boolean":
                return 1;
            case "java.lang.Short":
            case "java.lang.Character":
                return 2;
            case "java.lang.Integer":
            case "java.lang.Float":
                return 4;
            case "java.lang.Long":
            case "java.lang.Double":
                return 8;

            default:
                return 0;
        }
    }

    /**
     * Example: "java.util.HashMap" gives true, "java.util.Map$Entry" gives false.
     */
    public static boolean topLevelClassName(String className) {
        // Only the class name is used here: a class is considered top-level
        // if its full name doesn't contain a '$'.
        return className.indexOf('$') == -1;
    }
}
