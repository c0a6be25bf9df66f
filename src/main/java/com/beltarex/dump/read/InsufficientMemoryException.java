package com.beltarex.dump.read;

/**
 * Thrown when dump reader thinks it doesn't have enough memory to proceed
 */
public class InsufficientMemoryException extends RuntimeException {

    /**
     * Package-private, so only classes in this package can raise it.
     */
    InsufficientMemoryException(String message) {
        super(message);
    }
}
