/*
 * Models one class record from a heap dump. At construction it parses the name, in either hprof or
 * MAT form, into an array depth, a primitive element signature id, a display name and an element
 * type name, and tags some well-known JDK classes with a SpecialType. The constructor takes only
 * ids, so finishInitialization must run once the heap's class-id map is filled. It finishes the
 * superclass first, inherits field counts, sizes and the reference flag, computes the aligned
 * instance size, fills class statistics and resolves deferred static object values. Instance
 * fields are ordered superclass-first, and same-named classes are chained through nextVersion.
 */
package com.beltarex.dump.objects;

import com.beltarex.stats.ClassStats;
import com.beltarex.support.JTypes;
import com.beltarex.util.JFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalInt;

public class JClass extends JHeapObject {
    public enum SpecialType {
        STRING, CHAR_ARRAY, STRING_BUILDER_OR_BUFFER,
        WEAK_REF_OR_COLL, BOXED_NUM,
        DIRECT_BB, SUN_MISC_CLEANER, JDK_INTERNAL_REF_CLEANER
    }

    /**
     * Interned. equals and hashCode use only this name, so versions of one class from different
     * loaders compare equal.
     */
    public final String name;
    public final String humanFriendlyName;
    public final int numArrayDimensions;
    /**
     * Null for non-arrays; for arrays it is cut from name, as computed in
     * calculateHumanFriendlyAndArrElTypeName.
     */
    public final String arrayElTypeName;
    /**
     * finishInitialization recomputes it for java.lang.String when the superclass has a nonzero
     * value.
     */
    public int fieldsSizeInFile;

    public final SpecialType specialType;

    private final JField[] declaredInstFields;
    private final JField[] staticFields;
    /**
     * Entries may be JUnresolvedObj placeholders until finishInitialization replaces them in place
     * with heap objects.
     */
    private final JThing[] staticValues;

    /**
     * Set by finishInitialization as the header plus all inherited and declared field bytes,
     * aligned.
     */
    public int instanceSize;
    public JClass superclass;
    /**
     * Declared fields plus all ancestors' fields; stays 0 until finishInitialization.
     */
    public int numDefinedInstanceFields;

    /**
     * This class or one of its ancestors has at least one field of the "object" type
     */
    public boolean hasReferenceFields;
    public int classListIdx;
    /**
     * Null until finishInitialization sets it; finishInitialization returns at once if it is
     * already set.
     */
    public Heap heap;
    public final boolean isPrimitiveArrayOfAnyDimensions; // Exist only as 1D, but can be declared as a multidim
    /**
     * Element byte size for 1D primitive arrays; otherwise whatever JTypes.boxedNumberSize returns
     * for the name.
     */
    public final byte primitiveElementSize;
    /**
     * -1 unless this is a one-dimensional primitive array.
     */
    public final int primitiveArrSigId;
    public boolean isContainer;
    public boolean isCollectionImpl;
    public boolean canBeWrappedByOtherCollection;
    public FinalizerHandler finalizerHandler;

    private ClassStats classStats;
    private List<JClass> directSubclasses;
    /**
     * Null while the class has one version; the last class in a chain points to itself.
     */
    private JClass nextVersion;
    /**
     * 0 for the first class in a version chain; each appended class gets its predecessor's number
     * plus one.
     */
    private int versionNumber;

    /**
     * Sum of field sizes including ancestors, before the object header and alignment are added.
     */
    private int unalignedFieldSize;

    public static final JField[] NO_FIELDS = new JField[0];
    public static final JThing[] NO_VALUES = new JThing[0];
    /**
     * Indexed by primitiveArrSigId; for each signature finishInitialization keeps the class with
     * the most instances.
     */
    public static final JClass[] PRIMITIVE_ARR_CLASSES = new JClass[8]; // Some instances are set for certain types only

    /**
     * Its heap is set by the constructor, so finishInitialization never runs for it.
     */
    public static final JClass FAKE_CLASS = new JClass("PSEUDO CLASS FOR UNRESOLVABLE OBJS", null);

    public final long hprofId;
    public final long superclassId;
    public final long loaderId;

    /**
     * Because heap is set here, a later finishInitialization call returns at once, and superclass
     * and instanceSize keep their defaults.
     */
    JClass(String name, Heap heap) {
        this(0L, name, -1L, 0L, NO_FIELDS, NO_FIELDS, NO_VALUES, 0);
        this.heap = heap;
    }

