/*
 * Stand-in for the maker's framework class of this name (the framework itself can't be had):
 * only the members that the SDK calls, doing the real work.
 */
package com.kuyou.framework.common.base;

import android.app.Dialog;
import android.content.Context;

public class BaseDialog extends Dialog {

    public BaseDialog(Context context, int theme) {
        super(context, theme);
    }
}
