/*
 * Stand-in for the maker's framework class of this name (the framework itself can't be had):
 * only the members that the SDK calls, doing the real work.
 */
package com.kuyou.framework.http;

import org.apache.http.HttpEntity;

/** What KGHttpClient sends: type 1 is a GET of getUrl() + getGetRequestParams(), 2 a POST of the entity. */
public interface RequestPackage {

    String getUrl();

    int getRequestType();

    String getGetRequestParams();

    HttpEntity getPostRequestEntity();
}
