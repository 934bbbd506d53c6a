/*
 * Adapts the app-facing listener interfaces into the listener interfaces that the underlying SDK
 * calls back, with one static convert overload per listener type. Each overload returns null for a
 * null listener, and otherwise returns an anonymous adapter that keeps the app listener and
 * forwards each SDK callback to it. Most adapters pass their arguments through unchanged. The
 * user-info, user-update and activity-status adapters turn the SDK's JSONObject into a bean with
 * HyGrowingXOpenUtils.json2Bean. The picture adapter downloads a bitmap on a new thread and
 * answers on the given Activity's UI thread. On a conversion or download failure, the exception
 * goes to HyGrowingXErrorHandler, and the app's error callback gets the task type as its code and
 * e.toString() as its message.
 */
package com.dorlenex.hygrowingxopensdk.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.dorlenex.hygrowingxopensdk.entity.ActivityStatusBean;
import com.dorlenex.hygrowingxopensdk.entity.UserInfoBean;
import com.dorlenex.hygrowingxopensdk.interfoot.HyGrowingXOpenGetActivityPageUrlListener;
import com.dorlenex.hygrowingxopensdk.interfoot.HyGrowingXOpenGetInviteCodeListener;
import com.dorlenex.hygrowingxopensdk.interfoot.HyGrowingXOpenGetMissionCenterPageUrlListener;
import com.dorlenex.hygrowingxopensdk.interfoot.HyGrowingXOpenGetMissionCenterViewListener;
import com.dorlenex.hygrowingxopensdk.interfoot.HyGrowingXOpenGetPicToShareListener;
import com.dorlenex.hygrowingxopensdk.interfoot.HyGrowingXOpenGetRewardPageUrlListener;
import com.dorlenex.hygrowingxopensdk.interfoot.HyGrowingXOpenGetUserInfoListener;
import com.dorlenex.hygrowingxopensdk.interfoot.HyGrowingXOpenReportFinishMissionListener;
import com.dorlenex.hygrowingxopensdk.interfoot.HyGrowingXOpenReportInviteCodeListener;
import com.dorlenex.hygrowingxopensdk.interfoot.HyGrowingXOpenUpdateActivityStatusListener;
import com.dorlenex.hygrowingxopensdk.interfoot.HyGrowingXOpenUpdateUserListener;
import com.dorlenex.hygrowingxsdk.interfoot.HyGrowingXGetActivityPageUrlListener;
import com.dorlenex.hygrowingxsdk.interfoot.HyGrowingXGetInviteCodeListener;
import com.dorlenex.hygrowingxsdk.interfoot.HyGrowingXGetMissionCenterPageUrlListener;
import com.dorlenex.hygrowingxsdk.interfoot.HyGrowingXGetMissionCenterViewListener;
import com.dorlenex.hygrowingxsdk.interfoot.HyGrowingXGetPicToShareListener;
import com.dorlenex.hygrowingxsdk.interfoot.HyGrowingXGetRewardPageUrlListener;
import com.dorlenex.hygrowingxsdk.interfoot.HyGrowingXGetUserInfoListener;
import com.dorlenex.hygrowingxsdk.interfoot.HyGrowingXReportFinishMissionListener;
import com.dorlenex.hygrowingxsdk.interfoot.HyGrowingXReportInviteCodeListener;
import com.dorlenex.hygrowingxsdk.interfoot.HyGrowingXUpdateActivityStatusListener;
import com.dorlenex.hygrowingxsdk.interfoot.HyGrowingXUpdateUserListener;
import com.dorlenex.hygrowingxsdk.utils.HyGrowingXErrorHandler;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.Collections;

/**
 * The class holds only static overloads, chosen by the declared parameter type. A bare null
 * argument to the one-argument convert is therefore ambiguous and needs a cast to pick an
 * overload.
 */
public class HyGrowingXOpenConvertListenerTools {

