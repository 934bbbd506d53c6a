/*
 * Base for plugins that answer JavaScript calls through their owning web-view activity, one
 * operation at a time. nCallbackId holds the pending call's id, with -1 meaning idle.
 * checkCallbackId claims that slot, and callSuccess, callErr and sendCallback answer the call and
 * free it. The handler lets other threads post CALL_SUCCESS or CALL_FAILED so the answer is sent
 * from the handler's thread. mActivity must be assigned before any answer is sent.
 */
package com.evtalix.h5qp.plugin;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evtalix.h5qp.BaseWebViewActivity;
import com.evtalix.h5qp.DynamicBaseWebViewActivity;

public class ThirdParty
{
    public DynamicBaseWebViewActivity mActivity;
    /**
     * The value -1 means nothing is pending; any other value is the JavaScript callback id still
     * awaiting an answer.
     */
    public int nCallbackId = -1;

    public Context mContext;
    public Application mApp;

    public final static int CALL_SUCCESS=1; //成功后callback时用到
    public final static int CALL_FAILED=2;

    public void callSuccess(Object obj)
    {
        // With no pending id there is no caller to answer, so the result is dropped.
        if(nCallbackId!=-1)
        {
            mActivity.toSendJsCallback(nCallbackId, obj, 0, "");
            resetCallbackId();
        }
    }

    /**
     * An explicit id is answered and the pending slot is left untouched; with -1 the pending call
     * gets the error and is cleared. Example: callErr(-1, 2, "x") while nCallbackId is 7 sends
     * error 2 to callback 7 and resets the slot to -1.
     */
    public void callErr(int _nCallbackId, int code, String msg)
    {
        if(_nCallbackId!=-1)
        {
            mActivity.toSendJsCallback(_nCallbackId, "", code, msg);
        }
        else
        {
            if(nCallbackId!=-1)
            {
                mActivity.toSendJsCallback(nCallbackId, "", code, msg);
                resetCallbackId();
            }
        }
    }

    /**
     * Works as a one-at-a-time lock: returns false and reports code 1 when another call is
     * pending, otherwise claims the slot for _nCallbackId.
     */
    public boolean checkCallbackId(int _nCallbackId)
    {
        if(nCallbackId!=-1)
        {
            callErr(_nCallbackId, 1, "当前尚有操作未完成，请稍后再试");
            return false;
        }
        setCallbackId(_nCallbackId);
        return true;
    };

    public void resetCallbackId()
    {
        nCallbackId =-1;
    }

    public void setCallbackId(int _nCallbackId)
    {
        nCallbackId = _nCallbackId;
    }

    public void sendCallback(Object obj, int code, String msg)
    {
        // Unlike callSuccess, this route goes through the activity's baseHandler as a
        // SEND_CALLBACK message, with the id, code and message in the bundle and the payload in
        // obj.
        Message message = new Message();
        message.what = BaseWebViewActivity.SEND_CALLBACK;
        message.obj = obj;
        Bundle data = new Bundle();
        data.putString("msg", msg);
        data.putInt("callbackId", nCallbackId);
        data.putInt("code", code);
        message.setData(data);
        mActivity.baseHandler.sendMessage(message);
        // The id is written into the bundle before it is cleared, so the posted SEND_CALLBACK message
        // still carries it.
        resetCallbackId();
    }

    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            switch (msg.what) {
                case CALL_SUCCESS:
                    callSuccess(msg.obj);
                    break;
                case CALL_FAILED:
                    // The poster of CALL_FAILED must supply callbackId, errCode and errInfo; a
                    // missing int key reads as 0, not -1, so callErr treats it as explicit id 0.
                    int nCallbackId =  data.getInt("callbackId");
                    int apiCode =  data.getInt("errCode");
                    String err =  data.getString("errInfo");
                    callErr(nCallbackId, apiCode, err);
                    break;
                default:
                    break;
            }
        }
    };

}
