/*
 * Callbacks for the menu, books and back selections of a bar.
 */
package com.renrinex.ibnuthaymeen.interfaces;

public interface OnBarClickedListener {
    void onMenuSelected();
    void onBooksSelected();
    void onBackSelected();
}
