/*
 * Renders selected heap objects as short strings for reports. tryPrettyPrint handles strings,
 * string builders and boxed numbers directly, and sends every other class to getPrinter.
 * getPrinter picks a Printer once per class, by class name or by the class's field layout, and
 * caches it. Each printer resolves field indexes when it is created and reads the object's fields
 * only when it prints. Any printer returns null when a field is missing or has an unexpected type,
 * and tryPrettyPrint passes that null on. OneFieldPrinter can call back into tryPrettyPrint one
 * level deep, tracked by the unsynchronized instance counter wrappedObjRecDepth.
 */
package com.beltarex.stats;

import com.beltarex.dump.objects.Heap;
import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JHeapObject;
import com.beltarex.dump.objects.JObject;
import com.beltarex.dump.objects.JObjectArray;
import com.beltarex.dump.objects.JPrimitiveArray;
import com.beltarex.dump.objects.JThing;
import com.beltarex.dump.objects.JValue;
import com.beltarex.util.BigIntegerPrinter;
import com.beltarex.util.JFormatter;
import com.beltarex.util.PString;
import com.beltarex.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.OptionalInt;

/**
 * A class responsible for "pretty printing" some standard Java objects, like
 * boxed primitives and common library classes.
 */
class ObjPrettyPrinter {
    /**
     * Supplies the heap and its string and string-builder readers used by the printers.
     */
    private final HeapStats hs;

    ObjPrettyPrinter(final HeapStats hs) {
        this.hs = hs;
    }

    /**
     * Keyed by JClass identity. NO_PRINTER is stored for classes that have no printer, so the
     * class checks and field lookups in getPrinter run at most once per class.
     */
    private final IdentityHashMap<JClass, Printer> clzToPrinter = new IdentityHashMap<>(512);

    /**
     * Read limit passed to the string readers. checkStringForImportantContent may cut the text
     * further, to MAX_STR_LEN / 4 = 140 characters.
     */
    private static final int MAX_STR_LEN = 560;

    /**
     * Tries to produce a stringValue representation of a standard object
     * which may be interpreted as a primitive or some other object but has some
     * wrapper. Returns null in case of failure.
     */
    String tryPrettyPrint(final JObject jo, final JFormatter formatter, final boolean includeClassName) {
        // The three special types are handled before the cache, so they never get a cached
        // Printer.
        final JClass jc = jo.getClazz();
        if (jc.specialType == JClass.SpecialType.STRING) {
            return stringValue(jo, formatter);
        }
        if (jc.specialType == JClass.SpecialType.STRING_BUILDER_OR_BUFFER) {
            return stringBuilderValue(jo, formatter, includeClassName);
        }
        if (jc.specialType == JClass.SpecialType.BOXED_NUM) {
            return boxedNumValue(jo, formatter, includeClassName);
        }

        // No printer, or a printer that cannot read this instance, gives null.
        final Printer printer = getPrinter(jc);
        return printer == null ? null : printer.print(jo, formatter, includeClassName);
    }

    /**
     * Reads at most MAX_STR_LEN characters, may shorten them further, then escapes, quotes and
     * formats them as a string literal. A class name is never added here.
     */
    String stringValue(final JObject jo, final JFormatter formatter) {
        final PString val = hs.heap.stringReader.readString(jo, MAX_STR_LEN);
        return formatter.strLit(StringUtils.escapeSpecialsAndAddQuotes(checkStringForImportantContent(val)));
    }

    /**
     * Same reading and shortening as stringValue, but the literal is wrapped in parentheses and
     * optionally prefixed with the formatted class name.
     */
    String stringBuilderValue(final JObject jo, final JFormatter formatter, final boolean includeClassName) {
        final PString val = hs.heap.stringBuilderReader.readValue(jo, MAX_STR_LEN);
        return (includeClassName ? formatter.clsName(jo.getClazz().humanFriendlyName) : "") + "(" + formatter.strLit(StringUtils.escapeSpecialsAndAddQuotes(
                checkStringForImportantContent(val))) + ")";
    }

    /**
     * Takes field 0 of the object as the boxed value and renders it shallowly inside parentheses.
     */
    String boxedNumValue(final JObject jo, final JFormatter formatter, final boolean includeClassName) {
        return (includeClassName ? formatter.clsName(jo.getClazz().humanFriendlyName) : "") + "(" + jo.readFields()[0]
                .asStringShallow(formatter, false) + ")";
    }

