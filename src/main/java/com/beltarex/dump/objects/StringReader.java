package com.beltarex.dump.objects;

import com.beltarex.util.PString;

/** Reads the values of java.lang.String objects*/
public class StringReader extends AdvancedStringValueReader {

    private final ObjTable objTable;
    private final int valueFieldIdx;
    private final int offsetFieldIdx;
    private final int countFieldIdx;
    /**
     * True when no offset field exists.
     */
    private final boolean formatJdk7Plus;

    /**
     * One shared instance with null value and array, returned for every string lacking a backing
     * array.
     */
    private static final JString NULL_JSTRING = new JString(null, null);

    StringReader(Heap heap) {
        super(heap.javaLangStringClass);
        this.objTable = heap.objTable;

        valueFieldIdx = clazz.getLastDefinedFieldIdxForName("value");

        // These 2 fields are absent in JDK 7+ strings
        offsetFieldIdx = clazz.getLastDefinedFieldIdxForNameAsOption("offset").orElse(-1);
        countFieldIdx = clazz.getLastDefinedFieldIdxForNameAsOption("count").orElse(-1);

        // The offset and count fields are assumed to be present or absent together.
        formatJdk7Plus = (offsetFieldIdx == -1);
    }//StringReader

    /** Returns NULL_JSTRING if the string has no backing array */
    public JString readJString(JObject strObj) {
        JThing[] fields = strObj.readFields();

        JPrimitiveArray backingArr = readBackingArray(fields);
        if (backingArr == null) return NULL_JSTRING;

        char[] bareStr = readStringValue(fields, backingArr, 0);

        return new JString(bareStr, backingArr);
    }//readJString

    public String readString(JObject strObj) {
        JThing[] fields = strObj.readFields();

        JPrimitiveArray backingArr = readBackingArray(fields);
        if (backingArr == null) return null;

        char[] bareStr = readStringValue(fields, backingArr, 0);

        return new String(bareStr);
    }//readString

    /** No backing arr info and no string len info */
    public char[] readString(int strObjIdx) {
        // strObjIdx must refer to an instance, since the result is cast to JObject.
        JThing[] fields = ((JObject) objTable.getObject(strObjIdx)).readFields();

        JPrimitiveArray backingArr = readBackingArray(fields);
        if (backingArr == null) return null;

        return readStringValue(fields, backingArr, 0);
    }//readString

    /**
     * Reads the string value together with the full string length
     * @param start Max number of chars to read, 0 for all
     * */
    public PString readString(JObject strObj, int start) {
        JThing[] fields = strObj.readFields();

        JPrimitiveArray backingArr = readBackingArray(fields);
        if (backingArr == null) return null;

        char[] chars = readStringValue(fields, backingArr, start);

        String str = new String(chars);

        // The default covers the JDK 7-8 format: the backing array length.
        int lenOfStrRepr = backingArr.length;

        if (formatAndroid) {
            lenOfStrRepr = getStrLenAndroid(backingArr);
        } else if (formatJdk9Plus) {
            lenOfStrRepr = getStrLenJdk9Plus(fields, backingArr);
        } else if (!formatJdk7Plus) {
            // Old format: the count field, the whole string's length even when start clips the read
            lenOfStrRepr = ((JValue.JInt) fields[countFieldIdx]).value;
        }

        return new PString(str, lenOfStrRepr);
    }//readString

    public JPrimitiveArray readBackingArray(JObject strObj) {
        return readBackingArray(strObj.readFields());
    }
    private JPrimitiveArray readBackingArray(JThing[] fields) {
        var valueFromFieldIdx = fields[valueFieldIdx];
        if ((valueFromFieldIdx == null) || !(valueFromFieldIdx instanceof JPrimitiveArray)) return null;

        return (JPrimitiveArray) valueFromFieldIdx;
    }//readBackingArray

    // Old-format strings may share their backing array with other strings, so offset and count select the actual chars
    private char[] readStringValue(JThing[] fields, JPrimitiveArray backingArr, int start) {

        int byteArrLen = 0;     //By default no limit
        int offset = -1;        //By default read whole array
        int count = -1;
        if (offsetFieldIdx != -1) {
            offset = ((JValue.JInt) fields[offsetFieldIdx]).value;
            count = ((JValue.JInt) fields[countFieldIdx]).value;
        }

        // start of 0 or less reads the whole value.
        if (start > 0) {       // positive values only
            if (formatJdk9Plus) {
                // E.g. start 50 reads up to 100 bytes.
                byteArrLen = Math.min(backingArr.length, start * 2);
            } else if (offset != -1) {
                // Old format: clamps the slice to at most start chars.
                count = Math.min(count, start);
            }
        }

        if (formatAndroid) {
            return getCharsFromCharOrByteArraySimple(backingArr, start);
        } else if (formatJdk9Plus) {

            var bytes = (byte[]) backingArr.readElements(byteArrLen);

            return getCharsJdk9Plus(bytes, fields, start);
        } else {
            if (formatJdk7Plus) {
                return getCharsFromCharOrByteArraySimple(backingArr, start);
            }

            // Strings with offset and count fields
            return (char[]) backingArr.readElements(offset, count);
        }
    }//readStringValue

    /**
     * Mutable holder. NULL_JSTRING has both fields null.
     */
    public static class JString {
        public char[] value;
        public JPrimitiveArray backingArr;

        JString(char[] value, JPrimitiveArray backingArr) {
            this.value = value;
            this.backingArr = backingArr;
        }
    }
}
