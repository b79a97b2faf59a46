/*
 * Actions offered by a book card: close, share, read and download.
 */
package com.renrinex.ibnuthaymeen.interfaces;

public interface BookCardListener {
    void onCloseClicked();
    void shareBook();
    void readBook();
    void downloadBook();
}
