/*
 * Holds fixed values shared across the wrapper: the jar file name used both for the asset and for
 * its copy in internal storage, the update endpoint, timeouts and two icon locations.
 */
package com.dorlenex.hygrowingxopensdk.constant;

public class HyGrowingXOpenConst {
    //true 是测试环境，false 是正式环境
    public static final boolean DEBUG_MODE = false;


    private static String PATCH = "hy_growingx_sdk";
    public static String PATCH_JAR_FILE = PATCH + ".jar";
    public static final String SERVER = "https://aj.sdk-vendor.example/sdk_update?adslotid=7270712";

    /**
     * Both timeouts are in milliseconds: 40,000 to connect and 60,000 to read.
     */
    public static final int CONNECT_TIMEOUT = 40 * 1000;// 设置连接主机超时（单位：毫秒）
    public static final int READ_TIMEOUT = 60 * 1000;// 设置从主机读取数据超时（单位：毫秒）

    public static final String ICON_SHARE_URL = "https://growing-resource.sdk-vendor.example/growing-sdk-res/icon/share.png";
    public static final String ICON_LINK_URL = "https://growing-resource.sdk-vendor.example/growing-sdk-res/icon/link.png";

}
