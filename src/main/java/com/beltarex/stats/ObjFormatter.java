/*
 * Turns heap-dump objects into one-line readable strings. formatObjSample takes a sample of object
 * table indices and merges repeats by internal id into "N copies of" rows. It then picks one of
 * two layouts: plain objects of one class get per-field class-name hints, and containers are
 * rendered through CollFormat records. formatObject dispatches by class kind to formatters for
 * plain objects, object arrays, primitive arrays and collections. Container elements go through
 * appendContainerEl, whose false result stops the listing. Wherever ObjPrettyPrinter returns text,
 * that text is used instead of the generic field dump.
 */
package com.beltarex.stats;

import com.beltarex.collections.CID;
import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JHeapObject;
import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.dump.objects.JObject;
import com.beltarex.dump.objects.JObjectArray;
import com.beltarex.dump.objects.JPrimitiveArray;
import com.beltarex.dump.objects.JThing;
import com.beltarex.dump.objects.JValue;
import com.beltarex.dump.objects.ObjTable;
import com.beltarex.support.Constants;
import com.beltarex.support.JTypes;
import com.beltarex.util.JFormatter;
import com.beltarex.util.MiscUtils;
import com.beltarex.util.MutableInteger;
import com.beltarex.util.Pair;
import com.beltarex.util.StringUtils;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.ToIntFunction;

public class ObjFormatter {

    /**
     * Source of the heap, its object table and the collection descriptors used by every formatter
     * here.
     */
    private final HeapStats heapStats;
    private final ObjPrettyPrinter prettyPrinter;

    ObjFormatter(HeapStats heapStats) {
        this.heapStats = heapStats;
        prettyPrinter = new ObjPrettyPrinter(heapStats);
    }

    /**
     * Returns one-column rows whose first row holds retainedSizeFormat as a header. When
     * printClassNamesInsideClasses is true, the shared-class layouts are enabled and plain objects
     * lose their leading class name.
     */
    public ArrayList<String[]> formatObjSample(int[] rootIds, JFormatter fr, String retainedSizeFormat,
                                               boolean printClassNamesInsideClasses) {
        ArrayList<JLazyReadObject> objs = new ArrayList<>();

        // Maps internal id to how many times that object appeared in the sample, so each object is
        // listed once with its count.
        Int2IntOpenHashMap counts = new Int2IntOpenHashMap();
        for (int objTableIdx : rootIds) {
            if (objTableIdx != 0) {
                JLazyReadObject jobj = heapStats.heap.getObjectForObjTableIdx(objTableIdx);
                int internalId = jobj.getInternalId();
                // addTo returns the previous count, which is 0 for a new key, so only the first
                // occurrence is kept. Objects with internal id 0 are never merged: each is listed,
                // and counts.get(0) later yields 0, so they get no prefix.
                if (internalId == 0 || counts.addTo(internalId, 1) <= 0) {
                    objs.add(jobj);
                }
            }
        }
        // An empty array means print every class name and field name. A non-empty array flags the
        // fields whose value class must still be shown.
        boolean[] printFieldsForClz = MiscUtils.EMPTY_BOOLEAN_ARRAY;
        int mode = 0;

        ArrayList<CollFormat> cfs = null;
        if (printClassNamesInsideClasses) {
            JLazyReadObject obj0 = objs.get(0);
            if ((obj0 instanceof JObject)) {
                // Stays null only in container mode, where it is never read.
                printFieldsForClz = null;
                if (!obj0.getClazz().isContainer) {
                    JThing[] fields = ((JObject) obj0).readFields();
                    // A class with no fields yields an empty result, without even the header row.
                    if (fields.length == 0)
                        return new ArrayList<>(0);
                    printFieldsForClz = new boolean[fields.length];
                    JClass clazz = ((JObject) obj0).getClazz();
                    // obj0 is compared with itself first, which flags nothing. Any object of
                    // another class resets the flags to the empty array, so every row prints full
                    // names.
                    for (JLazyReadObject o : objs) {
                        if (o.getClazz() == clazz) {
                            adjustPrintFieldClzMap(printFieldsForClz, fields, (JObject) o);
                        } else {
                            printFieldsForClz = MiscUtils.EMPTY_BOOLEAN_ARRAY;
                            break;
                        }
                    }
                } else {
                    // Mode 1 renders each sampled object as a collection summary instead of a
                    // field dump.
                    mode = 1;
                    cfs = new ArrayList<>(objs.size());
                    for (JLazyReadObject o : objs)
                        cfs.add(createCollFormat((JObject) o, fr));
                }
            }
        }

        ArrayList<String[]> res = new ArrayList<>();
        res.add(new String[]{retainedSizeFormat});
        boolean first = true;
        if (mode == 0) {
            for (JLazyReadObject o : objs) {
                // The first row gets the empty array and so shows full names. Later rows rely on
                // the flags to omit class names that repeat.
                boolean[] printFields = first ? MiscUtils.EMPTY_BOOLEAN_ARRAY : printFieldsForClz;
                first = false;
                String[] cols = {
                        formatObject(o, fr, !printClassNamesInsideClasses, printFields, 0)
                };
                // For example, three sample entries with the same internal id give a single row
                // starting "3 copies of".
                int i = counts.get(o.getInternalId());
                if (i > 1)
                    cols[0] = i + " copies of " + cols[0];
                res.add(cols);
            }
        } else {
            String elClz = cfs.get(0).elementType;
            // Empty collections carry an empty element type, so they do not stop the other rows
            // from sharing one.
            boolean allSameElementTypes = cfs.stream().allMatch(f -> f.elementType.equals(elClz) || f.size == 0);
            for (CollFormat cf : cfs) {
                String[] cols = {
                        cf.asString(first || !allSameElementTypes, fr)
                };
                int i = counts.get(cf.uniqId);
                if (i > 1)
                    cols[0] = i + " copies of " + cols[0];
                first = false;
                res.add(cols);
            }
        }

        return res;
    }

