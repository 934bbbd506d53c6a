// Stand-in for the TalkingData game-analytics SDK account API (not the real SDK).
// setAccount records the account id in SharedPreferences "talkingdata" once init has run;
// before init the call is only logged.
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

public class TDGAAccount {
    // The account id this object stands for.
    private final String accountId;

    private TDGAAccount(String accountId) {
        this.accountId = accountId;
    }

    public static TDGAAccount setAccount(String accountId) {
        Context ctx = TalkingDataGA.initedContext();
        if (ctx == null) {
            Log.w(TalkingDataGA.TAG, "setAccount before init, not recorded: " + accountId);
        } else {
            ctx.getSharedPreferences(TalkingDataGA.PREFS, Context.MODE_PRIVATE).edit()
                    .putString("account", accountId)
                    .apply();
            Log.i(TalkingDataGA.TAG, "setAccount " + accountId);
        }
        return new TDGAAccount(accountId);
    }
}
