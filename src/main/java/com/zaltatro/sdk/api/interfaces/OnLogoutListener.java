/*
 * Single callback, called with no arguments when a logout has happened.
 */
package com.zaltatro.sdk.api.interfaces;

public interface OnLogoutListener
{

    public void onLogout();

}