    /**
     * A null listener yields null rather than an adapter. The adapter switches no threads, so the
     * app callbacks run on whatever thread the SDK uses.
     */
    public static HyGrowingXGetUserInfoListener convert(final HyGrowingXOpenGetUserInfoListener hyGrowingXOpenGetUserInfoListener) {
        if (hyGrowingXOpenGetUserInfoListener == null) {
            return null;
        }
        return new HyGrowingXGetUserInfoListener() {
            @Override
            public void onGetUserInfoSuccess(int taskType, JSONObject userInfoBean) {
                try {
                    // The try covers both parsing and the app's own success callback. An exception
                    // thrown inside onGetUserInfoSuccess therefore also reaches the catch, and the
                    // app then sees its error callback after success.
                    UserInfoBean bean = HyGrowingXOpenUtils.json2Bean(userInfoBean, UserInfoBean.class);
                    hyGrowingXOpenGetUserInfoListener.onGetUserInfoSuccess(taskType, bean);
                } catch (Exception e) {
                    HyGrowingXErrorHandler.handler(e);
                    // The error code slot receives the task type, not an SDK code. For example,
                    // taskType 3 with unparsable JSON gives onGetUserInfoError(3, e.toString()).
                    hyGrowingXOpenGetUserInfoListener.onGetUserInfoError(taskType, e.toString());
                }

            }

            @Override
            public void onGetUserInfoError(int errorCode, String errorMsg) {
                // SDK failures keep their own code and message, so only parse failures use the
                // task type as the code.
                hyGrowingXOpenGetUserInfoListener.onGetUserInfoError(errorCode, errorMsg);
            }
        };
    }

    /**
     * This follows the same pattern as the user-info adapter: parse to UserInfoBean, then forward.
     * Parse failures and exceptions from the app's success callback both end in onUpdateUserError
     * with the task type as the code.
     */
    public static HyGrowingXUpdateUserListener convert(final HyGrowingXOpenUpdateUserListener hyGrowingXOpenUpdateUserListener) {
        if (hyGrowingXOpenUpdateUserListener == null) {
            return null;
        }
        return new HyGrowingXUpdateUserListener() {
            @Override
            public void onUpdateUserSuccess(int taskType, JSONObject userInfoBean) {
                try {
                    UserInfoBean bean = HyGrowingXOpenUtils.json2Bean(userInfoBean, UserInfoBean.class);
                    hyGrowingXOpenUpdateUserListener.onUpdateUserSuccess(taskType, bean);
                } catch (Exception e) {
                    HyGrowingXErrorHandler.handler(e);
                    hyGrowingXOpenUpdateUserListener.onUpdateUserError(taskType, e.toString());
                }

            }

            @Override
            public void onUpDateUserError(int errorCode, String errorMsg) {
                hyGrowingXOpenUpdateUserListener.onUpdateUserError(errorCode, errorMsg);
            }
        };
    }

    /**
     * The JSON payload is parsed into ActivityStatusBean inside the same try as the app's success
     * call. Any exception from either step is reported through onUpdateActivityStatusError with
     * taskType as the code.
     */
    public static HyGrowingXUpdateActivityStatusListener convert(final HyGrowingXOpenUpdateActivityStatusListener hyGrowingXOpenUpdateActivityStatusListener) {
        if (hyGrowingXOpenUpdateActivityStatusListener == null) {
            return null;
        }
        return new HyGrowingXUpdateActivityStatusListener() {
            @Override
            public void onUpdateActivityStatusSuccess(int taskType, JSONObject updateActivityStatus) {
                try {
                    ActivityStatusBean activityStatusBean = HyGrowingXOpenUtils.json2Bean(updateActivityStatus, ActivityStatusBean.class);
                    hyGrowingXOpenUpdateActivityStatusListener.onUpdateActivityStatusSuccess(taskType, activityStatusBean);
                } catch (Exception e) {
                    HyGrowingXErrorHandler.handler(e);
                    hyGrowingXOpenUpdateActivityStatusListener.onUpdateActivityStatusError(taskType, e.toString());
                }
            }

            @Override
            public void onUpdateActivityStatusError(int errorCode, String errorMsg) {
                hyGrowingXOpenUpdateActivityStatusListener.onUpdateActivityStatusError(errorCode, errorMsg);
            }
        };
    }

