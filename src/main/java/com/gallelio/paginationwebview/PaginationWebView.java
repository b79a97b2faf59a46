package com.gallelio.paginationwebview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gallelio.fragments.FolioPageFragment;
import com.gallelio.model.Favorite;

import java.util.List;

/**
 * The WebView a book page lives in. In horizontal mode the page's script (assets/pagination.js) lays the chapter
 * out in screen-wide columns; this view turns a sideways swipe into the next or previous column and lets the
 * pager take the swipe at the chapter's first or last one. The script reports through the PaginationBridge
 * interface the page count, the page shown, the page break in view and single taps (which show or hide the
 * reader's bars).
 */
public class PaginationWebView extends WebView {
    public boolean isPageLoaded;
    private boolean isHorizontal, isRtl, isPaginated;
    private int pageCount = 1, currentPage;
    private float downX;
    private PaginationWebViewListener listener;
    private List<Favorite> favorites;
    private final Runnable positionChanged = new Runnable() {
        @Override
        public void run() {
            calculatePageBreak();
            calculateBookmark();
        }
    };

    public PaginationWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        addJavascriptInterface(new Bridge(), "PaginationBridge");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loadUrl("javascript:Pagination.setup(" + isHorizontal + "," + isRtl + ")");
                if (listener != null) listener.onPageLoaded();
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                result.confirm();
                return true;
            }
        });
    }

    public void setDirectionAndLanguage(boolean isHorizontal, boolean isRtl) {
        this.isHorizontal = isHorizontal;
        this.isRtl = isRtl;
    }

    public void setListener(PaginationWebViewListener listener) {
        this.listener = listener;
    }

    public void setFavorites(List<Favorite> favorites) {
        this.favorites = favorites;
    }

    /**
     * "after_visible": a page after the one shown opens at its start; "before_visible": at its end.
     */
    public void setPositionToVisible(String position) {
        if ("before_visible".equals(position)) {
            if (isHorizontal) goToPage(pageCount - 1);
            else scrollTo(0, Math.max(0, computeVerticalScrollRange() - getHeight()));
        } else {
            goToFirstPage();
        }
    }

    public void setInitialScrollPercentage(float percentage) {
        if (percentage < 0) return;
        if (isHorizontal) goToPage((int) Math.floor(percentage * pageCount + 0.001f));
        else scrollTo(0, Math.round(percentage * computeVerticalScrollRange()));
    }

    public void goToFirstPage() {
        if (isHorizontal) goToPage(0);
        else scrollTo(0, 0);
    }

    private void goToPage(int page) {
        currentPage = Math.max(0, Math.min(page, pageCount - 1));
        loadUrl("javascript:Pagination.goToPage(" + currentPage + ")");
    }

    /**
     * Lays the page out again, then marks it loaded, works out its page break and bookmark and runs onDone.
     */
    public void refresh(final Runnable onDone) {
        if (isHorizontal) loadUrl("javascript:Pagination.refresh()");
        post(new Runnable() {
            @Override
            public void run() {
                isPageLoaded = true;
                positionChanged.run();
                onDone.run();
            }
        });
    }

    public float getCurrentScrollPositionPercentage() {
        if (isHorizontal) return currentPage / (float) pageCount;
        int range = computeVerticalScrollRange();
        return range > 0 ? getScrollY() / (float) range : 0;
    }

    /** The share of the chapter that one screen shows. */
    public float getPagePercentage() {
        if (isHorizontal) return 1f / pageCount;
        int range = computeVerticalScrollRange();
        return range > 0 ? Math.min(1f, getHeight() / (float) range) : 1f;
    }

    /** Horizontal mode: shows the column holding document position x (px). */
    public void scrollToByPager(int x, int y) {
        int page = (int) Math.floor(x / (float) getWidth());
        goToPage(isRtl ? -page : page);
    }

    public void afterFirstScroll() {
        if (listener != null) listener.afterFirstScroll();
        positionChanged.run();
    }

    /** Tells the listener the bookmark whose range holds the position shown, or null. */
    public void calculateBookmark() {
        Favorite found = null;
        float position = getCurrentScrollPositionPercentage();
        if (favorites != null)
            for (Favorite favorite : favorites) {
                if (position >= favorite.getStartPercentage() - 0.0001f && position < favorite.getEndPercentage() - 0.0001f) {
                    found = favorite;
                    break;
                }
            }
        if (listener != null) listener.onBookmarkChange(found);
    }

    public void calculatePageBreak() {
        loadUrl("javascript:Pagination.reportPageBreak()");
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (!isHorizontal) return super.canScrollHorizontally(direction);
        // scrolling to the right shows the next page, or the previous one in a right-to-left book
        boolean forward = (direction > 0) != isRtl;
        return forward ? currentPage < pageCount - 1 : currentPage > 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isHorizontal && event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (isHorizontal && event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            if (Math.abs(dx) > 2 * ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                // a swipe to the left turns forward, or back in a right-to-left book
                goToPage(currentPage + ((dx < 0) != isRtl ? 1 : -1));
                event.setAction(MotionEvent.ACTION_CANCEL);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (!isHorizontal && isPageLoaded) {
            removeCallbacks(positionChanged);
            postDelayed(positionChanged, 300);
        }
    }

    public static float convertPixelToDp(int px, Context context) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /** Called by assets/pagination.js, on the page's script thread. */
    private class Bridge {
        @JavascriptInterface
        public void onPaginationReady(final int count) {
            post(new Runnable() {
                @Override
                public void run() {
                    pageCount = Math.max(1, count);
                    if (isHorizontal && !isPaginated && listener != null) {
                        isPaginated = true;
                        listener.onPaginationLoaded();
                    }
                }
            });
        }

        @JavascriptInterface
        public void onPageChanged(final int page, final int count) {
            post(new Runnable() {
                @Override
                public void run() {
                    currentPage = page;
                    pageCount = Math.max(1, count);
                    if (isPageLoaded) calculateBookmark();
                }
            });
        }

        @JavascriptInterface
        public void onPageBreak(final String id) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onPageBreak(id);
                }
            });
        }

        @JavascriptInterface
        public void onTap() {
            post(new Runnable() {
                @Override
                public void run() {
                    if (getContext() instanceof FolioPageFragment.FolioPageFragmentCallback)
                        ((FolioPageFragment.FolioPageFragmentCallback) getContext()).hideOrShowToolBar();
                }
            });
        }
    }

    public interface PaginationWebViewListener {
        void onPageLoaded();

        void onPaginationLoaded();

        void onPageBreak(String fragmentId);

        void onBookmarkChange(Favorite favorite);

        void afterFirstScroll();
    }
}
