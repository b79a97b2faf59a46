/*
 * Callbacks for a highlight window: a color chosen by its text, plus the delete, note, share and
 * copy buttons.
 */
package com.renrinex.ibnuthaymeen.interfaces;

public interface HighlightWindowListener {
    void highlightColorSelected(String selectedColorTxt);
    void deleteBtnSelected();
    void noteBtnSelected();
    void shareBtnSelected();
    void copyTextBtnSelected();
}
