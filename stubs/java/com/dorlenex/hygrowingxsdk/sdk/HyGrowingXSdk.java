// Stand-in for the inner growth SDK (not the real SDK): init keeps the settings in the stand-in
// service's static state; requests fail with "not initialized" until this ran.
package com.dorlenex.hygrowingxsdk.sdk;

import android.content.Context;

import com.dorlenex.hygrowingxsdk.hygrowingxgrowing.HyGrowingXStandInService;

public class HyGrowingXSdk {

    // Invoked by reflection from HyGrowingXOpenSdk.init.
    public void init(Context context, String openVersionName, int openVersionCode, String appId,
                     String appSecret, String appKey, String wxAppId) {
        HyGrowingXStandInService.init(context, openVersionName, openVersionCode, appId, appSecret, appKey, wxAppId);
    }
}
