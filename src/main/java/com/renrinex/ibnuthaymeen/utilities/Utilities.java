/*
 * Stateless helpers for network state, email and share intents, the clipboard and dp conversion.
 */
package com.renrinex.ibnuthaymeen.utilities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

public class Utilities {

    public static boolean checkInternetConnection(Context context) {
        // getActiveNetworkInfo is null when no network is active, which counts as offline.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void sendEmail(Context context, String subject, String[] recipients) {
        // A mailto: URI with ACTION_SENDTO limits the chooser to email apps; the recipients and
        // the subject go in as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        context.startActivity(Intent.createChooser(intent, subject));
    }

    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A null chooser title makes the system use its default title.
        context.startActivity(Intent.createChooser(intent, null));
    }

    public static void copyToClipboard(Context context, String text) {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(text, text));
    }

    public static int dpToPx(Context context, int dp) {
        // The result is rounded: 16 dp at density 1.5 gives 24 px, and 3 dp at density 1.5 gives
        // 4.5, which rounds to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
