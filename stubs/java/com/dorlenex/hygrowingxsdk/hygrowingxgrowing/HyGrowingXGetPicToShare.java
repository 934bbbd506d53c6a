// Stand-in for the inner growth SDK (not the real SDK): answers {picId, url} for the picture,
// the url built from the appKey and the picId.
package com.dorlenex.hygrowingxsdk.hygrowingxgrowing;

import com.dorlenex.hygrowingxsdk.interfoot.HyGrowingXGetPicToShareListener;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class HyGrowingXGetPicToShare {
    private static final int TASK_TYPE = 4;

    public HyGrowingXGetPicToShare(String picId, final HyGrowingXGetPicToShareListener listener) {
        if (listener == null || !HyGrowingXStandInService.ready(listener::onGetPicToShareError)) {
            return;
        }
        Map<String, Object> pic = new LinkedHashMap<String, Object>();
        if (picId != null) {
            pic.put("picId", picId);
        }
        pic.put("url", HyGrowingXStandInService.pageUrl("pic.png", "picId", picId));
        final JSONObject answer = new JSONObject(pic);
        HyGrowingXStandInService.post(() -> listener.onGetPicToShareSuccess(TASK_TYPE, answer));
    }
}
