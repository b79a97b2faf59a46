package com.renrinex.ibnuthaymeen.interfaces;

/**
 * Callback for saving a note; the text comes before the title in the argument order.
 */
public interface AddNoteListener {
    void onSaveBtnClicked(String noteTxt, String noteTitle);
}
