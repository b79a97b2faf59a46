/*
 * Runs book preparation for a file path on a separate thread and reports it through local
 * broadcasts. onStartCommand uses the shared preparingMap to start at most one thread per path at
 * a time. The thread removes the path from the map and broadcasts a finish message carrying the
 * path.
 */
package com.renrinex.ibnuthaymeen.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PrepareBookService extends Service
{
    public static final String PREPARE_BOOK_ACTION_KEY = "prepare_book";
    public static final String START_PREPARE_KEY = "start_prepare";
    public static final String FINISH_PREPARE_KEY = "finish_prepare";
    public static final String FILE_PATH_KEY = "file_path";
    /**
     * Paths whose preparation has started and not yet finished. The map is public and static, so
     * other code can query it, and it is concurrent because the preparation thread removes
     * entries.
     */
    public static Map<String, Boolean> preparingMap = new ConcurrentHashMap<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String srcUrl = intent.getStringExtra(FILE_PATH_KEY);
        if (preparingMap.get(srcUrl) == null)
        {
            preparingMap.put(srcUrl, true);
            new PrepareThread(srcUrl).start();
        }

        // If the process is killed, the system redelivers the last intent, so preparation of the
        // path can start again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void tryLoadBook(String srcUrl)
    {
        // The entry is removed before the broadcast, so a receiver that immediately requests the
        // same path starts a new preparation.
        preparingMap.remove(srcUrl);

        sendFinish(srcUrl);
    }

    private void sendStart(String path)
    {
        Bundle data = new Bundle();
        data.putString(FILE_PATH_KEY, path);
        // Each message stores the path under FILE_PATH_KEY and also under a key naming its phase,
        // so receivers can tell start from finish by which key is present.
        data.putString(START_PREPARE_KEY, path);
        sendBroadcastMessage(data);
    }

    private void sendFinish(String path)
    {
        Bundle data = new Bundle();
        data.putString(FILE_PATH_KEY, path);
        data.putString(FINISH_PREPARE_KEY, path);
        sendBroadcastMessage(data);
    }

    private void sendBroadcastMessage(Bundle data)
    {
        Intent intent = new Intent(PREPARE_BOOK_ACTION_KEY);
        intent.putExtras(data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    class PrepareThread extends Thread
    {
        String srcUrl;

        public PrepareThread(String srcUrl)
        {
            this.srcUrl = srcUrl;
        }

        @Override
        public void run()
        {
            tryLoadBook(srcUrl);
        }
    }
}
