/*
 * Inflates the navigation menu into this LinearLayout and gives every direct child of
 * appMenuLayout a click listener and the click_bg background. Clicks are turned into integer menu
 * ids and passed to one OnMenuItemSelectedListener. That listener is set later through
 * setMenuListener, and until then clicks are dropped. Each known view id maps to exactly one
 * constant, so the receiver switches on those constants rather than on view ids.
 */
package com.renrinex.ibnuthaymeen.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.interfaces.OnMenuItemSelectedListener;

public class AppMenu extends LinearLayout implements View.OnClickListener {
    Context menuContext;

    /**
     * The nine constants use each value from 1 to 9 once and are not positions in the menu, so
     * receivers must compare against the constants themselves.
     */
    public static final int HOME_MENU_ID = 1;
    public static final int LIBRARY_MENU_ID = 2;
    public static final int SETTING_MENU_ID = 5;
    public static final int ARABIA_MENU_ID = 6;
    public static final int SIGNOUT_MENU_ID = 7;

    public static final int ABOUT_APP_MENU_ID = 3;
    public static final int ABOUT_ORG_MENU_ID = 8;
    public static final int ABOUT_SHEKH_MENU_ID = 4;
    public static final int WORK_METHOD_MENU_ID = 9;


    OnMenuItemSelectedListener itemSelectedListener;

    /**
     * Used by XML inflation; the menu is inflated and wired before the constructor returns, so
     * callers only need to add a listener.
     */
    public AppMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.nav_menu, this);
        this.menuContext = context;
        initialize();
    }

    /**
     * Only direct children of appMenuLayout get this view as click listener, so deeper nested
     * views get none. A child whose id is not matched in onClick still shows the pressed
     * background but sends no event.
     */
    private void initialize() {
        ViewGroup layout = (ViewGroup) findViewById(R.id.appMenuLayout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            layout.getChildAt(i).setOnClickListener(this);
            layout.getChildAt(i).setBackgroundResource(R.drawable.click_bg);
        }
    }

    @Override
    public void onClick(View v) {
        // With no listener set the click is simply ignored; nothing is kept for a listener
        // attached later.
        if (itemSelectedListener == null)
            return;
        if (v.getId() == R.id.lnr_home_menu) {
            itemSelectedListener.onMenuItemClicked(HOME_MENU_ID);
        } else if (v.getId() == R.id.lnr_library_menu) {
            itemSelectedListener.onMenuItemClicked(LIBRARY_MENU_ID);
        } else if (v.getId() == R.id.lnr_setting_menu) {
            itemSelectedListener.onMenuItemClicked(SETTING_MENU_ID);
        } else if (v.getId() == R.id.lnr_arabia_menu) {
            itemSelectedListener.onMenuItemClicked(ARABIA_MENU_ID);
        } else if (v.getId() == R.id.lnr_signout_menu) {
            itemSelectedListener.onMenuItemClicked(SIGNOUT_MENU_ID);
        } else if (v.getId() == R.id.lnr_about_app_menu) {
            itemSelectedListener.onMenuItemClicked(ABOUT_APP_MENU_ID);
        } else if (v.getId() == R.id.lnr_about_org_menu) {
            itemSelectedListener.onMenuItemClicked(ABOUT_ORG_MENU_ID);
        } else if (v.getId() == R.id.lnr_about_shekh_menu) {
            itemSelectedListener.onMenuItemClicked(ABOUT_SHEKH_MENU_ID);
        } else if (v.getId() == R.id.lnr_work_method_menu) {
            itemSelectedListener.onMenuItemClicked(WORK_METHOD_MENU_ID);
        }

    }

    public void setMenuListener(OnMenuItemSelectedListener listener) {
        this.itemSelectedListener = listener;
    }
}
