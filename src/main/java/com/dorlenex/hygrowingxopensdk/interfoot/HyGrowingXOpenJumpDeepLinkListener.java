package com.dorlenex.hygrowingxopensdk.interfoot;

/**
 * A single callback that reports the deep link jump outcome with a message.
 */
public interface HyGrowingXOpenJumpDeepLinkListener {
    void OnJumpDeepLinkStatus(boolean result, String errMsg);
}
