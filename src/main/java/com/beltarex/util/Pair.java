/*
 * Holds two values, of any types, in final fields set once.
 */
package com.beltarex.util;

/**
 * Two values held together.
 */
public class Pair<A, B> {

    public final A el0;
    public final B el1;

    public Pair(A el0, B el1) {
        this.el0 = el0;
        this.el1 = el1;
    }
}
