/*
 * Success carries no data at all; failure carries only a message, with no error code.
 */
package com.dorlenex.hygrowingxopensdk.interfoot;

public interface HyGrowingXOpenShareToWeChatListener {
    void onShareToWeChatSuccess();

    void onShareToWeChatError(String errorMsg);
}