    /**
     * Keeps the text whole if it is null, has no text, or is at most 140 characters long.
     * Otherwise it is cut to the first 140 characters, and the original fullLen is carried over,
     * so the true length is still known. For example, a 300-character plain string keeps its first
     * 140 characters and its fullLen.
     */
    private PString checkStringForImportantContent(final PString pstr) {
        if (pstr == null || pstr.s == null || pstr.s.length() <= MAX_STR_LEN / 4) {
            return pstr;  // everything is visible anyway, quickly shortcut
        }

        // Only the exact lowercase and uppercase forms followed by a space are matched.
        if (pstr.s.startsWith("select ") || pstr.s.startsWith("SELECT ")) {
            return pstr; // almost every String that starts with 'select' is interesting
        }

        // Both indexes must be above 0, so a match at the very start does not count, and "at "
        // must come before ".java:". For example, "Exception\n\tat Foo.bar(Foo.java:10)" is kept
        // whole.
        final int strInd = pstr.s.indexOf("at ");
        final int javaInd = pstr.s.indexOf(".java:");
        if (strInd > 0 && javaInd > 0 && strInd < javaInd) {
            return pstr; // a probable stack trace
        }

        return new PString(pstr.s.substring(0, MAX_STR_LEN / 4), pstr.fullLen);
    }

    /**
     * A null from the map means the class has not been seen yet. A cached NO_PRINTER means it was
     * seen and cannot be printed, so null is returned.
     */
    private Printer getPrinter(final JClass jc) {
        Printer printer;
        if (null != (printer = clzToPrinter.get(jc))) {
            return printer == NO_PRINTER ? null : printer;
        }

        // The order of checks matters. Weak-reference classes come first, except WeakHashMap. Then
        // come exact class names. Only after those does any class with exactly one defined
        // instance field get the generic printer. If no branch matches, the class keeps
        // NO_PRINTER.
        printer = NO_PRINTER;
        if (jc.specialType == JClass.SpecialType.WEAK_REF_OR_COLL && !jc.name.equals("java.util.WeakHashMap")) {
            printer = createWeakRefPrinter(jc);
        } else if (jc.name.equals("java.util.Date")) {
            printer = createDatePrinter(jc);
        } else if (jc.name.equals("java.math.BigInteger")) {
            printer = createBigIntPrinter(jc);
        } else if (jc.name.equals("java.lang.Class")) {
            printer = createJavaLangClassPrinter(jc);
        } else if (jc.name.equals("java.lang.reflect.Method")) {
            printer = createMethodPrinter(jc);
        } else if (jc.name.equals("java.lang.reflect.Constructor")) {
            printer = createConstructorPrinter(jc);
        } else if (jc.name.equals("java.lang.reflect.Field")) {
            printer = createFieldPrinter(jc);
        } else if (jc.getDefinedInstanceFields().length == 1) {
            // generic case for single-field wrappers (including boxed primitives, of course)
            printer = createSingleFieldObjPrinter();
        }

        // The result is cached even when it is NO_PRINTER. On this first call NO_PRINTER itself
        // may be returned; its print yields null, so tryPrettyPrint still returns null.
        clzToPrinter.put(jc, printer);
        return printer;
    }

    private Printer createSingleFieldObjPrinter() {
        // Index 0 is used because the class has exactly one defined instance field.
        return new OneFieldPrinter(0);
    }

    private Printer createWeakRefPrinter(final JClass jc) {
        // Looks up the field by the name "referent|value"; if no such field is found, the class
        // gets NO_PRINTER.
        final OptionalInt referentIndex = jc.getLastDefinedFieldIdxForNameAsOption("referent|value");
        return referentIndex.isPresent() ? new OneFieldPrinter(referentIndex.getAsInt()) : NO_PRINTER;
    }

    private Printer createDatePrinter(final JClass jc) {
        // A Date is printed from its fastTime field alone.
        final OptionalInt fastTimeIdx = jc.getLastDefinedFieldIdxForNameAsOption("fastTime");
        return fastTimeIdx.isPresent() ? new DatePrinter(fastTimeIdx.getAsInt()) : NO_PRINTER;
    }

