/*
 * Posts the reminder notification each time the alarm fires; tapping it starts ChooseLanguagae.
 */
package com.quavozo.tales.other;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.quavozo.tales.ChooseLanguagae;
import com.quavozo.tales.R;

/**
 * Posts the daily reminder set by BaseActivity; its tap opens the app.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * A fixed id, so a new reminder replaces one that is still showing instead of adding a second.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent open = new Intent(context, ChooseLanguagae.class);
        // Request code 0 and no flags; setAutoCancel below removes the notification once it is
        // tapped.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.reminder_text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
