/*
 * Starts a share-picture lookup by picId. The activity goes only to the listener converter, as its
 * second argument, and not to the request.
 */
package com.dorlenex.hygrowingxopensdk.hygrowingxopengrowing;

import android.app.Activity;

import com.dorlenex.hygrowingxopensdk.interfoot.HyGrowingXOpenGetPicToShareListener;
import com.dorlenex.hygrowingxopensdk.utils.HyGrowingXOpenConvertListenerTools;
import com.dorlenex.hygrowingxsdk.hygrowingxgrowing.HyGrowingXGetPicToShare;

/*
  描述: 获取分享图片信息
 */
public class HyGrowingXOpenGetPicToShare {
    //分享图片信息
    public HyGrowingXOpenGetPicToShare(Activity context, String picId, HyGrowingXOpenGetPicToShareListener hyGrowingXOpenGetPicToShareListener) {
        new HyGrowingXGetPicToShare(picId, HyGrowingXOpenConvertListenerTools.convert(hyGrowingXOpenGetPicToShareListener, context));
    }


}