    public String formatObject(JLazyReadObject jobj, JFormatter fr) {
        return formatObject(jobj, fr, true, MiscUtils.EMPTY_BOOLEAN_ARRAY, 0);
    }

    /**
     * o1 is the first object's field array and is changed in place: a null slot takes the other
     * object's value, so later objects have something to compare with. For example, if field 0
     * holds an Integer in one object and a Long in another, both are JObjects but their heap
     * classes differ, so a[0] becomes true and that field's class name is printed. Flags are never
     * cleared.
     */
    private void adjustPrintFieldClzMap(boolean[] a, JThing[] o1, JObject o2) {
        JThing[] o2arr = o2.readFields();
        for (int i = 0; i < o1.length; ++i) {
            if (o1[i] == null)
                o1[i] = o2arr[i];
            else if (o2arr[i] != null && (
                    (o1[i].getClass() != o2arr[i].getClass()) ||
                            (o1[i] instanceof JLazyReadObject) &&
                                    (((JLazyReadObject) o1[i]).getClazz() != ((JLazyReadObject) o2arr[i]).getClazz())))
                a[i] = true;
        }
    }

    /**
     * forceClassName prefixes plain objects with their class name. level lets single-field
     * unwrapping happen only at the top.
     */
    private String formatObject(JLazyReadObject jobj, JFormatter fr, boolean forceClassName, boolean[] printClassNameInName, int level) {
        JClass jc = jobj.getClazz();
        // Primitive arrays of any dimension take this branch even when marked as containers. A
        // value that is neither a JObject nor a JPrimitiveArray is treated as an object array.
        if (!jc.isContainer || jc.isPrimitiveArrayOfAnyDimensions) {
            if (jobj instanceof JObject) {
                return formatJObject((JObject) jobj, fr, forceClassName, printClassNameInName, this::sizeForContainer, level);
            } else if (jobj instanceof JPrimitiveArray) {
                return formatPrimitiveArray((JPrimitiveArray) jobj, fr);
            } else {
                return formatObjArray((JObjectArray) jobj, fr);
            }
        } else if (jc.isArray()) {
            return formatObjArray((JObjectArray) jobj, fr);
        } else {
            return formatCollection((JObject) jobj, fr);
        }
    }

