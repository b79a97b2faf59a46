package com.renrinex.ibnuthaymeen.fragments;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.interfaces.FragmentContainer;
import com.renrinex.ibnuthaymeen.utilities.Utilities;

public class SettingFragment extends Fragment implements View.OnClickListener{

    View settingView;
    boolean isTablet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from a boolean resource, so its value can differ by device configuration.
        isTablet = getResources().getBoolean(R.bool.isTablet);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settingView = inflater.inflate(R.layout.setting_fragment, container, false);
        return settingView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initialize();
    }

    /**
     * The host is cast to FragmentContainer without a check, so this fragment must be placed in an
     * activity that implements it.
     */
    private void initialize(){
        ((FragmentContainer)getActivity()).getBar().setVisibility(View.VISIBLE);
        ((FragmentContainer)getActivity()).getBar().setTitle(getString(R.string.settings));
        ((FragmentContainer)getActivity()).getBar().setIconsVisibility(true, false, true, false, false);
        ViewGroup layout = (ViewGroup)settingView.findViewById(R.id.setting_layout);
        // Because every child is wired, any row added to setting_layout becomes clickable; a row
        // whose id has no case in onClick does nothing when tapped.
        for(int i = 0; i < layout.getChildCount(); i++){
            layout.getChildAt(i).setOnClickListener(this);
            layout.getChildAt(i).setBackgroundResource(R.drawable.click_bg);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.lnr_contact_us:
                Utilities.sendEmail(getActivity(), getResources().getString(R.string.app_name), new String[]{"info@sheikh-site.example"});
                break;
            case R.id.lnr_about_app:
                showAboutDialog();
                break;
            case R.id.lnr_copyright:
                // Loads an HTML page bundled in the app assets through WebFragment, not through an
                // external browser.
                openWebSite("file:///android_asset/Static_Pages/copyright.html", getResources().getString(R.string.copyright));
                break;
            case R.id.lnr_sheikh_instgram:
                openUrl("https://www.instagram.com/example_sheikh/");
                break;
            case R.id.lnr_sheikh_facebook:
                openUrl("https://www.facebook.com/ExampleSheikhPage/");
                break;
            case R.id.lnr_sheikh_youtube:
                openUrl("https://www.youtube.com/user/examplesheikhtv");
                break;
            case R.id.lnr_sheikh_twitter:
                openUrl("https://twitter.com/example_sheikh");
                break;
            case R.id.lnr_sheikh_website:
                openUrl("http://sheikh-site.example/");
                break;
            case R.id.lnr_org_twitter:
                openUrl("https://twitter.com/example_org");
                break;
            case R.id.lnr_sheikh_sound_cloud:
                openUrl("https://soundcloud.com/example-sheikh-tv");
                break;
            // Tries the store app through the market scheme first. If no activity handles it,
            // startActivity throws ActivityNotFoundException and the web store page for the same
            // package is opened instead.
            case R.id.lnr_rate_app:{
                String packageName = getActivity().getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
                break;
            }
            case R.id.lnr_share_setting:
                Utilities.shareText(getActivity(), getString(R.string.share_app_text));
                break;
        }
    }

    public void showAboutDialog() {
        showAboutDialog(getActivity());
    }

    /**
     * Static, so other screens can show the same dialog with only a Context. It is a full-screen,
     * cancelable dialog over the splash layout, and a tap on its content area or the back key
     * closes it.
     */
    public static void showAboutDialog(Context context) {
        final Dialog dialog = new Dialog(context, R.style.AppTheme_FullScreen);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.new_splash_layout);
        dialog.findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The argument keys "url" and "title" must match the keys WebFragment reads in initialize.
     */
    public void openWebSite(String url, String title){
        WebFragment fragment = new WebFragment();
        Bundle arguments = new Bundle();
        arguments.putString("url", url);
        arguments.putString("title", title);
        fragment.setArguments(arguments);
        ((FragmentContainer)getActivity()).replaceFragment(fragment, true);
    }

    /**
     * Hands the address to any activity that can view it, such as a browser or the matching app.
     */
    public void openUrl(String url){
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
