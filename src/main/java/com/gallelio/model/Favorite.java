/*
 * Holds a page href, a position within that page, an excerpt, a page label and start/end
 * percentages tied to a book id and an integer id, and lets Android pass the record between
 * components as a Parcel. The public constructor and the setters fill the eight fields directly.
 * writeToParcel and the Parcel constructor must handle the fields in the same order and with the
 * same types, so a field added to one has to be added at the same position in the other.
 */
package com.gallelio.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Favorite implements Parcelable {
    private int favId;
    private String bookId;
    private String pageHref;
    private String pageContent;
    private String pageNum;
    private int pagePos;
    private float startPercentage;
    private float endPercentage;

    /**
     * The parameter order differs from the field declaration order: pagePos comes fourth, right
     * after pageHref, which is also its position in the parcel.
     */
    public Favorite(int favId, String bookId, String pageHref,int pagePos, String pageContent, String pageNum, float startPercentage, float endPercentage) {
        this.favId=favId;
        this.bookId=bookId;
        this.pageHref=pageHref;
        this.pagePos=pagePos;
        this.pageContent=pageContent;
        this.pageNum=pageNum;
        this.startPercentage=startPercentage;
        this.endPercentage=endPercentage;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: int, string, string, int,
     * string, string, float, float. Reading them in any other order would put values into the
     * wrong fields or misread the remaining bytes.
     */
    protected Favorite(Parcel in) {
        favId = in.readInt();
        bookId = in.readString();
        pageHref = in.readString();
        pagePos=in.readInt();
        pageContent = in.readString();
        pageNum = in.readString();
        startPercentage=in.readFloat();
        endPercentage=in.readFloat();
    }

    /**
     * Android finds this static field by name when it unparcels a Favorite. newArray returns an
     * array of the requested size whose slots are all null.
     */
    public static final Creator<Favorite> CREATOR = new Creator<Favorite>() {
        @Override
        public Favorite createFromParcel(Parcel in) {
            return new Favorite(in);
        }

        @Override
        public Favorite[] newArray(int size) {
            return new Favorite[size];
        }
    };

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getPageHref() {
        return pageHref;
    }

    public void setPageHref(String pageHref) {
        this.pageHref = pageHref;
    }

    public String getPageContent() {
        return pageContent;
    }

    public void setPageContent(String pageContent) {
        this.pageContent = pageContent;
    }

    public String getPageNum() {
        return pageNum;
    }

    public void setPageNum(String pageNum) {
        this.pageNum = pageNum;
    }

    public int getFavId() {
        return favId;
    }

    public void setFavId(int favId) {
        this.favId = favId;
    }

    public float getStartPercentage() {
        return startPercentage;
    }

    public void setStartPercentage(float startPercentage) {
        this.startPercentage = startPercentage;
    }

    public float getEndPercentage() {
        return endPercentage;
    }

    public void setEndPercentage(float endPercentage) {
        this.endPercentage = endPercentage;
    }

    public int getPagePos() {
        return pagePos;
    }

    public void setPagePos(int pagePos) {
        this.pagePos = pagePos;
    }

    /**
     * Returns 0 because only primitives and strings are written, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(favId);
        dest.writeString(bookId);
        dest.writeString(pageHref);
        dest.writeInt(pagePos);
        dest.writeString(pageContent);
        dest.writeString(pageNum);
        dest.writeFloat(startPercentage);
        dest.writeFloat(endPercentage);
    }
}
