/*
 * Shows a reading-settings dialog where the user picks font color, background color, font face,
 * text size, page orientation and night mode, and reports each pick to a BookSettingListener. The
 * constructor receives the current values as key strings, marks the matching controls, and only
 * then attaches the night-mode listener, so opening the dialog notifies nothing. Clicks on the
 * option rows go through onClick. For color and face picks it runs a reset, notify, mark sequence,
 * and for size picks it moves selectedFontSizeIndex within font_size. Night mode disables and dims
 * both color groups. The static initConfig fills empty Config fields with this class's default
 * keys.
 */
package com.renrinex.ibnuthaymeen.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.interfaces.BookSettingListener;
import com.renrinex.ibnuthaymeen.utilities.AppFonts;
import com.gallelio.Config;
import com.gallelio.view.DirectionalViewpager;

import java.util.Arrays;

/**
 * Acts as the click listener for all seventeen option rows registered in initialize.
 */
public class BookSettingDialog extends Dialog implements View.OnClickListener {

    /**
     * Context passed to the constructor; used to load the font-face typefaces and the color
     * resources for their labels.
     */
    Context bContext;
    /**
     * Clickable rows from book_setting_dialog. For color rows the code casts child 0 to ImageView,
     * and for orientation rows to ImageButton, so that child must be of that type or a
     * ClassCastException follows.
     */
    LinearLayout lnr_font_dark_green, lnr_font_dark_blue, lnr_font_brown, lnr_font_black, lnr_bg_white, lnr_bg_beige, lnr_bg_pale_yellow, lnr_bg_gray,
            lnr_horizontal_ori, lnr_vertical_ori, lnr_font_plus, lnr_font_equal, lnr_font_minus, lnr_font1, lnr_font2, lnr_font3, lnr_font4;
    /**
     * Labels inside the four font-face rows; each is drawn in the typeface it offers and is
     * restyled to show selection.
     */
    TextView txt_font1, txt_font2, txt_font3, txt_font4;
    CheckBox check_night_mode;

    /**
     * Keys exchanged with the listener and Config; setFontColor, setBGColor and setFontType match
     * incoming strings against exactly these values, and any other string marks no option.
     */
    public static final String FONT_COLOR_DARK_GREEN = "font_color_green";
    public static final String FONT_COLOR_DARK_BLUE = "font_color_blue";
    public static final String FONT_COLOR_BROWN = "font_color_brown";
    public static final String FONT_COLOR_BLACK = "font_color_black";
    public static final String BG_COLOR_WHITE = "bg_color_white";
    public static final String BG_COLOR_BEIGE = "bg_color_beige";
    public static final String BG_COLOR_YELLOW = "bg_color_yellow";
    public static final String BG_COLOR_GRAY = "bg_color_gray";
    public static final String FONT_NAME_1 = "font_name_1";
    public static final String FONT_NAME_2 = "font_name_2";
    public static final String FONT_NAME_3 = "font_name_3";
    public static final String FONT_NAME_4 = "font_name_4";

    /**
     * Position in font_size of the current text size, kept between 0 and font_size.length - 1 by
     * the constructor fallback and the bounds checks in onClick.
     */
    private int selectedFontSizeIndex;
    /**
     * Ordered size keys that plus and minus step through; the listener receives the key string,
     * never the index.
     */
    private static final String[] font_size = {"text_size_1", "text_size_2", "text_size_3", "text_size_4", "text_size_5", "text_size_6", "text_size_7", "text_size_8", "text_size_9"};

    /**
     * May be null; every notification below is guarded by a null check.
     */
    BookSettingListener _bookSettingListener;

