/*
 * Wraps a given view in a focusable popup window sized from the whole screen, and dims what lies
 * behind it when shown. The view is stored at construction and attached in show, which lets
 * onConfigurationChange dismiss it and show it again with fresh sizes.
 */
package com.renrinex.ibnuthaymeen.dialogs;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.renrinex.ibnuthaymeen.utilities.UiUtilities;
import com.gallelio.util.UiUtil;

public class BookCardPopup extends PopupWindow {
	View contentView;
	public BookCardPopup(View view) {
		contentView = view;
		//popup window configurations
		setFocusable(true);
		setOutsideTouchable(true);
		setTouchable(true);
		setBackgroundDrawable(new BitmapDrawable());

	}


	public void show() {
		// Uses the system display metrics, that is, the full screen size; on a 1080-pixel-wide
		// screen the popup is 1026 pixels wide.
		int width = Resources.getSystem().getDisplayMetrics().widthPixels;
		int height = Resources.getSystem().getDisplayMetrics().heightPixels;
		setContentView(contentView);
		setWidth((int) (width * 0.95));
		// Height is the screen height minus 100dp, and the popup sits 80dp below the top edge,
		// centered horizontally.
		setHeight(height - (int) UiUtil.convertDpToPixel(100,contentView.getContext()));
		showAtLocation(contentView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) UiUtil.convertDpToPixel(80,contentView.getContext()));
		//dim the background
		UiUtilities.showDimForPopupWindow(this,contentView.getContext());

	}

	/**
	 * re-shows the popup, if it is showing, so it takes the current screen size
	 */
	public void onConfigurationChange(){
		if(isShowing()) {
			dismiss();
			show();
		}
	}




}
