// Stand-in for the Shanyan one-key login SDK login listener (not the real SDK).
// Receives the one-key login result code and a JSON result text.
package com.chuanglan.shanyan_sdk.listener;

public interface OneKeyLoginListener {
    void getOneKeyLoginStatus(int code, String result);
}
