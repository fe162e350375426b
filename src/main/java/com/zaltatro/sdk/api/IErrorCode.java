/*
 * Integer error codes, numbered 4001 to 4011, that the SDK's listener onError callbacks receive to
 * say whether a login, single sign-on, token save or authorization step failed and why.
 */
package com.zaltatro.sdk.api;

public interface IErrorCode {
    public final static int ERROR_AUTH_SAVE_TOKEN_FAILED = 4001;
    public final static int ERROR_UNKNOW = 4002;
    public final static int ERROR_NO_NETWORK = 4003;
    public final static int ERROR_LOGIN_VALIDATE_FAILED = 4004;
    public final static int ERROR_LOGIN_SAVE_TOKEN_FAILED = 4005;
    public final static int ERROR_LOGIN_APP_UNREGISTER = 4006;
    public final static int ERROR_SSO_NO_TOKEN = 4007;
    public final static int ERROR_SSO_LOGIN_FAILED = 4008;
    public final static int ERROR_SSO_GET_THIRD_TOKEN_FAILED = 4009;
    public final static int ERROR_SSO_TOKEN_ILLEGAL = 4010;
    public final static int ERROR_AUTH_GET_SIGNATURE_FAILED = 4011;
}
