/*
 * Reads the text held by StringBuilder objects in a heap dump. The constructor looks up the field
 * indexes of value and count on StringBuilder, and of toStringCache on StringBuffer when that
 * class is present. Each readValue call reads the object's fields once and takes the backing
 * primitive array from the value field. It decodes that array according to the format flags
 * inherited from the superclass, then trims the result to the count field. The PString variant can
 * cap decoding at start chars while still reporting the full count.
 */
package com.beltarex.dump.objects;

import com.beltarex.util.PString;

public class StringBuilderReader extends AdvancedStringValueReader {

    private final JClass stringBuilderClass;
    private final JClass stringBufferClass;

    private final int valueFieldIdx;
    private final int countFieldIdx;
    private final int toStringCacheFieldIdx;

    StringBuilderReader(Heap heap) {
        super(heap.getClassForName("java.lang.StringBuilder"));
        this.stringBuilderClass = clazz;

        stringBufferClass = heap.getClassForName("java.lang.StringBuffer");

        valueFieldIdx = stringBuilderClass.getLastDefinedFieldIdxForName("value");
        countFieldIdx = stringBuilderClass.getLastDefinedFieldIdxForName("count");

        if (stringBufferClass != null) {
            // Stays -1 when StringBuffer has no toStringCache field or is absent from the dump;
            // readToStringCacheArray then returns null without touching the fields.
            toStringCacheFieldIdx = stringBufferClass.getLastDefinedFieldIdxForNameAsOption("toStringCache").orElse(-1);
        } else {
            toStringCacheFieldIdx = -1;
        }
    }//StringBuilderReader

    //formatAndroid, formatJdk9Plus and aux methods are defined in superclass

    public String readValue(JObject strBuilder) {
        JThing[] fields = strBuilder.readFields();

        // Null when the value field holds no reference or holds something other than a primitive
        // array; both readValue methods then return null.
        JPrimitiveArray backingArr = readBackingArray(fields);
        if (backingArr == null) return null;

        char[] chars;

        if (formatAndroid) {
            chars = getCharsFromCharOrByteArraySimple(backingArr, 0);
        } else if (formatJdk9Plus) {
            // In this format the backing array is read as byte[] and decoded together with the
            // object's fields.
            var bytes = (byte[])backingArr.readElements();
            chars = getCharsJdk9Plus(bytes, fields, 0);
        } else {
            chars = getCharsFromCharOrByteArraySimple(backingArr, 0);
        }

        // Only the first count chars of the backing array are in use.
        return new String(chars, 0, Math.min(chars.length, readCount(fields)));
    }//readValue

    public PString readValue(JObject strBuilder, int start) {
        JThing[] fields = strBuilder.readFields();

        JPrimitiveArray backingArr = readBackingArray(fields);
        if (backingArr == null) return null;

        char[] chars;

        if (formatAndroid) {
            chars = getCharsFromCharOrByteArraySimple(backingArr, start);
        } else {
            if (formatJdk9Plus) {
                int arrLen = 0;     //By default no limit
                if (start > 0) {       // positive values only
                    // For example, start 10 on a 64-element array reads only the first 20 bytes.
                    arrLen = Math.min(backingArr.length, start * 2);
                }

                var bytes = (byte[]) backingArr.readElements(arrLen);

                chars = getCharsJdk9Plus(bytes, fields, start);
            } else {
                chars = getCharsFromCharOrByteArraySimple(backingArr, start);
            }
        }

        // Full length regardless of the start cap: the count of chars in use, not the capacity.
        int count = readCount(fields);
        // The count can be smaller than the decoded array, which includes unused capacity, and the
        // capped read can be shorter than the count. For example, with count 5, start 3 and 3
        // decoded chars, the string has 3 chars and the PString length is 5.
        String str = new String(chars, 0, Math.min(chars.length, count));

        return new PString(str, count);
    }//readValue

    private int readCount(JThing[] fields) {
        // Assumes the count field was read as an int value; any other field type makes this cast
        // fail.
        return ((JValue.JInt) fields[countFieldIdx]).value;
    }

    public JPrimitiveArray readBackingArray(JObject strBuilder) {
        return readBackingArray(strBuilder.readFields());
    }

    public JPrimitiveArray readBackingArray(JThing[] fields) {
        JThing valueFromFieldIdx = fields[valueFieldIdx];
        if ((valueFromFieldIdx == null) || !(valueFromFieldIdx instanceof JPrimitiveArray)) return null;

        return (JPrimitiveArray) valueFromFieldIdx;
    }//readBackingArray

    /** StringBuffer's toStringCache array if any, otherwise null */
    public JPrimitiveArray readToStringCacheArray(JThing[] fields) {
        if (toStringCacheFieldIdx == -1) return null;

        JThing valueFromFieldIdx = fields[toStringCacheFieldIdx];
        if ((valueFromFieldIdx == null) || !(valueFromFieldIdx instanceof JPrimitiveArray)) return null;

        return (JPrimitiveArray) valueFromFieldIdx;
    }//readToStringCacheArray
}//class StringBuilderReader