    private Printer createBigIntPrinter(final JClass jc) {
        final OptionalInt signIdx = jc.getLastDefinedFieldIdxForNameAsOption("signum");
        final OptionalInt magIdx = jc.getLastDefinedFieldIdxForNameAsOption("mag");
        // Both signum and mag are required. If BigIntegerPrinter.create() returns null, the class
        // also gets NO_PRINTER.
        if (!(signIdx.isPresent() && magIdx.isPresent())) {
            return NO_PRINTER;
        }
        final BigIntegerPrinter bp = BigIntegerPrinter.create();
        return bp == null ? NO_PRINTER : new BigIntPrinter(signIdx.getAsInt(), magIdx.getAsInt(), bp);
    }

    private Printer createJavaLangClassPrinter(final JClass jc) {
        final OptionalInt nameIdx = jc.getLastDefinedFieldIdxForNameAsOption("name");
        if (!nameIdx.isPresent()) {
            return NO_PRINTER;
        }
        // A Class object is printed from its name field, read through the heap's string reader.
        return new JavaLangClassPrinter(nameIdx.getAsInt(), hs.heap);
    }

    private Printer createMethodPrinter(final JClass jc) {
        final OptionalInt clazzIdx = jc.getLastDefinedFieldIdxForNameAsOption("clazz");
        final OptionalInt nameIdx = jc.getLastDefinedFieldIdxForNameAsOption("name");
        final OptionalInt retTypeIdx = jc.getLastDefinedFieldIdxForNameAsOption("returnType");
        final OptionalInt paramTypesIdx = jc.getLastDefinedFieldIdxForNameAsOption("parameterTypes");
        // All four fields must exist, or the class gets NO_PRINTER.
        if (!(clazzIdx.isPresent() && nameIdx.isPresent() && retTypeIdx.isPresent() && paramTypesIdx.isPresent())) {
            return NO_PRINTER;
        }

        // find field idx of "java.lang.Class.name"
        final OptionalInt nameInJLClassIdx = hs.heap.getClassForName("java.lang.Class")
                .getLastDefinedFieldIdxForNameAsOption("name");
        if (!nameInJLClassIdx.isPresent()) {
            return NO_PRINTER;
        }
        return new MethodPrinter(clazzIdx.getAsInt(), nameIdx.getAsInt(), retTypeIdx.getAsInt(), paramTypesIdx.getAsInt(),
                nameInJLClassIdx.getAsInt(), hs.heap);
    }

    private Printer createConstructorPrinter(final JClass jc) {
        final OptionalInt clazzIdx = jc.getLastDefinedFieldIdxForNameAsOption("clazz");
        final OptionalInt paramTypesIdx = jc.getLastDefinedFieldIdxForNameAsOption("parameterTypes");
        // Unlike Method, a constructor description needs no name field, only the declaring class
        // and the parameter types.
        if (!(clazzIdx.isPresent() && paramTypesIdx.isPresent())) {
            return NO_PRINTER;
        }

        // find field idx of "java.lang.Class.name"
        final OptionalInt nameInJLClassIdx = hs.heap.getClassForName("java.lang.Class")
                .getLastDefinedFieldIdxForNameAsOption("name");
        if (!nameInJLClassIdx.isPresent()) {
            return NO_PRINTER;
        }
        return new ConstructorPrinter(clazzIdx.getAsInt(), paramTypesIdx.getAsInt(), nameInJLClassIdx.getAsInt(), hs.heap);
    }

    private Printer createFieldPrinter(final JClass jc) {
        final OptionalInt clazzIdx = jc.getLastDefinedFieldIdxForNameAsOption("clazz");
        final OptionalInt nameIdx = jc.getLastDefinedFieldIdxForNameAsOption("name");
        final OptionalInt typeIdx = jc.getLastDefinedFieldIdxForNameAsOption("type");
        // The declaring class, name and type fields must all exist, plus the name field of
        // java.lang.Class.
        if (!(clazzIdx.isPresent() && nameIdx.isPresent() && typeIdx.isPresent())) {
            return NO_PRINTER;
        }

        // find field idx of "java.lang.Class.name"
        final OptionalInt nameInJLClassIdx = hs.heap.getClassForName("java.lang.Class")
                .getLastDefinedFieldIdxForNameAsOption("name");
        if (!nameInJLClassIdx.isPresent()) {
            return NO_PRINTER;
        }
        return new FieldPrinter(clazzIdx.getAsInt(), nameIdx.getAsInt(), typeIdx.getAsInt(), nameInJLClassIdx.getAsInt(), hs.heap);
    }

