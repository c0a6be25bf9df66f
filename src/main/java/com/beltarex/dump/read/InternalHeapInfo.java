/*
 * Parses a text of keywords and values into the pointer size, object alignment and start and end
 * addresses of several heap areas, then sorts any address into the young or old generation. The
 * static parse stores the text in supString. doParse rewinds the shared cursor pos and reads
 * keywords one word at a time. Each keyword hands off to readByte, readPtr or readPtrRange, which
 * all advance the same cursor through readWord. Bad version, bad sizes or any malformed number
 * yield null instead of an instance.
 */
package com.beltarex.dump.read;

import com.beltarex.support.Constants;

/**
 * Hotspot internal information
 *
 */
class InternalHeapInfo {

    /**
     * First word of the parsed text; doParse only builds an instance when it equals "1.2".
     */
    public final String version;
    /**
     * Taken from heapOopSize and checked by doParse to lie in 1..8.
     */
    public final byte jvmPointerSize;
    /**
     * Taken from MinObjAlignmentInBytes, or 8 when absent, and always positive.
     */
    public final byte minObjAlignment;
    /**
     * Each Addr0/Addr1 pair is a half-open range [Addr0, Addr1); an area whose keyword never
     * appeared keeps 0 and 0, which contains no address.
     */
    public final long newGenAddr0;
    public final long newGenAddr1;
    public final long edenGenAddr0;
    public final long edenGenAddr1;
    public final long fromGenAddr0;
    public final long fromGenAddr1;
    public final long toGenAddr0;
    public final long toGenAddr1;
    public final long oldGenAddr0;
    public final long oldGenAddr1;
    public final long permGenAddr0;
    public final long permGenAddr1;

    private InternalHeapInfo(String version, byte jvmPointerSize, byte minObjAlignment, long newGenAddr0,
                             long newGenAddr1, long edenGenAddr0, long edenGenAddr1,
                             long fromGenAddr0, long fromGenAddr1,
                             long toGenAddr0, long toGenAddr1, long oldGenAddr0, long oldGenAddr1,
                             long permGenAddr0, long permGenAddr1) {
        this.version = version;
        this.jvmPointerSize = jvmPointerSize;
        this.minObjAlignment = minObjAlignment;
        this.newGenAddr0 = newGenAddr0;
        this.newGenAddr1 = newGenAddr1;
        this.edenGenAddr0 = edenGenAddr0;
        this.edenGenAddr1 = edenGenAddr1;
        this.fromGenAddr0 = fromGenAddr0;
        this.fromGenAddr1 = fromGenAddr1;
        this.toGenAddr0 = toGenAddr0;
        this.toGenAddr1 = toGenAddr1;
        this.oldGenAddr0 = oldGenAddr0;
        this.oldGenAddr1 = oldGenAddr1;
        this.permGenAddr0 = permGenAddr0;
        this.permGenAddr1 = permGenAddr1;
    }

    /**
     * Only in-range checks for the new-generation areas matter; any address outside all ranges,
     * including one in old or perm, yields GEN_OLD.
     */
    @SuppressWarnings("RedundantIfStatement")
    byte genCodeForAddr(long addr) {
        // Account for space reserved for eden: eden and 2 semi-spaces
        if (addr >= newGenAddr0 && addr < newGenAddr1)
            return Constants.GEN_YOUNG;
        // Same half-open test as above: with eden 0x1000-0x2000, 0x1fff is young, but 0x2000 falls
        // through to later checks.
        if (addr >= edenGenAddr0 && addr < edenGenAddr1)
            return Constants.GEN_YOUNG;
        if (addr >= fromGenAddr0 && addr < fromGenAddr1)
            return Constants.GEN_YOUNG;
        if (addr >= toGenAddr0 && addr < toGenAddr1)
            return Constants.GEN_YOUNG;
        if (addr >= oldGenAddr0 && addr < oldGenAddr1)
            return Constants.GEN_OLD;
        if (addr >= permGenAddr0 && addr < permGenAddr1)
            return Constants.GEN_OLD;
        return Constants.GEN_OLD;
    }

    /**
     * Addresses are appended as decimal longs, so 0x1000 prints as 4096.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("New gen: ").append(newGenAddr0).append(" - ").append(newGenAddr1).append("\n");
        sb.append("Eden gen: ").append(edenGenAddr0).append(" - ").append(edenGenAddr1).append("\n");
        sb.append("From gen: ").append(fromGenAddr0).append(" - ").append(fromGenAddr1).append("\n");
        sb.append("To gen: ").append(toGenAddr0).append(" - ").append(toGenAddr1).append("\n");
        sb.append("Old gen: ").append(oldGenAddr0).append(" - ").append(oldGenAddr1).append("\n");
        sb.append("Perm gen: ").append(permGenAddr0).append(" - ").append(permGenAddr1);
        return sb.toString();
    }

    /**
     * Holds one parsed start/end pair until doParse copies it into the final fields.
     */
    static private class PtrRange {
        final long startAddr;
        final long endAddr;

        PtrRange(long startAddr, long endAddr) {
            this.startAddr = startAddr;
            this.endAddr = endAddr;
        }
    }

