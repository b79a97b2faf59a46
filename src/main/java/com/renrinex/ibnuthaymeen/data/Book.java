/*
 * Represents one book from the bundled database and links it to its downloaded EPUB file. The
 * static loaders each open an AssetDBHandler, turn the book-plus-category rows into objects with
 * parseBook, and close the cursor and handler before returning. The download URL and local path
 * come from bookId alone, and DownloadService uses them to download, track, check and delete the
 * file. deleteBook also clears the favorites, highlights, cache and saved state kept for the book.
 */
package com.renrinex.ibnuthaymeen.data;

import android.content.Context;
import android.database.Cursor;

import com.renrinex.ibnuthaymeen.activities.BookActivity;
import com.renrinex.ibnuthaymeen.services.DownloadService;
import com.gallelio.sqlite.FavoriteTable;
import com.gallelio.sqlite.HighLightTable;
import com.gallelio.util.AppUtil;
import com.gallelio.util.EpubUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Book implements Serializable {
    private int bookId;
    private String bookName;
    private int categoryId;
    private int sort;
    /**
     * Built from bookId by initDownloadUrl. DownloadService also uses it as the key for an active
     * download.
     */
    private String downloadUrl;
    private String topicName;
    private int bookCardId;
    private double price;
    private String pageCount;
    /**
     * parseBook does not fill this; only setPurchaseDate does.
     */
    private long purchaseDate;

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getBookCardId() {
        return bookCardId;
    }

    public void setBookCardId(int bookCardId) {
        this.bookCardId = bookCardId;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getPageCount() {
        return pageCount;
    }

    public void setPageCount(String pageCount) {
        this.pageCount = pageCount;
    }

    public long getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(long purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    /**
     * A limitResult above zero caps the count, and getBooks adds no LIMIT otherwise.
     */
    public static List<Book> getBooksInTopic(Context context , int topicId , int limitResult){
        List<Book> listData = new ArrayList<>();
        AssetDBHandler db = new AssetDBHandler(context);
        Cursor cursor = db.getBooks(new String[]{AssetDBHandler.BOOK_TABLE_NAME+"."+AssetDBHandler.BOOK_CATEGORY_ID_COL},new String[]{topicId+""},limitResult);
        while (cursor.moveToNext()){
            listData.add(parseBook(cursor));
        }
        cursor.close();
        db.close();
        return listData;
    }

    /**
     * Passes the bare book_card_id column, which getBooks tests by equality, and -1 means no
     * limit.
     */
    public static List<Book> getBooksWithCardId(Context context ,int bookCardId){
        List<Book> listData = new ArrayList<>();
        AssetDBHandler db = new AssetDBHandler(context);
        Cursor cursor = db.getBooks(new String[]{AssetDBHandler.BOOK_TABLE_CARD_ID_COL},new String[]{bookCardId+""},-1);
        while (cursor.moveToNext()){
            listData.add(parseBook(cursor));
        }
        cursor.close();
        db.close();
        return listData;
    }

    /**
     * Wraps the filter in % because getBooks compares book.name with LIKE, so "abc" matches any
     * name containing it.
     */
    public static List<Book> getFilterdBooks(Context context ,String bookNameFilter){
        List<Book> listData = new ArrayList<>();
        AssetDBHandler db = new AssetDBHandler(context);
        Cursor cursor = db.getBooks(new String[]{AssetDBHandler.BOOK_TABLE_NAME+"."+AssetDBHandler.BOOK_NAME_COL},new String[]{"%"+bookNameFilter+"%"},-1);
        while (cursor.moveToNext()){
            listData.add(parseBook(cursor));
        }
        cursor.close();
        db.close();
        return listData;
    }

    /**
     * With null columns and values, getBooks returns every book in Sort order.
     */
    public static List<Book> getAllBooks(Context context){
        List<Book> listData = new ArrayList<>();
        AssetDBHandler db = new AssetDBHandler(context);
        Cursor cursor = db.getBooks(null,null,-1);
        while (cursor.moveToNext()){
            listData.add(parseBook(cursor));
        }
        cursor.close();
        db.close();
        return listData;
    }

    /**
     * No ORDER BY is applied, so the rows need not follow the order of booksIDs.
     */
    public static List<Book> getBooksByIds(Context context ,List<String> booksIDs){
        List<Book> listData = new ArrayList<>();
        AssetDBHandler db = new AssetDBHandler(context);
        Cursor cursor = db.getBooksWithIDs(booksIDs);
        while (cursor.moveToNext()){
            listData.add(parseBook(cursor));
        }
        cursor.close();
        db.close();
        return listData;
    }

    /**
     * Looks columns up by name on a row from AssetDBHandler's book queries, which select book.*
     * plus category.title. The URL is derived last, once bookId is set.
     */
    public static Book parseBook(Cursor cursor){
        Book book = new Book();
        book.setBookId(cursor.getInt(cursor.getColumnIndex(AssetDBHandler.BOOK_ID_COL)));
        book.setBookName(cursor.getString(cursor.getColumnIndex(AssetDBHandler.BOOK_NAME_COL)));
        book.setCategoryId(cursor.getInt(cursor.getColumnIndex(AssetDBHandler.BOOK_CATEGORY_ID_COL)));
        book.setTopicName(cursor.getString(cursor.getColumnIndex(AssetDBHandler.CATEGORY_NAME_COL)));
        book.setSort(cursor.getInt(cursor.getColumnIndex(AssetDBHandler.SORT_COL)));
        book.setBookCardId(cursor.getInt(cursor.getColumnIndex(AssetDBHandler.BOOK_TABLE_CARD_ID_COL)));
        book.setPrice(cursor.getDouble(cursor.getColumnIndex(AssetDBHandler.BOOK_TABLE_PRICE_COL)));
        book.setPageCount(cursor.getString(cursor.getColumnIndex(AssetDBHandler.BOOK_TABLE_PAGE_COUNT_COL)));
        book.initDownloadUrl();
        return book;
    }

    /**
     * Depends only on bookId, so it must run after setBookId. getDownloadUrlWithId builds the same
     * form from an id string.
     */
    public void initDownloadUrl(){
        setDownloadUrl("https://downloads.example/books/"+ bookId+".epub");
    }

    public static String getDownloadUrlWithId(String id ){
        return "https://downloads.example/books/"+ id+".epub";
    }

    /**
     * Integer.parseInt throws NumberFormatException on non-numeric text. The method returns null
     * when no row matches, and otherwise returns the last row read.
     */
    public static Book getBookWithID(Context context ,String bookId){
        AssetDBHandler db = new AssetDBHandler(context);
        Cursor cursor = db.getBookWithID(Integer.parseInt(bookId));
        Book book = null;
        while (cursor.moveToNext()){
            book = parseBook(cursor);
        }
        cursor.close();
        db.close();
        return book;
    }

    /**
     * Returns an empty list at once for empty input, without opening the database.
     */
    public List<Book> getBooksWithIDs(Context context ,List<String> bookIDs){
        List<Book> listData = new ArrayList<>();
        if (bookIDs.isEmpty()){
            return listData;
        }
        AssetDBHandler db = new AssetDBHandler(context);
        Cursor cursor = db.getBooksWithIDs(bookIDs);
        while (cursor.moveToNext()){
            listData.add(parseBook(cursor));
        }
        cursor.close();
        db.close();
        return listData;
    }

    /**
     * A file that is still downloading does not count: the book is downloaded only when no
     * download of its URL is active and the local file exists.
     */
    public boolean isDownloaded(Context context){
        return !DownloadService.inDownloading(downloadUrl) && DownloadService.isFileExist(getBookLocalPath(context));
    }

    public boolean isDownloading(){
        return DownloadService.inDownloading(downloadUrl);
    }

    /**
     * loadingBookUrl is compared with the local path, not with downloadUrl.
     */
    public boolean isLoadingBook(Context context){
        return DownloadService.loadingBookUrl != null && DownloadService.loadingBookUrl.equals(getBookLocalPath(context));
    }

    public static String getBooksDirPath(Context context){
        return context.getFilesDir().getAbsolutePath()+ File.separator +"epub_books";
    }

    /**
     * For example, bookId 12 gives <files dir>/epub_books/12.epub.
     */
    public String getBookLocalPath(Context context){
        return getBooksDirPath(context) + File.separator + bookId + ".epub";
    }

    public void download(Context context){
        DownloadService.downloadFile(context,downloadUrl,getBookLocalPath(context),getBookName());
    }

    public void cancelDownload(){
        DownloadService.cancelDownload(downloadUrl);
    }

    /**
     * Deletes the EPUB file and the same path without its .epub suffix (…/epub_books/12 for book
     * 12). It then clears favorites and highlights keyed by the id string, and the cache and state
     * keyed by the local path.
     */
    public void deleteBook(Context context){
        DownloadService.DeleteRecursive(getBookLocalPath(context));
        DownloadService.DeleteRecursive(getBookLocalPath(context).substring(0,getBookLocalPath(context).lastIndexOf(".epub")));
        FavoriteTable.deleteBookFavorites(context,bookId+"");

        HighLightTable.deleteHighlight(context,bookId+"");
        AppUtil.deleteBookCache(context,getBookLocalPath(context));
        AppUtil.deleteBookState(context,getBookLocalPath(context));
    }

    public static List<String> getDownloadedBooksPaths(Context context){
        return EpubUtil.getDownloadedFilesPaths(getBooksDirPath(context));
    }

    /**
     * Loads every book, then keeps those passing isDownloaded, which checks the file system once
     * per book.
     */
    public static List<Book> getDownloadedBooks(Context context){
        List<Book> booksList = new ArrayList<>();
        List<Book> allBooks = getAllBooks(context);
        for (int i = 0 ; i < allBooks.size();i++){
            if (allBooks.get(i).isDownloaded(context)){
                booksList.add(allBooks.get(i));
            }
        }
        return booksList;
    }

    public void readBook(Context context){
        BookActivity.openBookActivity(context,getBookName(),getBookLocalPath(context),null,null,null,0,-1.0F);
    }

    /**
     * Books are equal when their bookId matches, whatever the other fields hold, so List.contains
     * and indexOf find books by id.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null){
            return false;
        }
        if (!(obj instanceof Book)){
            return false;
        }else{
            return this.bookId == ((Book) obj).getBookId();
        }
    }
}
