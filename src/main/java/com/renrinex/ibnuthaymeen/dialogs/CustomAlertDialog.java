/*
 * Shows a title-less dialog with either a plain-text message or, when a url is given, the message
 * rendered as HTML in a WebView. Its height is capped at 80% of the screen, and a close label
 * dismisses it.
 */
package com.renrinex.ibnuthaymeen.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.customviews.MaxHeightLinearLayout;

public class CustomAlertDialog extends Dialog {

    TextView messageTextView, closeTextView;
    WebView webView;

    public CustomAlertDialog(Context context, String message, String url) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert_dialog);
        messageTextView = findViewById(R.id.dialog_message);
        webView = findViewById(R.id.dialog_webview);

        // Example: on a display 2000 px tall, the cap is 1600 px.
        int maxHeight = (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.8F);
        MaxHeightLinearLayout parent = findViewById(R.id.max_height_layout);
        parent.setMaxHeight(maxHeight);
        // A null or empty url selects plain-text mode and hides the WebView.
        if(url == null || url.isEmpty()) {
            messageTextView.setText(message);
            webView.setVisibility(View.GONE);
        } else {
            ((View) messageTextView.getParent()).setVisibility(View.GONE);
            // The message is the HTML content; url serves only as the base for resolving relative
            // links in it.
            webView.loadDataWithBaseURL(url, message, "text/html", "UTF-8", null);
        }

        closeTextView = findViewById(R.id.dialog_close);

        closeTextView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                dismiss();
            }
        });

    }
}