    // a wrapper just adds some storage to print the JObject. The inner printing
    // code may recurse back into tryPrettyPrint()
    private static interface Printer {
        /**
         * Returns null when the object cannot be rendered. tryPrettyPrint returns that null to its
         * caller unchanged.
         */
        String print(JObject jo, JFormatter formatter, boolean includeClassName);
    }

    /**
     * Sentinel stored in the cache and compared by identity in getPrinter. Its print always
     * returns null.
     */
    private static Printer NO_PRINTER = (jo, formatter, includeClassName) -> null;

    /**
     * Rebuilds the number's digits from the object's signum int and its mag int array, using
     * BigIntegerPrinter.
     */
    private static final class BigIntPrinter implements Printer {
        private final int signFieldIdx, magFieldIdx;
        private final BigIntegerPrinter bp;

        BigIntPrinter(final int signFieldIdx, final int magFieldIdx, final BigIntegerPrinter bp) {
            this.signFieldIdx = signFieldIdx;
            this.magFieldIdx = magFieldIdx;
            this.bp = bp;
        }

        @Override
        public String print(final JObject jo, final JFormatter formatter, final boolean includeClassName) {
            final JThing[] fs = jo.readFields();

            final JThing signThing = fs[signFieldIdx];
            // The instanceof test alone already rejects null. Any type other than an int field
            // makes the whole print fail with null.
            if (signThing == null || !(signThing instanceof JValue.JInt)) {
                return null;
            }

            final JThing magThing = fs[magFieldIdx];
            if (magThing == null || !(magThing instanceof JPrimitiveArray)) {
                return null;
            }

            // The cast relies on mag being stored as an int array.
            final int[] magArray = (int[]) ((JPrimitiveArray) magThing).readElements();
            return (includeClassName ? formatter.clsName(jo.getClazz().humanFriendlyName) : "") + "(" + formatter.strLit(
                    bp.print(((JValue.JInt) signThing).value, magArray)) + ")";
        }
    }

    /**
     * Treats fastTime as epoch milliseconds. Date.toString formats it in the default time zone of
     * the JVM running this analysis.
     */
    private static class DatePrinter implements Printer {
        private final int fastTimeFieldIdx;

        DatePrinter(final int fastTimeFieldIdx) {
            this.fastTimeFieldIdx = fastTimeFieldIdx;
        }

        @Override
        public String print(final JObject jo, final JFormatter formatter, final boolean includeClassName) {
            final JThing[] fs = jo.readFields();
            final JThing fastTimeJT = fs[fastTimeFieldIdx];
            if (fastTimeJT == null || !(fastTimeJT instanceof JValue.JLong)) {
                return null; // unlikely but ...
            }
            final long fastTimeVal = ((JValue.JLong) fastTimeJT).value;
            final Date d = new Date(fastTimeVal);
            return (includeClassName ? formatter.clsName(jo.getClazz().humanFriendlyName) : "") + "(" + formatter.strLit(
                    d.toString()) + ")";
        }
    }

    /**
     * Shared helper for printers that refer to java.lang.Class objects. It holds the index of the
     * name field within java.lang.Class.
     */
    private static class ReflectObjPrinter {
        protected final Heap heap;
        private final int nameInJLClassIdx;

        ReflectObjPrinter(final Heap heap, final int nameInJLClassIdx) {
            this.heap = heap;
            this.nameInJLClassIdx = nameInJLClassIdx;
        }

        /**
         * A JClass gives its humanFriendlyName directly. A plain JObject gives the string read
         * from its name field. Anything else, or a name field that is not an object, gives null.
         */
        protected String getClassNameFromJLClassObj(final JThing jt) {
            if (jt == null) {
                return null;
            }
            if (jt instanceof JClass) {
                return ((JClass) jt).humanFriendlyName;
            }
            if (!(jt instanceof JObject)) {
                return null;
            }

            final JThing nameThing = ((JObject) jt).readFields()[nameInJLClassIdx];
            if (nameThing == null || !(nameThing instanceof JObject)) {
                return null;
            }
            // This read has no MAX_STR_LEN limit.
            return heap.stringReader.readString((JObject) nameThing);
        }
    }

