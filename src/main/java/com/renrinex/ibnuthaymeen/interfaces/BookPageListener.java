/*
 * Lets a page reach its FolioBook, jump to an href with a book state, or go back.
 */
package com.renrinex.ibnuthaymeen.interfaces;

import com.gallelio.model.FolioBook;
import com.gallelio.util.AppUtil;

public interface BookPageListener {
    FolioBook getBook();
    void goToPage(String href,AppUtil.BookState bookState);
    void goBack();
}
