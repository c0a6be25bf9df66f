/*
 * Describes one field by name and hprof basic type code, and maps each code through small tables
 * indexed by the code to a type name, a signature char and a byte size. The reference-size slot
 * starts at 0 and is shared static state, so setReferenceFieldSize must run before reference field
 * sizes are meaningful.
 */
package com.beltarex.dump.objects;

public class JField {
    public final String name;
    public final byte   typeCode;

    public static final byte T_CLASS     = 2;
    public static final byte T_BOOLEAN   = 4;
    public static final byte T_CHAR      = 5;
    public static final byte T_FLOAT     = 6;
    public static final byte T_DOUBLE    = 7;
    public static final byte T_BYTE      = 8;
    public static final byte T_SHORT     = 9;
    public static final byte T_INT       = 10;
    public static final byte T_LONG      = 11;

    private static final byte MIN_T_CODE = T_CLASS, MAX_T_CODE = T_LONG;

    /**
     * Slots 0, 1 and 3 have no type; looking up those codes yields null or 0.
     */
    private static final String[] TO_STRING_SIG = {null, null, "class", null, "boolean", "char", "float", "double",
        "byte", "short", "int", "long"};
    private static final char[]   TO_CHAR_SIG   = {0, 0, 'L', 0, 'Z', 'C', 'F', 'D', 'B', 'S', 'I', 'J'};
    private static final byte[]   TO_SIZE       = {0, 0, 0, 0, 1, 2, 4, 8, 1, 2, 4, 8};

    public static void setReferenceFieldSize(byte referenceFieldSize) {
        TO_SIZE[T_CLASS] = referenceFieldSize;
    }

    private static final JField[] STATIC_QUAZI_FIELDS = new JField[]{
        new JField("<signers>", T_CLASS), new JField("<protection domain>", T_CLASS)};

    public JField(String name, byte typeCode) {
        this.name     = name;
        this.typeCode = typeCode;
    }

    public byte sizeInInstance() {
        return TO_SIZE[typeCode];
    }

    public byte sizeInInstance(byte pointerSize) {
        // Uses the given pointer size for references instead of the shared table value.
        return typeCode == T_CLASS ? pointerSize : sizeInInstance();
    }

    public boolean isReference() {
        return typeCode == T_CLASS;
    }

    @Override
    public String toString() {
        return TO_STRING_SIG[typeCode] + ' ' + name;
    }

    public String typeAsString() {
        return TO_STRING_SIG[typeCode];
    }

    public static boolean validTypeCodeInDump(byte typeCode) {
        // Code 3 is excluded because the tables have no entry for it.
        return typeCode >= T_CLASS && typeCode <= MAX_T_CODE && typeCode != 3;
    }

    public static boolean validPrimitiveTypeCodeInDump(byte typeCode) {
        // Covers boolean through long and excludes references.
        return typeCode >= T_BOOLEAN && typeCode <= MAX_T_CODE;
    }

    public static char primitiveTypeCodeToCharSig(byte typeCode) {
        return TO_CHAR_SIG[typeCode];
    }

    public static byte primitiveTypeCodeToSize(byte typeCode) {
        return TO_SIZE[typeCode];
    }

    public static void addStaticQuaziFields(JField[] flds) {
        // Overwrites the last two slots, so the caller must reserve two extra entries; a shorter
        // array throws.
        System.arraycopy(STATIC_QUAZI_FIELDS, 0, flds, flds.length - 2, STATIC_QUAZI_FIELDS.length);
    }
}
