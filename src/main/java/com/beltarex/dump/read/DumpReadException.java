package com.beltarex.dump.read;

/**
 * Some error encountered while reading the dump.
 */
public class DumpReadException extends RuntimeException {

    /**
     * The message is passed unchanged to RuntimeException, so it is what getMessage() returns.
     */
    public DumpReadException(String message) {
        super(message);
    }

    public DumpReadException(Throwable cause) {
        super(cause);
    }

    // A non-fatal error while reading the dump.
    static class NonFatal extends DumpReadException {

        NonFatal(String message) {
            super(message);
        }

    }

}
