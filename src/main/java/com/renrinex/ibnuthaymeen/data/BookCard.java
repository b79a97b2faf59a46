/*
 * Holds one row of the book_card table as a serializable value object and loads such rows through
 * AssetDBHandler. Each static loader opens its own handler and walks the returned cursor, turning
 * every row into a BookCard with parse. It then closes the cursor and the handler before
 * returning, so callers get plain objects with no open database resources. parse is the single
 * place that maps column names to fields, so every query it reads from must return those columns.
 */
package com.renrinex.ibnuthaymeen.data;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BookCard implements Serializable{
	private int cardId;
	/**
	 * Volume count, edition, page count and the dates are kept as text, exactly as parse reads
	 * them with getString, so callers must convert them if they need numbers.
	 */
	private String bookTitle,author,category,authorDeath,datePublished,volumeCount;
	private String editionNumber,pageCount,brief,isbn,depositNo;
	/**
	 * included holds the Include column, which also drives the descending sort in
	 * getBookCardsByCategoryId; imageId holds the image column as an int.
	 */
	private int included,imageId,categoryId;
	private double price;

	public int getCardId() {
		return cardId;
	}

	public void setCardId(int cardId) {
		this.cardId = cardId;
	}

	public String getBookTitle() {
		return bookTitle;
	}

	public void setBookTitle(String bookTitle) {
		this.bookTitle = bookTitle;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getAuthorDeath() {
		return authorDeath;
	}

	public void setAuthorDeath(String authorDeath) {
		this.authorDeath = authorDeath;
	}

	public String getDatePublished() {
		return datePublished;
	}

	public void setDatePublished(String datePublished) {
		this.datePublished = datePublished;
	}

	public String getVolumeCount() {
		return volumeCount;
	}

	public void setVolumeCount(String volumeCount) {
		this.volumeCount = volumeCount;
	}

	public String getEditionNumber() {
		return editionNumber;
	}

	public void setEditionNumber(String editionNumber) {
		this.editionNumber = editionNumber;
	}

	public String getPageCount() {
		return pageCount;
	}

	public void setPageCount(String pageCount) {
		this.pageCount = pageCount;
	}

	public String getBrief() {
		return brief;
	}

	public int getIncluded() {
		return included;
	}

	public void setIncluded(int included) {
		this.included = included;
	}

	public void setBrief(String brief) {
		this.brief = brief;
	}

	public String getIsbn() {
		return isbn;
	}

	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	public String getDepositNo() {
		return depositNo;
	}

	public void setDepositNo(String depositNo) {
		this.depositNo = depositNo;
	}

	public int getImageId() {
		return imageId;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	/**
	 * Included cards (higher Include) come first, then rows in Sort order. The limit string is
	 * handed to the handler unchanged. Returns an empty list when nothing matches.
	 */
	public static List<BookCard> getBookCardsByCategoryId(Context context, int categoryId,String limit){
		List<BookCard> cards = new ArrayList<>();
		AssetDBHandler handler = new AssetDBHandler(context);
		// The category id is turned into a string for the condition, so categoryId 7 becomes "7"
		// and is matched against category_id.
		Cursor cursor = handler.getAllWithCondition("book_card",new String[]{"*"},new String[]{"category_id"},new String[]{categoryId+""},"Include DESC , Sort",limit);
		while (cursor.moveToNext()){
			cards.add(parse(cursor));
		}
		// Closed only after every row has been copied into a BookCard, since parse reads straight
		// from the cursor and the returned objects must not depend on it.
		cursor.close();
		handler.close();
		return cards;
	}

	/**
	 * The query itself is left to filterBookCard, which gets the category id and title text
	 * unchanged; the loop and cleanup match the other loaders.
	 */
	public static List<BookCard> filter(Context context, String categoryId,String bookTitle){
		List<BookCard> cards = new ArrayList<>();
		AssetDBHandler handler = new AssetDBHandler(context);
		Cursor cursor = handler.filterBookCard(categoryId,bookTitle);
		while (cursor.moveToNext()){
			cards.add(parse(cursor));
		}
		cursor.close();
		handler.close();
		return cards;
	}

	public static List<BookCard> getAll(Context context){
		List<BookCard> cards = new ArrayList<>();
		AssetDBHandler handler = new AssetDBHandler(context);
		// Selects all columns so that every column parse looks up is present.
		Cursor cursor = handler.getAll("book_card",new String[]{"*"});
		while (cursor.moveToNext()){
			cards.add(parse(cursor));
		}
		cursor.close();
		handler.close();
		return cards;
	}

	/**
	 * Looks up a single card by card_id with no ordering or limit, and parses the first row the
	 * cursor yields.
	 */
	public static BookCard getBookCard(int cardId,Context context){
		AssetDBHandler handler = new AssetDBHandler(context);
		Cursor cursor = handler.getAllWithCondition("book_card",new String[]{"*"},new String[]{"card_id"},new String[]{cardId+""},null, null);
		cursor.moveToNext();
		BookCard card = parse(cursor);
		cursor.close();
		handler.close();
		return card;
	}

	/**
	 * Reads the current row by column name, so the column order in the query does not matter, but
	 * getColumnIndex returns -1 for a column missing from the result. Callers position the cursor
	 * before calling, and the cursor is left where it was.
	 */
	public static BookCard parse(Cursor cursor){
		final BookCard card = new BookCard();
		card.setCardId(cursor.getInt(cursor.getColumnIndex("card_id")));
		card.setBookTitle(cursor.getString(cursor.getColumnIndex("book_title")));
		card.setCategory(cursor.getString(cursor.getColumnIndex("category")));
		card.setCategoryId(cursor.getInt(cursor.getColumnIndex("category_id")));
		card.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
		card.setAuthorDeath(cursor.getString(cursor.getColumnIndex("authordeath")));
		card.setDatePublished(cursor.getString(cursor.getColumnIndex("date_published")));
		card.setEditionNumber(cursor.getString(cursor.getColumnIndex("edition_number")));
		card.setVolumeCount(cursor.getString(cursor.getColumnIndex("volume_count")));
		card.setPageCount(cursor.getString(cursor.getColumnIndex("page_count")));
		card.setBrief(cursor.getString(cursor.getColumnIndex("brief")));
		card.setIncluded(cursor.getInt(cursor.getColumnIndex("Include")));
		card.setIsbn(cursor.getString(cursor.getColumnIndex("ISBN")));
		card.setDepositNo(cursor.getString(cursor.getColumnIndex("depositNo")));
		card.setImageId(cursor.getInt(cursor.getColumnIndex("image")));
		card.setPrice(cursor.getDouble(cursor.getColumnIndex("Price")));
		return card;
	}
}
