/*
 * Callbacks for the back, list, bookmark and search buttons of a book bar.
 */
package com.renrinex.ibnuthaymeen.interfaces;

public interface BookBarListener {
    void backBtnClicked();
    void listBtnClicked();
    void bookmarkBtnClicked();
    void searchBtnClicked();
}
