package com.renrinex.ibnuthaymeen.interfaces;

import com.renrinex.ibnuthaymeen.data.Book;

public interface BookLstItemListner {
    /**
     * الكتاب الذي تم تحديده
     */
    void onBookCardClicked(Book book);
    /**
     * خصائص الكتاب الذي تم تحديده
     */
    void onBookItemClicked(Book book);

    /**
     * Download takes a card id, while cancel takes a book id.
     */
    void onBtnDownloadClicked(int bookCardId);

    void onCancelClicked(int bookId);

    void onPurchasedClicked(Book book);
}