    public JClass(long hprofId, String name, long superclassId, long loaderId,
                  JField[] declaredInstFields, JField[] staticFields, JThing[] staticValues, int fieldsSizeInFile) {
        this.hprofId = hprofId;
        this.name = name.intern();
        this.superclassId = superclassId;
        this.loaderId = loaderId;
        this.declaredInstFields = declaredInstFields;
        this.staticFields = staticFields;
        this.staticValues = staticValues;
        this.fieldsSizeInFile = fieldsSizeInFile;

        // Array class names come either in hprof format, e.g. "[B", "[[I", "[Ljava.io.PrintStream;",
        // or in MAT format, e.g. "byte[]", "int[][]", "java.io.PrintStream[]"
        int ndims = 0;
        // Count the leading '[' characters. For "[[I", ndims is 2 and one char remains, so it is a
        // primitive array of any dimensions with signature id -1. For "[Ljava.io.PrintStream;",
        // more than one char remains, so it is not primitive.
        if (name.charAt(0) == '[') { // hprof format
            while (name.charAt(ndims) == '[') ndims++;
            isPrimitiveArrayOfAnyDimensions = name.length() - ndims == 1;
            primitiveArrSigId = isPrimitiveArrayOfAnyDimensions && ndims == 1
                    ? JTypes.primitiveSigId(name.charAt(name.length() - 1))
                    : -1;
        }
        else if (name.endsWith("[]")) { // MAT format
            // Walk back two chars per "[]". For "int[][]", cur goes 6 → 4 (']', continue) → 2
            // ('t', stop), giving ndims 2 and element name "int".
            int cur = name.length() - 1;
            for (ndims = 1; true; ndims++) {
                cur -= 2;
                if (name.charAt(cur) != ']') break;
            }
            // This local shadows the field. It is computed for any depth so that multi-dimensional
            // primitive arrays still set isPrimitiveArrayOfAnyDimensions, while the field keeps it
            // only for 1D.
            int primitiveArrSigId = JTypes.primitiveSigId(name.substring(0, cur + 1));
            this.primitiveArrSigId = ndims == 1 ? primitiveArrSigId : -1;
            isPrimitiveArrayOfAnyDimensions = primitiveArrSigId != -1;
        }
        else {
            isPrimitiveArrayOfAnyDimensions = false;
            primitiveArrSigId = -1;
        }
        numArrayDimensions = ndims;
        primitiveElementSize = (isPrimitiveArrayOfAnyDimensions && ndims == 1)
            ? JTypes.primitiveArrElementSize(primitiveArrSigId)
            : JTypes.boxedNumberSize(name);

        // Must follow the assignments above, because the helper reads numArrayDimensions and
        // isPrimitiveArrayOfAnyDimensions.
        var humanNames = calculateHumanFriendlyAndArrElTypeName();
        humanFriendlyName = humanNames[0].intern();
        arrayElTypeName = humanNames[1] != null ? humanNames[1].intern() : null;

        // Names are matched exactly. Multi-dimensional arrays also reach this switch, since their
        // signature id is -1, but they match no case.
        if (primitiveArrSigId == -1) {
            specialType = switch (name) {
                case "java.lang.String" -> SpecialType.STRING;
                case "java.lang.StringBuilder", "java.lang.StringBuffer" -> SpecialType.STRING_BUILDER_OR_BUFFER;
                case "java.util.WeakHashMap",
                        "java.util.WeakHashMap$Entry",
                        "java.lang.ref.WeakReference",
                        "java.lang.ref.SoftReference",
                        "java.lang.ref.PhantomReference" -> SpecialType.WEAK_REF_OR_COLL;
                case "java.lang.Byte", "java.lang.Boolean", "java.lang.Short", "java.lang.Character",
                        "java.lang.Integer", "java.lang.Float", "java.lang.Long", "java.lang.Double" -> SpecialType.BOXED_NUM;
                case "java.nio.DirectByteBuffer", "java.nio.DirectByteBufferR" -> SpecialType.DIRECT_BB;
                case "sun.misc.Cleaner" -> SpecialType.SUN_MISC_CLEANER;
                case "jdk.internal.ref.Cleaner" -> SpecialType.JDK_INTERNAL_REF_CLEANER;
                default -> null;
            };
        }
        else specialType = primitiveArrSigId == JTypes.PRIM_SIG_ID_CHAR ? SpecialType.CHAR_ARRAY : null;
    }

    public boolean isArray() {
        return numArrayDimensions > 0;
    }

    public boolean isSingleDimPrimitiveArray() {
        return isPrimitiveArrayOfAnyDimensions && numArrayDimensions == 1;
    }

