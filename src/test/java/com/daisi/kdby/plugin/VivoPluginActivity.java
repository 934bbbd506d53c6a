/*
 * Overrides only Login, so tests can see how the app handles a channel sign-in that throws instead
 * of answering.
 */
package com.daisi.kdby.plugin;

import java.util.Map;

/** Test plugin for channel "vivo": the Huawei stand-in, except that its sign-in fails by throwing. */
public class VivoPluginActivity extends HuaweiPluginActivity {
    @Override
    public void Login(Map<String, Object> data) {
        throw new IllegalStateException("channel SDK not initialised");
    }
}
