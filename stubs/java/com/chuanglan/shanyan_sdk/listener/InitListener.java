// Stand-in for the Shanyan one-key login SDK init listener (not the real SDK).
// Receives the init result code and a JSON result text.
package com.chuanglan.shanyan_sdk.listener;

public interface InitListener {
    void getInitStatus(int code, String result);
}
