package com.gallelio.fragments;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.gallelio.R;
import com.gallelio.model.Favorite;
import com.gallelio.model.Highlight;
import com.gallelio.paginationwebview.PaginationWebView;
import com.gallelio.sqlite.FavoriteTable;
import com.gallelio.sqlite.HighLightTable;
import com.gallelio.util.AppUtil;
import com.gallelio.util.EpubManipulator;
import com.gallelio.util.UiUtil;
import com.gallelio.view.WebViewProgressLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FolioPageFragment extends Fragment {
    public static final String KEY_FRAGMENT_FOLIO_PAGE_HREF_FOLDER_PATH = "com.gallelio.fragments.FolioPageFragment.PAGE_HREF_FOLDER_PATH";
    public static final String KEY_FRAGMENT_EPUB_FILE_NAME = "com.gallelio.fragments.FolioPageFragment.EPUB_FILE_NAME";
    public static final int SCROLL_DELAY = 500;
    public static final int PROGRESS_DELAY = 500;
    public static final String TAG = FolioPageFragment.class.getSimpleName();
    /**
     * Cached text of the masha_init.js asset, filled on first use by getMashaFile; being static,
     * every page fragment in the process shares the same copy.
     */
    private static String mashInit;
    public static final String KEY_FRAGMENT_FOLIO_POSITION = "com.gallelio.fragments.FolioPageFragment.POSITION";
    public static final String KEY_FRAGMENT_FOLIO_BASE_URL = "com.gallelio.fragments.FolioPageFragment.BOOK_BASE_URL";
    public static final String KEY_FRAGMENT_FOLIO_PAGE_HREF = "com.gallelio.fragments.FolioPageFragment.PAGE_HREF";
    /**
     * Stays -1 until onCreate reads the position argument; it is compared with visiblePosition to
     * decide load timing, first-scroll placement and whether page-break and bookmark events are
     * forwarded.
     */
    private int mPosition = -1;
    private String mEpubFileName = null;
    private FolioPageFragmentCallback mActivityCallback;
    /**
     * visiblePosition defaults to 0 until the pager calls setVisiblePosition; width, height,
     * dpWidth and dpHeight are written only by adaptWebViewSize.
     */
    private int height,visiblePosition,width;
    private float dpHeight,dpWidth;
    /**
     * currentNoteText, currentPageNum and currentPosLtr are captured by highlight() and read later
     * when the page script reports the new highlight through addHighlight, so highlight() has to
     * run first.
     */
    private String pageHref, pageHrefFolderPath,baseUrl,currentNoteText,currentPageNum,currentPageContent;
    private int currentPosLtr;
    private View mRootView;
    private PaginationWebView mWebview;
    /**
     * Replaced both by the background query in getPageBookMarks and by calculateBookmark, and then
     * handed to the web view each time.
     */
    List<Favorite> favoriteList;
    /**
     * Written on the background thread of initTask; it remains null if reading the page throws, in
     * which case nothing is loaded, and its length later sets the fade-in delay.
     */
    private String mHtmlContent;
    private FolioPagerListener folioPagerListener;
    /**
     * Shared reading state; setWebViewFirstScroll clears each target it uses (null or -1) so a
     * stored jump happens only once.
     */
    private AppUtil.BookState bookState;
    private AsyncTask<Object,Object,Object> initTask;
    private WebViewProgressLayout progressLayout;

    private String mSelectedText;
    /**
     * Both default to false until setLanguageAndDirection is called; initWebView, popUpFootnote
     * and scrollTo read them.
     */
    boolean isRtl, isHorizontal;

    public FolioPageFragment() {
    }

    /**
     * Packs the page's position, folder path, href and book file name into the arguments Bundle;
     * onCreate reads them back by the same keys, so they survive fragment recreation.
     */
    public static FolioPageFragment newInstance(int position, String bookBaseUrl, String pageHrefFolderPath, String pageHref, String epubFileName) {
        FolioPageFragment fragment = new FolioPageFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_FRAGMENT_FOLIO_POSITION, position);
        args.putString(KEY_FRAGMENT_FOLIO_PAGE_HREF_FOLDER_PATH, pageHrefFolderPath);
        args.putString(KEY_FRAGMENT_FOLIO_PAGE_HREF, pageHref);
        args.putString(KEY_FRAGMENT_EPUB_FILE_NAME, epubFileName);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPosition = getArguments().getInt(KEY_FRAGMENT_FOLIO_POSITION);
        pageHref = getArguments().getString(KEY_FRAGMENT_FOLIO_PAGE_HREF);
        pageHrefFolderPath = getArguments().getString(KEY_FRAGMENT_FOLIO_PAGE_HREF_FOLDER_PATH);
        mEpubFileName = getArguments().getString(KEY_FRAGMENT_EPUB_FILE_NAME);
        baseUrl = "file://" + pageHrefFolderPath + "/" + pageHref;

        // The activity callback is bound only when the host activity implements the interface;
        // otherwise it stays null.
        if (getActivity() instanceof FolioPageFragmentCallback) {
            mActivityCallback = (FolioPageFragmentCallback) getActivity();
        }
        // Goes through the override below, which only acts on true, so this call does no
        // page-break work.
        setUserVisibleHint(false);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = View.inflate(getActivity(), R.layout.folio_page_fragment, null);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Waits for the first global layout so the root view has been measured before the web view
        // is set up; the listener removes itself, so this runs once per view.
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The page the pager is showing loads at once; neighbouring pages wait one second
                // on a worker thread and then post initWebView back to the UI thread.
                if(mPosition == visiblePosition){
                    initWebView();
                }else{
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            mRootView.post(new Runnable() {
                                @Override
                                public void run() {
                                    initWebView();
                                }
                            });
                        }
                    }).start();
                }
                mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroys and clears the web view; the delayed runnables in this class all check mWebview
        // for null, so clearing it is what stops them once the view is gone.
        if(mWebview != null){
            mWebview.destroy();
            mWebview = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the pager marks this page visible, page break and bookmark state are recomputed for
        // it.
        if (isVisibleToUser) {
            updatePageBreakAndBookmark();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void initWebView() {
        // Turns on remote debugging of web content only for debuggable builds on API 19 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (mRootView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        mWebview = mRootView.findViewById(R.id.contentWebView);
        // The web view stays invisible behind the progress layout until afterFirstScroll fades it
        // in.
        mWebview.setVisibility(View.INVISIBLE);
        progressLayout = mRootView.findViewById(R.id.webview_progress);
        progressLayout.show(true);
        mWebview.setDirectionAndLanguage(isHorizontal, isRtl);
        mWebview.setListener(new PaginationWebView.PaginationWebViewListener() {
            @Override
            public void onPageLoaded() {
                // The search regex is Base64 encoded before being put into the script URL, so its
                // characters do not appear raw inside the quoted argument to the page's mark
                // function.
                if(bookState != null && bookState.getSearchRegex()!= null){
                    String val = Base64.encodeToString(bookState.getSearchRegex().getBytes(), Base64.DEFAULT);
                    mWebview.loadUrl("javascript: mark('" + val + "');");
                }
                // In vertical mode no separate pagination callback is awaited, so page load
                // directly triggers the first scroll; horizontal mode waits for
                // onPaginationLoaded.
                if (!isHorizontal)
                    onPaginationLoaded();
            }

            @Override
            public void onPaginationLoaded() {
                if (mWebview != null)
                    setWebViewFirstScroll();

            }

            @Override
            public void onPageBreak(String fragmentId) {
                // Only the page at the pager's visible position forwards page breaks and bookmark
                // changes, so neighbours loading in the background cannot overwrite the visible
                // page's state.
                if(mPosition==folioPagerListener.getVisiblePosition()){
                    folioPagerListener.pageBreak(pageHref, fragmentId);
                }
            }

            @Override
            public void onBookmarkChange(Favorite favorite) {
                if(mPosition==folioPagerListener.getVisiblePosition()){
                    mActivityCallback.onBookmarkChange(favorite);
                }
            }

            @Override
            public void afterFirstScroll() {

            }
        });
        // Exposes this fragment to page scripts as "Highlight"; the annotated methods below and
        // the script built in popUpFootnote are reached through that name.
        mWebview.addJavascriptInterface(this, "Highlight");

        // Bookmarks are queried in parallel with the page content and passed to the web view when
        // ready.
        getPageBookMarks();

        initTask = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    // Reads the raw page file and injects styles, scripts and highlight data; any
                    // exception is only printed, leaving mHtmlContent unchanged.
                    mHtmlContent = getHtmlContent(EpubManipulator.readPage(pageHrefFolderPath + "/" + pageHref), mActivityCallback.getConfigStyleFileUrl(), mActivityCallback.getConfigStyleClasses());
                } catch (Exception e) {

                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // Skips loading when the fragment is detached, the view was destroyed, or the
                // content could not be built.
                if (getActivity() == null || mWebview == null || mHtmlContent == null) return;
                mWebview.loadDataWithBaseURL(baseUrl, mHtmlContent, "text/html", "UTF-8", null);
            }
        }.execute();

    }
    /**
     * Clears the loaded flag so isPageLoaded and updatePageBreakAndBookmark treat the page as
     * unsettled, then waits SCROLL_DELAY milliseconds on a worker thread before choosing a start
     * position on the UI thread.
     */
    private void setWebViewFirstScroll(){
        mWebview.isPageLoaded = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(SCROLL_DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (mWebview != null)
                    mWebview.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mWebview != null) {
                                // Pages after or before the visible one get a fixed placement by
                                // their side of it; only the visible page whose href matches
                                // bookState's spine href uses a stored target.
                                if (mPosition > visiblePosition) {
                                    mWebview.setPositionToVisible("after_visible");
                                } else if (mPosition < visiblePosition) {
                                    mWebview.setPositionToVisible("before_visible");
                                } else if (bookState != null && bookState.getSpineHref() != null && bookState.getSpineHref().equals(pageHref)) {
                                    // Targets are checked in this order: fragment id, highlight
                                    // hash, search index, scroll percentage, then the first page.
                                    // For example, a search index of 3 runs goToIndex(3) and is
                                    // then reset to -1.
                                    if (bookState.getFragmentID() != null && !bookState.getFragmentID().isEmpty()) {
                                        scrollToFragment(bookState.getFragmentID());
                                        bookState.setFragmentID(null);
                                    } else if (bookState.getHighLightHash() != null) {
                                        scrollToHash(bookState.getHighLightHash());
                                        bookState.setHighLightHash(null);
                                    } else if (bookState.getSearchRegex() != null && bookState.getSearchIndex() >= 0) {

                                        mWebview.loadUrl("javascript: goToIndex(" + "" + bookState.getSearchIndex() + ");");
                                        bookState.setSearchIndex(-1);
                                    }else if(bookState.getScrollPositionPercentage() >= 0){

                                        mWebview.setInitialScrollPercentage( bookState.getScrollPositionPercentage());
                                        bookState.setScrollPositionPercentage(-1);

                                    }else {
                                        mWebview.goToFirstPage();
                                    }
                                } else
                                    mWebview.goToFirstPage();
                                // The fade-in delay scales with content size and is clamped to
                                // 1000–5000 ms: 150,000 characters give 500, raised to 1000;
                                // 900,000 give 3000; 3,000,000 give 10,000, capped at 5000.
                                int timeout = Math.max(mHtmlContent.length()/300,1000);
                                timeout=Math.min(timeout,5000);
                                afterFirstScroll(timeout);
                            }
                        }
                    });
            }
        }).start();
    }
    /**
     * Sleeps for the given delay on a worker thread, then on the UI thread refreshes the web view,
     * hides the progress layout and runs a 1500 ms fade. VISIBLE is set only when the animation
     * ends, so isPageVisible turns true only after that.
     */
    private void afterFirstScroll(final int delay) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                }
                if (mWebview != null)
                    progressLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mWebview != null)
                                mWebview.refresh(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mWebview != null) {
                                            progressLayout.show(false);
                                            fade(mWebview, 0, 1, 1500, new Animation.AnimationListener() {
                                                @Override
                                                public void onAnimationStart(Animation animation) {

                                                }

                                                @Override
                                                public void onAnimationEnd(Animation animation) {
                                                    if (mWebview != null) {
                                                        mWebview.setVisibility(View.VISIBLE);
                                                    }
                                                }

                                                @Override
                                                public void onAnimationRepeat(Animation animation) {

                                                }
                                            });
                                        }
                                    }
                                });
                        }
                    });
            }
        }).start();

    }



    /**
     * Runs an alpha animation from one opacity to another with the given listener; it does not
     * change the view's visibility itself.
     */
    public static void fade(View v, float from, float to, int duration, Animation.AnimationListener listener) {
        AlphaAnimation fade = new AlphaAnimation(from, to);
        fade.setDuration(duration);
        fade.setAnimationListener(listener);
        v.startAnimation(fade);
    }


    private void getPageBookMarks() {
        new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... arg0) {
                // Runs on the AsyncTask worker thread; onPostExecute hands the list to the web
                // view only if the fragment is still attached and the view still exists.
                favoriteList = FavoriteTable.getPageFavorites(mEpubFileName, pageHref);
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if (getActivity() == null || mWebview == null) return;
                mWebview.setFavorites(favoriteList);
            }
        }.execute();
    }

    /**
     * Shrinks the pixel width and height one pixel at a time until each converts to a whole dp
     * value. For example, if 1081 px gives a fractional dp and 1080 px a whole one, the width ends
     * at 1080. The loops stop at 0, and layout params are applied, centred in the parent, only
     * when both sizes stay positive.
     */
    private void adaptWebViewSize() {
        width = mRootView.getWidth();
        height = mRootView.getHeight();
        dpWidth = PaginationWebView.convertPixelToDp(width, mRootView.getContext());
        while (dpWidth != (int) dpWidth && width > 0) {
            width--;
            dpWidth = PaginationWebView.convertPixelToDp(width, mRootView.getContext());

        }
        dpHeight = PaginationWebView.convertPixelToDp(height, mRootView.getContext());
        while (dpHeight != (int) dpHeight && height > 0) {
            height--;
            dpHeight = PaginationWebView.convertPixelToDp(height, mRootView.getContext());

        }
        if (width > 0 && height > 0) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            mWebview.setLayoutParams(lp);
        }
    }


    /**
     * onPageBreak and onBookmarkChange call this listener without a null check, so it needs to be
     * set before the page loads.
     */
    public void setFolioPageListener(FolioPagerListener folioPagerListener) {
        this.folioPagerListener = folioPagerListener;
    }

    /**
     * Read when the layout listener decides load timing and when the first scroll decides
     * placement, so it needs to be set before those run.
     */
    public void setVisiblePosition(int position){
        this.visiblePosition = position;
    }

    /**
     * Reports false while there is no web view and after setWebViewFirstScroll resets the flag,
     * until the web view sets it again.
     */
    public boolean isPageLoaded(){
        return mWebview != null && mWebview.isPageLoaded;
    }
    public boolean isPageVisible(){
        return mWebview != null && mWebview.getVisibility() == View.VISIBLE;
    }

    /**
     * With no web view this returns false, so the pager sees the page as unable to scroll in
     * either direction.
     */
    public boolean canScrollHorizontally(int direction){
        if(mWebview != null)
            return mWebview.canScrollHorizontally(direction);
        return false;
    }

    public void updatePageBreakAndBookmark(){
        if(mWebview != null){
            // Waits 250 ms and then recalculates only if the page is loaded; before initWebView
            // has run this does nothing.
            mWebview.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mWebview != null && mWebview.isPageLoaded){
                        mWebview.calculatePageBreak();
                        mWebview.calculateBookmark();
                    }
                }
            }, 250);

        }
    }

    public void scrollToFragment(String fragmentId){
        // The fragment id goes through toJsString, so quotes or non-ASCII characters in it reach
        // the script unchanged.
        mWebview.loadUrl("javascript:MaSha.instance.scrollToFragment(" + toJsString(fragmentId) + ");");
    }

    private static String toJsString(String value) {
        // Encodes the UTF-8 bytes as unwrapped Base64 and returns a JS expression that rebuilds
        // the string. For example, "é" is bytes C3 A9, encoded "w6k=". atob gives two byte
        // characters, escape turns them into "%C3%A9", and decodeURIComponent returns "é".
        String encoded = Base64.encodeToString(value.getBytes(java.nio.charset.Charset.forName("UTF-8")), Base64.NO_WRAP);
        return "decodeURIComponent(escape(atob('" + encoded + "')))";
    }

    public void scrollToHash(String hash){
        mWebview.loadUrl("javascript:MaSha.instance.scrollToHash('" + hash + "');");
    }

    public void setBookState(AppUtil.BookState state){
        this.bookState = state;
    }

    public void setLanguageAndDirection(boolean isRtl, boolean isHorizontal){
        this.isRtl = isRtl;
        this.isHorizontal = isHorizontal;
    }

    /**
     * Implemented by the host activity and used for selection menus, selected text, alerts,
     * bookmark changes and the configured style file and classes.
     */
    public interface FolioPageFragmentCallback {

        void showTextSelectionMenu(Highlight highlight, String id, int menuItemX, int menuItemY, int menuItemWidth, int menuItemHeight);

        void setSelectedText(String selectedText);

        void onPageSelected(int position, String pageHref, String pageNum);

        void onPagerLoaded(int pageCount);

        void showAlert(String msg, String baseUrl);

        void onBookmarkChange(Favorite favorite);

        void hideToolBarIfVisible();

        void hideOrShowToolBar();

        String getConfigStyleFileUrl();

        String getConfigStyleClasses();
    }

    /**
     * Supplied by the pager: changePage follows links to other spine items, pageBreak reports
     * breaks, and getVisiblePosition gates both event kinds.
     */
    public interface FolioPagerListener {
        void changePage(String href, String fragmentId);
        void pageBreak(String pageHref, String fragmentId);

        int getVisiblePosition();

    }

    private String getHtmlContent(String htmlContent, String configStyleFileUrl, String configStyleClasses) {
        String mStyeSheetString = "";

        // Stylesheet links are built from the css_tag format in this order: base Style.css, the
        // configured style file, then the two masha sheets.
        mStyeSheetString += String.format(getString(R.string.css_tag),"file:///android_asset/Style.css");
        mStyeSheetString += String.format(getString(R.string.css_tag), configStyleFileUrl);
        mStyeSheetString += String.format(getString(R.string.css_tag),"file:///android_asset/masha/src/css/masha.css"); // masha stylesheet
        mStyeSheetString += String.format(getString(R.string.css_tag),"file:///android_asset/masha/src/css/masha_init.css"); // masha init stylesheet

        String mScriptString = "";
        mScriptString += String.format(getString(R.string.script_tag), "file:///android_asset/masha/src/js/masha_headless.js"); // masha script
        mScriptString += String.format(getString(R.string.script_tag), "file:///android_asset/mark/mark.min.js"); // mark.js script
        mScriptString += String.format(getString(R.string.script_tag), "file:///android_asset/mark/mark_helper_pagination.js"); // mark.js pagination helper


        mScriptString += String.format(getString(R.string.script_tag), "file:///android_asset/pagination.js");

        // Each stored highlight contributes its hash to a ";"-terminated list and a hash→style
        // entry. For example, hashes a and b with styles "yellow" and "green" give "a;b;" and
        // {"a":"yellow","b":"green"}, which fill the init script's two placeholders.
        ArrayList<Highlight> highlights = HighLightTable.getPageHighlights(mEpubFileName, pageHref);
        String stylesJson = "";
        Map styles = new HashMap();
        StringBuilder hashList = new StringBuilder();
        if(highlights != null)
            for (Highlight h : highlights) {
                String style = h.getStyle();
                if(h.getNote() != null && !h.getNote().isEmpty())
                    style =h.getStyle().replaceAll("folio_note", "").trim() + " folio_note ";
                styles.put(h.getHash(), style);
                hashList.append(h.getHash()+";");
            }

        stylesJson = new JSONObject(styles).toString();

        // getMashaFile caches the asset text, and String.format fills it with the hash list first
        // and the styles JSON second.
        String mashInitJs = String.format(getMashaFile(getContext()), hashList.toString(), stylesJson);
        mScriptString += String.format(getString(R.string.script_tag_body), mashInitJs);

        // Every "</head>" gets the links and scripts inserted before it; a class attribute is
        // added only to an html tag that already has attributes, so a bare "<html>" gets no class.
        htmlContent=htmlContent.replace("</head>", "\n" + mStyeSheetString + "\n" + mScriptString + "\n</head>");
        htmlContent= htmlContent.replace("<html ","<html class=\""+configStyleClasses+"\" ");
        return htmlContent;
    }

    public String getSelectedText() {
        return mSelectedText;
    }

    public void highlight(String style, String note, String oldhash, String highlightHash, String pageNum, int posLtr) {
        // Note, page number and position are stored for the later addHighlight call. With no old
        // hash, a new marker is created in the page; otherwise the page's highlight is replaced
        // and its database row is updated right away with the new style and note.
        currentNoteText = note;
        currentPageNum = pageNum;
        currentPosLtr = posLtr;
        if (note != null && !note.isEmpty())
            style += " folio_note ";
        if (oldhash == null) {
            String javascriptCall = "javascript:(function(){alert(MaSha.instance.markerClick('" + style + "'));})()";
            mWebview.loadUrl(javascriptCall);

        } else {
            String javascriptCall = "javascript:MaSha.instance.replaceHighlight('" + oldhash + "' , '" + style + "');";
            mWebview.loadUrl(javascriptCall);

            HighLightTable.updateHighlightNoteAndStyle(mEpubFileName, pageHref, highlightHash, currentNoteText, style);
        }


    }

    public void highlightRemove(String hash) {
        mWebview.loadUrl("javascript:MaSha.instance.deleteSelection('" + hash + "');" + "MaSha.instance.updateHash();");
    }
    public void highlightRemoveWithHash(String hash) {
        // Unlike highlightRemove, this does nothing when the web view is already gone.
        if(mWebview != null)
        mWebview.loadUrl("javascript:MaSha.instance.deleteSelectionWithHash('" + hash + "');" + "MaSha.instance.updateHash();");
    }

    public String getPageHref() {
        return pageHref;
    }

    public String getCurrentPageContent(){
            // Returns an empty string until the page script has reported its text through
            // setCurrentPageContent.
            return currentPageContent == null ? "" : currentPageContent;
    }

    public float getCurrentScrollPositionPercentage(){
        return mWebview.getCurrentScrollPositionPercentage();
    }

    @android.webkit.JavascriptInterface
    public void setCurrentPageContent(String text){
        // Called from page script; AddBookMark stores this text as the bookmark's content.
        currentPageContent = text;
    }
    @android.webkit.JavascriptInterface
    public void setCurrentVisibleText(String text){
        Log.d("text", text);
    }
    /**
     * This method is for getting the selected text range
     *
     * @param rect the selection rectangle, matched against the pattern resource
     */
    @JavascriptInterface
    public void showSelectionMenu(final String rect){

        // The pattern resource must capture left, top, width and height as groups 1–4; a rect
        // string that does not fully match is ignored. The values are converted from dp to pixels,
        // and the menu is shown on the UI thread.
        Matcher m = Pattern.compile(getString(R.string.pattern)).matcher(rect);
        if (m.matches()){
            final double left = Double.parseDouble(m.group(1));
            final double top = Double.parseDouble(m.group(2));
            final double selectionWidth = Double.parseDouble(m.group(3));
            final double selectionHeight = Double.parseDouble(m.group(4));

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //shows menu
                    mActivityCallback.showTextSelectionMenu(null, null, (int) UiUtil.convertDpToPixel((float) left, getActivity()), (int) UiUtil.convertDpToPixel((float) top, getActivity()), (int) UiUtil.convertDpToPixel((float) selectionWidth, getActivity()), (int) UiUtil.convertDpToPixel((float) selectionHeight, getActivity()));
                }
            });
        }

    }
    /**
     * Deletes the stored highlight with the given hash.
     */
    @JavascriptInterface
    public void deleteHash(final String hash){
        //deletes highlight
        HighLightTable.deleteHighlight(mEpubFileName, pageHref, hash);
    }


    /*
    Updates the stored style of the highlight with the given hash
     */
    @JavascriptInterface
    public void updateStyleForHash(String hash, String style){
        // Runs on the JavaScript bridge thread and writes straight to the highlight table.
        HighLightTable.updateHighlightStyle(mEpubFileName, pageHref, hash, style);
    }

    /**
     *
     * This method adds a highlight
     * @param data information about the selected text
     */
    @android.webkit.JavascriptInterface
    public void addHighlight(final String data){
        // The JSON needs "hash", "text" and "style" keys; a missing key or malformed data is only
        // printed. folio_note is stripped from the stored style, and the note is kept separately
        // from currentNoteText set by highlight().
        Log.i("json",data);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject hlData = new JSONObject(data);

                    String hash = hlData.getString("hash");
                    String text = hlData.getString("text");
                    String style = hlData.getString("style");
                    //handle for note if is
                    style=style.replaceAll("folio_note","").trim();
                    //save hightlight

                    Highlight highlight = new Highlight(mEpubFileName, text, hash,Calendar.getInstance().getTime(), pageHref, currentPosLtr,mWebview.getCurrentScrollPositionPercentage(),style,currentNoteText,currentPageNum);
                    HighLightTable.insertHighlight(highlight);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }





    /*
    Called when a highlight is clicked; opens the quick menu to delete or edit the highlight
     */
    @android.webkit.JavascriptInterface
    public void openQuickActionForDelete(String hash, final String className, final float x, final float y){//The hash of the clicked highlight, class name of the clicked element, X and Y coordinates to center the quick menu
        // Looks up the clicked highlight on the bridge thread; the menu opens only if it exists,
        // with the class name as id and zero width and height.
        final Highlight highlight = HighLightTable.getHighlight(mEpubFileName, pageHref, hash);
        if(highlight != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivityCallback.showTextSelectionMenu(highlight, className, (int) UiUtil.convertDpToPixel(x, getActivity()), (int) UiUtil.convertDpToPixel(y, getActivity()),0,0);
                }
            });
    }

    /**
     * This method is for setting the selected text as sharable
     *
     * @param text the selected text
     */
    @android.webkit.JavascriptInterface
    public void setSelectedText(String text) {
        // Keeps the text locally for getSelectedText and forwards it to the activity on the
        // calling thread.
        mSelectedText = text;
        mActivityCallback.setSelectedText(text);
    }


    @android.webkit.JavascriptInterface
    public void onLinkClick(final String url) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (url.startsWith("#")){
                    popUpFootnote(url);
                }else if (url.startsWith("file://")) {
                    try {
                        final String decoded = URLDecoder.decode(url, "UTF-8");
                        if (decoded.startsWith(baseUrl)) {
                            int index = decoded.lastIndexOf("#");
                            if (index != -1) {
                                String footnoteId = decoded.substring(index);
                                popUpFootnote(footnoteId);
                            }
                            return;
                        }
                        String basePath = "file://" + pageHrefFolderPath + "/";
                        if (decoded.startsWith(basePath)) {
                            String href = decoded.substring(basePath.length());
                            String fragmentId = "";
                            int index = href.lastIndexOf("#");
                            if (index != -1) {
                                if (index < href.length() - 1)
                                    fragmentId = href.substring(index + 1).trim();
                                href = href.substring(0, index);
                            }
                            if (!href.isEmpty() && folioPagerListener != null) {
                                folioPagerListener.changePage(href, fragmentId);
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }


                } else {
                    mWebview.loadUrl("javascript: window.location.href = " + toJsString(url));

                }
            }
        });
    }

    private void popUpFootnote(final String footnoteId) {
        // A bare "#" is ignored. Otherwise the id after "#" is looked up in the page, and its
        // innerHTML is wrapped with the page's stylesheets in an rtl or default body, then passed
        // to Highlight.alert, which lands in alert() below.
        if (footnoteId.length() > 1){
            String id = footnoteId.substring(1);
            String dir = isRtl? "rtl" : "";
            String body = "javascript:Highlight.alert('<html><head>' + getStyleSheets() + '</head><body dir=\"" + dir + "\" style = \"padding : 5px ; font-size : 22px\"> <div>'  + document.getElementById(" + toJsString(id) + ").innerHTML +  '</div></body></html>');";
            mWebview.loadUrl(body);
        }

    }


    /**
     * Reached from the footnote script; it casts the activity to the callback interface and passes
     * the HTML along with this page's base URL.
     */
    @android.webkit.JavascriptInterface
    public void alert(final String message){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((FolioPageFragmentCallback)getActivity()).showAlert(message, baseUrl);
            }
        });
    }
    /**
     * Coordinates arrive in dp and are converted to pixels. In vertical mode the target is moved
     * up 100 dp and clamped at 0, so y=40 scrolls to 0 and y=350 to 250 dp.
     */
    @android.webkit.JavascriptInterface
    public void scrollTo(final int x, final int y){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebview != null) {
                    if(isHorizontal)
                        mWebview.scrollToByPager((int) UiUtil.convertDpToPixel(x, getActivity()), (int) UiUtil.convertDpToPixel(y, getActivity()));
                    else {
                        mWebview.scrollTo((int) UiUtil.convertDpToPixel(x, getActivity()), (int) UiUtil.convertDpToPixel(Math.max(0, y- 100), getActivity()));
                        mWebview.afterFirstScroll();
                    }
                }
            }
        });
    }
    /**
     * The bookmark covers from the current scroll percentage to that plus one page's share; for
     * example, 0.25 plus 0.05 gives 0.30. The inserted row id is cast to int, and
     * calculateBookmark then refreshes the web view.
     */
    public void AddBookMark(int pagePos,String pageNum) {
        float startPercentage = mWebview.getCurrentScrollPositionPercentage();
        float endPercentage = startPercentage + mWebview.getPagePercentage();
        Favorite fav = new Favorite(0,mEpubFileName, pageHref, pagePos,getCurrentPageContent(),pageNum,startPercentage,endPercentage);
        fav.setFavId((int) FavoriteTable.insertFavorite(fav));
        calculateBookmark();
    }

    public void deleteBookMark(int favId) {
        FavoriteTable.deleteFavorite(favId);
        calculateBookmark();
    }
    /**
     * Queries the favorites table on the calling thread and assumes the web view exists.
     */
    public void calculateBookmark(){
        favoriteList = FavoriteTable.getPageFavorites(mEpubFileName, pageHref);
        mWebview.setFavorites(favoriteList);
        mWebview.calculateBookmark();
    }

    /////////////////////  Masha

    public static String getFromAssets(Context context, String assetPath) {
        // Reads a UTF-8 asset line by line, adding "\n" after every line, so a file without a
        // final newline gains one. An IOException is printed and whatever was read so far is
        // returned, which may be empty.
        InputStream stream;
        final StringBuilder builder = new StringBuilder();
        BufferedReader in = null;
        try {
            stream = context.getAssets().open(assetPath);
            in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

            String line;
            while ((line = in.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return builder.toString();
    }

    /**
     * Loads the init script once on first call and returns the cached text afterwards, using the
     * given context only for that first read.
     */
    private static String getMashaFile(Context context) {
        if (mashInit == null)
            mashInit = getFromAssets(context, "masha/src/js/masha_init.js");

        return mashInit;
    }


}
