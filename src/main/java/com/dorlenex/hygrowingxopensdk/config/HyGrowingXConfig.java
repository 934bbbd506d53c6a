/*
 * Immutable settings: a Builder collects values and build() copies them into final fields, so
 * later Builder changes do not reach configs already built.
 */
package com.dorlenex.hygrowingxopensdk.config;

/**
 * Settings of the growth SDK, built with {@link Builder}.
 */
public class HyGrowingXConfig {
    private final int logLevel;
    private final String appId;
    private final String appSecret;
    private final String appKey;
    private final String wxAppId;

    /**
     * Because the Builder only sets appKey and appSecret, every config built here has logLevel 0
     * and null appId and wxAppId.
     */
    private HyGrowingXConfig(Builder builder) {
        this.logLevel = builder.logLevel;
        this.appId = builder.appId;
        this.appSecret = builder.appSecret;
        this.appKey = builder.appKey;
        this.wxAppId = builder.wxAppId;
    }

    // 0 means "not set": the SDK then uses its default level.
    public int getLogLevel() {
        return logLevel;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getWxAppId() {
        return wxAppId;
    }

    public static class Builder {
        // Only appKey and appSecret have setters; the rest keep their defaults.
        private int logLevel;
        private String appId;
        private String appSecret;
        private String appKey;
        private String wxAppId;

        /**
         * Setters return the Builder for chaining, and a second call to the same setter replaces
         * the earlier value.
         */
        public Builder appKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder appSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        public HyGrowingXConfig build() {
            return new HyGrowingXConfig(this);
        }
    }
}
