/*
 * Stand-in for the maker's framework class of this name (the framework itself can't be had):
 * only the members that the SDK calls, doing the real work.
 */
package com.kuyou.framework.common.base;

/** A failed request or download. */
public class AppException extends Exception {

    public AppException(String message) {
        super(message);
    }

    public AppException(Throwable cause) {
        super(cause);
    }
}
