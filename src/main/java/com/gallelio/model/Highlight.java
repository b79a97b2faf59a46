/*
 * An immutable record of one highlight row with no setters. HighLightTable fills it from a cursor
 * and writes it field by field. A style or note change goes through that table by book id, page
 * and hash, and does not go through this object.
 */
package com.gallelio.model;

import java.util.Date;

/**
 * A highlighted passage of a book page (with a note when note is not empty), keyed by book id, page href and
 * the page script's hash.
 */
public class Highlight {
    private String bookId;
    private String content;
    private String hash;
    /**
     * HighLightTable stores a null date as 0, so it comes back as the epoch, not as null.
     */
    private Date date;
    private String page;
    private int pagePos;
    private float scrollPercentage;
    private String style;
    private String note;
    /**
     * Stored as text in the page_num column, not as a number.
     */
    private String pageNum;

    public Highlight(String bookId, String content, String hash, Date date, String page, int pagePos, float scrollPercentage, String style, String note, String pageNum) {
        this.bookId = bookId;
        this.content = content;
        this.hash = hash;
        this.date = date;
        this.page = page;
        this.pagePos = pagePos;
        this.scrollPercentage = scrollPercentage;
        this.style = style;
        this.note = note;
        this.pageNum = pageNum;
    }

    public String getBookId() {
        return bookId;
    }

    public String getContent() {
        return content;
    }

    public String getHash() {
        return hash;
    }

    public Date getDate() {
        return date;
    }

    public String getPage() {
        return page;
    }

    public int getPagePos() {
        return pagePos;
    }

    public float getScrollPercentage() {
        return scrollPercentage;
    }

    public String getStyle() {
        return style;
    }

    public String getNote() {
        return note;
    }

    public String getPageNum() {
        return pageNum;
    }
}
