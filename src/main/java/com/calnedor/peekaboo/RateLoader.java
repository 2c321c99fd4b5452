/*
 * Only a container for LoadException, the checked exception that RateHelper.create throws when
 * reading its values fails.
 */
package com.calnedor.peekaboo;

/**
 * Holds the failure of reading what the rate prompt decides on.
 */
public class RateLoader {

    /**
     * The stored state could not be read, for example a value stored under another type.
     */
    public static class LoadException extends Exception {

        public LoadException(Throwable cause) {
            super(cause);
        }
    }
}
