/*
 * Stand-in for the vivo union SDK (sign-in and billing), which no registry serves: only the members
 * that the app calls, so that it builds and runs without the SDK. Not the SDK itself.
 */
package com.vivo.unionsdk.open;

public interface VivoAccountCallback {
    void onVivoAccountLogin(String openid, String username, String authToken);

    void onVivoAccountLogout(int code);

    void onVivoAccountLoginCancel();
}