    /**
     * The activity is used only when a success arrives, to post the result back to its UI thread.
     * It must be non-null whenever a success callback is possible. Errors from the SDK are
     * forwarded directly on the calling thread.
     */
    public static HyGrowingXGetPicToShareListener convert(final HyGrowingXOpenGetPicToShareListener hyGrowingXOpenGetPicToShareListener,
                                                          final Activity activity) {
        if (hyGrowingXOpenGetPicToShareListener == null) {
            return null;
        }
        return new HyGrowingXGetPicToShareListener() {
            @Override
            public void onGetPicToShareSuccess(final int taskType, final JSONObject responseBody) {
                // The answer names the picture by its URL: fetched off the main thread, answered on it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // These defaults cover the case where decodeStream returns null without
                        // throwing, as BitmapFactory does for data it cannot decode. The app then
                        // gets this message instead of a null bitmap.
                        Bitmap bitmap = null;
                        String error = "picture not available";
                        try {
                            // getString throws a JSONException when the payload has no "url" key.
                            // That exception lands in the catch below and becomes the reported
                            // error text.
                            HttpURLConnection connection = HyGrowingXOpenUtils.open(responseBody.getString("url"));
                            try {
                                bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                            } finally {
                                // The finally disconnects whether decoding succeeds or throws, so
                                // the connection is released on both paths.
                                connection.disconnect();
                            }
                        } catch (Exception e) {
                            HyGrowingXErrorHandler.handler(e);
                            // A thrown exception replaces the default message, so the app sees the
                            // actual cause.
                            error = e.toString();
                        }
                        // The anonymous Runnable can capture only effectively final locals. bitmap
                        // and error are reassigned above, so their final values are copied here.
                        final Bitmap picture = bitmap;
                        final String errorMsg = error;
                        // The worker thread posts to the main thread, so both app callbacks always
                        // run on the UI thread, in the same Runnable. Exactly one of them fires
                        // per success from the SDK.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (picture != null) {
                                    // Collections.singletonList wraps the one downloaded picture
                                    // in an immutable list. An app that tries to add to or remove
                                    // from it gets UnsupportedOperationException.
                                    hyGrowingXOpenGetPicToShareListener.onGetPicToShareSuccess(taskType, Collections.singletonList(picture));
                                } else {
                                    // As in the JSON adapters, a failed download reports taskType
                                    // in the error code slot.
                                    hyGrowingXOpenGetPicToShareListener.onGetPicToShareError(taskType, errorMsg);
                                }
                            }
                        });
                    }
                }).start();
            }

            @Override
            public void onGetPicToShareError(int errorCode, String errorMsg) {
                // SDK-side errors skip the worker thread and the UI post, and reach the app on the
                // SDK's calling thread.
                hyGrowingXOpenGetPicToShareListener.onGetPicToShareError(errorCode, errorMsg);
            }
        };
    }

    /**
     * This is a pure pass-through: the invite code, task type, error code and message all come
     * straight from the SDK.
     */
    public static HyGrowingXGetInviteCodeListener convert(final HyGrowingXOpenGetInviteCodeListener hyGrowingXOpenGetInviteCodeListener) {
        if (hyGrowingXOpenGetInviteCodeListener == null) {
            return null;
        }
        return new HyGrowingXGetInviteCodeListener() {
            @Override
            public void onGetInviteCodeSuccess(int taskType, String inviteCode) {
                hyGrowingXOpenGetInviteCodeListener.onGetInviteCodeSuccess(taskType, inviteCode);
            }

            @Override
            public void onGetInviteCodeError(int errorCode, String errorMsg) {
                hyGrowingXOpenGetInviteCodeListener.onGetInviteCodeError(errorCode, errorMsg);
            }
        };
    }

    /**
     * Both callbacks forward unchanged; the SDK's task type arrives at the app as the type
     * parameter.
     */
    public static HyGrowingXReportInviteCodeListener convert(final HyGrowingXOpenReportInviteCodeListener hyGrowingXOpenReportInviteCodeListener) {
        if (hyGrowingXOpenReportInviteCodeListener == null) {
            return null;
        }
        return new HyGrowingXReportInviteCodeListener() {
            @Override
            public void onReportInviteCodeSuccess(int taskType, String inviteCode) {
                hyGrowingXOpenReportInviteCodeListener.onReportInviteCodeSuccess(taskType, inviteCode);
            }

            @Override
            public void onReportInviteCodeError(int errorCode, String errorMsg) {
                hyGrowingXOpenReportInviteCodeListener.onReportInviteCodeError(errorCode, errorMsg);
            }
        };
    }

    /**
     * Both callbacks forward their arguments unchanged on the SDK's thread; the Activity parameter
     * is not referenced by the adapter.
     */
    public static HyGrowingXGetActivityPageUrlListener convert(Activity activity, final HyGrowingXOpenGetActivityPageUrlListener hyGrowingXOpenGetActivityPageUrlListener) {
        if (hyGrowingXOpenGetActivityPageUrlListener == null) {
            return null;
        }
        return new HyGrowingXGetActivityPageUrlListener() {
            @Override
            public void onGetActivityPageUrlSuccess(int taskType, String activityPageUrl) {
                hyGrowingXOpenGetActivityPageUrlListener.onGetActivityPageUrlSuccess(taskType, activityPageUrl);
            }

            @Override
            public void onGetActivityPageUrlError(int errorCode, String errorMsg) {
                hyGrowingXOpenGetActivityPageUrlListener.onGetActivityPageUrlError(errorCode, errorMsg);
            }
        };
    }

    /**
     * Both callbacks forward unchanged; success carries only the task type.
     */
    public static HyGrowingXReportFinishMissionListener convert(final HyGrowingXOpenReportFinishMissionListener hyGrowingXOpenReportFinishMissionListener) {
        if (hyGrowingXOpenReportFinishMissionListener == null) {
            return null;
        }
        return new HyGrowingXReportFinishMissionListener() {
            @Override
            public void onReportFinishMissionSuccess(int taskType) {
                hyGrowingXOpenReportFinishMissionListener.onReportFinishMissionSuccess(taskType);
            }

            @Override
            public void onReportFinishMissionError(int errorCode, String errorMsg) {
                hyGrowingXOpenReportFinishMissionListener.onReportFinishMissionError(errorCode, errorMsg);
            }
        };
    }

    /**
     * Both callbacks forward the URL, codes and messages unchanged.
     */
    public static HyGrowingXGetMissionCenterPageUrlListener convert(final HyGrowingXOpenGetMissionCenterPageUrlListener hyGrowingXOpenGetMissionCenterPageUrlListener) {
        if (hyGrowingXOpenGetMissionCenterPageUrlListener == null) {
            return null;
        }
        return new HyGrowingXGetMissionCenterPageUrlListener() {
            @Override
            public void onGetMissionCenterPageUrlSuccess(int taskType, String missionCenterPageUrl) {
                hyGrowingXOpenGetMissionCenterPageUrlListener.onGetMissionCenterPageUrlSuccess(taskType, missionCenterPageUrl);
            }

            @Override
            public void onGetMissionCenterPageUrlError(int errorCode, String errorMsg) {
                hyGrowingXOpenGetMissionCenterPageUrlListener.onGetMissionCenterPageUrlError(errorCode, errorMsg);
            }
        };
    }

    /**
     * The same View reference, the progress int and the String task type all reach the app as
     * given. No copy or thread switch happens, so any UI work on the View depends on the SDK
     * calling from the main thread.
     */
    public static HyGrowingXGetMissionCenterViewListener convert(final HyGrowingXOpenGetMissionCenterViewListener hyGrowingXOpenGetMissionCenterViewListener) {
        if (hyGrowingXOpenGetMissionCenterViewListener == null) {
            return null;
        }
        return new HyGrowingXGetMissionCenterViewListener() {
            @Override
            public void onGetMissionCenterViewSuccess(int progress, String taskType, View missionCenterView) {
                hyGrowingXOpenGetMissionCenterViewListener.onGetMissionCenterViewSuccess(progress, taskType, missionCenterView);
            }

            @Override
            public void onGetMissionCenterViewError(int errorCode, String errorMsg) {
                hyGrowingXOpenGetMissionCenterViewListener.onGetMissionCenterViewError(errorCode, errorMsg);
            }
        };
    }

    /**
     * Both callbacks forward the reward page URL, codes and messages unchanged.
     */
    public static HyGrowingXGetRewardPageUrlListener convert(final HyGrowingXOpenGetRewardPageUrlListener hyGrowingXOpenGetRewardPageUrlListener) {
        if (hyGrowingXOpenGetRewardPageUrlListener == null) {
            return null;
        }
        return new HyGrowingXGetRewardPageUrlListener() {
            @Override
            public void onGetRewardPageUrlSuccess(int taskType, String rewardPageUrl) {
                hyGrowingXOpenGetRewardPageUrlListener.onGetRewardPageUrlSuccess(taskType, rewardPageUrl);
            }

            @Override
            public void onGetRewardPageUrlError(int errorCode, String errorMsg) {
                hyGrowingXOpenGetRewardPageUrlListener.onGetRewardPageUrlError(errorCode, errorMsg);
            }
        };
    }

}