    public boolean isTrueObjArray() {
        return numArrayDimensions > 0 && !isPrimitiveArrayOfAnyDimensions;
    }

    /**
     * @return 0 if this class doesn't represent a boxed number, its primitive size otherwise
     */
    public byte boxedNumberSize() {
        // The specialType check keeps whatever boxedNumberSize(name) gave non-boxed classes from
        // leaking out.
        return specialType == SpecialType.BOXED_NUM ? primitiveElementSize : 0;
    }

    public boolean isNested() {
        // Only the first '$' is checked: "$Foo" and "Foo$" are not nested, "Foo$Bar" is.
        int idx = name.indexOf('$');
        if (idx <= 0) return false;
        return idx < name.length() - 1;
    }

    // Nested class whose own name consists of digits only
    public boolean isInnerAnonymous() {
        if (!isNested()) return false;
        // Only the last segment counts: "Outer$Inner$2" gives "2" and is anonymous, "Outer$Inner"
        // is not.
        String innerName = name.substring(name.lastIndexOf('$') + 1);
        for (int idx = 0; idx < innerName.length(); idx++) {
            if (!Character.isDigit(innerName.charAt(idx))) return false;
        }
        return true;
    }

    public void setClassStats(ClassStats classStats) {
        // Stats may be set only once; use replaceClassStats to swap them.
        if (this.classStats != null)
            throw new RuntimeException("ClassStats already set for " + this);
        this.classStats = classStats;
    }

    public void replaceClassStats(ClassStats classStats) {
        if (this.classStats == null)
            throw new RuntimeException("ClassStats for " + this + " not set");
        // The replacement inherits the instance count and total shallow size gathered so far.
        classStats.numInstances = this.classStats.numInstances;
        classStats.totalShallowInstanceSize = this.classStats.totalShallowInstanceSize;
        this.classStats = classStats;
    }

