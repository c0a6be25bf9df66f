package com.beltarex.util;

/**
 * Formats the parts of the report text: class, field, method names, string literals, sizes and
 * counts. report.ElementFormatter is the HTML implementation; noFormat() gives plain text.
 */
public interface JFormatter {

    String lineSep();

    String clsName(String className);

    String fieldName(String fieldName);

    String methodName(String name);

    String strLit(String str);

    /**
     * A size for the report. The plain formatter prints it as kPlain does.
     */
    String k(long size);

    String kPlain(long size);

    /** An object count, comma-grouped. */
    String numInst(long n);

    String refChainArrow();

    String revRefChainArrow();

    String leftAngle();

    String rightAngle();

    String space();

    String doubleSpace();

    /**
     * Returns s with tooltip attached. Plain text drops the tooltip.
     */
    String tt(String s, String tooltip);

    /**
     * Has no effect in the plain formatter.
     */
    void setEncodeStrings(boolean encode);

    /**
     * @return the plain-text formatter used for toString() and for warning and debug messages
     */
    static JFormatter noFormat() {
        return PlainFormatter.INSTANCE;
    }

    /** Names and strings as they are, with "\n" as the line separator. Stateless. */
    final class PlainFormatter implements JFormatter {
        /**
         * The class holds no state, so one shared instance serves every caller.
         */
        private static final PlainFormatter INSTANCE = new PlainFormatter();

        @Override public String lineSep() { return "\n"; }
        @Override public String clsName(String className) { return className; }
        @Override public String fieldName(String fieldName) { return fieldName; }
        @Override public String methodName(String name) { return name; }
        @Override public String strLit(String str) { return str; }
        /**
         * Plain text adds no heap share: 1234 prints as "1,234 bytes".
         */
        @Override public String k(long size) { return kPlain(size); }
        /**
         * %,d groups digits with the default locale's separator.
         */
        @Override public String kPlain(long size) { return String.format("%,d bytes", size); }
        @Override public String numInst(long n) { return String.format("%,d", n); }
        @Override public String refChainArrow() { return "->"; }
        @Override public String revRefChainArrow() { return "<-"; }
        @Override public String leftAngle() { return "<"; }
        @Override public String rightAngle() { return ">"; }
        @Override public String space() { return " "; }
        @Override public String doubleSpace() { return "  "; }
        @Override public String tt(String s, String tooltip) { return s; }
        @Override public void setEncodeStrings(boolean encode) { }
    }
}
