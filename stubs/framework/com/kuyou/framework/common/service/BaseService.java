/*
 * Stand-in for the maker's framework class of this name (the framework itself can't be had):
 * only the members that the SDK calls, doing the real work.
 */
package com.kuyou.framework.common.service;

import android.app.Service;

public abstract class BaseService extends Service {
}