    /**
     * Returns -1 for anything that is not an array or container. formatJObject then prints the
     * field's value instead of a size.
     */
    private int sizeForContainer(JLazyReadObject jobj) {
        if (jobj instanceof JObjectArray) {
            return ((JObjectArray) jobj).length;
        } else if (jobj instanceof JPrimitiveArray) {
            return ((JPrimitiveArray) jobj).length;
        } else if (jobj.getClazz().isContainer) {
            JObject jo = (JObject) jobj;
            JThing[] fields = jo.readFields();
            // A collection's size comes from its descriptor, not from a field.
            return heapStats.collDescriptors.getCollInstanceDesc(jo, fields).numElements();
        } else {
            return -1;
        }
    }

    private String formatObjArray(JObjectArray jobj, JFormatter fr) {

        int length = jobj.length;
        boolean suspiciousArr = jobj.isBadArray();
        int maxElsToPrint = Constants.MAX_DISPLAYED_OBJ_ARRAY_OR_LIST_LEN;
        int elsToFormat = Math.min(length, maxElsToPrint);

        StringBuilder sb = new StringBuilder(100);
        int[] objIds = jobj.readElements();

        // Nulls are counted only for arrays that isBadArray marks. For other arrays the count
        // stays 0, so the null notes below never appear.
        int nZeroesOrNullsIfSuspicous = 0;

        if (suspiciousArr && length > 0) {
            for (int id : objIds) {
                if (id == 0)
                    nZeroesOrNullsIfSuspicous++;
            }
        }

        ObjTable objTable = jobj.objTable;
        JClass commonClz = getSameClazzOrNull(objIds, objTable);
        String elTypeStr = jobj.getClazz().arrayElTypeName;

        // When the elements have different classes, or all are null, each element shows its own
        // class.
        boolean withClzNames = commonClz == null;
        String className = jobj.getClazz().humanFriendlyName;
        // The class name loses its last two characters, and the length goes inside the brackets
        // that follow.
        sb.append(fr.clsName(className.substring(0, className.length() - 2)))
                .append("[").append(fr.numInst(length)).append("]");
        // The note appears only when every non-null element shares one class whose name differs
        // from the declared element type.
        if (commonClz != null && !commonClz.name.equals(elTypeStr)) {
            sb.append("(element class ").append(fr.clsName(commonClz.humanFriendlyName)).append(")");
        }
        sb.append("{");
        // For example, a marked array of length 5 that is all null prints the note alone. A
        // length-1 array falls through to the normal listing.
        if (suspiciousArr && (nZeroesOrNullsIfSuspicous == length) && (length > 1)) {
            sb.append("(all elements are nulls)");
        } else {
            int nElsFormatted = makeArrElsString(objIds, elsToFormat, fr, sb, withClzNames, objTable);
            // The ellipsis appears when more elements exist or formatting stopped early. For
            // example, 30 elements with 20 formatted gives 20 < 30, so the ellipsis is added.
            if (nElsFormatted < length)
                sb.append(", ...");
            // For example, a length-10 marked array with 8 nulls gets the note, since 8 > 7.0. At
            // most elsToFormat elements are still listed before it.
            if (suspiciousArr && (length > 8) && (nZeroesOrNullsIfSuspicous > 0.7 * length)) {
                sb.append(" (").append(fr.numInst(nZeroesOrNullsIfSuspicous)).append(" elements are nulls)");
            }
        }
        sb.append("}");

        return sb.toString();
    }

