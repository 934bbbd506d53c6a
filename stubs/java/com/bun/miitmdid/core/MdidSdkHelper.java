// Stand-in for the MSA device-id SDK entry point (not the real SDK).
// It acts as a device without the device-id service: the listener is told "not supported"
// with empty ids, and InitSdk returns ERROR_DEVICE_NOT_SUPPORTED.
package com.bun.miitmdid.core;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class MdidSdkHelper {
    // Returned by InitSdk: this device has no device-id service.
    public static final int ERROR_DEVICE_NOT_SUPPORTED = 1001;

    private static final String TAG = "MdidStub";

    private MdidSdkHelper() {
    }

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        if (isLogOn) {
            Log.i(TAG, "InitSdk: device-id service not supported on this device");
        }
        if (listener != null) {
            listener.OnSupport(false, new IdSupplier() {
                @Override
                public String getOAID() {
                    return "";
                }

                @Override
                public String getVAID() {
                    return "";
                }

                @Override
                public String getAAID() {
                    return "";
                }
            });
        }
        return ERROR_DEVICE_NOT_SUPPORTED;
    }
}