    public ClassStats getClassStats() {
        if (classStats == null) {
            // Stats are created lazily. Multi-dimensional primitive arrays are neither true object
            // arrays nor 1D primitive arrays, so they get plain ClassStats.
            if (isTrueObjArray()) classStats = new ClassStats.Container(this, ClassStats.Container.Type.OBJ_ARRAY);
            else if (isSingleDimPrimitiveArray())
                classStats = new ClassStats.Container(this, ClassStats.Container.Type.PRIM_ARRAY);
            else classStats = new ClassStats(this);
        }
        return classStats;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof JClass)) return false;
        return name.equals(((JClass) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    public void addNextVersion(JClass cls) {
        JClass last = this;
        // Walk to the tail, which is the class whose nextVersion is null or itself. Adding B to A
        // gives A→B, B→B, B.version 1. Adding C then gives B→C, C→C, C.version 2.
        while (last.nextVersion != null && last.nextVersion != last)
            last = last.nextVersion;
        last.nextVersion = cls;
        cls.nextVersion = cls;
        cls.versionNumber = last.versionNumber + 1;
    }

    public void finishInitialization(Heap heap) {
        // This guard makes repeated and recursive calls no-ops.
        if (this.heap != null) return;

        this.heap = heap;

        numDefinedInstanceFields = declaredInstFields.length;
        // When the lookup gives null, the class is treated as a root with no inherited fields.
        superclass = heap.classIdToJClass.get(superclassId);
        if (superclass != null) {
            // The superclass is finished first, so the size, count and flag copied below are
            // already final.
            superclass.finishInitialization(heap);
            unalignedFieldSize = superclass.unalignedFieldSize;
            numDefinedInstanceFields += superclass.numDefinedInstanceFields;
            // java.lang.Object keeps no subclass list.
            if (!superclass.name.equals("java.lang.Object")) {
                if (superclass.directSubclasses == null) superclass.directSubclasses = new ArrayList<>();
                superclass.directSubclasses.add(this);
            }
            if (superclass.hasReferenceFields) hasReferenceFields = true;
        }

        // For example, inherited int and long (12 bytes) plus one declared reference with 4-byte
        // references gives 16.
        unalignedFieldSize += getSizeOfDeclaredFieldsInInstance();
        instanceSize = (int)Heap.getAlignedObjectSize(unalignedFieldSize + heap.objHeaderSize, heap.objAlignment);
        if (isArray()) {
            // Object arrays and multi-dimensional arrays use the heap's pointer size per element.
            byte elementSize = isSingleDimPrimitiveArray() ? primitiveElementSize : heap.pointerSize;
            getClassStats().setTotalUnalignedShallowArraySize(elementSize);
        }
        else getClassStats().setTotalShallowInstanceSize();

        // Scan the own fields only when no ancestor already set the flag.
        if (!hasReferenceFields) {
            for (JField fld: declaredInstFields) {
                if (fld.isReference()) {
                    hasReferenceFields = true;
                    break;
                }
            }
        }

        // Requires the heap's objects to be resolvable by id at this point.
        for (int idx = 0; idx < staticValues.length; idx++) {
            // Deferred resolution of static Object fields
            if (staticValues[idx] instanceof JUnresolvedObj uo)
                staticValues[idx] = heap.getObjectForId(uo.readId());
        }

        if (name.equals("java.lang.ref.Finalizer"))
            finalizerHandler = new FinalizerHandler(this);

        // Recompute String's fieldsSizeInFile from the superclass and the declared fields
        if (name.equals("java.lang.String") && superclass != null && superclass.fieldsSizeInFile != 0) {
            fieldsSizeInFile = superclass.fieldsSizeInFile;
            for (JField fld: declaredInstFields) fieldsSizeInFile += fld.sizeInInstance();
        }

        // classStats is non-null here, since getClassStats ran above. The slot is taken if it is
        // empty, if its holder has no stats, or if this class has more instances.
        if (primitiveArrSigId != -1) {
            var assignedForType = PRIMITIVE_ARR_CLASSES[primitiveArrSigId];
            if (assignedForType == null || assignedForType.classStats == null
                || classStats != null && assignedForType.classStats.numInstances < classStats.numInstances) {
                PRIMITIVE_ARR_CLASSES[primitiveArrSigId] = this;
            }
        }
    }

    @Override
    public JClass getClazz() {
        // Every class object's class is the heap's java.lang.Class.
        return heap.javaLangClass;
    }

    @Override
    public long readId() {
        return hprofId;
    }

    /**
     * Not implemented; always returns 0.
     */
    @Override
    public long getSize() {
        return 0;
    }

    public JField[] getDeclaredInstanceFields() {
        return declaredInstFields;
    }

    /**
     * Reference sizes come from JField's shared table, so JField.setReferenceFieldSize must have
     * been called.
     */
    public int getSizeOfDeclaredFieldsInInstance() {
        int result = 0;
        for (JField fld: declaredInstFields) result += fld.sizeInInstance();
        return result;
    }

    public JField[] getDefinedInstanceFields() {
        // Sized by numDefinedInstanceFields, so it is correct only after finishInitialization.
        JField[] result = new JField[numDefinedInstanceFields];
        addFields(result);
        return result;
    }

    public JField[] getDefinedInstanceFieldsBeforeFullInit() {
        // A 1000-slot scratch buffer replaces the not-yet-set count. Only the superclass chain
        // linked so far is copied, then trimmed.
        JField[] result = new JField[1_000];
        int numFields              = addFields(result);
        JField[] trimmedResult = new JField[numFields];
        System.arraycopy(result, 0, trimmedResult, 0, numFields);
        return trimmedResult;
    }

    public JField getDefinedInstanceField(int idx) {
        final int idx2;
        // If the superclass defines 3 fields and this class declares 2, idx 4 maps to
        // declaredInstFields[1], and idx 1 is delegated upward.
        if (superclass == null || idx >= superclass.numDefinedInstanceFields) idx2 = superclass == null? idx: idx - superclass.numDefinedInstanceFields;
        else return superclass.getDefinedInstanceField(idx);
        return declaredInstFields[idx2];
    }

    /**
     * @return field index <u>among all defined fields</u>
     */
    public OptionalInt getLastDefinedFieldIdxForNameAsOption(String fldNames) {
        // With last set, the search runs from the end, so a subclass field shadows a same-named
        // ancestor field.
        int fldIdx = getDefinedFieldIdxForNameUnchecked(fldNames, true);
        return fldIdx >= 0? OptionalInt.of(fldIdx): OptionalInt.empty();
    }

    public int getLastDefinedFieldIdxForName(String fldNames) {
        // Throws NoSuchFieldException, which lists all defined fields, when no name matches.
        return getDefinedFieldIdxForName(fldNames, true);
    }

    public int getFirstDefinedFieldIdxForName(String fldNames) {
        return getDefinedFieldIdxForName(fldNames, false);
    }

    public JField[] getStaticFields() {
        return staticFields;
    }

    public JThing[] getStaticFieldValues() {
        return staticValues;
    }

    /**
     * @param className fully qualified class name
     */
    public boolean isOrSubclassOf(String className) {
        // Walks the superclass chain by exact name; before finishInitialization only this class is
        // checked.
        JClass jc = this;
        do {
            if (jc.name.equals(className)) return true;
            jc = jc.superclass;
        } while (jc != null);
        return false;
    }

    @Override
    public String asStringShallow(JFormatter jformat, boolean fully) {
        String loaderName = "";
        // The loader is shown only for multi-version classes, to tell versions apart.
        if (hasMultipleVersions()) {
            JHeapObject ld = heap.getObjectForId(loaderId);
            if (ld != null) loaderName = " loader " + ld.asStringShallow(jformat, true);
        }
        return "class " + jformat.clsName(name) + loaderName;
    }

    @Override
    public String toString() {
        return asStringShallow(JFormatter.noFormat(), true);
    }

    public JClass getNextVersion() {
        // The self-link marking the tail is returned as null.
        return nextVersion == this? null: nextVersion;
    }

    public boolean hasMultipleVersions() {
        // True for every class in a chain, including the first, whose nextVersion is set when the
        // second is added.
        return nextVersion != null;
    }

    private int addFields(JField[] result) {
        int start       = 0;
        if (superclass != null) {
            // Ancestors fill the lowest slots first; each level returns the next free index.
            start = superclass.addFields(result);
        }
        if (declaredInstFields.length > 0)
            System.arraycopy(declaredInstFields, 0, result, start, declaredInstFields.length);
        return start + declaredInstFields.length;
    }

    private int getDefinedFieldIdxForName(String fldNames, boolean last) {
        int result = getDefinedFieldIdxForNameUnchecked(fldNames, last);
        if (result == -1)
            throw new NoSuchFieldException("Field " + fldNames + " not found in class " + name + ". Defined fields: "
                    + Arrays.toString(getDefinedInstanceFields()));
        return result;
    }

    private int getDefinedFieldIdxForNameUnchecked(String fldNames, boolean last) {
        JField[] flds = getDefinedInstanceFields();
        String[] names;
        // fldNames may list alternatives separated by '|'. They are tried in order, so for "a|b" a
        // field a wins over b wherever it sits.
        if (fldNames.indexOf('|') == -1) names = new String[] { fldNames };
        else names = fldNames.split("\\|");
        for (String fldName: names) {
            if (last) {
                for (int idx = flds.length - 1; idx >= 0; idx--) {
                    if (flds[idx].name.equals(fldName)) return idx;
                }
            }
            else {
                for (int idx = 0; idx < flds.length; idx++) {
                    if (flds[idx].name.equals(fldName)) return idx;
                }
            }
        }
        return -1;
    }

    private String[] calculateHumanFriendlyAndArrElTypeName() {
        StringBuilder result = new StringBuilder(name.length() + 10);
        String simpleArrElTypeName = null;
        if (isArray()) {
            if (name.charAt(0) == '[') {
                if (isPrimitiveArrayOfAnyDimensions) {
                    // For hprof primitive arrays, one '[' is stripped: "[[I" gives "[I" and "[B"
                    // gives "B".
                    simpleArrElTypeName = name.substring(1);
                    result.append(JTypes.primitiveArrElementName(JTypes.primitiveSigId(name.charAt(name.length() - 1))));
                }
                else {
                    // "[Ljava.io.PrintStream;" gives "java.io.PrintStream", shown as its short
                    // name plus "[]".
                    simpleArrElTypeName = name.substring(numArrayDimensions + 1, name.length() - 1);
                    result.append(JTypes.shortNameForPopularClass(simpleArrElTypeName));
                }
                for (int idx = 0; idx < numArrayDimensions; idx++)
                    result.append("[]");
            }
            else {
                if (isPrimitiveArrayOfAnyDimensions) result.append(name);
                else {
                    int idx = name.indexOf('[');
                    result.append(JTypes.shortNameForPopularClass(name.substring(0, idx)))
                            .append(name, idx, name.length());
                }
                // One "[]" is stripped: "int[][]" gives "int[]".
                simpleArrElTypeName = name.substring(0, name.length() - 2);
            }
        }
        else result.append(JTypes.shortNameForPopularClass(name));
        return new String[] {result.toString(), simpleArrElTypeName};
    }

    /**
     * Unchecked, so lookups need no throws clause.
     */
    public static class NoSuchFieldException extends RuntimeException {
        NoSuchFieldException(String msg) { super(msg); }
    }
}
