/*
 * Turns an incoming push broadcast into a system notification that opens MainActivity when tapped.
 * The title, message and url extras each fall back to a default when absent, and the url reaches
 * MainActivity as the "notificationUrl" extra. The build flavor chooses the small-icon name, which
 * is resolved at runtime as a mipmap in the app's package. Pushy then sets the notification
 * channel before the notification is posted.
 */
package com.application.yongbao.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.application.yongbao.BuildConfig;
import com.application.yongbao.MainActivity;

import me.pushy.sdk.Pushy;

public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 從intent提取消息標題
        String notificationTitle = "v7";
        // A missing extra returns null, so the default "v7" title is kept.
        if (intent.getStringExtra("title") != null) {
            notificationTitle = intent.getStringExtra("title");
        }

        // 從intent提取消息內容
        String notificationText = "No Message!";
        if (intent.getStringExtra("message") != null) {
            notificationText = intent.getStringExtra("message");
        }

        // 從intent提取url
        String notificationUrl = "";
        if (intent.getStringExtra("url") != null) {
            notificationUrl = intent.getStringExtra("url");
        }

        // 當用戶單擊通知時被激活的待定Intent
        Intent mainActivityIntent = new Intent(context, MainActivity.class);
        // NEW_TASK is required to start an activity from a receiver's context. CLEAR_TASK makes
        // MainActivity start in a fresh task that carries this url.
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The PendingIntent's request code is the notification id, so each notification keeps its
        // own url.
        mainActivityIntent.putExtra("notificationUrl", notificationUrl);

        String iconName;
        // This uses the same flavor switch as ApiManager. With FLAVOR "v7" the icon name becomes
        // "ic_launcher_v7".
        if (BuildConfig.FLAVOR.equals("agila")) {
            iconName = "ic_launcher_ab";
        } else if (BuildConfig.FLAVOR.equals("cambo7")) {
            iconName = "ic_launcher_ca";
        } else {
            iconName = "ic_launcher_v7";
        }

        // 將意圖封裝到PendingIntent中，以便系統可以在用戶單擊通知時代表我們應用意圖
        // The notification id is random in 0 to 99999, so notifications usually stay separate. A
        // repeated id replaces the earlier one.
        int notificationId = (int) (Math.random() * 100000);
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same id take this url.
        // FLAG_IMMUTABLE is required when targeting Android 12 or later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // 準備個要顯示的通知
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, BuildConfig.APPLICATION_ID)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSmallIcon(context.getResources().getIdentifier(iconName, "mipmap", BuildConfig.APPLICATION_ID))
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setContentIntent(pendingIntent);

        // 如果應用在Android O上運行，請設置默認通知通道 If you use app on Android O, please set Default Notification Channel
        Pushy.setNotificationChannel(notification, context);

        // The system notification service performs the posting below under the same random id.
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // 通過調用build()將通知彈出
        notificationManager.notify(notificationId, notification.build());
    }
}
