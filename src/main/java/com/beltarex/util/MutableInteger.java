package com.beltarex.util;

/**
 * A mutable int, for counters changed inside lambdas and for out-parameters.
 */
public class MutableInteger {

    public int i;

    /**
     * Leaves i at 0, Java's default for an int field.
     */
    public MutableInteger() {
    }

    public MutableInteger(int i) {
        this.i = i;
    }
}
