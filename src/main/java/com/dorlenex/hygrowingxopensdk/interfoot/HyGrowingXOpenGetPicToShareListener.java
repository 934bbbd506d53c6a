/*
 * Receives a list of bitmaps to share together with a task type, or an error code and message.
 */
package com.dorlenex.hygrowingxopensdk.interfoot;

import android.graphics.Bitmap;

import java.util.List;

public interface HyGrowingXOpenGetPicToShareListener {

    void onGetPicToShareSuccess(int taskType, List<Bitmap> bitmapList);

    void onGetPicToShareError(int errorCode, String errorMsg);
}
