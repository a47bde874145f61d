/*
 * Stand-in for the vivo union SDK (sign-in and billing), which no registry serves: only the members
 * that the app calls, so that it builds and runs without the SDK. Not the SDK itself.
 */
package com.vivo.unionsdk.open;

public interface ChannelInfoCallback {
    void onReadResult(String data);
}
