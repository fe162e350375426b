/*
 * Receives a single sign-on result: a token plus extras, or an error code.
 */
package com.zaltatro.sdk.api.interfaces;

import android.os.Bundle;

import com.zaltatro.sdk.api.entity.KugouToken;

public interface OnSSOListener
{

    public void onComplete(KugouToken kugouToken, Bundle extras);

    public void onError(int retCode);

}
