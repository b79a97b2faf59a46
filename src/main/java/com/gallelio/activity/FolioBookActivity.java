/*
 * An abstract reader activity loads an EPUB described by its intent extras and passes the outcome
 * to subclasses. LoadBookTask shows a progress dialog and calls the static loadBook in the
 * background. Back on the UI thread it stores folioBook and mBook and calls onBookLoaded, or
 * otherwise calls onBookLoadFailed. loadBook first asks AppUtil for a cached FolioBook keyed by
 * the source path. Only on a miss does it read the book from assets, a raw resource or a file,
 * depending on EpubSourceType, build a FolioBook with derived paths and save it back to the cache.
 */
package com.gallelio.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.gallelio.R;
import com.gallelio.fragments.FolioPageFragment;
import com.gallelio.model.FolioBook;
import com.gallelio.sqlite.DbAdapter;
import com.gallelio.util.AppUtil;
import com.gallelio.util.EpubUtil;
import com.gallelio.util.ProgressDialog;

import java.io.Serializable;

import nl.siegmann.epublib.domain.Book;

public abstract class FolioBookActivity extends AppCompatActivity implements FolioPageFragment.FolioPageFragmentCallback {
    /**
     * Extra keys read by loadBook: the source type and source path are always needed, the assets
     * path only for ASSESTS and the raw id only for RAW.
     */
    public static final String INTENT_EPUB_SOURCE_TYPE = "epub_source_type";
    public static final String INTENT_EPUB_SOURCE_PATH = "com.gallelio.epub_path";
    public static final String INTENT_EPUB_ASSETS_PATH = "com.gallelio.epub_asset_path";
    public static final String INTENT_EPUB_RAW_ID = "com.gallelio.epub_raw_id";
    protected String mSelectedText;
    protected Book mBook;
    protected FolioBook folioBook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folio_book);
        new DbAdapter(this);// constructed only for its side effects
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // deliberately does not call super
    }

    protected abstract void onBookLoaded();

    protected abstract void onBookLoadFailed(EpubUtil.BookLoadResult bookLoadResult);

    /**
     * Runs loadBook off the UI thread; the progress dialog shows dialogMessage, which is empty
     * when the no-argument constructor is used.
     */
    public class LoadBookTask extends AsyncTask<Object, FolioBookLoadResult, FolioBookLoadResult> {

        Dialog pgDailog;
        String dialogMessage="";
        public LoadBookTask(){};
        public LoadBookTask(String message){dialogMessage=message;};

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pgDailog= ProgressDialog.show(FolioBookActivity.this,dialogMessage,false);
        }

        @Override
        protected FolioBookLoadResult doInBackground(Object[] params) {
            return loadBook(FolioBookActivity.this, getIntent().getExtras());
        }

        @Override
        protected void onPostExecute(FolioBookLoadResult folioBookLoadResult) {
            if(pgDailog!=null && pgDailog.isShowing())
                pgDailog.dismiss();

            // A cache hit also succeeds here even though its bookLoadResult is null, because only
            // the FolioBook is checked.
            if (folioBookLoadResult != null && folioBookLoadResult.getFolioBook() != null) {
                folioBook = folioBookLoadResult.getFolioBook();
                mBook=folioBook.getmBook();
                onBookLoaded();
            } else {
                onBookLoadFailed(folioBookLoadResult.getBookLoadResult());
            }

        }
    }

    public static FolioBookLoadResult loadBook(Context context, Bundle intentBundle) {
        EpubSourceType epubSourceType = (EpubSourceType) intentBundle.getSerializable(INTENT_EPUB_SOURCE_TYPE);
        String mEpubSourcePath = intentBundle.getString(INTENT_EPUB_SOURCE_PATH);
        // The source path must contain ".epub"; for example "/sdcard/books/novel.epub" gives the
        // folder path "/sdcard/books/novel".
        String mEpubFolderPath = mEpubSourcePath.substring(0, mEpubSourcePath.lastIndexOf(".epub"));
        String mEpubFileName = EpubUtil.getEpubFilename(context, mEpubSourcePath);

        FolioBook folioBook = null;
        Book mBook = null;
        EpubUtil.BookLoadResult bookLoadResult = null;
        // Any exception while reading the cache is printed and treated like a miss, so the book is
        // loaded from source instead.
        try {
            folioBook = AppUtil.getBookCache(context, mEpubSourcePath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (folioBook == null) {
            // ASSESTS and RAW use their own extra together with the source path; every other type,
            // such as SD_CARD, reads straight from the source path.
            if (epubSourceType.equals(EpubSourceType.ASSESTS))
                bookLoadResult = EpubUtil.getEpubBookFromAssets(context, intentBundle.getString(INTENT_EPUB_ASSETS_PATH), mEpubSourcePath);
            else if (epubSourceType.equals(EpubSourceType.RAW))
                bookLoadResult = EpubUtil.getEpubBookFromRaw(context, intentBundle.getInt(INTENT_EPUB_RAW_ID), mEpubSourcePath);
            else bookLoadResult = EpubUtil.getEpubBook(context, mEpubSourcePath);

            // Success needs both no error message and a non-null Book; otherwise folioBook stays
            // null and the caller reports bookLoadResult.
            if (bookLoadResult != null && bookLoadResult.getErrorMessage() == null && bookLoadResult.getBook() != null) {
                mBook = bookLoadResult.getBook();
                String opfPath = mEpubFolderPath + "/" + mBook.getOpfResource().getHref();
                String pageHrefFolderPath = opfPath.substring(0, opfPath.lastIndexOf ("/"));
                String baseUrl = "file://" + pageHrefFolderPath;

                folioBook = new FolioBook();
                folioBook.setmBook(mBook);
                folioBook.setBaseUrl(baseUrl);
                folioBook.setmEpubFileName(mEpubFileName);
                folioBook.setmEpubFilePath(mEpubSourcePath);
                folioBook.setmEpubFolderPath(mEpubFolderPath);
                folioBook.setOpfPath(opfPath);
                folioBook.setPageHrefFolderPath(pageHrefFolderPath);
                // init runs after every setter, so it sees the book and all derived paths; the
                // finished object is then cached under the source path.
                folioBook.init();
                AppUtil.saveBookCache(context, mEpubSourcePath, folioBook);
            }
        }
        // Result on a cache hit: folioBook set, bookLoadResult null. On a failed load: folioBook
        // null, bookLoadResult holding the error, if any.
        return new FolioBookLoadResult(folioBook, bookLoadResult);
    }


    /**
     * Pairs the built FolioBook with the raw EpubUtil result, so callers can tell success from
     * failure and still read the error.
     */
    public static class FolioBookLoadResult implements Serializable {
        private FolioBook folioBook;
        private EpubUtil.BookLoadResult bookLoadResult;

        public EpubUtil.BookLoadResult getBookLoadResult() {
            return bookLoadResult;
        }

        public void setBookLoadResult(EpubUtil.BookLoadResult bookLoadResult) {
            this.bookLoadResult = bookLoadResult;
        }

        public FolioBook getFolioBook() {
            return folioBook;
        }

        public void setFolioBook(FolioBook folioBook) {
            this.folioBook = folioBook;
        }

        FolioBookLoadResult(FolioBook folioBook, EpubUtil.BookLoadResult bookLoadResult) {
            this.folioBook = folioBook;
            this.bookLoadResult = bookLoadResult;
        }

    }

    /**
     * Stored under INTENT_EPUB_SOURCE_TYPE as a Serializable and used by loadBook to pick the
     * EpubUtil loader.
     */
    public enum EpubSourceType {
        RAW, ASSESTS, SD_CARD
    }
}