    public BookSettingDialog(Context context, String fontName, String fontColor, String bgColor, String fontSize, String orientation, Boolean nightMode, BookSettingListener listener) {
        super(context);
        // Must come before setContentView, because Dialog rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.book_setting_dialog);
        _bookSettingListener = listener;
        bContext = context;
        // The views must be looked up before the reset and set calls below, which all dereference
        // these fields.
        initialize();
        // Each group is first cleared and then marked from the passed key; the plain set methods
        // are used so the listener is not told about values it supplied.
        resetBGColorBtns();
        setBGColor(bgColor);
        resetFontColorBtns();
        setFontColor(fontColor);
        setOrientation(orientation);
        resetFontTypes();
        setFontType(fontName);
        // The checked state is restored before the change listener is attached, so it does not
        // trigger onNightModeSelected; nightMode is unboxed here, so a null Boolean would throw.
        check_night_mode = findViewById(R.id.check_night_mode);
        check_night_mode.setChecked(nightMode);
        updateFontColorAndBGEnable(nightMode);
        check_night_mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Enable state is updated before the listener hears the change.
                updateFontColorAndBGEnable(isChecked);
                if(_bookSettingListener != null){
                    _bookSettingListener.onNightModeSelected(isChecked);
                }
            }
        });

        // indexOf returns -1 for any key not in font_size, null included, and that case falls back
        // to the default index below.
        selectedFontSizeIndex = Arrays.asList(font_size).indexOf(fontSize);
        if (selectedFontSizeIndex < 0 || selectedFontSizeIndex > font_size.length - 1) {
            selectedFontSizeIndex = getDefaultFontSizeIndex();
        }
        // Applies button states for the starting index; like the other restored values, it is not
        // reported to the listener.
        updateFontSizeEnable();

    }

    /**
     * Integer division runs before Math.ceil: with nine keys, 9 / 2 is 4 and ceil(4.0) is 4, so
     * the default is index 4, text_size_5. The equal button and initConfig use the same value.
     */
    private static int getDefaultFontSizeIndex() {
        return (int) Math.ceil(font_size.length / 2);
    }

    /**
     * Looks up every control, previews each font label in its own typeface, and registers this
     * dialog as click handler for each row.
     */
    private void initialize() {
        // init
        lnr_font_plus = (LinearLayout) findViewById(R.id.lnr_font_plus);
        lnr_font_equal = (LinearLayout) findViewById(R.id.lnr_font_equal);
        lnr_font_minus = (LinearLayout) findViewById(R.id.lnr_font_minus);
        lnr_font_dark_green = (LinearLayout) findViewById(R.id.lnr_font_dark_green);
        lnr_font_dark_blue = (LinearLayout) findViewById(R.id.lnr_font_dark_blue);
        lnr_font_brown = (LinearLayout) findViewById(R.id.lnr_font_brown);
        lnr_font_black = (LinearLayout) findViewById(R.id.lnr_font_black);
        lnr_bg_white = (LinearLayout) findViewById(R.id.lnr_bg_white);
        lnr_bg_beige = (LinearLayout) findViewById(R.id.lnr_bg_beige);
        lnr_bg_pale_yellow = (LinearLayout) findViewById(R.id.lnr_bg_pale_yellow);
        lnr_bg_gray = (LinearLayout) findViewById(R.id.lnr_bg_gray);
        lnr_horizontal_ori = (LinearLayout) findViewById(R.id.lnr_horizontal_ori);
        lnr_vertical_ori = (LinearLayout) findViewById(R.id.lnr_vertical_ori);
        lnr_font1 = (LinearLayout) findViewById(R.id.lnr_font1);
        lnr_font2 = (LinearLayout) findViewById(R.id.lnr_font2);
        lnr_font3 = (LinearLayout) findViewById(R.id.lnr_font3);
        lnr_font4 = (LinearLayout) findViewById(R.id.lnr_font4);
        txt_font1 = (TextView) findViewById(R.id.txt_font1);
        txt_font2 = (TextView) findViewById(R.id.txt_font2);
        txt_font3 = (TextView) findViewById(R.id.txt_font3);
        txt_font4 = (TextView) findViewById(R.id.txt_font4);

        // AppFonts.getFont is given the context and an asset path; each label is shown in the font
        // it selects.
        txt_font1.setTypeface(AppFonts.getFont(bContext, "fonts/AdobeArabic-Regular.otf"));
        txt_font2.setTypeface(AppFonts.getFont(bContext, "fonts/DroidKufi-Regular.ttf"));
        txt_font3.setTypeface(AppFonts.getFont(bContext, "fonts/LateefRegOT.ttf"));
        txt_font4.setTypeface(AppFonts.getFont(bContext, "fonts/XB Niloofar.ttf"));

        // All rows share one listener; onClick tells them apart by view id.
        lnr_font_plus.setOnClickListener(this);
        lnr_font_equal.setOnClickListener(this);
        lnr_font_minus.setOnClickListener(this);
        lnr_font_dark_green.setOnClickListener(this);
        lnr_font_dark_blue.setOnClickListener(this);
        lnr_font_brown.setOnClickListener(this);
        lnr_font_black.setOnClickListener(this);
        lnr_bg_white.setOnClickListener(this);
        lnr_bg_beige.setOnClickListener(this);
        lnr_bg_pale_yellow.setOnClickListener(this);
        lnr_bg_gray.setOnClickListener(this);
        lnr_horizontal_ori.setOnClickListener(this);
        lnr_vertical_ori.setOnClickListener(this);
        lnr_font1.setOnClickListener(this);
        lnr_font2.setOnClickListener(this);
        lnr_font3.setOnClickListener(this);
        lnr_font4.setOnClickListener(this);

    }

    /**
     * Disabled rows stop delivering clicks, so color picks are blocked while night mode is on. The
     * alpha change is visual only, with the font-color block dimmed further (0.25) than the
     * background block (0.5).
     */
    private void  updateFontColorAndBGEnable(boolean nightMode) {

        // set font color enable
        lnr_font_dark_green.setEnabled(!nightMode);
        lnr_font_dark_blue.setEnabled(!nightMode);
        lnr_font_brown.setEnabled(!nightMode);
        lnr_font_black.setEnabled(!nightMode);

        // set bg enable
        lnr_bg_white.setEnabled(!nightMode);
        lnr_bg_beige.setEnabled(!nightMode);
        lnr_bg_pale_yellow.setEnabled(!nightMode);
        lnr_bg_gray.setEnabled(!nightMode);

        // effect on ui
        findViewById(R.id.font_color_layout).setAlpha(nightMode ? 0.25f : 1.0f);
        findViewById(R.id.bg_color_layout).setAlpha(nightMode ? 0.5f : 1.0f);
    }



    /**
     * Color and face clicks go through the matching *Selected method. Size clicks change
     * selectedFontSizeIndex, send the new key, and refresh the size buttons.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lnr_font_dark_green:
                setFontColorBtnSelected(FONT_COLOR_DARK_GREEN);
                break;
            case R.id.lnr_font_dark_blue:
                setFontColorBtnSelected(FONT_COLOR_DARK_BLUE);
                break;
            case R.id.lnr_font_brown:
                setFontColorBtnSelected(FONT_COLOR_BROWN);
                break;
            case R.id.lnr_font_black:
                setFontColorBtnSelected(FONT_COLOR_BLACK);
                break;
            case R.id.lnr_bg_white:
                setBGColorBtnSelected(BG_COLOR_WHITE);
                break;
            case R.id.lnr_bg_beige:
                setBGColorBtnSelected(BG_COLOR_BEIGE);
                break;
            case R.id.lnr_bg_pale_yellow:
                setBGColorBtnSelected(BG_COLOR_YELLOW);
                break;
            case R.id.lnr_bg_gray:
                setBGColorBtnSelected(BG_COLOR_GRAY);
                break;
            case R.id.lnr_font_plus:
                // At the last index the click changes nothing and sends nothing;
                // updateFontSizeEnable also disables this row there.
                if (selectedFontSizeIndex < font_size.length - 1) {
                    selectedFontSizeIndex++;
                    if (_bookSettingListener != null) {
                        _bookSettingListener.fontSizeSelected(font_size[selectedFontSizeIndex]);
                    }
                    updateFontSizeEnable();
                }
                break;
            case R.id.lnr_font_equal:
                // Jumps straight to index 4 from any size and notifies; at index 4 itself the row
                // is disabled, so this is reached only from other sizes.
                selectedFontSizeIndex = getDefaultFontSizeIndex();
                if (_bookSettingListener != null) {
                    _bookSettingListener.fontSizeSelected(font_size[selectedFontSizeIndex]);
                }
                updateFontSizeEnable();
                break;
            case R.id.lnr_font_minus:
                // Mirror of the plus case: at index 0 nothing changes or is sent.
                if (selectedFontSizeIndex > 0) {
                    selectedFontSizeIndex--;
                    if (_bookSettingListener != null) {
                        _bookSettingListener.fontSizeSelected(font_size[selectedFontSizeIndex]);
                    }
                    updateFontSizeEnable();
                }
                break;
            case R.id.lnr_horizontal_ori:
                // The notification and the highlight change are both inside the null check, so
                // with no listener the highlight stays on the previous choice.
                if (_bookSettingListener != null) {
                    _bookSettingListener.onOrientationChanged(DirectionalViewpager.Direction.HORIZONTAL.toString());
                    setOrientation(DirectionalViewpager.Direction.HORIZONTAL.toString());
                }
                break;
            case R.id.lnr_vertical_ori:
                if (_bookSettingListener != null) {
                    _bookSettingListener.onOrientationChanged(DirectionalViewpager.Direction.VERTICAL.toString());
                    setOrientation(DirectionalViewpager.Direction.VERTICAL.toString());
                }
                break;
            case R.id.lnr_font1:
                setFontTypeSelected(FONT_NAME_1);
                break;
            case R.id.lnr_font2:
                setFontTypeSelected(FONT_NAME_2);
                break;
            case R.id.lnr_font3:
                setFontTypeSelected(FONT_NAME_3);
                break;
            case R.id.lnr_font4:
                setFontTypeSelected(FONT_NAME_4);
                break;
        }

    }

    /**
     * Sets enable state on the lnr_ rows, which carry the clicks, and colors on the image_
     * buttons, which show them. At index 0 minus is gray and disabled; at the last index plus is;
     * otherwise both are brown and enabled. Example: index 4 enables plus and minus and grays out
     * equal.
     */
    private void updateFontSizeEnable() {

        if (selectedFontSizeIndex == 0) {
            findViewById(R.id.lnr_font_minus).setEnabled(false);
            findViewById(R.id.lnr_font_plus).setEnabled(true);
            findViewById(R.id.image_font_plus).setBackgroundResource(R.drawable.rounded_corner_border_brown);
            ((Button) findViewById(R.id.image_font_plus)).setTextColor(ContextCompat.getColor(getContext(), R.color.app_titles_text_color));
            findViewById(R.id.image_font_minus).setBackgroundResource(R.drawable.rounded_corner_border_gray);
            ((Button) findViewById(R.id.image_font_minus)).setTextColor(ContextCompat.getColor(getContext(), R.color.line_color));

        } else if (selectedFontSizeIndex == font_size.length - 1) {
            findViewById(R.id.lnr_font_minus).setEnabled(true);
            findViewById(R.id.lnr_font_plus).setEnabled(false);
            findViewById(R.id.image_font_minus).setBackgroundResource(R.drawable.rounded_corner_border_brown);
            ((Button) findViewById(R.id.image_font_minus)).setTextColor(ContextCompat.getColor(getContext(), R.color.app_titles_text_color));
            findViewById(R.id.image_font_plus).setBackgroundResource(R.drawable.rounded_corner_border_gray);
            ((Button) findViewById(R.id.image_font_plus)).setTextColor(ContextCompat.getColor(getContext(), R.color.line_color));
        } else {
            findViewById(R.id.lnr_font_minus).setEnabled(true);
            findViewById(R.id.lnr_font_plus).setEnabled(true);
            findViewById(R.id.image_font_plus).setBackgroundResource(R.drawable.rounded_corner_border_brown);
            ((Button) findViewById(R.id.image_font_plus)).setTextColor(ContextCompat.getColor(getContext(), R.color.app_titles_text_color));
            findViewById(R.id.image_font_minus).setBackgroundResource(R.drawable.rounded_corner_border_brown);
            ((Button) findViewById(R.id.image_font_minus)).setTextColor(ContextCompat.getColor(getContext(), R.color.app_titles_text_color));
        }

        // Equal is disabled exactly when the index already equals the default.
        if (selectedFontSizeIndex == getDefaultFontSizeIndex()) {
            findViewById(R.id.lnr_font_equal).setEnabled(false);
            findViewById(R.id.image_font_equal).setBackgroundResource(R.drawable.rounded_corner_border_gray);
            ((Button) findViewById(R.id.image_font_equal)).setTextColor(ContextCompat.getColor(getContext(), R.color.line_color));
        } else {
            findViewById(R.id.lnr_font_equal).setEnabled(true);
            findViewById(R.id.image_font_equal).setBackgroundResource(R.drawable.rounded_corner_border_brown);
            ((Button) findViewById(R.id.image_font_equal)).setTextColor(ContextCompat.getColor(getContext(), R.color.app_titles_text_color));
        }

    }

    /**
     * Clears every check first so only one row shows ic_check, then notifies the listener, then
     * marks the chosen row.
     */
    public void setFontColorBtnSelected(String fontColor) {
        resetFontColorBtns();
        if (_bookSettingListener != null) {
            _bookSettingListener.fontColorSelected(fontColor);
        }

        setFontColor(fontColor);
    }

    /**
     * Maps the key to a row position and draws ic_check on that row's ImageView. An unknown key
     * leaves index at -1, which matches no case, so no row is marked. A null key throws, because a
     * String switch dereferences it. Other rows are not cleared here, so callers reset first.
     */
    private void setFontColor(String fontColor) {
        int index = -1;
        switch (fontColor) {
            case FONT_COLOR_DARK_GREEN:
                index = 0;
                break;
            case FONT_COLOR_DARK_BLUE:
                index = 1;
                break;
            case FONT_COLOR_BROWN:
                index = 2;
                break;
            case FONT_COLOR_BLACK:
                index = 3;
                break;
        }

        switch (index) {
            case 0:
                ((ImageView) lnr_font_dark_green.getChildAt(0)).setImageResource(R.drawable.ic_check);
                break;
            case 1:
                ((ImageView) lnr_font_dark_blue.getChildAt(0)).setImageResource(R.drawable.ic_check);
                break;
            case 2:
                ((ImageView) lnr_font_brown.getChildAt(0)).setImageResource(R.drawable.ic_check);
                break;
            case 3:
                ((ImageView) lnr_font_black.getChildAt(0)).setImageResource(R.drawable.ic_check);
                break;
        }
    }

    /**
     * Sets every font-color row's icon to transparent, leaving none checked.
     */
    private void resetFontColorBtns() {
        ((ImageView) lnr_font_dark_green.getChildAt(0)).setImageResource(android.R.color.transparent);
        ((ImageView) lnr_font_dark_blue.getChildAt(0)).setImageResource(android.R.color.transparent);
        ((ImageView) lnr_font_brown.getChildAt(0)).setImageResource(android.R.color.transparent);
        ((ImageView) lnr_font_black.getChildAt(0)).setImageResource(android.R.color.transparent);
    }

    /**
     * Same reset, notify, mark sequence as font color, applied to the background rows.
     */
    public void setBGColorBtnSelected(String bgColor) {
        resetBGColorBtns();
        if (_bookSettingListener != null) {
            _bookSettingListener.bgColorSelected(bgColor);
        }

        setBGColor(bgColor);
    }

    /**
     * Same key-to-row mapping rules as setFontColor, drawing ic_check_green instead.
     */
    private void setBGColor(String bgColor) {
        int index = -1;
        switch (bgColor) {
            case BG_COLOR_WHITE:
                index = 0;
                break;
            case BG_COLOR_BEIGE:
                index = 1;
                break;
            case BG_COLOR_YELLOW:
                index = 2;
                break;
            case BG_COLOR_GRAY:
                index = 3;
                break;
        }

        switch (index) {
            case 0:
                ((ImageView) lnr_bg_white.getChildAt(0)).setImageResource(R.drawable.ic_check_green);
                break;
            case 1:
                ((ImageView) lnr_bg_beige.getChildAt(0)).setImageResource(R.drawable.ic_check_green);
                break;
            case 2:
                ((ImageView) lnr_bg_pale_yellow.getChildAt(0)).setImageResource(R.drawable.ic_check_green);
                break;
            case 3:
                ((ImageView) lnr_bg_gray.getChildAt(0)).setImageResource(R.drawable.ic_check_green);
                break;
        }
    }

    /**
     * Sets every background row's icon to transparent, leaving none checked.
     */
    private void resetBGColorBtns() {
        ((ImageView) lnr_bg_white.getChildAt(0)).setImageResource(android.R.color.transparent);
        ((ImageView) lnr_bg_beige.getChildAt(0)).setImageResource(android.R.color.transparent);
        ((ImageView) lnr_bg_pale_yellow.getChildAt(0)).setImageResource(android.R.color.transparent);
        ((ImageView) lnr_bg_gray.getChildAt(0)).setImageResource(android.R.color.transparent);
    }

    /**
     * Restyles all four labels as unselected, reports the key, then highlights the chosen one.
     */
    private void setFontTypeSelected(String selected_font_type) {
        resetFontTypes();
        if (_bookSettingListener != null) {
            _bookSettingListener.fontTypeSelected(selected_font_type);
        }

        setFontType(selected_font_type);

    }

    /**
     * Highlights only the matching label with white text on rounded_corner_brown; an unknown key
     * highlights none, and a null key throws.
     */
    private void setFontType(String selected_font_type) {
        int index = -1;
        switch (selected_font_type) {
            case FONT_NAME_1:
                index = 0;
                break;
            case FONT_NAME_2:
                index = 1;
                break;
            case FONT_NAME_3:
                index = 2;
                break;
            case FONT_NAME_4:
                index = 3;
                break;
        }

        switch (index) {
            case 0:
                txt_font1.setTextColor(bContext.getResources().getColor(R.color.white));
                txt_font1.setBackgroundResource(R.drawable.rounded_corner_brown);
                break;
            case 1:
                txt_font2.setTextColor(bContext.getResources().getColor(R.color.white));
                txt_font2.setBackgroundResource(R.drawable.rounded_corner_brown);
                break;
            case 2:
                txt_font3.setTextColor(bContext.getResources().getColor(R.color.white));
                txt_font3.setBackgroundResource(R.drawable.rounded_corner_brown);
                break;
            case 3:
                txt_font4.setTextColor(bContext.getResources().getColor(R.color.white));
                txt_font4.setBackgroundResource(R.drawable.rounded_corner_brown);
                break;

        }
    }

    /**
     * Gives all four labels the outlined brown style with title-colored text.
     */
    private void resetFontTypes() {
        txt_font1.setTextColor(bContext.getResources().getColor(R.color.app_titles_text_color));
        txt_font1.setBackgroundResource(R.drawable.rounded_corner_border_brown);
        txt_font2.setTextColor(bContext.getResources().getColor(R.color.app_titles_text_color));
        txt_font2.setBackgroundResource(R.drawable.rounded_corner_border_brown);
        txt_font3.setTextColor(bContext.getResources().getColor(R.color.app_titles_text_color));
        txt_font3.setBackgroundResource(R.drawable.rounded_corner_border_brown);
        txt_font4.setTextColor(bContext.getResources().getColor(R.color.app_titles_text_color));
        txt_font4.setBackgroundResource(R.drawable.rounded_corner_border_brown);
    }

    /**
     * Any string other than HORIZONTAL's toString(), whether VERTICAL's or unknown, shows vertical
     * as selected, and a null argument throws on equals. The selected side gets its _en icon on a
     * filled background; the other gets its _dis icon on an outline.
     */
    public void setOrientation(String Orientation) {
        if (Orientation.equals(DirectionalViewpager.Direction.HORIZONTAL.toString())) {
            ((ImageButton) lnr_horizontal_ori.getChildAt(0)).setImageResource(R.drawable.ico_horizontal_en);
            lnr_horizontal_ori.getChildAt(0).setBackgroundResource(R.drawable.rounded_corner_brown);
            ((ImageButton) lnr_vertical_ori.getChildAt(0)).setImageResource(R.drawable.ico_vertical_dis);
            lnr_vertical_ori.getChildAt(0).setBackgroundResource(R.drawable.rounded_corner_border_brown);
        } else {
            ((ImageButton) lnr_horizontal_ori.getChildAt(0)).setImageResource(R.drawable.ico_horizontal_dis);
            lnr_horizontal_ori.getChildAt(0).setBackgroundResource(R.drawable.rounded_corner_border_brown);
            ((ImageButton) lnr_vertical_ori.getChildAt(0)).setImageResource(R.drawable.ico_vertical_en);
            lnr_vertical_ori.getChildAt(0).setBackgroundResource(R.drawable.rounded_corner_brown);
        }
    }


    /**
     * Replaces each empty Config value with a default key: beige background, black font, first
     * font face, and the middle size. It calls isEmpty on each getter result, so none may be null.
     */
    public static void initConfig(Context context, Config config) {
        if (config.getBackgroundColor().isEmpty()) {
            config.setBackgroundColor(BookSettingDialog.BG_COLOR_BEIGE);
        }

        if (config.getFontColor().isEmpty()) {
            config.setFontColor(BookSettingDialog.FONT_COLOR_BLACK);
        }

        if (config.getFontFamily().isEmpty()) {
            config.setFontFamily(BookSettingDialog.FONT_NAME_1);
        }

        if (config.getFontSize().isEmpty()) {
            // An empty size becomes font_size[4], which is text_size_5.
            config.setFontSize(font_size[getDefaultFontSizeIndex()]);
        }

        // Runs after all defaults are filled in, so the saved config holds the completed values.
        Config.saveConfig(context);
    }

}