    /**
     * Returns i + 1 when element i asks to stop, which may leave a trailing ", " already appended.
     * Otherwise it returns length.
     */
    private int makeArrElsString(int[] ids, int length, JFormatter fr, StringBuilder sb, boolean withClzNames,
                                 ObjTable objTable) {
        for (int i = 0; i < length; ++i) {
            JLazyReadObject o1 = objTable.getObject(ids[i]);
            // Passing i == 0 makes only the first element print field names when all elements
            // share a class.
            if (!appendContainerEl(o1, fr, sb, withClzNames, i == 0))
                return i + 1;
            if (i < length - 1)
                sb.append(", ");
        }
        return length;
    }

    private String formatCollection(JObject jobj, JFormatter fr) {
        return createCollFormat(jobj, fr).asString(true, fr);
    }

    private CollFormat createCollFormat(JObject jobj, JFormatter fr) {
        // Visited checks are off while the descriptor walks the collection internals and are
        // turned back on before the result is built.
        heapStats.heap.objTable.setObjVisitedChecks(false);
        JThing[] fields = jobj.readFields();
        CID descr = heapStats.collDescriptors.getCollInstanceDesc(jobj, fields);
        int length = descr.numElements();
        StringBuilder sb = new StringBuilder(100);
        String elementType = makeCollElsString(descr, length, fr, sb);
        heapStats.heap.objTable.setObjVisitedChecks(true);
        // A capacity of 0 or less is omitted later by asString.
        return new CollFormat(fr.clsName(jobj.getClazz().humanFriendlyName), elementType, length, descr.capacity(),
                sb.toString(), jobj.getInternalId());
    }

    /**
     * Appends element text to sb and returns the element-type label, which is "" when no common
     * class is found. The returned i logic below decides the ellipsis.
     */
    private String makeCollElsString(CID desc, int nElements, JFormatter fr, StringBuilder sb) {
        String elementType;
        int i;
        MutableInteger mi = new MutableInteger();
        if (desc instanceof CID.List) {
            int nElementsToFormat = Math.min(nElements, Constants.MAX_DISPLAYED_OBJ_ARRAY_OR_LIST_LEN);
            List<JHeapObject> list = new ArrayList<>(nElementsToFormat);
            ((CID.List) desc).foreach(
                    (e) -> {
                        list.add(e);
                        ++mi.i;
                        return mi.i < nElementsToFormat;
                    },
                    (implObj) -> {
                    }
            );
            JClass commonClz = getSameClazzOrNull(list);
            elementType = (commonClz == null) ? "" : fr.clsName(commonClz.humanFriendlyName);
            boolean printClzNames = (commonClz == null);
            for (i = 0; i < list.size(); ++i) {
                JHeapObject jobj = list.get(i);
                if (!appendContainerEl(jobj, fr, sb, printClzNames, i == 0)) {
                    // i is advanced past the element that asked to stop, so that element counts as
                    // shown when the ellipsis check runs.
                    ++i;
                    break;
                }
                if (i < list.size() - 1)
                    sb.append(", ");
            }
        } else {
            int nEntriesToFormat = Math.min(nElements, Constants.MAX_DISPLAYED_MAP_LEN);
            List<JHeapObject> keys = new ArrayList<>(nEntriesToFormat);
            List<JHeapObject> values = new ArrayList<>(nEntriesToFormat);
            ((CID.Map) desc).foreach(
                    (e1, e2) -> {
                        keys.add(e1);
                        values.add(e2);
                        ++mi.i;
                        return mi.i < nEntriesToFormat;
                    },
                    (b) -> {
                    }
            );
            JClass commonKeyClz = getSameClazzOrNull(keys);
            JClass commonValueClz = getSameClazzOrNull(values);
            boolean printKeyClzNames = commonKeyClz == null;
            boolean printValClzNames = commonValueClz == null;
            for (i = 0; i < keys.size(); ++i) {
                JHeapObject key = keys.get(i);
                sb.append("(key:");
                boolean r1 = appendContainerEl(key, fr, sb, printKeyClzNames, i == 0);

                JHeapObject val = values.get(i);
                sb.append(", val:");
                boolean r2 = appendContainerEl(val, fr, sb, printValClzNames, i == 0);
                sb.append(")");
                // A map listing stops only when both key and value signal stop. If either side
                // prints compactly, the listing goes on.
                if (!r1 && !r2) {
                    ++i;
                    break;
                }
                if (i < keys.size() - 1)
                    sb.append(", ");
            }

            if ((commonKeyClz == null) && (commonValueClz == null)) {
                elementType = "";
            } else {
                // For example, the label is "String, ?" when all keys share a class but the values
                // do not.
                StringBuilder t = new StringBuilder();
                if (commonKeyClz != null)
                    t.append(fr.clsName(commonKeyClz.humanFriendlyName));
                else
                    t.append(fr.clsName("?"));
                t.append(", ");
                if (commonValueClz != null)
                    t.append(fr.clsName(commonValueClz.humanFriendlyName));
                else
                    t.append(fr.clsName("?"));
                elementType = t.toString();
            }
        }
        // i is the number of elements shown, so an ellipsis is added when elements remain unshown,
        // including after an early break.
        if (i < nElements)
            sb.append(", ...");
        return elementType;
    }

