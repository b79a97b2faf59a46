/*
 * Stores two serialized objects per book in the app's private files folder: the parsed FolioBook
 * under book_cache and the BookState under book_state. The file name comes from the epub path.
 * Each getter returns null both when nothing was saved and when the file cannot be read back.
 * Save, get and delete for one kind all share the file that file() builds, so a later save
 * overwrites the earlier one.
 */
package com.gallelio.util;

import android.content.Context;

import com.gallelio.model.FolioBook;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps, per epub path and across openings, the parsed FolioBook and the last reading position, as serialized
 * files in the app's files folder.
 */
public class AppUtil {

    public static FolioBook getBookCache(Context context, String epubPath) {
        // The cast is done on whatever read returned, so a missing or unreadable cache gives null.
        return (FolioBook) read(file(context, "book_cache", epubPath));
    }

    public static void saveBookCache(Context context, String epubPath, FolioBook folioBook) {
        write(file(context, "book_cache", epubPath), folioBook);
    }

    public static void deleteBookCache(Context context, String epubPath) {
        // The boolean from delete is ignored, so deleting a file that was never saved does
        // nothing.
        file(context, "book_cache", epubPath).delete();
    }

    public static void saveBookState(Context context, String epubPath, BookState bookState) {
        write(file(context, "book_state", epubPath), bookState);
    }

    public static BookState getPreviousBookStatePosition(Context context, String epubPath) {
        return (BookState) read(file(context, "book_state", epubPath));
    }

    public static void deleteBookState(Context context, String epubPath) {
        file(context, "book_state", epubPath).delete();
    }

    /**
     * Every slash in the path becomes an underscore. For example, "/sdcard/Books/a.epub" gives
     * files/book_cache/_sdcard_Books_a.epub.
     */
    private static File file(Context context, String folder, String epubPath) {
        File dir = new File(context.getFilesDir(), folder);
        // Called on every access, so the folder exists before any read or write. Its result is not
        // checked.
        dir.mkdirs();
        return new File(dir, epubPath.replace('/', '_'));
    }

    private static Object read(File file) {
        // A book opened for the first time gives null here, with no exception.
        if (!file.exists()) return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void write(File file, Serializable object) {
        // FileOutputStream truncates any earlier file before writing. A failure is only printed,
        // so the caller is not told.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Where to open a book: a spine href and, consumed by the page once used, an anchor id, a highlight hash,
     * a search hit or a scroll percentage (-1: none).
     */
    public static class BookState implements Serializable {
        private String spineHref;
        /**
         * Starts at -1 unless a constructor sets it.
         */
        private float scrollPositionPercentage = -1;
        private String fragmentID;
        private String highLightHash;
        private String searchRegex;
        /**
         * Starts at -1 unless the five-argument constructor sets it.
         */
        private int searchIndex = -1;

        public BookState(String spineHref) {
            this.spineHref = spineHref;
        }

        public BookState(String spineHref, float scrollPositionPercentage) {
            this.spineHref = spineHref;
            this.scrollPositionPercentage = scrollPositionPercentage;
        }

        /**
         * No constructor sets fragmentID; it is set only through setFragmentID.
         */
        public BookState(String spineHref, float scrollPositionPercentage, String highLightHash, String searchRegex, int searchIndex) {
            this.spineHref = spineHref;
            this.scrollPositionPercentage = scrollPositionPercentage;
            this.highLightHash = highLightHash;
            this.searchRegex = searchRegex;
            this.searchIndex = searchIndex;
        }

        public String getSpineHref() {
            return spineHref;
        }

        public void setSpineHref(String spineHref) {
            this.spineHref = spineHref;
        }

        public float getScrollPositionPercentage() {
            return scrollPositionPercentage;
        }

        public void setScrollPositionPercentage(float scrollPositionPercentage) {
            this.scrollPositionPercentage = scrollPositionPercentage;
        }

        public String getFragmentID() {
            return fragmentID;
        }

        public void setFragmentID(String fragmentID) {
            this.fragmentID = fragmentID;
        }

        public String getHighLightHash() {
            return highLightHash;
        }

        public void setHighLightHash(String highLightHash) {
            this.highLightHash = highLightHash;
        }

        public String getSearchRegex() {
            return searchRegex;
        }

        public void setSearchRegex(String searchRegex) {
            this.searchRegex = searchRegex;
        }

        public int getSearchIndex() {
            return searchIndex;
        }

        public void setSearchIndex(int searchIndex) {
            this.searchIndex = searchIndex;
        }
    }
}
