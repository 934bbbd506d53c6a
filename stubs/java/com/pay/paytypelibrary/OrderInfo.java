// Stand-in for the Sand pay SDK order object (not the real SDK).
// It only records each set field, in call order, for PayUtil to hand to the cashier app.
package com.pay.paytypelibrary;

import java.util.LinkedHashMap;
import java.util.Map;

public class OrderInfo {
    // Field name (as in the setter) -> value, in the order the setters were called.
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    private void set(String key, String value) {
        // Remove first so a repeated setter moves to the end, keeping call order.
        fields.remove(key);
        fields.put(key, value);
    }

    // Read by PayUtil in this package.
    Map<String, String> fields() {
        return fields;
    }

    public void setPath_url(String v) {
        set("path_url", v);
    }

    public void setApp_id(String v) {
        set("app_id", v);
    }

    public void setNotifyUrl(String v) {
        set("notifyUrl", v);
    }

    public void setUser_name(String v) {
        set("user_name", v);
    }

    public void setReturn_url(String v) {
        set("return_url", v);
    }

    public void setUser_ip(String v) {
        set("user_ip", v);
    }

    public void setInputMiniProgramType(String v) {
        set("inputMiniProgramType", v);
    }

    public void setPay_amt(String v) {
        set("pay_amt", v);
    }

    public void setAgent_bill_id(String v) {
        set("agent_bill_id", v);
    }

    public void setAgent_id(String v) {
        set("agent_id", v);
    }

    public void setAgent_bill_time(String v) {
        set("agent_bill_time", v);
    }

    public void setGoods_name(String v) {
        set("goods_name", v);
    }

    public void setAgent_key(String v) {
        set("agent_key", v);
    }

    public void setScheme(String v) {
        set("scheme", v);
    }

    public void setDownloadUrl(String v) {
        set("downloadUrl", v);
    }
}
