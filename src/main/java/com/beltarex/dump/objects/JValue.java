/*
 * Wraps one primitive field value read from an instance, with one subclass for each Java primitive
 * type. Each subclass reports whether its value is zero, whether it is floating point, and its
 * size in bytes. Each also builds a shallow string by passing the standard Java string form of the
 * value to the formatter's strLit.
 */
package com.beltarex.dump.objects;

import com.beltarex.util.JFormatter;

/**
 * Primitive values
 */
public abstract class JValue extends JThing {
    /**
     * True for a false boolean and for any numeric value equal to zero.
     */
    public abstract boolean isZero();

    /**
     * True only for JFloat and JDouble.
     */
    public abstract boolean isFloatOrDouble();

    @Override
    public String toString() {
        // Renders with no formatting and false for the flag, so the text is the plain shallow
        // form.
        return asStringShallow(JFormatter.noFormat(), false);
    }

    public static class JBoolean extends JValue {
        public final boolean value;

        public JBoolean(boolean value) {
            this.value = value;
        }


        @Override
        public boolean isZero() {
            // A false boolean counts as the zero value.
            return !value;
        }

        @Override
        public boolean isFloatOrDouble() {
            return false;
        }

        /**
         * Sizes match the widths that JObject.parseFields advances by for each type: 1 for boolean
         * and byte, 2 for char and short, 4 for int and float, and 8 for long and double.
         */
        @Override
        public long getSize() {
            return 1;
        }

        @Override
        public String asStringShallow(JFormatter formatter, boolean doubleQuoteStrings) {
            return formatter.strLit(Boolean.toString(value));
        }
    }

    public static class JByte extends JValue {
        public final byte value;

        public JByte(byte value) {
            this.value = value;
        }


        @Override
        public boolean isZero() {
            return value == 0;
        }

        @Override
        public boolean isFloatOrDouble() {
            return false;
        }

        @Override
        public long getSize() {
            return 1;
        }

        @Override
        public String asStringShallow(JFormatter formatter, boolean doubleQuoteStrings) {
            // Byte.toString prints signed decimals, so a byte with all bits set shows as -1.
            return formatter.strLit(Byte.toString(value));
        }
    }

    public static class JChar extends JValue {
        public final char value;

        public JChar(char value) {
            this.value = value;
        }


        @Override
        public boolean isZero() {
            return value == 0;
        }

        @Override
        public boolean isFloatOrDouble() {
            return false;
        }

        @Override
        public long getSize() {
            return 2;
        }

        @Override
        public String asStringShallow(JFormatter formatter, boolean doubleQuoteStrings) {
            // Character.toString yields the character itself, not its numeric code, so a zero char
            // gives a one-character string.
            return formatter.strLit(Character.toString(value));
        }
    }

    public static class JDouble extends JValue {
        public final double value;

        public JDouble(double value) {
            this.value = value;
        }


        /**
         * The == comparison treats -0.0 as zero and NaN as non-zero.
         */
        @Override
        public boolean isZero() {
            return value == 0D;
        }

        @Override
        public boolean isFloatOrDouble() {
            return true;
        }

        @Override
        public long getSize() {
            return 8;
        }

        @Override
        public String asStringShallow(JFormatter formatter, boolean doubleQuoteStrings) {
            return formatter.strLit(Double.toString(value));
        }
    }

    public static class JFloat extends JValue {
        public final float value;

        public JFloat(float value) {
            this.value = value;
        }


        /**
         * As with JDouble, -0.0F counts as zero and NaN does not.
         */
        @Override
        public boolean isZero() {
            return value == 0F;
        }

        @Override
        public boolean isFloatOrDouble() {
            return true;
        }

        @Override
        public long getSize() {
            return 4;
        }

        @Override
        public String asStringShallow(JFormatter formatter, boolean doubleQuoteStrings) {
            // Float.toString may use exponent notation, for example 1.0E10 for ten billion.
            return formatter.strLit(Float.toString(value));
        }
    }

    public static class JInt extends JValue {

        public final int value;

        public JInt(int value) {
            this.value = value;
        }


        @Override
        public boolean isZero() {
            return value == 0;
        }

        @Override
        public boolean isFloatOrDouble() {
            return false;
        }

        @Override
        public long getSize() {
            return 4;
        }

        @Override
        public String asStringShallow(JFormatter formatter, boolean doubleQuoteStrings) {
            return formatter.strLit(Integer.toString(value));
        }
    }

    public static class JLong extends JValue {

        public final long value;

        public JLong(long value) {
            this.value = value;
        }


        @Override
        public boolean isZero() {
            return value == 0L;
        }

        @Override
        public boolean isFloatOrDouble() {
            return false;
        }

        @Override
        public long getSize() {
            return 8;
        }

        @Override
        public String asStringShallow(JFormatter formatter, boolean doubleQuoteStrings) {
            // Long.toString gives plain decimal text with no L suffix.
            return formatter.strLit(Long.toString(value));
        }
    }

    public static class JShort extends JValue {
        public final short value;

        public JShort(short value) {
            this.value = value;
        }


        @Override
        public boolean isZero() {
            return value == 0;
        }

        @Override
        public boolean isFloatOrDouble() {
            return false;
        }

        @Override
        public long getSize() {
            return 2;
        }

        @Override
        public String asStringShallow(JFormatter formatter, boolean doubleQuoteStrings) {
            // Short values print as signed decimals, for example -1 rather than 65535.
            return formatter.strLit(Short.toString(value));
        }
    }
}
