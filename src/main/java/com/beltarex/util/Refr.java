package com.beltarex.util;

/**
 * A mutable reference, for a value that a callee keeps between calls. Starts as null.
 */
public class Refr {

    /**
     * Callers pass the same Refr on each call, so the callee finds what it stored last time.
     */
    public Object ref;
}
