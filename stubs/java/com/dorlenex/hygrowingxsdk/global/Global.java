// Stand-in for the inner growth SDK (not the real SDK): global flags set by the open SDK.
package com.dorlenex.hygrowingxsdk.global;

public class Global {
    public static boolean isUseAndroidx;
}
