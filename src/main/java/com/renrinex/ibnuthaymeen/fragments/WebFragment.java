/*
 * Displays a page in a WebView, taking the address and the bar title from the argument keys "url"
 * and "title". The WebView is configured before anything loads, and nothing loads when the
 * fragment has no arguments.
 */
package com.renrinex.ibnuthaymeen.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.interfaces.FragmentContainer;

public class WebFragment extends Fragment {

    View web_View;
    WebView wvDisplay;
    String mURL;
    String title;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        web_View = inflater.inflate(R.layout.web_fragment, container, false);
        return web_View;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initialize();
    }

    private void initialize(){
        wvDisplay = (WebView) web_View.findViewById(R.id.wvDisplay);
        // Settings are applied before loadUrl so the first page already uses them. Without
        // arguments the bar is left unchanged and the WebView stays blank.
        initWevView();
        Bundle arguments = getArguments();
        if(arguments != null) {
            mURL = arguments.getString("url");
            title = arguments.getString("title");
            ((FragmentContainer) getActivity()).getBar().setVisibility(View.VISIBLE);
            ((FragmentContainer) getActivity()).getBar().setTitle(title);
            ((FragmentContainer) getActivity()).getBar().setIconsVisibility(true, false, true, false, false);
            wvDisplay.loadUrl(mURL);
        }
    }


    private void initWevView(){
        // Enables JavaScript, pop-up windows, DOM storage and zoom, and uses the page's wide
        // viewport in overview mode so the page starts out fitted to the screen width.
        wvDisplay.getSettings().setJavaScriptEnabled(true);
        wvDisplay.getSettings().setPluginState(WebSettings.PluginState.ON);
        wvDisplay.getSettings().setSupportZoom(true);
        wvDisplay.getSettings().setBuiltInZoomControls(true);
        wvDisplay.setInitialScale(1);
        wvDisplay.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        wvDisplay.setScrollbarFadingEnabled(false);
        wvDisplay.getSettings().setUseWideViewPort(true);
        wvDisplay.getSettings().setSupportMultipleWindows(true);
        wvDisplay.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wvDisplay.getSettings().setLoadsImagesAutomatically(true);
        wvDisplay.getSettings().setDomStorageEnabled(true);
        wvDisplay.getSettings().setLoadWithOverviewMode(true);
        // This second call replaces the earlier scale of 1, so pages start at 50 percent.
        wvDisplay.setInitialScale(50);
    }
}
