/*
 * Passes download progress and results, broadcast locally under the action
 * "com.renrinex.kashaf.download_file", to a callback. register stores the book list and the
 * callback and subscribes the receiver. unRegister removes the receiver and clears the list, so
 * the two calls bracket the time when updates are wanted. For each broadcast the receiver reads
 * the url extra and, if it passes the book filter, reports either progress with a percentage or an
 * outcome with the error_message extra on failure. showDownloadErrorDialog turns an error code
 * into a string resource and shows it in a dialog.
 */
package com.renrinex.ibnuthaymeen.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.data.Book;
import com.renrinex.ibnuthaymeen.data.NotifyPurchaseInfo;
import com.renrinex.ibnuthaymeen.dialogs.CustomAlertDialog;
import com.squareup.otto.Subscribe;

import java.io.Serializable;
import java.util.List;

public class DownloadListener {
    List<Book> books;
    private final Context context;
    DownloadListenerCallback listenerCallback;
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String downloadUrl = intent.getStringExtra("url");
            // A broadcast passes when no list is set, when the list is empty, or when a one-book
            // list's download url matches. With two or more books existInBooks returns false, so
            // such a list lets nothing through.
            if (books == null || books.isEmpty() || existInBooks(downloadUrl)) {
                // A broadcast that carries "progress" is handled as progress even if it also
                // carries "success". A broadcast with neither key is ignored.
                if (intent.getExtras().containsKey("progress")) {
                    long progress = intent.getLongExtra("progress", 0);
                    long fileSize = intent.getLongExtra("size", 100);

                    // Example: progress 2500 of size 10000 gives 2500 / 10000.0 * 100 = 25. When
                    // "size" is absent the default of 100 applies, so the progress value reads
                    // directly as the percentage.
                    int percentage = (int) ((progress) / (double) fileSize * 100);
                    listenerCallback.onProgress(downloadUrl, progress, fileSize, percentage);

                } else if (intent.getExtras().containsKey("success")){
                    boolean success = intent.getBooleanExtra("success", false);
                    // A failure passes on the broadcast's error_message, which callers use as an
                    // error code for showDownloadErrorDialog.
                    if (success) {
                        listenerCallback.onSuccess(downloadUrl, true, null);
                    } else {
                        listenerCallback.onSuccess(downloadUrl, false, intent.getStringExtra("error_message"));
                    }
                }
            }
        }
    };

    public DownloadListener(Context context) {
        this.context = context;
    }

    private boolean existInBooks(String downloadUrl) {
        // Only a one-element list can match, by equals on that book's download url.
        if (books != null && books.size() == 1) {
            return books.get(0).getDownloadUrl().equals(downloadUrl);
        } else {
            return false;
        }
    }

    public void register(List<Book> books, DownloadListenerCallback listenerCallback) {
        // The callback is stored before the receiver is registered, because onReceive calls it
        // without a null check.
        this.listenerCallback = listenerCallback;
        this.books = books;
        LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver,
                new IntentFilter("com.renrinex.kashaf.download_file"));
    }

    public void unRegister() {
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(receiver);
        // After books is cleared, a later register call must supply the list again.
        this.books = null;
    }

    public static void showDownloadErrorDialog(Context context, String errorType) {
        String errorMessage = context.getResources().getString(R.string.error_message_default_error);
        // Any code other than the two listed keeps the default message. errorType must not be
        // null, because a switch on a null String throws NullPointerException.
        switch (errorType) {
            case "connection_error":
                errorMessage = context.getResources().getString(R.string.error_message_connection_error);
                break;
            case "no_free_space":
                errorMessage = context.getResources().getString(R.string.error_message_no_free_space_error);
                break;
        }
        CustomAlertDialog dialog = new CustomAlertDialog(context, errorMessage, null);
        dialog.show();
    }

    @Subscribe
    public void purchaseSubscribe(NotifyPurchaseInfo notifyInfo) {
    }

    public static class NotifyDownloadInfo implements Serializable {
        private String downloadUrl;
        private boolean success;
        private long progress, fileSize;

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public void setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public long getProgress() {
            return progress;
        }

        public void setProgress(long progress) {
            this.progress = progress;
        }

        public long getFileSize() {
            return fileSize;
        }

        public void setFileSize(long fileSize) {
            this.fileSize = fileSize;
        }
    }

    /**
     * The percentage is computed from the raw progress and size, and all three are passed along.
     */
    public interface DownloadListenerCallback {
        void onProgress(String downloadUrl, long progress, long fileSize, int percentage);
        void onSuccess(String downloadUrl, boolean success, String errorMessage);
    }
}
