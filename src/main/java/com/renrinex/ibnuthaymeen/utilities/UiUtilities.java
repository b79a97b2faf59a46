/*
 * Small view helpers: hiding the soft keyboard, reading the status bar height, dimming the screen
 * behind a popup, and starting slide or fade animations.
 */
package com.renrinex.ibnuthaymeen.utilities;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import com.gallelio.fragments.FolioPageFragment;

public class UiUtilities {

    public static void hideKeyBoard(View view) {
        ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the platform dimen by name and gives 0 when the platform has none.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static void showDimForPopupWindow(PopupWindow popup, Context context) {
        // The popup's root view has WindowManager.LayoutParams only once the popup is shown, so
        // this must be called after it is displayed.
        View root = popup.getContentView().getRootView();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // Half dim: the flag turns dimming on, and updateViewLayout applies both to the live
        // window.
        params.dimAmount = 0.5f;
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(root, params);
    }

    public static void slide(View v, float fromX, float toX, float fromY, float toY, int duration, Animation.AnimationListener listener) {
        TranslateAnimation slide = new TranslateAnimation(fromX, toX, fromY, toY);
        // The values are pixel offsets relative to the view; the animation moves only the drawing,
        // not the view's layout position, and the listener hears its start and end.
        slide.setDuration(duration);
        slide.setAnimationListener(listener);
        v.startAnimation(slide);
    }

    public static void fade(View v, float fromAlpha, float toAlpha, int duration, Animation.AnimationListener listener) {
        // Delegates to the static fade of FolioPageFragment.
        FolioPageFragment.fade(v, fromAlpha, toAlpha, duration, listener);
    }
}