    /**
     * Cursor state shared by every static helper: parse sets the text and doParse resets pos, so
     * helpers only see valid input after those two steps.
     */
    static private String supString = "";
    static private int pos = 0;

    /**
     * NumberFormatException comes from Byte.parseByte or Long.decode. It also arises when a
     * keyword ends the text, because readWord then returns "" and readPtr decodes "0x".
     */
    static InternalHeapInfo parse(String supString) {
        try {
            InternalHeapInfo.supString = supString;
            return doParse();
        } catch (NumberFormatException nfex) {
            return null;
        }
    }

    static private InternalHeapInfo doParse() {

        // Rewinds to the start, since pos may still point past the end of an earlier text.
        pos = 0;

        String version = readWord();
        if (!version.equals("1.2"))
            return null;

        // Zero default makes a text without heapOopSize fail the size check below.
        byte jvmPointerSize = 0;
        byte minObjAlignment = 8;
        PtrRange newGenRange = new PtrRange(0, 0);
        PtrRange edenRange = new PtrRange(0, 0);
        PtrRange fromRange = new PtrRange(0, 0);
        PtrRange toRange = new PtrRange(0, 0);
        PtrRange oldRange = new PtrRange(0, 0);
        PtrRange permRange = new PtrRange(0, 0);
        long reservedAreaAddr = 0;

        // An unknown word is skipped alone, so its values are read as later words and also
        // ignored, unless one matches a keyword.
        while (pos < supString.length()) {
            final String word = readWord();

            switch (word) {
                case "heapOopSize":
                    jvmPointerSize = readByte();
                    break;
                case "MinObjAlignmentInBytes":
                    minObjAlignment = readByte();
                    break;
                case "ParNew":
                    newGenRange = readPtrRange();
                    break;
                // Both names fill the same range; a later occurrence overwrites an earlier one.
                case "CMS":
                case "OLD":
                    oldRange = readPtrRange();
                    break;
                case "PERM":
                    permRange = readPtrRange();
                    break;
                case "EDEN":
                    edenRange = readPtrRange();
                    break;
                case "FROM":
                    fromRange = readPtrRange();
                    break;
                case "TO":
                    toRange = readPtrRange();
                    break;
                // Ranges for HUMONGOUS, INTERMEDIATE and OBJ are read and dropped so their
                // addresses are not taken for keywords; narrow_oop_base consumes one pointer the
                // same way.
                case "HUMONGOUS":
                    readPtrRange();
                    break;
                case "INTERMEDIATE":
                    readPtrRange();
                    break;
                case "narrow_oop_base":
                    readPtr();
                    break;
                // GC may or may not carry an address range, so the next word is checked first.
                case "GC":
                    checkForPtrRangeAndSkipIfFound();
                    break;
                case "OBJ":
                	readPtrRange();
                    break;
                default:
                    // Do nothing
            }
        }

        // Pointer sizes outside 1..8 bytes reject the whole text.
        if (jvmPointerSize <= 0 || jvmPointerSize > 8)
            return null;
        if (minObjAlignment <= 0)
            return null;

        return new InternalHeapInfo(version, jvmPointerSize, minObjAlignment,
                newGenRange.startAddr, newGenRange.endAddr,
                edenRange.startAddr, edenRange.endAddr,
                fromRange.startAddr, fromRange.endAddr,
                toRange.startAddr, toRange.endAddr,
                oldRange.startAddr, oldRange.endAddr,
                permRange.startAddr, permRange.endAddr);
    }

    /**
     * Skips dividers, then returns the run up to the next divider; "[0x10-0x20]" yields "0x10"
     * then "0x20", and "" once the text is used up.
     */
    static private String readWord() {
        while (pos < supString.length() && inDividingChars(supString.charAt(pos))) pos++;
        if (pos >= supString.length())
            return "";
        int startPos = pos;
        while (pos < supString.length() && !inDividingChars(supString.charAt(pos)))
            pos++;
        return supString.substring(startPos, pos);
    }

    /**
     * Reads one word ahead. If it starts with 0x, that word and the following one are consumed as
     * a range. Otherwise pos is rewound so the word is read again as a keyword.
     */
    static private void checkForPtrRangeAndSkipIfFound() {
        int startPos = pos;
        String word = readWord();
        if (word.startsWith("0x"))
            readPtr();
        else
            pos = startPos;
    }

    static private byte readByte() {
        return Byte.parseByte(readWord());
    }

    static private PtrRange readPtrRange() {
        return new PtrRange(readPtr(), readPtr());
    }

    /**
     * Bare digits get a 0x prefix, so "1000" decodes as hex 4096. A value above Long.MAX_VALUE,
     * such as 0xffffffffffffffff, makes Long.decode throw.
     */
    static private long readPtr() {
        String word = readWord();
        if (!word.startsWith("0x"))
            word = "0x" + word;
        return Long.decode(word);
    }

    /**
     * Space and brackets separate tokens, and '-' splits a range into its two addresses.
     */
    static private boolean inDividingChars(char c) {
        return (c == ' ' || c == '[' || c == ']' || c == '-');
    }

}
