/*
 * Builds the same download-result notification as DownloadReceiver, but as a static method on a
 * plain class, so it runs only when other code passes it an intent. It reads the same extras:
 * success, download_item_name, error_message and url. The hash of url becomes the notification id.
 */
package com.renrinex.ibnuthaymeen.receivers;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.utilities.NotificationUtil;

public class ImplicitDownloadReceiver
{
    public static void onReceive(Context context, Intent intent)
    {
	    // getExtras() is used unchecked, so the intent must carry at least one extra.
	    if(intent.getExtras().containsKey("success"))
	    {
            NotificationUtil.createNotificationChannel(context.getApplicationContext(),
                    NotificationUtil.DOWNLOAD_CHANNEL_ID,
                    "download","");

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationUtil.DOWNLOAD_CHANNEL_ID);
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.mipmap.ic_launcher_adap));
            builder.setAutoCancel(true);
            builder.setContentTitle(context.getResources().getString(R.string.app_name));

		    if(intent.getBooleanExtra("success",false))
		    {
                builder.setContentText("تم تحميل كتاب "+intent.getStringExtra("download_item_name"));
		    }
		    else
		    {
                String title = "خطأ في تحميل كتاب "+intent.getStringExtra("download_item_name" );
                String subTitle = "";

                // Only no_free_space and connection_error pick a hint; any other code keeps the
                // empty subtitle, and a missing code throws NullPointerException.
                switch (intent.getStringExtra("error_message"))
                {
                    case "no_free_space":
                        subTitle="تأكد من وجود مساحة كافية";
                        break;
                    case "connection_error":
                        subTitle="تأكد من الإتصال بالإنترنت";
                        break;
                }
                builder.setContentText(title);
                builder.setSubText(subTitle);
		    }
            Notification notification = builder.build();
            // Equal url strings give equal hash codes, so repeated results for one download update
            // a single notification.
            notificationManager.notify(intent.getStringExtra("url").hashCode(),notification);
	    }
    }
}
