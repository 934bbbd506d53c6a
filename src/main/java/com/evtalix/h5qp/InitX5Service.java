/*
 * Runs setup of the X5 web engine in a background IntentService that holds a foreground
 * notification while it works. onHandleIntent posts the notification and starts environment
 * initialisation with preInitCallback and a download/install listener. It then pre-initialises the
 * core only when it is not yet ready. The service stops itself when view init finishes or an
 * install completes.
 */
package com.evtalix.h5qp;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;

public class InitX5Service extends IntentService {
    public InitX5Service() {
        super(InitX5Service.class.getSimpleName());
    }

    /**
     * QbSdk calls this when setup ends. The onViewInitFinished flag is only logged, and the
     * service stops whether it is true or false.
     */
    QbSdk.PreInitCallback preInitCallback = new QbSdk.PreInitCallback() {
        @Override
        public void onViewInitFinished(boolean b) {
            Log.d("InitX5Service", "onViewInitFinished:" + b);
            stopSelf();
        }

        @Override
        public void onCoreInitFinished() {
            Log.d("InitX5Service", "onCoreInitFinished");
        }
    };

    @Override
    protected void onHandleIntent(Intent intent) {
        Notification notification;
        // From Android O a channel must exist before a notification can be built for it; older
        // versions fall back to an empty Notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "initX5";
            String channelName = "initX5";
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName,
                    NotificationManager.IMPORTANCE_MIN);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
            notification = builder
                    .setSmallIcon(getResources().getIdentifier("notification", "drawable", getPackageName()))
                    .setContentText("Initializing X5 webview, please wait.")
                    .build();
        } else {
            notification = new Notification();
        }

        // The service goes foreground before the long-running setup starts, and notification id 1
        // must be non-zero for startForeground.
        startForeground(1, notification);
        initX5();
        preInitX5WebCore();
    }

    private void initX5() {
        QbSdk.initX5Environment(getApplicationContext(), preInitCallback);
        // Lets the core download over mobile data as well as Wi-Fi.
        QbSdk.setDownloadWithoutWifi(true);
        QbSdk.setTbsListener(new TbsListener() {
            @Override
            public void onDownloadFinish(int i) {
                Log.d("InitX5Service", "onDownloadFinish");
            }

            @Override
            public void onInstallFinish(int i) {
                Log.d("InitX5Service", "onInstallFinish");
                // A finished install also ends the service, so it can stop through either this
                // path or onViewInitFinished.
                stopSelf();
            }

            @Override
            public void onDownloadProgress(int i) {
                Log.d("InitX5Service", "onDownloadProgress:" + i);
            }
        });
    }

    private void preInitX5WebCore() {
        Log.d("InitX5Service", "isTbsCoreInited:" + QbSdk.isTbsCoreInited());
        if (!QbSdk.isTbsCoreInited()) {
            QbSdk.preInit(getApplicationContext(), null);
        }
    }
}
