package com.beltarex.util;

/**
 * A string as read from the dump, possibly clipped, with the length of the original.
 */
public class PString {

    /** May be null. */
    public final String s;
    /**
     * The length of the full string. It can exceed s.length() when s was clipped.
     */
    public final int fullLen;

    public PString(String s, int fullLen) {
        this.s = s;
        this.fullLen = fullLen;
    }
}