    private static final class JavaLangClassPrinter extends ReflectObjPrinter implements Printer {

        JavaLangClassPrinter(final int nameInJLClassIdx, final Heap heap) {
            super(heap, nameInJLClassIdx);
        }

        @Override
        public String print(final JObject jo, final JFormatter formatter, final boolean includeClassName) {
            // The Class object itself is passed in, so the printed value is the name it carries.
            final String name = getClassNameFromJLClassObj(jo);
            if (name == null) {
                return null;
            }
            return (includeClassName ? formatter.clsName(jo.getClazz().humanFriendlyName) : "") + "(" + formatter.strLit(
                    name) + ")";
        }
    }

    /**
     * Builds "returnType declaringClass.name(param1,param2)" from the Method's fields. For
     * example, return type int, declaring class Foo, name bar and one String parameter give
     * roughly "int Foo.bar(String)".
     */
    private static final class MethodPrinter extends ReflectObjPrinter implements Printer {
        private final int
                clazzIdx, nameIdx, retTypeIdx, paramTypesIdx;

        MethodPrinter(final int clazzIdx, final int nameIdx, final int retTypeIdx, final int paramTypesIdx,
                final int nameInJLClassIdx, final Heap heap) {
            super(heap, nameInJLClassIdx);
            this.clazzIdx = clazzIdx;
            this.nameIdx = nameIdx;
            this.retTypeIdx = retTypeIdx;
            this.paramTypesIdx = paramTypesIdx;
        }

        @Override
        public String print(final JObject jo, final JFormatter formatter, final boolean includeClassName) {
            final JThing[] fields = jo.readFields();
            final JThing nameT = fields[nameIdx];
            // The method name must be a string object. A missing name, declaring class or return
            // type aborts the print with null.
            if (nameT == null || !(nameT instanceof JObject)) {
                return null;
            }
            final String name = heap.stringReader.readString((JObject) nameT);
            if (name == null) {
                return null;
            }
            final String declClazzName = getClassNameFromJLClassObj(fields[clazzIdx]);
            if (declClazzName == null) {
                return null;
            }
            final String retTypeName = getClassNameFromJLClassObj(fields[retTypeIdx]);
            if (retTypeName == null) {
                return null;
            }
            final JThing paramTypesT = fields[paramTypesIdx];
            if (paramTypesT == null || !(paramTypesT instanceof JObjectArray)) {
                return null;
            }

            // A parameter whose class name cannot be resolved adds a null entry; it does not fail
            // the whole print.
            final JHeapObject[] paramTypeObjs = ((JObjectArray) paramTypesT).readObjects();
            final ArrayList<String> paramTypeStrs = new ArrayList<>(paramTypeObjs.length);
            for (final JHeapObject pto : paramTypeObjs) {
                paramTypeStrs.add(getClassNameFromJLClassObj(pto));
            }

            final String methodDesc =
                    retTypeName + " " + declClazzName + "." + name + StringUtils.mkString(paramTypeStrs, "(", ",", ")");
            return (includeClassName ? formatter.clsName(jo.getClazz().humanFriendlyName) : "") + "(" + formatter.strLit(
                    methodDesc) + ")";
        }
    }

    /**
     * Builds "declaringClass(param1,param2)". The constructor's own name is not read, because the
     * declaring class already identifies it.
     */
    private static final class ConstructorPrinter extends ReflectObjPrinter implements Printer {
        private final int
                clazzIdx, paramTypesIdx;

        ConstructorPrinter(final int clazzIdx, final int paramTypesIdx, final int nameInJLClassIdx, final Heap heap) {
            super(heap, nameInJLClassIdx);
            this.clazzIdx = clazzIdx;
            this.paramTypesIdx = paramTypesIdx;
        }

