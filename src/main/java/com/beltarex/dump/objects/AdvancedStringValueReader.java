/*
 * Decodes string contents from heap-dump fields in three layouts. The first is a char array; the
 * second is a byte array plus a coder byte; the third is an Android layout, detected by a static
 * field whose name starts with "$class$". The constructor picks the layout once per string class.
 * Subclasses then call the matching helper to get a length or the characters, optionally capped by
 * maxLen.
 */
package com.beltarex.dump.objects;

abstract class AdvancedStringValueReader {
    protected final JClass clazz;
    /**
     * After construction exactly one of these flags is true.
     */
    public final boolean formatJdk8Minus, formatJdk9Plus, formatAndroid;
    private final int coderFieldIdx;
    private static final byte LATIN1 = 0, UTF16 = 1;
    /**
     * UTF16 bytes are combined with the first byte as the low 8 bits and the second byte as the
     * high 8 bits. For example, bytes 0x41, 0x00 give 'A'.
     */
    private static final int HI_BYTE_SHIFT = 0, LO_BYTE_SHIFT = 8;
    private static final char[] CORRUPT_STRING_ARRAY = "*** BELTAREX-DETECTED CORRUPT STRING ***".toCharArray();

    protected AdvancedStringValueReader(JClass clazz) {
        this.clazz = clazz;
        if (containsSpecialAndroidFields(this.clazz.getStaticFields())) {
            formatAndroid = true;
            formatJdk8Minus = false;
            formatJdk9Plus = false;
            coderFieldIdx = -1;
        } else {
            formatAndroid = false;
            // When the class has a coder field, the byte-array layout is chosen; otherwise the
            // char-array layout is chosen.
            coderFieldIdx = clazz.getLastDefinedFieldIdxForNameAsOption("coder").orElse(-1);
            formatJdk9Plus = coderFieldIdx != -1;
            formatJdk8Minus = !formatJdk9Plus;
        }
    }

    public int minCharacterSize() {
        // Smallest number of bytes one character can take: 1 in the byte-array layouts, 2 in char
        // arrays.
        return formatJdk9Plus || formatAndroid ? 1 : 2;
    }

    protected char[] getCharsJdk9Plus(byte[] value, JThing[] stringFields, int maxLen) {
        char[] chars;
        if (((JValue.JByte) stringFields[coderFieldIdx]).value == LATIN1) {
            // A maxLen of zero or less means no cap; otherwise at most maxLen characters are
            // produced.
            int strLen = maxLen > 0 ? Math.min(value.length, maxLen) : value.length;
            chars = new char[strLen];
            for (int i = 0; i < strLen; ++i) chars[i] = (char) (value[i] & 0xFF);
        } else { // UTF16
            // Each UTF16 character takes two bytes, so an odd trailing byte is ignored. For
            // example, 7 bytes give 3 characters.
            int strLen = value.length >> 1;
            if (maxLen > 0) strLen = Math.min(strLen, maxLen);
            chars = new char[strLen];
            for (int i = 0, j = 0; j < strLen; ++j, ++i) chars[j] = (char) (
                    (value[i] & 0xFF) << HI_BYTE_SHIFT | (value[++i] & 0xFF) << LO_BYTE_SHIFT);
        }
        return chars;
    }

    protected int getStrLenJdk9Plus(JThing[] fields, JPrimitiveArray charArray) {
        // Returns the length in characters. A UTF16 array of 10 bytes gives 5.
        return ((JValue.JByte) fields[coderFieldIdx]).value == LATIN1 ? charArray.length : (charArray.length >> 1);
    }

    protected char[] getCharsFromCharOrByteArraySimple(JPrimitiveArray charArray, int maxLen) {
        if (charArray.clazz.specialType == JClass.SpecialType.CHAR_ARRAY) {
            // A char array is returned as read, already capped by maxLen.
            return (char[]) charArray.readElements(maxLen);
        }

        Object value = charArray.readElements(maxLen);
        // Byte elements are widened one-to-one as unsigned values. Any other element type gives
        // the fixed corrupt-string marker text.
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;

            int strLen = bytes.length;
            char[] chars = new char[strLen];
            for (int i = 0; i < strLen; ++i) {
                chars[i] = (char) (bytes[i] & 0xFF);
            }

            return chars;
        } else {
            return CORRUPT_STRING_ARRAY;
        }
    }

    protected int getStrLenAndroid(JPrimitiveArray charArray) {
        return charArray.length;
    }

    private static boolean containsSpecialAndroidFields(JField[] fields) {
        for (JField f : fields) {
            if (f.name.startsWith("$class$")) return true;
        }
        return false;
    }
}
