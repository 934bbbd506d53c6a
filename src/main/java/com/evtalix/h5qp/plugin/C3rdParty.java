/*
 * Loads a plugin class chosen by channel, creates one instance of it and forwards each interface
 * call to a public method on that instance through reflection, usually one of the same name. The
 * constructor resolves the class from allClass, then calls the plugin's Set3rdParty and OnCreate,
 * so both run before any other call. Action, Login, Logout, Switch, Pay and Share share one
 * callback id: a nonzero cbID marks an operation in flight, and any further request is refused at
 * once. Failures reach the activity as a THIRD_PARTY_ERROR message posted to its baseHandler.
 */
package com.evtalix.h5qp.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.evtalix.h5qp.BaseWebViewActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class C3rdParty implements I3rdParty {
    private Class<?> cClass;
    private Object obj;
    /**
     * Id of the operation waiting for its result, where 0 means none. A real callback id of 0
     * would be stored and still read as a free slot.
     */
    private int cbID = 0;
    /**
     * Maps a channel key to a fully qualified plugin class name, filled by an instance initializer
     * in an anonymous HashMap subclass. For example, "vivo" makes the constructor load and
     * instantiate the class listed for it.
     */
    private Map<String, String> allClass = new HashMap<String, String>() {
        {
            put("qihoo", "com.daisi.kdby.plugin.QihooPluginActivity");
            put("huawei", "com.daisi.kdby.plugin.HuaweiPluginActivity");
            put("baidu", "com.daisi.kdby.plugin.BaiduPluginActivity");
            put("vivo", "com.daisi.kdby.plugin.VivoPluginActivity");
            put("ddl", "com.haowan99.ddz.ddl.DDLPluginActivity");
        }
    };

    private BaseWebViewActivity mActivity;

    public int getCallbackID() {
        return cbID;
    }

    private void setCallbackID(int _id) {
        this.cbID = _id;
    }

    /**
     * Frees the slot so the next operation is accepted; this class never calls it itself.
     */
    public void resetCallbackID() {
        this.cbID = 0;
    }

    /**
     * True only when _id matches the operation in flight, so a caller can tell whether a reported
     * result belongs to it.
     */
    public boolean checkErrorId(int _id) {
        return _id == getCallbackID();
    }

    /**
     * Admits curId only when nothing is pending; otherwise the new request gets the error and the
     * stored id stays as it was. Example: with cbID 5, a call with 7 sends an error for 7 and cbID
     * remains 5.
     */
    private boolean checkCallbackID(int curId) {
        if (getCallbackID() != 0) {
            callError(curId, mActivity.sdk, "上一操作未完成");
            return false;
        }

        setCallbackID(curId);
        return true;
    }

    /**
     * Requires a "pay" entry in data. On failure the error id is read from data's own "callbackId"
     * entry, which must hold an Integer, not from the id passed to Pay.
     */
    private boolean checkPayData(Map<String, Object> data) {
        Map<String, String> payData = (Map<String, String>) data.get("pay");
        if (payData == null) {
            callError((Integer) data.get("callbackId"), mActivity.sdk, "参数不全！");
            return false;
        }
        return true;
    }

    /**
     * Packs the id, the activity's sdk value as channel, the text and code 1 into a Bundle, then
     * queues it on baseHandler. The page is therefore answered through the handler's queue, not
     * inside this call.
     */
    private void callError(int callbackId, String channel, String str) {

        Message msg = new Message();
        Bundle data = new Bundle();
        data.putInt("callbackId", callbackId);
        data.putString("channel", channel);
        data.putString("msg", str);
        data.putInt("code", 1);
        msg.what = BaseWebViewActivity.THIRD_PARTY_ERROR;
        msg.setData(data);
        mActivity.baseHandler.sendMessage(msg);
    }

    /**
     * The plugin class needs a public no-argument constructor, because newInstance is used to
     * create it.
     */
    public C3rdParty(String channel, BaseWebViewActivity baseActivity, Bundle savedInstanceState) {
        String className = allClass.get(channel);
        try {
            cClass = Class.forName(className);
            obj = cClass.newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // mActivity is assigned before the first forward so that callError can reach the handler
        // and sdk value.
        this.mActivity = baseActivity;
        this.Set3rdParty(this, baseActivity);
        this.OnCreate(savedInstanceState);
    }

    @Override
    public void Init() {
        Method m = this.GetMethod("Init");
        ExecuteMethod(m);
    }

    @Override
    public void OnCreate(Bundle savedInstanceState) {
        Method m = this.GetMethod("OnCreate", Bundle.class);
        ExecuteMethod(m, savedInstanceState);
    }

    @Override
    public void OnStart() {
        Method m = this.GetMethod("OnStart");
        ExecuteMethod(m);
    }

    @Override
    public void OnRestart() {
        Method m = this.GetMethod("OnRestart");
        ExecuteMethod(m);
    }

    @Override
    public void OnPause() {
        Method m = this.GetMethod("OnPause");
        ExecuteMethod(m);
    }

    @Override
    public void OnResume() {
        Method m = this.GetMethod("OnResume");
        ExecuteMethod(m);
    }

    @Override
    public void OnStop() {
        Method m = this.GetMethod("OnStop");
        ExecuteMethod(m);
    }

    @Override
    public void OnDestroy() {
        Method m = this.GetMethod("OnDestroy");
        ExecuteMethod(m);
    }

    @Override
    public void Action(int callbackID, Map<String, Object> actionData) {
        // Once the guard refuses the request, the plugin is not called at all.
        if (!this.checkCallbackID(callbackID)) return;
        Method m = this.GetMethod("Action", Map.class);
        ExecuteMethod(m, actionData);
    }

    @Override
    public void Login(int callbackID, Map<String, Object> loginData) {
        if (!this.checkCallbackID(callbackID)) return;
        Method m = this.GetMethod("Login", Map.class);
        ExecuteMethod(m, loginData);
    }

    @Override
    public void Logout(int callbackID, Map<String, Object> logoutData) {
        if (!this.checkCallbackID(callbackID)) return;
        Method m = this.GetMethod("Logout", Map.class);
        ExecuteMethod(m, logoutData);
    }

    @Override
    public void Switch(int callbackID, Map<String, Object> switchData) {
        if (!this.checkCallbackID(callbackID)) return;
        Method m = this.GetMethod("Switch", Map.class);
        ExecuteMethod(m, switchData);
    }

    @Override
    public void Pay(int callbackID, Map<String, Object> payData) {
        if (!this.checkCallbackID(callbackID)) return;
        // The id is claimed before the payload is checked, so a payload without "pay" still leaves
        // cbID set to callbackID.
        if (!this.checkPayData(payData)) return;

        Method m = this.GetMethod("Pay", Map.class);
        ExecuteMethod(m, payData);
    }

    // 把游戏数据发给第三方
    @Override
    public void SendUserInfo(int callbackID, Map<String, Object> sendUserInfoData) {
        // Forwards to the plugin's SDKGetUserInfo rather than SendUserInfo and skips the guard. It
        // runs even while another operation is pending and never claims the id.
        Method m = this.GetMethod("SDKGetUserInfo", Map.class);
        ExecuteMethod(m, sendUserInfoData);
    }


    @Override
    public void Share(int callbackID, Map<String, Object> shareData) {
        if (!this.checkCallbackID(callbackID)) return;
        Method m = this.GetMethod("Share", Map.class);
        ExecuteMethod(m, shareData);
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        Method m = this.GetMethod("onNewIntent", Activity.class, Intent.class);
        ExecuteMethod(m, activity, intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The lookup uses the primitive int.class, so it matches a plugin method taking ints;
        // invoke unboxes the autoboxed arguments.
        Method m = this.GetMethod("onActivityResult", int.class, int.class, Intent.class);
        ExecuteMethod(m, requestCode, resultCode, data);
    }

    /**
     * getMethod finds only public methods, inherited ones included; a missing method is printed
     * and null is returned. With no types given, Java passes an empty array rather than null, so
     * the else branch looks up the no-argument overload.
     */
    private Method GetMethod(String methodName, Class<?>... parameterTypes) {
        Method m = null;
        try {
            if (parameterTypes == null) {
                m = cClass.getMethod(methodName);
            } else {
                m = cClass.getMethod(methodName, parameterTypes);
            }

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        return m;
    }

    /**
     * Invokes on obj. An exception thrown inside the plugin arrives wrapped in
     * InvocationTargetException, so the caller gets null; while an operation is in flight its
     * error reaches the page, which frees the callback id.
     */
    private Object ExecuteMethod(Method targetMethod, Object... parameters) {
        Object rst = null;
        try {
            if (parameters == null) {

                rst = targetMethod.invoke(obj);
            } else {
                rst = targetMethod.invoke(obj, parameters);
            }

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            // Reports the failure only while an operation is pending, and under that pending id;
            // lifecycle calls made with no pending operation just print the exception.
            if (getCallbackID() != 0) {
                callError(getCallbackID(), mActivity.sdk, String.valueOf(e.getTargetException()));
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return rst;
    }

    @Override
    public void Set3rdParty(C3rdParty _3rdParty, BaseWebViewActivity baseActivity) {
        Method m = this.GetMethod("Set3rdParty", C3rdParty.class, BaseWebViewActivity.class);
        ExecuteMethod(m, _3rdParty, baseActivity);
    }

    @Override
    public void OnBackPressed() {
        Method m = this.GetMethod("OnBackPressed");
        ExecuteMethod(m);
    }

    @Override
    public void OnKeyDown() {
        Method m = this.GetMethod("OnKeyDown");
        ExecuteMethod(m);
    }
}
