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

    String tt(String s, String tooltip);

    void setEncodeStrings(boolean encode);

    /**
     * @return the plain-text formatter used for toString() and for warning and debug messages
     */
    static JFormatter noFormat() {
        return PlainFormatter.INSTANCE;
    }

    /** Names and strings as they are, with "\n" as the line separator. Stateless. */
    final class PlainFormatter implements JFormatter {
        private static final PlainFormatter INSTANCE = new PlainFormatter();

        public String lineSep() { return "\n"; }
        public String clsName(String className) { return className; }
        public String fieldName(String fieldName) { return fieldName; }
        public String methodName(String name) { return name; }
        public String strLit(String str) { return str; }
        public String k(long size) { return kPlain(size); }
        public String kPlain(long size) { return String.format("%,d bytes", size); }
        public String numInst(long n) { return String.format("%,d", n); }
        public String refChainArrow() { return "->"; }
        public String revRefChainArrow() { return "<-"; }
        public String leftAngle() { return "<"; }
        public String rightAngle() { return ">"; }
        public String space() { return " "; }
        public String doubleSpace() { return "  "; }
        public String tt(String s, String tooltip) { return s; }
        public void setEncodeStrings(boolean encode) { }
    }
}
