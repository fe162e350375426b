/*
 * Holds the status and error code shared by the SDK's HTTP responses; isOk treats only status 1 as
 * success.
 */
package com.zaltatro.sdk.internal.entity;

import com.kuyou.framework.http.HttpResponse;

public class BaseResponse extends HttpResponse {

    private int status; // 响应码

    private int errorCode; // 错误代码

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * For example, status 1 gives true; status 0 or 2 gives false.
     */
    public boolean isOk() {
        if (status == 1) {
            return true;
        } else {
            return false;
        }
    }
}