        @Override
        public String print(final JObject jo, final JFormatter formatter, final boolean includeClassName) {
            final JThing[] fields = jo.readFields();
            final String declClazzName = getClassNameFromJLClassObj(fields[clazzIdx]);
            if (declClazzName == null) {
                return null;
            }

            final JThing paramTypesT = fields[paramTypesIdx];
            if (paramTypesT == null || !(paramTypesT instanceof JObjectArray)) {
                return null;
            }

            // As in MethodPrinter, unresolved parameter class names add null entries.
            final JHeapObject[] paramTypeObjs = ((JObjectArray) paramTypesT).readObjects();
            final ArrayList<String> paramTypeStrs = new ArrayList<>(paramTypeObjs.length);
            for (final JHeapObject pto : paramTypeObjs) {
                paramTypeStrs.add(getClassNameFromJLClassObj(pto));
            }

            final String constructorDesc = declClazzName + StringUtils.mkString(paramTypeStrs, "(", ",", ")");
            return (includeClassName ? formatter.clsName(jo.getClazz().humanFriendlyName) : "") + "(" + formatter.strLit(
                    constructorDesc) + ")";
        }
    }

    /**
     * Builds "type declaringClass.name" from the Field object's fields. Each of the three parts
     * must resolve, or the print returns null.
     */
    private static final class FieldPrinter extends ReflectObjPrinter implements Printer {
        private final int
                clazzIdx, nameIdx, typeIdx;

        FieldPrinter(final int clazzIdx, final int nameIdx, final int typeIdx, final int nameInJLClassIdx, final Heap heap) {
            super(heap, nameInJLClassIdx);
            this.clazzIdx = clazzIdx;
            this.nameIdx = nameIdx;
            this.typeIdx = typeIdx;
        }

        @Override
        public String print(final JObject jo, final JFormatter formatter, final boolean includeClassName) {
            final JThing[] fields = jo.readFields();
            final JThing nameT = fields[nameIdx];
            if (nameT == null || !(nameT instanceof JObject)) {
                return null;
            }
            final String name = heap.stringReader.readString((JObject) nameT);
            if (name == null) {
                return null;
            }
            final String declClazzName = getClassNameFromJLClassObj(fields[clazzIdx]);
            if (declClazzName == null) {
                return null;
            }
            final String typeName = getClassNameFromJLClassObj(fields[typeIdx]);
            if (typeName == null) {
                return null;
            }

            final String fieldDesc = typeName + " " + declClazzName + "." + name;
            return (includeClassName ? formatter.clsName(jo.getClazz().humanFriendlyName) : "") + "(" + formatter.strLit(
                    fieldDesc) + ")";
        }
    }

    // general case of a wrapper
    private class OneFieldPrinter implements Printer {
        /**
         * The generic printer for wrappers. It is a non-static inner class so it can call
         * tryPrettyPrint and share wrappedObjRecDepth. valFieldIdx is the index of the wrapped
         * value among the object's fields.
         */
        private final int valFieldIdx;

        OneFieldPrinter(final int valFieldIdx) {
            this.valFieldIdx = valFieldIdx;
        }

        @Override
        public String print(final JObject jo, final JFormatter formatter, final boolean includeClassName) {
            String valAsStr = null;
            final JThing valT = jo.readFields()[valFieldIdx];
            if (valT != null) { // an extra null field check for a case of unknown wrapper with a null field
                // A wrapped object is pretty-printed only when this is not already a nested print,
                // so nesting stops after one level. For example, wrapper A holding wrapper B
                // holding C: printing A raises the depth to 1, then B's printer sees depth 1 and
                // prints C shallowly.
                if (valT instanceof JObject && wrappedObjRecDepth == 0) {
                    wrappedObjRecDepth++;
                    valAsStr = tryPrettyPrint((JObject) valT, formatter, includeClassName);
                    wrappedObjRecDepth--;
                    // If the nested print fails, the shallow form of the wrapped object is used
                    // instead.
                    if (valAsStr == null) {
                        valAsStr = valT.asStringShallow(formatter, true);
                    }
                } else {
                    valAsStr = valT.asStringShallow(formatter, true);
                }
            }

            // A null field, or a value with no string form, is shown as the text null.
            if (valAsStr == null) {
                valAsStr = "null";
            }
            return (includeClassName ? formatter.clsName(jo.getClazz().humanFriendlyName) : "") + "(" + valAsStr + ")";
        }
    }

    /**
     * Stays at 0 or 1. It is raised only around the nested tryPrettyPrint call in OneFieldPrinter.
     */
    private int wrappedObjRecDepth = 0;
}
