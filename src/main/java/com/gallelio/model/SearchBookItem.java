/*
 * Pairs a page href with a text string and makes the pair Parcelable so Android can pass it
 * between components. The Parcel constructor must read the two strings in the same order
 * writeToParcel writes them: href first, then text.
 */
package com.gallelio.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchBookItem implements Parcelable {
    private String pageHref;
    private String pageText;

    public SearchBookItem(String pageHref, String pageText) {
        this.pageHref=pageHref;
        this.pageText=pageText;
    }

    protected SearchBookItem(Parcel in) {
        pageHref = in.readString();
        pageText = in.readString();
    }

    /**
     * Android finds CREATOR by name when unparcelling. newArray returns an array of the requested
     * size whose slots are null.
     */
    public static final Creator<SearchBookItem> CREATOR = new Creator<SearchBookItem>() {
        @Override
        public SearchBookItem createFromParcel(Parcel in) {
            return new SearchBookItem(in);
        }

        @Override
        public SearchBookItem[] newArray(int size) {
            return new SearchBookItem[size];
        }
    };

    public String getPageHref() {
        return pageHref;
    }

    public void setPageHref(String pageHref) {
        this.pageHref = pageHref;
    }

    public String getPageText() {
        return pageText;
    }

    public void setPageText(String pageText) {
        this.pageText = pageText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pageHref);
        dest.writeString(pageText);
    }
}
