// Stand-in for the PAP ad-conversion SDK event API (not the real SDK).
// Each event is appended as a JSON object to the JSON array string "events" in
// SharedPreferences "pap", the queue a real SDK would upload later. Events before
// PAPAction.init are dropped with a log line.
package com.xunmeng.pap.action;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PAPActionHelper {
    // Oldest events are dropped beyond this many.
    private static final int MAX_EVENTS = 500;

    private PAPActionHelper() {
    }

    public static void onEventRegister(int type, boolean success) {
        try {
            JSONObject ev = new JSONObject();
            ev.put("event", "register");
            ev.put("type", type);
            ev.put("success", success);
            queue(ev);
        } catch (JSONException e) {
            Log.e(PAPAction.TAG, "register event not built", e);
        }
    }

    public static void onEventOrderWay(int type, int amount, boolean success) {
        try {
            JSONObject ev = new JSONObject();
            ev.put("event", "order");
            ev.put("type", type);
            ev.put("amount", amount);
            ev.put("success", success);
            queue(ev);
        } catch (JSONException e) {
            Log.e(PAPAction.TAG, "order event not built", e);
        }
    }

    private static void queue(JSONObject ev) {
        Context ctx = PAPAction.initedContext();
        if (ctx == null) {
            Log.w(PAPAction.TAG, "event before init dropped: " + ev);
            return;
        }
        synchronized (PAPActionHelper.class) {
            SharedPreferences sp = ctx.getSharedPreferences(PAPAction.PREFS, Context.MODE_PRIVATE);
            JSONArray events;
            try {
                events = new JSONArray(sp.getString("events", "[]"));
            } catch (JSONException e) {
                // A damaged queue is started over.
                events = new JSONArray();
            }
            events.put(ev);
            if (events.length() > MAX_EVENTS) {
                JSONArray trimmed = new JSONArray();
                for (int i = events.length() - MAX_EVENTS; i < events.length(); i++) {
                    trimmed.put(events.opt(i));
                }
                events = trimmed;
            }
            sp.edit().putString("events", events.toString()).apply();
        }
        Log.i(PAPAction.TAG, "queued " + ev);
    }
}
