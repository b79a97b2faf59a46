/*
 * Hands out notification ids from a counter shared by the whole process. It also creates a
 * low-importance notification channel, which happens only on Android 8.0 and later, where channels
 * exist; on older versions the method does nothing.
 */
package com.renrinex.ibnuthaymeen.utilities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationUtil {
    public static String DOWNLOAD_CHANNEL_ID = "1";
    private final static AtomicInteger counter = new AtomicInteger(0);
    public static int getID() {
        // The first id is 1, then 2 and so on, and incrementAndGet keeps two threads from getting
        // the same id.
        return counter.incrementAndGet();
    }
    public static void createNotificationChannel(Context context, String id, String name, String description) {
        // NotificationChannel exists only from API 26, so the guard keeps this code from running
        // on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new
                    NotificationChannel(id, name,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(description);
            NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
