package com.dorlenex.hygrowingxopensdk.interfoot;

/**
 * A single callback that reports the deep link jump outcome and the link.
 */
public interface HyGrowingXOpenJumpDeepLinkListener {
    void OnJumpDeepLinkStatus(boolean isSuccess, String url);
}
