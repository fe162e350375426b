/*
 * Stand-in for the maker's framework class of this name (the framework itself can't be had):
 * only the members that the SDK calls, doing the real work.
 */
package com.kuyou.framework.http;

/** Base of the SDK's parsed responses. */
public class HttpResponse {
}