    // false if collection elements should stop here
    private boolean appendContainerEl(JHeapObject jobj, JFormatter fr, StringBuilder sb, boolean forceClassNames,
                                      boolean first) {
        if (jobj == null)
            sb.append("null");
        else if (jobj instanceof JObject) {
            Pair<String, Boolean> p = asCompactStringIfPossible((JObject) jobj, fr, forceClassNames, first);
            sb.append(p.el0);
            if (!p.el1) return false;
        } else if (jobj instanceof JObjectArray) {
            JObjectArray arr = (JObjectArray) jobj;
            if ((arr.length == 1) && arr.getClazz().name.equals("[Ljava.lang.String;")) {
                sb.append(formatObjArray(arr, fr));
            } else {
                sb.append(arr.asStringShallow(fr, true));
                return false;
            }
        } else if (jobj instanceof JPrimitiveArray) {
            JPrimitiveArray arr = (JPrimitiveArray) jobj;
            if (arr.length == 1) {
                sb.append(formatPrimitiveArray(arr, fr));
            } else {
                sb.append(arr.asStringShallow(fr, true));
                return false;
            }
        } else {
            sb.append(jobj.asStringShallow(fr, true));
            return false;
        }
        return true;
    }

    // returns common class or null if different classes found
    private JClass getSameClazzOrNull(List<JHeapObject> objs) {
        JClass prevClazz = null;
        for (JHeapObject o : objs) {
            if (o == null)
                continue;
            JClass clz = o.getClazz();
            if (prevClazz == null) {
                prevClazz = clz;
            } else if (clz != prevClazz) {
                return null;
            }
        }
        return prevClazz;
    }

    // returns common class or null if different classes found
    private JClass getSameClazzOrNull(int[] objIds, ObjTable objTable) {
        JClass prevClazz = null;
        for (int id : objIds) {
            if (id != 0) {
                JClass clz = objTable.getClassOfObjAtIdx(id);
                if (prevClazz == null) {
                    prevClazz = clz;
                } else if (clz != prevClazz) {
                    return null;
                }
            }
        }
        return prevClazz;
    }

