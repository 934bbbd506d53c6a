// Stand-in for the inner growth SDK (not the real SDK): its version constant, read by reflection at init.
package com.dorlenex.hygrowingxsdk;

public final class BuildConfig {
    public static final int VERSION_CODE = 1;
}
