/*
 * Represents a plain instance in the heap dump whose field values stay in the hprof file until
 * asked for. readBytes copies the instance's raw field block through the shared HprofFileCache.
 * readFields decodes that block into one JThing per defined field, and readRefFields decodes only
 * the reference fields into object indices. Both decoders walk the class hierarchy in the same
 * way, so any change to how fields are ordered must be made in both.
 */
package com.beltarex.dump.objects;

import com.beltarex.dump.read.HprofFileCache;
import com.beltarex.dump.read.TypeReader;

public class JObject extends JLazyReadObject {
    JObject(JClass clazz, long ofsInHprofFile, int objIdx, ObjTable objTable) {
        super(clazz, ofsInHprofFile, objIdx, objTable);
    }

    /**
     * Every instance of a class reports that class's instanceSize, not the number of field bytes
     * stored for it in the file.
     */
    @Override
    public final long getSize() {
        return getClazz().instanceSize;
    }

    /**
     * Each call reads and decodes the bytes again, because nothing decoded is kept on this object.
     */
    public JThing[] readFields() {
        return parseFields(readBytes());
    }

    /**
     * The returned array is numDefinedInstanceFields long. Reference fields hold object indices
     * and primitive fields stay 0.
     */
    public int[] readRefFields() {
        return parseRefFields(readBytes());
    }

    @Override
    public byte[] readBytes() {
        int size = clazz.fieldsSizeInFile;
        // Classes with no field bytes share the one empty array from Heap, so callers must not
        // write into it.
        if (size == 0) return Heap.EMPTY_BYTE_ARRAY;

        byte idSize = clazz.heap.hprofPointerSize;
        HprofFileCache cache = clazz.heap.hprofFileCache;
        // The field block follows two IDs and eight further bytes of record header. With 8-byte
        // IDs it begins 24 bytes after ofsInHprofFile.
        long addr = ofsInHprofFile + 2 * idSize + 8;
        byte[] b = new byte[size];
        cache.getBytes(addr, b);
        return b;
    }

    private JThing[] parseFields(byte[] a) {
        // Slots are filled from the last index down. A slot that is never reached, or whose type
        // code matches no case below, stays null.
        JThing[] vals = new JThing[clazz.numDefinedInstanceFields];
        Heap heap = clazz.heap;
        byte idSize = heap.hprofPointerSize;
        JClass current = clazz;
        JField[] fields = clazz.getDeclaredInstanceFields();
        int j = fields.length - 1;

        // Bytes are read front to back from offset 0, while fields are taken from the end of this
        // class's declared list and then from each superclass's list. The first value in the block
        // therefore lands in vals[numDefinedInstanceFields - 1].
        for (int i = clazz.numDefinedInstanceFields - 1, offset = 0; i >= 0; i--, j--) {
            //advance to next superclass if the current class is exhausted
            //note that this still might result in an empty array of declared fields for the current class!
            while (j < 0) {
                // A superclass that declares no instance fields leaves j at -1, so the loop keeps
                // climbing until it reaches one that does.
                current = current.superclass;
                fields = current.getDeclaredInstanceFields();
                j = fields.length - 1;
            }

            JField field = fields[j];
            switch (field.typeCode) {
                case JField.T_CLASS: {
                    // A reference takes hprofPointerSize bytes and is resolved to a heap object at
                    // once.
                    long objId = TypeReader.objectIdAt(offset, a, idSize);
                    vals[i] = heap.getObjectForId(objId);
                    offset += idSize;
                    break;
                }
                case JField.T_BOOLEAN: {
                    byte b = TypeReader.byteAt(offset, a);
                    vals[i] = new JValue.JBoolean(b != 0);
                    offset++;
                    break;
                }
                case JField.T_BYTE: {
                    byte b = TypeReader.byteAt(offset, a);
                    vals[i] = new JValue.JByte(b);
                    offset++;
                    break;
                }
                case JField.T_CHAR: {
                    char c = TypeReader.charAt(offset, a);
                    vals[i] = new JValue.JChar(c);
                    offset += 2;
                    break;
                }
                case JField.T_DOUBLE: {
                    double d = TypeReader.doubleAt(offset, a);
                    vals[i] = new JValue.JDouble(d);
                    offset += 8;
                    break;
                }
                case JField.T_FLOAT: {
                    float f = TypeReader.floatAt(offset, a);
                    vals[i] = new JValue.JFloat(f);
                    offset += 4;
                    break;
                }
                case JField.T_INT: {
                    int i2 = TypeReader.intAt(offset, a);
                    vals[i] = new JValue.JInt(i2);
                    offset += 4;
                    break;
                }
                case JField.T_LONG: {
                    long l = TypeReader.longAt(offset, a);
                    vals[i] = new JValue.JLong(l);
                    offset += 8;
                    break;
                }
                case JField.T_SHORT: {
                    short s = TypeReader.shortAt(offset, a);
                    vals[i] = new JValue.JShort(s);
                    offset += 2;
                    break;
                }
            }
            // Stops as soon as the block is used up. When the file holds fewer bytes than the
            // fields need, the lower slots stay null.
            if (i >= 0 && offset >= a.length) {
                break;
            }
        }
        return vals;
    }

    private int[] parseRefFields(byte[] a) {
        // Walks fields and superclasses exactly as parseFields does, but has no early stop when
        // the bytes run out.
        int[] vals = new int[clazz.numDefinedInstanceFields];
        Heap heap = clazz.heap;
        byte idSize = heap.hprofPointerSize;

        JClass current = clazz;
        JField[] fields = clazz.getDeclaredInstanceFields();
        int j = fields.length - 1;

        for (int i = clazz.numDefinedInstanceFields - 1, offset = 0; i >= 0; i--, j--) {
            //advance to next superclass if the current class is exhausted
            //note that this still might result in an empty array of declared fields for the current class!
            while (j < 0) {
                current = current.superclass;
                fields = current.getDeclaredInstanceFields();
                j = fields.length - 1;
            }

            JField field = fields[j];
            switch (field.typeCode) {
                case JField.T_CLASS: {
                    long objId = TypeReader.objectIdAt(offset, a, idSize);
                    // Stores the heap's object index for the ID instead of a resolved object.
                    vals[i] = heap.getObjIdxForId(objId);
                    offset += idSize;
                    break;
                }
                // These widths must match the offsets used in parseFields: 1 for boolean and byte,
                // 2 for char and short, 4 for float and int, and 8 for double and long.
                case JField.T_BOOLEAN:
                case JField.T_BYTE:
                    offset += 1;
                    break;
                case JField.T_CHAR:
                case JField.T_SHORT:
                    offset += 2;
                    break;
                case JField.T_DOUBLE:
                case JField.T_LONG:
                    offset += 8;
                    break;
                case JField.T_FLOAT:
                case JField.T_INT:
                    offset += 4;
                    break;
            }
        }
        return vals;
    }
}
