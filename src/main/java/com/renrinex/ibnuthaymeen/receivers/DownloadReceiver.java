/*
 * Shows a notification for the result of a download reported by broadcast. Intents without a
 * success extra are ignored. The rest get the download channel, the app name as title and the
 * launcher icon, followed by either a success line or an error line with a hint. Each
 * notification's id is the hash of the url extra, so a later result for the same URL replaces the
 * earlier one.
 */
package com.renrinex.ibnuthaymeen.receivers;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.utilities.NotificationUtil;

public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
	    // Precondition: the intent must carry extras, since getExtras() is dereferenced directly.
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

		    // A success extra that is not a boolean reads as false and takes the error branch.
		    if(intent.getBooleanExtra("success",false))
		    {
                builder.setContentText("تم تحميل كتاب "+intent.getStringExtra("download_item_name"));
		    }
		    else
		    {
                String title = "خطأ في تحميل كتاب "+intent.getStringExtra("download_item_name" );
                String subTitle = "";

                // A failed result must carry error_message, since switching on null throws. Codes
                // other than the two listed leave the subtitle empty.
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
            notificationManager.notify(intent.getStringExtra("url").hashCode(),notification);
	    }
    }

}
