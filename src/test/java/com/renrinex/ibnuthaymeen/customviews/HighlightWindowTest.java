/*
 * Builds a HighlightWindow on a bare Robolectric activity with a listener that only records
 * highlightColorSelected, taps the four swatch views in order, and checks the recorded colour
 * names.
 */
package com.renrinex.ibnuthaymeen.customviews;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.interfaces.HighlightWindowListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HighlightWindowTest {

    /** One tap on a swatch highlights once, in that colour. */
    @Test
    public void eachSwatchReportsItsColourOnce() {
        final List<String> colours = new ArrayList<>();
        HighlightWindow window = new HighlightWindow(Robolectric.setupActivity(Activity.class), false, true, new HighlightWindowListener() {
            public void highlightColorSelected(String colour) {
                colours.add(colour);
            }

            public void deleteBtnSelected() {
            }

            public void noteBtnSelected() {
            }

            public void shareBtnSelected() {
            }

            public void copyTextBtnSelected() {
            }
        });
        for (int id : new int[]{R.id.lnr_highlight_yellow, R.id.lnr_highlight_blue, R.id.lnr_highlight_pink, R.id.lnr_highlight_green})
            window.findViewById(id).performClick();
        // Comparing the list's text checks order and count together: a swatch reporting twice or
        // under another name fails.
        assertEquals("[highlight_color_yellow, highlight_color_blue, highlight_color_pink, highlight_color_green]", colours.toString());
    }
}
