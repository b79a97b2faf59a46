/*
 * Downloads a remote file to a local path in a queued background service, showing a foreground
 * notification with progress and reporting progress and outcome through local broadcasts.
 * downloadFile starts the service. onStartCommand marks the source URL in a shared map, and
 * onHandleIntent later skips the URL if cancelDownload has removed that entry in the meantime.
 * download streams the response to disk in 4 KB chunks and checks the map on every chunk, so a
 * cancel stops the copy and deletes the partial file. A finished file goes to
 * FolioBookActivity.loadBook before success is reported. Static helpers cover remote size, folder
 * creation, recursive deletion and free-space queries.
 */
package com.renrinex.ibnuthaymeen.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.receivers.ImplicitDownloadReceiver;
import com.renrinex.ibnuthaymeen.utilities.NotificationUtil;
import com.gallelio.activity.FolioBookActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadService extends IntentService
{
    public static final String CONNECTION_ERROR_MESSAGE = "connection_error";
    public static final String NO_FREE_SPACE_MESSAGE = "no_free_space";
    public static final String CREATE_FOLDER_ERROR_MESSAGE = "create_folder_error";
    public static final String DOWNLOAD_ACTION_KEY = "com.renrinex.kashaf.download_file";
    public static final String SUCCESS_KEY = "success";
    public static final String ERROR_MESSAGE_KEY = "error_message";
    public static final String URL_KEY = "url";
    public static final String PROGRESS_KEY = "progress";
    public static final String SIZE_KEY = "size";
    public static final String SRC_URL_KEY = "src_url";
    public static final String DEST_URL_KEY = "dest_url";
    public static final String DOWNLOAD_ITEM_NAME_KEY = "download_item_name";
    /**
     * Holds the destination path only while tryLoadBook is running, and is null at other times, so
     * other code can tell which file is being loaded.
     */
    public static String loadingBookUrl;
    /**
     * Source URLs that are queued or downloading. The map is written from the main thread
     * (onStartCommand, cancelDownload) and read from the worker thread, so it is a concurrent map,
     * and the presence of a key is what counts as "downloading".
     */
    private static Map<String, Boolean> downloadingUrls = new ConcurrentHashMap<>();
    private static int FOREGROUND_ID = 1338;
    /**
     * Time of the last notification progress update, in milliseconds, used to throttle updates in
     * sendProgress.
     */
    private long lastProgressTime = 0;
    private NotificationManager mNotifyManager;
    /**
     * Created in buildForegroundNotification and then reused by sendProgress and showLoading to
     * update the same notification; it is null until the first intent is handled.
     */
    NotificationCompat.Builder notificationBuilder;

    public DownloadService()
    {
        super("DownloadService");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        mNotifyManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String srcUrl = intent.getStringExtra(SRC_URL_KEY);
        // The URL is marked here, before the intent is queued, so that cancelDownload called while
        // the intent is still waiting makes onHandleIntent skip it.
        downloadingUrls.put(srcUrl, true);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String srcUrl = intent.getStringExtra(SRC_URL_KEY);
        String destUrl = intent.getStringExtra(DEST_URL_KEY);
        String itemName = intent.getStringExtra(DOWNLOAD_ITEM_NAME_KEY);

        // If the entry was removed by cancelDownload before this queued intent ran, nothing is
        // downloaded and no result is broadcast.
        if (!inDownloading(srcUrl))
            return;

        // The URL's hash code is the notification id, which lets sendProgress and showLoading
        // replace this same notification with notify.
        startForeground(srcUrl.hashCode(), buildForegroundNotification(getString(R.string.download) + " " + itemName));
        download(srcUrl, destUrl, itemName);
    }

    private void download(String srcUrl, String destUrl, String itemName)
    {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;

        try
        {
            URL url = new URL(srcUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15 * 1000);
            connection.setReadTimeout(15 * 1000);
            connection.connect();

            // The destination folder is checked after connecting, so a connection failure is
            // reported as a connection error before any folder is created.
            if (!createFolderIfNotExists(getFolderPathOfFile(destUrl)))
            {
                sendSuccess(srcUrl, false, CREATE_FOLDER_ERROR_MESSAGE, itemName);
                return;
            }

            // getContentLength is -1 when the server sends no length, and -1 is never greater than
            // the free space, so in that case the space check always passes.
            int fileLength = connection.getContentLength();
            long availableStorageInBytes = getAvailableStorageInBytes(new File(getFolderPathOfFile(destUrl)));

            if (availableStorageInBytes < fileLength)
            {
                sendSuccess(srcUrl, false, NO_FREE_SPACE_MESSAGE, itemName);
                return;
            }

            input = new BufferedInputStream(connection.getInputStream());
            output = new FileOutputStream(destUrl);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1)
            {
                // Download was cancelled: drop the partial file
                if (!inDownloading(srcUrl))
                {
                    DeleteRecursive(destUrl);
                    return;
                }

                total += count;


                output.write(data, 0, count);
                sendProgress(srcUrl, total, fileLength);
            }

            // Loading runs before success is broadcast, so listeners hear of the file only after
            // loadBook has returned or failed.
            tryLoadBook(destUrl, srcUrl, itemName);
            sendSuccess(srcUrl, true, null, itemName);
        } catch (Exception e)
        {
            e.printStackTrace();
            DeleteRecursive(destUrl);
            sendSuccess(srcUrl, false, CONNECTION_ERROR_MESSAGE, itemName);
        } finally
        {
            // Runs on every path (success, error, early return or cancel), clearing the URL's
            // entry and removing the foreground notification.
            downloadingUrls.remove(srcUrl);
            stopForeground(true);

            try
            {
                if (output != null)
                {
                    output.flush();
                    output.close();
                }
                if (input != null)
                    input.close();
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            if (connection != null)
                connection.disconnect();
        }
    }

    private void tryLoadBook(String destUrl, String srcUrl, String itemName)
    {
        // Switches the notification to an indeterminate bar with the loading text, using the same
        // id as the download notification.
        showLoading(getString(R.string.load) + " " + itemName, srcUrl.hashCode());

        loadingBookUrl = destUrl;

        try
        {
            Bundle bundle = new Bundle();
            // Bundle keys and the source type are what FolioBookActivity.loadBook reads to open a
            // local EPUB at destUrl.
            bundle.putString("com.gallelio.epub_path", destUrl);
            bundle.putSerializable("epub_source_type", FolioBookActivity.EpubSourceType.SD_CARD);
            FolioBookActivity.loadBook(getApplicationContext(), bundle);
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            loadingBookUrl = null;
        }
    }

    /**
     * Removing the entry is the only signal: a queued intent is skipped, and a running download
     * stops at its next chunk.
     */
    public static void cancelDownload(String url)
    {
        downloadingUrls.remove(url);
    }

    private void sendBroadcastMessage(Bundle data)
    {
        Intent intent = new Intent(DOWNLOAD_ACTION_KEY);
        intent.putExtras(data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendProgress(String url, long progress, long size)
    {
        Bundle data = new Bundle();
        data.putString(URL_KEY, url);
        data.putLong(PROGRESS_KEY, progress);
        data.putLong(SIZE_KEY, size);
        sendBroadcastMessage(data);

        // Notification updates are limited to one per 750 ms, except when progress equals size.
        // Example: with size 1,000,000 and progress 250,000, the bar shows (250000 / 1000000) *
        // 100 = 25.
        Long now = new Date().getTime();
        if (notificationBuilder != null && (now - lastProgressTime >= 750 || progress == size))
        {
            lastProgressTime = now;
            notificationBuilder.setProgress(100, (int) ((((double) progress / (double) size)) * 100.0), false);
            mNotifyManager.notify(url.hashCode(), notificationBuilder.build());
        }
    }

    private void sendSuccess(String url, boolean success, String error, final String itemName)
    {
        downloadingUrls.remove(url);

        Bundle data = new Bundle();
        data.putString(URL_KEY, url);
        data.putBoolean(SUCCESS_KEY, success);
        if (!success)
            data.putString(ERROR_MESSAGE_KEY, error);

        sendBroadcastMessage(data);

        final Intent intent = new Intent(DOWNLOAD_ACTION_KEY);
        // The local broadcast above already copied the bundle, so only this second intent carries
        // the item name.
        data.putString(DOWNLOAD_ITEM_NAME_KEY, itemName);
        intent.putExtras(data);

        // A background thread waits 500 ms and then passes the intent straight to the receiver's
        // static onReceive, rather than sending it as a broadcast.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(500);
                    ImplicitDownloadReceiver.onReceive(getApplicationContext(), intent);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void showLoading(String message, int downloadId)
    {
        if (notificationBuilder != null)
        {
            notificationBuilder.setProgress(0, 0, true);
            notificationBuilder.setContentText(message);
            mNotifyManager.notify(downloadId, notificationBuilder.build());
        }
    }

    /**
     * Opens a connection only to read Content-Length. Returns -1 if the server gives no length and
     * 0 if the request fails.
     */
    public static int getFileSizeInByte(String url)
    {
        HttpURLConnection connection = null;
        try
        {
            URL link = new URL(url);
            connection = (HttpURLConnection) link.openConnection();
            connection.connect();
            return connection.getContentLength();
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (connection != null)
                connection.disconnect();
        }

        return 0;
    }

    /**
     * Depth-first: children are deleted before their directory, because a directory must be empty
     * before delete succeeds. A path that does not exist is ignored.
     */
    public static void DeleteRecursive(String path)
    {
        File fileOrDirectory = new File(path);

        if (fileOrDirectory.exists())
        {
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    DeleteRecursive(child.getAbsolutePath());

            fileOrDirectory.delete();
        }
    }

    public static boolean isFileExist(String path)
    {
        File file = new File(path);
        if (file.exists())
            return true;

        return false;
    }

    /**
     * mkdir creates only the last path segment, so this returns false when the parent folder is
     * missing. It returns true when the path already exists, even if it is a file.
     */
    public static boolean createFolderIfNotExists(String path)
    {
        File file = new File(path);
        if (!file.exists())
            return file.mkdir();

        return true;
    }

    /**
     * Example: "/sdcard/books/a.epub" gives "/sdcard/books". A path with no separator makes
     * substring(0, -1) throw.
     */
    public static String getFolderPathOfFile(String path)
    {
        return path.substring(0, path.lastIndexOf(File.separator));
    }

    public static boolean inDownloading(String url)
    {
        return downloadingUrls != null && downloadingUrls.get(url) != null;
    }

    /**
     * Registering the channel is required for notifications on Android 8 and later. The builder is
     * kept in the field for later progress updates.
     */
    private Notification buildForegroundNotification(String text)
    {
        NotificationUtil.createNotificationChannel(getApplicationContext(), NotificationUtil.DOWNLOAD_CHANNEL_ID, "download", "");

        notificationBuilder = new NotificationCompat.Builder(this, NotificationUtil.DOWNLOAD_CHANNEL_ID);

        notificationBuilder.setContentTitle(getResources().getString(R.string.app_name))
                           .setContentText(text)
                           .setSmallIcon(android.R.drawable.stat_sys_download)
                           .setTicker(getString(R.string.download));

        return (notificationBuilder.build());
    }

    /**
     * The long getters exist from API 18. Older versions fall back to the int getters. Free bytes
     * = available blocks × block size, e.g. 1000 × 4096 = 4,096,000.
     */
    public static long getAvailableStorageInBytes(File path)
    {
        StatFs stat = new StatFs(path.getPath());
        long blockSize;
        long availableBlocks;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else
        {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }

        return (availableBlocks * blockSize);
    }

    public static long getAvailableStorageInMegabytes(File path)
    {
        StatFs stat = new StatFs(path.getPath());
        long blockSize;
        long availableBlocks;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else
        {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }


        // Integer division truncates, so 4,096,000 bytes gives 3 MB.
        return (availableBlocks * blockSize / (1024 * 1024));
    }

    public static void downloadFile(Context context, String srcUrl, String destUrl, String itemName)
    {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(SRC_URL_KEY, srcUrl);
        intent.putExtra(DEST_URL_KEY, destUrl);
        intent.putExtra(DOWNLOAD_ITEM_NAME_KEY, itemName);
        context.startService(intent);
    }
}
