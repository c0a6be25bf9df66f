/*
 * Checked exception that carries only a message string.
 */
package com.beltarex.collections;

class BrokenCollClassException extends Exception {

    BrokenCollClassException(String msg) {
        super(msg);
    }

}
