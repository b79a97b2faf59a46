/*
 * Presents a popup toolbar for a text selection: copy, share, note and delete actions plus four
 * highlight color swatches, each a clickable row whose taps all come to one onClick. Action taps
 * go straight to the HighlightWindowListener; color taps go through setFontColorBtnSelected, which
 * clears every swatch's marker, reports the color, then draws a dotted outline on the chosen
 * swatch. The constructor inflates the layout, wires the rows, hides the delete row or the color
 * group as asked, and stores the listener last. No tap is handled while the listener is null.
 */
package com.renrinex.ibnuthaymeen.customviews;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.interfaces.HighlightWindowListener;

public class HighlightWindow extends LinearLayout implements View.OnClickListener {
    /**
     * Style names that the highlight list row also matches against saved styles with contains.
     */
    public static final String HIGHLIGHT_COLOR_YELLOW="highlight_color_yellow";
    public static final String HIGHLIGHT_COLOR_BLUE="highlight_color_blue";
    public static final String HIGHLIGHT_COLOR_PINK="highlight_color_pink";
    public static final String HIGHLIGHT_COLOR_GREEN="highlight_color_green";
    public static final String HIGHLIGHT_COLOR_TRANS="highlight_color_transparent";


    LinearLayout lnr_share;
    LinearLayout lnr_delete;
    LinearLayout lnr_copy_text;
    LinearLayout lnr_note;
    LinearLayout lnr_highlight_yellow;
    LinearLayout lnr_highlight_blue;
    LinearLayout lnr_highlight_pink;
    LinearLayout lnr_highlight_green;
    HighlightWindowListener windowListener;

    public HighlightWindow(Context context, boolean isDeleteVisible, boolean isColorsVisible, HighlightWindowListener highlightWindowListener) {

        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate( R.layout.highlight_window, this);

        initialize();

        // Hiding uses GONE, so a hidden delete row or color group leaves no empty space in the
        // window.
        if (isDeleteVisible)
        lnr_delete.setVisibility (VISIBLE);
        else lnr_delete.setVisibility (GONE);

        if (isColorsVisible)
            findViewById (R.id.lnr_colors).setVisibility (VISIBLE);
        else findViewById (R.id.lnr_colors).setVisibility (GONE);

        this.windowListener = highlightWindowListener;
    }

    private void initialize() {
        lnr_delete=findViewById (R.id.lnr_delete);
        lnr_share=findViewById (R.id.lnr_share);
        lnr_copy_text=findViewById (R.id.lnr_copy_text);
        lnr_note=findViewById (R.id.lnr_note);
        lnr_highlight_yellow=findViewById (R.id.lnr_highlight_yellow);
        lnr_highlight_blue=findViewById (R.id.lnr_highlight_blue);
        lnr_highlight_pink=findViewById (R.id.lnr_highlight_pink);
        lnr_highlight_green=findViewById (R.id.lnr_highlight_green);

        lnr_delete.setOnClickListener (this);
        lnr_share.setOnClickListener (this);
        lnr_copy_text.setOnClickListener (this);
        lnr_note.setOnClickListener (this);
        lnr_highlight_yellow.setOnClickListener (this);
        lnr_highlight_blue.setOnClickListener (this);
        lnr_highlight_pink.setOnClickListener (this);
        lnr_highlight_green.setOnClickListener (this);

    }

    @Override
    public void onClick(View v) {
        // A null listener makes every tap a no-op, the color swatches included, so no marker is
        // drawn either.
        if(windowListener!=null) {
            switch (v.getId()) {
                case R.id.lnr_copy_text:
                    windowListener.copyTextBtnSelected();
                    break;
                case R.id.lnr_delete:
                    windowListener.deleteBtnSelected();
                    break;
                case R.id.lnr_highlight_blue:
                    setFontColorBtnSelected(HIGHLIGHT_COLOR_BLUE);

                    break;
                case R.id.lnr_highlight_green:
                    setFontColorBtnSelected(HIGHLIGHT_COLOR_GREEN);

                    break;

                case R.id.lnr_highlight_pink:
                    setFontColorBtnSelected(HIGHLIGHT_COLOR_PINK);

                    break;
                case R.id.lnr_note:
                    windowListener.noteBtnSelected();

                    break;
                case R.id.lnr_highlight_yellow:
                    setFontColorBtnSelected(HIGHLIGHT_COLOR_YELLOW);
                    break;
                case R.id.lnr_share:
                    windowListener.shareBtnSelected();

                    break;
            }
        }
    }
    /**
     * Can also be called from outside to mark a color without a tap; it still reports the color to
     * the listener when one is set. The reset runs first so only one swatch carries the dotted
     * outline at a time.
     */
    public void setFontColorBtnSelected(String selected) {
        resetFontColorBtns();
        if (windowListener!=null)
            windowListener.highlightColorSelected (selected);
        setFontColor(selected);
    }
    private void setFontColor(String color){
        // Only the four color constants draw a marker; any other string, the transparent one
        // included, leaves every swatch cleared after the reset.
        switch (color){
            case HIGHLIGHT_COLOR_BLUE:{
                // The marker is drawn on the row's first child, so each swatch row's layout must
                // keep its circle as child 0.
                lnr_highlight_blue.getChildAt (0).setBackgroundResource (R.drawable.dotted_stroke);
                break;
            }
            case HIGHLIGHT_COLOR_GREEN:
                lnr_highlight_green.getChildAt (0).setBackgroundResource (R.drawable.dotted_stroke);
                break;
            case HIGHLIGHT_COLOR_PINK:
                lnr_highlight_pink.getChildAt (0).setBackgroundResource (R.drawable.dotted_stroke);
                break;
            case HIGHLIGHT_COLOR_YELLOW:
                lnr_highlight_yellow.getChildAt (0).setBackgroundResource (R.drawable.dotted_stroke);
                break;
        }

    }
    private void resetFontColorBtns(){
        // A transparent background color replaces whatever dotted drawable was set before.
        lnr_highlight_yellow.getChildAt (0).setBackgroundColor (Color.TRANSPARENT);
        lnr_highlight_blue.getChildAt (0).setBackgroundColor (Color.TRANSPARENT);
        lnr_highlight_pink.getChildAt (0).setBackgroundColor (Color.TRANSPARENT);
        lnr_highlight_green.getChildAt (0).setBackgroundColor (Color.TRANSPARENT);
    }
}
