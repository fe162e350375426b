/*
 * Stand-in for the maker's framework class of this name (the framework itself can't be had):
 * only the members that the SDK calls, doing the real work.
 */
package com.kuyou.framework.http;

/** Takes the response body, then fills the caller's response object with it. */
public interface ResponsePackage<T> {

    void setContext(byte[] bytes);

    void getResponseData(Object t);
}
