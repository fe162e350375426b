package com.zaltatro.sdk.internal.service;

import android.os.Bundle;
import com.zaltatro.sdk.api.entity.KugouToken;

/** SSO结果回调 */
interface ISSOListener {
    void onComplete(in KugouToken token, in Bundle data);
    void onError(int errorCode);
}
