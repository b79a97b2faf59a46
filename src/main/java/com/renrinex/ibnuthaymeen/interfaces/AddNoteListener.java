package com.renrinex.ibnuthaymeen.interfaces;

/**
 * Callback for saving a note; the title comes before the text in the argument order.
 */
public interface AddNoteListener {
    void onSaveBtnClicked(String noteTitle, String noteTxt);
}
