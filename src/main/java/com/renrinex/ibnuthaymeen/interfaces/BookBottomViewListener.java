/*
 * Callback for the settings button of a book's bottom view.
 */
package com.renrinex.ibnuthaymeen.interfaces;

public interface BookBottomViewListener {
    void settingBtnClicked();
}