    private String formatJObject(JObject jobj, JFormatter fr, boolean forceClassName, boolean[] printNameForClz,
                                 ToIntFunction<JLazyReadObject> containerSize, int level) {
        JThing[] fields = jobj.readFields();
        // Only at the top level, an object whose single field is a reference is shown as that
        // referent in parentheses. Passing level + 1 stops further unwrapping.
        if (level == 0 && fields.length == 1 && fields[0] instanceof JLazyReadObject) {
            return "(" + formatObject((JLazyReadObject) fields[0], fr, forceClassName, MiscUtils.EMPTY_BOOLEAN_ARRAY, level + 1) + ")";
        }

        // With per-field flags, the first field's flag decides whether the pretty printer shows a
        // class name. An empty array means it always does.
        String prettyPrinted = prettyPrinter.tryPrettyPrint(jobj, fr, printNameForClz.length == 0 || printNameForClz[0]);
        if (prettyPrinted != null)
            return prettyPrinted;

        JClass clazz = jobj.getClazz();

        StringBuilder sb = new StringBuilder();
        if (forceClassName)
            sb.append(fr.clsName(clazz.humanFriendlyName));
        sb.append('(');
        // Field names appear when there are more than four fields or when there are no per-field
        // flags. For example, a three-field object in a later sample row shows values only.
        boolean printFieldName = fields.length > 4 || printNameForClz.length == 0;
        for (int i = 0; i < fields.length; ++i) {
            if (printFieldName)
                appendFieldName(clazz, sb, i, fr);
            JThing f = fields[i];
            if (f != null) {
                boolean printClzName = printNameForClz.length == 0 || printNameForClz[i];
                if (f instanceof JLazyReadObject) {
                    JLazyReadObject robj = (JLazyReadObject) f;
                    // Arrays and collections held in fields appear only as their size, for example
                    // "(size: 12)". Other references are pretty printed or shown shallowly.
                    int length = (containerSize == null) ? -1 : containerSize.applyAsInt(robj);
                    if (length >= 0) {
                        if (printClzName)
                            sb.append(robj.getClazz().humanFriendlyName);
                        sb.append("(size: ").append(fr.numInst(length)).append(")");
                    } else if (f instanceof JObject) {
                        sb.append(prettyPrintOrShallow((JObject) f, fr, printClzName));
                    } else {
                        sb.append(f.asStringShallow(fr, printClzName));
                    }
                } else {
                    sb.append(f.asStringShallow(fr, printClzName));
                }
            } else {
                sb.append(fr.strLit("null"));
            }
            sb.append(", ");
        }
        // Removes the ", " after the last field. An object with no fields prints as "()".
        if (fields.length > 0)
            sb.setLength(sb.length() - 2);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Returns the text and whether the surrounding listing may continue.
     */
    private Pair<String, Boolean> asCompactStringIfPossible(JObject jobj, JFormatter fr, boolean forceClassNames, boolean first) {
        String prettyPrinted = prettyPrinter.tryPrettyPrint(jobj, fr, forceClassNames);
        if (prettyPrinted != null)
            return new Pair<>(prettyPrinted, true);

        JClass clazz = jobj.getClazz();

        // Field names appear when class names are forced or for the first element. Later elements
        // of a uniform list show values only.
        boolean printFieldNames = forceClassNames || first; // forceClassNames is true if element classes differ
        StringBuilder sb = new StringBuilder();
        if (forceClassNames)
            sb.append(fr.clsName(clazz.humanFriendlyName));
        sb.append("(");
        JThing[] fields = jobj.readFields();
        int nOut = 0;
        // In the first pass, String and StringBuilder/StringBuffer fields are written, at most
        // three. The second pass adds boxed numbers and primitive values until three are written
        // in total. Output is grouped by kind, not declaration order: fields (int id, String name)
        // print name before id.
        for (int i = 0; i < fields.length; ++i) {
            JThing f = fields[i];
            if (f == null) continue;

            if (f instanceof JObject) {
                JObject jo = (JObject) f;
                JClass jclazz = jo.getClazz();

                if (jclazz.specialType == JClass.SpecialType.STRING) {
                    if (printFieldNames)
                        appendFieldName(clazz, sb, i, fr);
                    sb.append(prettyPrinter.stringValue(jo, fr));
                    sb.append(", ");
                    nOut++;
                } else if (jclazz.specialType == JClass.SpecialType.STRING_BUILDER_OR_BUFFER) {
                    if (printFieldNames)
                        appendFieldName(clazz, sb, i, fr);
                    sb.append(prettyPrinter.stringBuilderValue(jo, fr, forceClassNames));
                    sb.append(", ");
                    nOut++;
                }
            }
            if (nOut > 2)
                break;
        }
        if (nOut < 3) {
            for (int i = 0; i < fields.length; ++i) {
                JThing f = fields[i];
                if (f == null) continue;
                if (f instanceof JObject) {
                    JObject jo = (JObject) f;
                    if (jo.getClazz().specialType == JClass.SpecialType.BOXED_NUM) {
                        if (printFieldNames)
                            appendFieldName(clazz, sb, i, fr);
                        sb.append(prettyPrinter.boxedNumValue(jo, fr, forceClassNames));
                        sb.append(", ");
                        nOut++;
                    }
                } else if (f instanceof JValue) {
                    if (printFieldNames)
                        appendFieldName(clazz, sb, i, fr);
                    sb.append(f.asStringShallow(fr, true));
                    sb.append(", ");
                    nOut++;
                }
                if (nOut > 2)
                    break;
            }
        }
        // "..." follows the last written separator when fewer values were written than the object
        // has fields. For example, 5 fields with 3 written gives "(a, b, c, ...)".
        if (nOut > 0) {
            if (nOut < fields.length) {
                sb.append("...");
            } else
                sb.setLength(sb.length() - 2);
            sb.append(")");
            return new Pair<>(sb.toString(), true);
        } else {
            // With nothing compact to show, the object appears as an optional class name, "@" and
            // its hex id. The false result stops the caller's listing.
            String res = ((forceClassNames) ? fr.clsName(jobj.getClazz().humanFriendlyName) : "") + "@" +
                    Long.toHexString(jobj.readId());
            return new Pair<>(res, false);
        }
    }

    private String prettyPrintOrShallow(JObject jobj, JFormatter fr, boolean forceClassName) {
        String prettyPrinted = prettyPrinter.tryPrettyPrint(jobj, fr, forceClassName);
        return (prettyPrinted != null) ? prettyPrinted : jobj.asStringShallow(fr, forceClassName);
    }

    private void appendFieldName(JClass jc, StringBuilder sb, int fieldNum, JFormatter fr) {
        // fieldNum is the same index as in readFields, looked up among the class's own instance
        // fields.
        sb.append(fr.fieldName(jc.getDefinedInstanceField(fieldNum).name)).append(" : ");
    }

    private String formatPrimitiveArray(JPrimitiveArray jobj, JFormatter fr) {
        int length = jobj.length;
        int maxElsToPrint = Constants.MAX_DISPLAYED_PRIM_ARRAY_LEN;
        int type = jobj.elementTypeSigId();
        // Byte and char arrays, formatted below, get 4x the budget, 120 elements instead of 30.
        if (type == JTypes.PRIM_SIG_ID_BYTE || type == JTypes.PRIM_SIG_ID_CHAR)
            maxElsToPrint *= 4;
        int elsToFormat = Math.min(length, maxElsToPrint);
        // Only the first elsToFormat elements are read from the dump.
        Object arr = jobj.readElements(elsToFormat);

        StringBuilder sb = new StringBuilder(150);
        boolean truncated = false;

        boolean suspiciousArr = jobj.isBadArray();
        // Read only for marked arrays. Indices 0, 1 and 2 hold the counts the notes below name:
        // trailing zeros, zero elements, and elements with high bits 0.
        int[] nZeroes = (suspiciousArr) ? jobj.getNumZeroes() : null;
        sb.append(fr.clsName(JTypes.primitiveArrElementName(type))).append("[").append(fr.numInst(length)).append("]");
        sb.append("{");
        if (suspiciousArr && (nZeroes[1] == length) && (length > 1)) {
            sb.append("(all elements are 0s)");
        } else {
            if (type == JTypes.PRIM_SIG_ID_BYTE) {
                MutableInteger mi = new MutableInteger();
                // mi receives how many bytes the formatter consumed, so truncation is judged
                // against that count rather than elsToFormat.
                sb.append(makeByteArrayElsString((byte[]) arr, 120, fr, mi));
                truncated = (mi.i < length);
            } else {
                sb.append(makeElsString(arr, fr, type));
                truncated = elsToFormat < length;
            }
            if (truncated)
                sb.append(", ...");
            if (suspiciousArr) {
                // Only the first matching note is added. For example, a truncated length-200 array
                // with 60 trailing zeros gets " (60 trailing 0s)", since 60 > 50.
                if (truncated && (nZeroes[0] > 0.25 * length)) {
                    sb.append(" (").append(fr.numInst(nZeroes[0])).append(" trailing 0s)");
                } else if ((length >= 8) && (nZeroes[1] > 0.7 * length)) {
                    sb.append(" (").append(fr.numInst(nZeroes[1])).append(" elements are 0s)");
                } else if (nZeroes[2] > 0.7 * length) {
                    // "all" replaces the count when every element has high bits 0.
                    sb.append(" (").append((nZeroes[2] == length) ? "all" : fr.numInst(nZeroes[2]))
                            .append(" elements with high bits 0)");
                }
            }
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Bytes are not handled in this switch, since formatPrimitiveArray sends them to
     * makeByteArrayElsString. Numeric and boolean arrays go through Arrays.toString before the
     * brackets are stripped.
     */
    private String makeElsString(Object arr, JFormatter fr, int type) {
        String s = "";
        switch (type) {
            case JTypes.PRIM_SIG_ID_BOOLEAN:
                s = Arrays.toString((boolean[]) arr);
                break;
            case JTypes.PRIM_SIG_ID_CHAR:
                s = StringUtils.escapeSpecialsAndAddQuotes(new String((char[]) arr), 0, 0);
                break;
            case JTypes.PRIM_SIG_ID_SHORT:
                s = Arrays.toString((short[]) arr);
                break;
            case JTypes.PRIM_SIG_ID_INT:
                s = Arrays.toString((int[]) arr);
                break;
            case JTypes.PRIM_SIG_ID_FLOAT:
                s = Arrays.toString((float[]) arr);
                break;
            case JTypes.PRIM_SIG_ID_LONG:
                s = Arrays.toString((long[]) arr);
                break;
            case JTypes.PRIM_SIG_ID_DOUBLE:
                s = Arrays.toString((double[]) arr);
                break;
        }
        s = s.substring(1, s.length() - 1); // without square brackets
        if (type == JTypes.PRIM_SIG_ID_CHAR)
            s = "'" + s + "'"; // single quotes for char arrays
        return fr.strLit(s);
    }

    private String makeByteArrayElsString(byte[] arr, int maxLengthToFormat, JFormatter fr, MutableInteger mi) {
        // mi is an out parameter receiving how many bytes were formatted.
        return fr.strLit(StringUtils.formatByteArrAsCharsIfPossible(arr, maxLengthToFormat, mi));
    }

    /**
     * Holds one collection's finished rendering. uniqId is the internal id used to look up its
     * copy count.
     */
    private static class CollFormat {
        private final String clsName;
        private final String elementType;
        private final String elements;
        private final int size;
        private final int capacity;
        public final int uniqId;

        CollFormat(String clsName, String elementType, int size, int capacity, String elements, int uniqId) {
            this.clsName = clsName;
            this.elementType = elementType;
            this.size = size;
            this.capacity = capacity;
            this.elements = elements;
            this.uniqId = uniqId;
        }

        /**
         * For example, with element type "String", size 3 and capacity 10 the result is
         * "ArrayList<String>(size: 3, capacity: 10) {...}". With withElementType false, it is
         * "ArrayList<>(...)".
         */
        String asString(boolean withElementType, JFormatter fr) {
            String elementTypeStr = "";
            if (!elementType.isEmpty())
                elementTypeStr = fr.leftAngle() + (withElementType ? elementType : "") + fr.rightAngle();
            String capacityStr = (capacity > 0) ? ", capacity: " + capacity : "";
            return clsName + elementTypeStr + "(size: " + size + capacityStr + ") {" + elements + "}";

        }
    }
}
