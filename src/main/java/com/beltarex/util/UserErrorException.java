package com.beltarex.util;

/**
 * Raise if there's a user error, such as trying to use non-existing directories, etc. 
 */
public class UserErrorException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it.
     */
    public UserErrorException(String msg) {
        super(msg);
    }

}
