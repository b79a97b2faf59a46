/*
 * Shows an e-book as a pager of page fragments. `newInstance` stores the book, paths, language,
 * direction, start href and saved state as arguments, and `onCreate` reads them back. Once the
 * activity exists, `loadPager` builds the list of spine hrefs (reversed for right-to-left
 * horizontal books), attaches an adapter and jumps to the start page through `goToPage`. A
 * page-change listener keeps `currentPosition`, `spineHref` and the argument bundle in step and
 * reports logical page numbers to the host activity, which must implement
 * `FolioPageFragment.FolioPageFragmentCallback`. Highlight, bookmark and scroll calls go to the
 * page fragment on screen, the position is saved on pause, and a static Otto bus delivers
 * direction changes that rebuild the pager.
 */
package com.gallelio.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.gallelio.R;
import com.gallelio.adapter.FolioPageFragmentAdapter;
import com.gallelio.model.FolioBook;
import com.gallelio.util.AppUtil;
import com.gallelio.view.CustomDirectionalViewpager;
import com.gallelio.view.DirectionalViewpager;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;

/**
 * Implements `FolioPagerListener` so the page fragments can ask this pager to jump to an href,
 * report page breaks and query the visible index.
 */
public class FolioBookFragment extends Fragment implements FolioPageFragment.FolioPagerListener {

    private AppUtil.BookState bookState;
    private DirectionalViewpager.OnPageChangeListener onPageChangeListener;

    private static final String FOLIO_BOOK = "folio_book";
    private static final String EPUB_FILE_NAME = "epub_file_name";
    private static final String BASE_URL = "base_url";
    private static final String BOOK_LANGUAGE = "book_language";
    private static final String PAGE_HREF_FOLDER_PATH = "page_href_folder_path";
    private static final String PAGER_DIRECTION = "pager_direction";
    private static final String BOOK_STATE = "book_state";
    private static final String SPINE_HREF = "spine_href";
    private static final String SPINE_REFERENCES = "spine_references";
    /**
     * Index in pager order, which is mirrored for right-to-left horizontal books;
     * `getCurrentPositionLtr` converts it to reading order.
     */
    private int currentPosition;
    private CustomDirectionalViewpager mFolioPageViewPager;
    private FolioPageFragmentAdapter mFolioPageFragmentAdapter;
    /**
     * One href per spine reference, in the order the pager shows them.
     */
    List<String> pagerHref;
    List<TOCReference> pageList;
    /**
     * Either a 1-based spine number as text or, for books with a page list, the page title last
     * reported by `pageBreak`.
     */
    String currentPageNum = "";
    /**
     * Static, so every instance shares one bus; it is created lazily by the first `onCreate` that
     * has arguments.
     */
    public static Bus bus;
    FolioBook folioBook;
    View rootView;

    private String pageHrefFolderPath;
    private String epubFileName;
    private String baseUrl;
    private String bookLanguage;
    private String pagerDirection;
    private String spineHref;

    /**
     * Values go into the argument bundle so that `onCreate` can read them again when the system
     * recreates the fragment.
     */
    public static FolioBookFragment newInstance(FolioBook folioBook, List<SpineReference> spineList, String epubFileName, String pageHrefFolderPath,
                                                String baseUrl, String bookLanguage, String pagerDirection, String spineHref, AppUtil.BookState bookState) {
        FolioBookFragment fragment = new FolioBookFragment();
        Bundle args = new Bundle();
        args.putSerializable(FOLIO_BOOK, folioBook);
        args.putSerializable(SPINE_REFERENCES, (Serializable) spineList);
        args.putString(EPUB_FILE_NAME, epubFileName);
        args.putString(PAGE_HREF_FOLDER_PATH, pageHrefFolderPath);
        args.putString(BASE_URL, baseUrl);
        args.putString(BOOK_LANGUAGE, bookLanguage);
        args.putString(PAGER_DIRECTION, pagerDirection);
        args.putString(SPINE_HREF, spineHref);
        args.putSerializable(BOOK_STATE, bookState);
        fragment.setArguments(args);
        return fragment;
    }

    public FolioBookFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            folioBook = (FolioBook) getArguments().getSerializable(FOLIO_BOOK);
            this.epubFileName = getArguments().getString(EPUB_FILE_NAME);
            this.pageHrefFolderPath = getArguments().getString(PAGE_HREF_FOLDER_PATH);
            this.baseUrl = getArguments().getString(BASE_URL);
            this.bookLanguage = getArguments().getString(BOOK_LANGUAGE);
            this.pagerDirection = getArguments().getString(PAGER_DIRECTION);
            this.bookState = (AppUtil.BookState) getArguments().getSerializable(BOOK_STATE);
            this.spineHref = getArguments().getString(SPINE_HREF);

            // `ThreadEnforcer.MAIN` makes Otto reject registration and posting from threads other
            // than the main thread.
            if (bus == null)
                bus = new Bus(ThreadEnforcer.MAIN);

            bus.register(this);

            onPageChangeListener = new DirectionalViewpager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                    currentPosition = position;
                    // `spineHref` comes from the pager index, so for reversed books it is still
                    // the href of the page actually shown.
                    spineHref = pagerHref.get(position);
                    //Update the Saved Href
                    getArguments().putString(SPINE_HREF, spineHref);
                    // Books with a page list take their page numbers from `pageBreak` instead of
                    // from the spine index.
                    if (!folioBook.isPageList()) {
                        // Converts to reading order before numbering. For example, with 10 hrefs
                        // in a right-to-left horizontal book, pager index 9 gives logical 0 and
                        // page "1".
                        int currentPosition = getCurrentPositionLtr();
                        currentPageNum = "" + (currentPosition + 1);
                        ((FolioPageFragment.FolioPageFragmentCallback) getActivity()).onPageSelected(currentPosition, spineHref, currentPageNum);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            };
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_folio_book, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // `loadPager` runs here because it needs `rootView` from `onCreateView` and casts the
        // activity to the callback interface.
        loadPager();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.bookState != null) {
            // Records the current href and scroll percentage in the argument bundle so a recreated
            // fragment reopens at the same spot.
            this.bookState.setSpineHref(getCurrentHref());
            this.bookState.setScrollPositionPercentage(getCurrentScrollPositionPercentage());
            getArguments().putSerializable(BOOK_STATE, this.bookState);
        }
        // Also persists the position under the epub file path; `goToPage` reads it back through
        // `getPreviousBookStatePosition` when no href is given.
        AppUtil.saveBookState(getActivity(), folioBook.getmEpubFilePath(), new AppUtil.BookState(getCurrentHref(), getCurrentScrollPositionPercentage()));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the adapter together with the view; `loadPager` creates a new one when the view
        // returns.
        mFolioPageViewPager.setAdapter(null);
        mFolioPageFragmentAdapter = null;
        mFolioPageViewPager = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bus.unregister(this);
    }

    private void loadPager() {
        // Any string other than the `HORIZONTAL` enum's text selects the vertical direction.
        DirectionalViewpager.Direction direction = pagerDirection.equals(DirectionalViewpager.Direction.HORIZONTAL.toString()) ? DirectionalViewpager.Direction.HORIZONTAL : DirectionalViewpager.Direction.VERTICAL;
        mFolioPageViewPager = rootView.findViewById(R.id.folioPageViewPager);
        mFolioPageViewPager.setDirection(direction);
        pagerHref = new ArrayList<>();
        List<SpineReference> spineReferences = folioBook.getmBook().getSpine().getSpineReferences();
        for (int i = 0; i < spineReferences.size(); i++) {
            pagerHref.add(spineReferences.get(i).getResource().getHref());
        }

        //reverse href, for rtl language
        if (folioBook.isRtl() && isHorizontal()) {
            // After reversing, the first spine item sits at the last index, so every index lookup
            // below has to mirror positions for this case.
            Collections.reverse(pagerHref);
        }

        if (folioBook.isPageList()) {
            pageList = folioBook.getmBook().getPageList().getTocReferences();
        }

        // The language flag is a substring test, so "ar" and "AR-eg" both yield true while "en"
        // yields false.
        mFolioPageFragmentAdapter = new FolioPageFragmentAdapter(getChildFragmentManager(), pagerHref, baseUrl, pageHrefFolderPath, epubFileName, bookLanguage.toLowerCase().contains("ar"), direction == DirectionalViewpager.Direction.HORIZONTAL);
        mFolioPageFragmentAdapter.setFolioPageListener(this);
        mFolioPageViewPager.setAdapter(mFolioPageFragmentAdapter);

        // The count sent to the activity is the number of page-list entries when the book has
        // them, otherwise the number of spine items.
        if (folioBook.isPageList()) {
            ((FolioPageFragment.FolioPageFragmentCallback) getActivity()).onPagerLoaded(pageList.size());
        } else {
            ((FolioPageFragment.FolioPageFragmentCallback) getActivity()).onPagerLoaded(pagerHref.size());
        }

        goToPage(spineHref, bookState);
        // Removing before adding keeps repeated `loadPager` calls, such as after a direction
        // change, from registering the listener twice.
        mFolioPageViewPager.removeOnPageChangeListener(onPageChangeListener);
        mFolioPageViewPager.addOnPageChangeListener(onPageChangeListener);

        // Lets the custom pager reach the page fragment on screen, for example while it handles
        // scrolling.
        mFolioPageViewPager.setListener(new CustomDirectionalViewpager.ScrollListener() {
            @Override
            public FolioPageFragment getCurrentFragment() {
                return FolioBookFragment.this.getCurrentFragment();
            }
        });
    }

    private boolean isHorizontal() {
        DirectionalViewpager.Direction direction = pagerDirection.equals(DirectionalViewpager.Direction.HORIZONTAL.toString()) ? DirectionalViewpager.Direction.HORIZONTAL : DirectionalViewpager.Direction.VERTICAL;
        return direction == DirectionalViewpager.Direction.HORIZONTAL;
    }

    /**
     * Mirrors the index. With 5 hrefs, pager index 1 becomes logical 3.
     */
    public int getCurrentPositionLtr() {
        if (folioBook.isRtl() && isHorizontal()) {
            return (pagerHref.size() - 1) - currentPosition;
        } else {
            return currentPosition;
        }
    }

    private void setCurrentPosition(int position) {
        if (folioBook.isRtl() && isHorizontal()) {
            currentPosition = (pagerHref.size() - 1) - position;
        } else {
            currentPosition = position;
        }
        mFolioPageViewPager.setCurrentItem(currentPosition);
    }

    /**
     * Resolves the start page in order: the given href, then the state saved for this epub path,
     * then the first page.
     */
    public void goToPage(String spineHref, AppUtil.BookState bookState) {
        this.spineHref = spineHref;
        this.bookState = bookState;
        if (this.spineHref == null) {
            this.bookState = AppUtil.getPreviousBookStatePosition(getActivity(), folioBook.getmEpubFilePath());
            if (this.bookState != null) {
                this.spineHref = this.bookState.getSpineHref();
            }
        }
        if (this.spineHref != null) {
            // Needs an exact string match against a pager href; returns -1 otherwise.
            currentPosition = getPositionOfSpineHref(this.spineHref);
            // An href not found in the pager falls back to the first page.
            currentPosition = currentPosition < 0 ? getPositionOfFirstPage() : currentPosition;
        } else {
            // The first page is index 0, or the last index when the list is reversed. Its href is
            // stored so that `spineHref` is never null afterwards.
            currentPosition = getPositionOfFirstPage();
            this.spineHref = pagerHref.get(currentPosition);
        }

        // Ensures `bookState` is non-null from here on, which `setCurrentSeek` and `changePage`
        // rely on.
        if (this.bookState == null) {
            this.bookState = new AppUtil.BookState(this.spineHref);
        }

        mFolioPageFragmentAdapter.setBookState(this.bookState);

        mFolioPageViewPager.setCurrentItem(currentPosition);
        // Calling the listener directly updates `spineHref`, the saved argument and the activity
        // whether or not the pager fires the event itself.
        onPageChangeListener.onPageSelected(currentPosition);
        mFolioPageFragmentAdapter.notifyDataSetChanged();
    }

    /**
     * When the book has a page list, `position` is a page-list index; otherwise it is a logical
     * spine index that must be mirrored for reversed books.
     */
    public void setCurrentSeek(int position) {
        if (folioBook.isPageList()) {
            String href = pageList.get(position).getResource().getHref();
            String fragmentId = pageList.get(position).getFragmentId();
            int pagerPosition = getPositionOfSpineHref(href);
            // A page-list entry whose href is not in the pager is ignored.
            if (pagerPosition >= 0) {
                currentPosition = pagerPosition;
                // The anchor id is stored in `bookState` before the adapter refresh so the target
                // page can use it.
                bookState.setSpineHref(href);
                bookState.setFragmentID(fragmentId);
                mFolioPageViewPager.setCurrentItem(currentPosition);
                mFolioPageFragmentAdapter.notifyDataSetChanged();
            }
        } else {
            if (folioBook.isRtl() && isHorizontal()) {
                // Example: with 8 hrefs in a reversed book, logical 0 maps to pager index 7.
                currentPosition = (pagerHref.size() - 1) - position;
            } else {
                currentPosition = position;
            }
            mFolioPageViewPager.setCurrentItem(currentPosition);
        }
    }

    public String getCurrentHref() {
        // Reads the pager's own current item rather than `currentPosition`, so the result follows
        // the page actually displayed.
        return pagerHref.get(mFolioPageViewPager.getCurrentItem());
    }

    public float getCurrentScrollPositionPercentage() {
        return getCurrentFragment().getCurrentScrollPositionPercentage();
    }

    /**
     * Linear search that returns the first matching index.
     */
    private int getPositionOfSpineHref(String spineHref) {
        for (int i = 0; i < pagerHref.size(); i++) {
            if (spineHref.equals(pagerHref.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public String getCurrentPageContent(){
        return getCurrentFragment().getCurrentPageContent();
    }

    private FolioPageFragment getCurrentFragment() {
        // Looks up the adapter's map of loaded fragments by pager index.
        return (FolioPageFragment) mFolioPageFragmentAdapter.getLoadedFragments().get(mFolioPageViewPager.getCurrentItem());
    }

    private int getPositionOfFirstPage() {
        if (folioBook.isRtl() && isHorizontal()) {
            return pagerHref.size() - 1;
        } else {
            return 0;
        }
    }

    public void reload() {
        if (this.bookState != null) {
            // The scroll percentage is read only once the page has loaded, but the href is always
            // refreshed.
            if (getCurrentFragment().isPageLoaded()) {
                this.bookState.setScrollPositionPercentage(getCurrentScrollPositionPercentage());
            }
            this.bookState.setSpineHref(getCurrentHref());
        }
        mFolioPageFragmentAdapter.notifyDataSetChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Posting `reload` to the pager with a 100 ms delay runs it after this callback returns
        // instead of inside it.
        mFolioPageViewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                reload();
            }
        }, 100);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void highlight(String style, String note, String oldhash, String highlightHash) {
        // Passes the current page label and the reading-order position along with the highlight
        // data.
        getCurrentFragment().highlight(style, note, oldhash, highlightHash, currentPageNum, getCurrentPositionLtr());
    }

    public void highlightRemove(String id) {
        getCurrentFragment().highlightRemove(id);
    }

    public void highlightRemoveWithHash(String href, String hash) {
        // Checks every loaded page whose href matches, not only the one on screen, and skips null
        // entries.
        HashMap<Integer, Fragment> loadedFragments = mFolioPageFragmentAdapter.getLoadedFragments();
        if (loadedFragments != null) {
            for (Map.Entry<Integer, Fragment> entry : loadedFragments.entrySet()) {
                if (entry.getValue() != null && href.equals(((FolioPageFragment) entry.getValue()).getPageHref())) {
                    ((FolioPageFragment) entry.getValue()).highlightRemoveWithHash(hash);
                }
            }
        }
    }

    public void AddBookMark() {
        // The bookmark records the reading-order position and current page label.
        getCurrentFragment().AddBookMark(getCurrentPositionLtr(), currentPageNum);
    }

    public void deleteBookMark(int position) {
        getCurrentFragment().deleteBookMark(position);
    }

    public void calculateBookmark() {
        getCurrentFragment().calculateBookmark();
    }

    @Override
    public void changePage(String href, String fragmentId) {
        // Called by page fragments; an href not found in the pager is ignored.
        int pagerPosition = getPositionOfSpineHref(href);
        if (pagerPosition >= 0) {
            bookState.setSpineHref(href);
            bookState.setFragmentID(fragmentId);
            mFolioPageViewPager.setCurrentItem(pagerPosition);
            mFolioPageFragmentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void pageBreak(String currentPageHref, String fragmentId) {
        // Only breaks reported by the visible fragment for the href currently shown count. The
        // first page-list entry with the same fragment id supplies the index and title reported to
        // the activity.
        if (folioBook.isPageList() && isVisible() && currentPageHref.equals(getCurrentHref())) {
            for (int i = 0; i < pageList.size(); i++) {
                if (pageList.get(i).getFragmentId().equals(fragmentId)) {
                    ((FolioPageFragment.FolioPageFragmentCallback) getActivity()).onPageSelected(i, currentPageHref, pageList.get(i).getTitle());
                    this.currentPageNum = pageList.get(i).getTitle();
                    break;
                }
            }
        }
    }

    @Override
    public int getVisiblePosition() {
        // Returns the raw pager index, which is not mirrored into reading order.
        return mFolioPageViewPager.getCurrentItem();
    }

    /**
     * Otto calls this for any `String` posted on the shared bus while this fragment is registered.
     */
    @Subscribe
    public void changeOrientation(String pagerDirection) {
        if (getArguments() != null) {
            this.pagerDirection = pagerDirection;
            getArguments().putString(PAGER_DIRECTION, pagerDirection);
            // only rebuild the pager while the fragment is visible
            if (isVisible()) {
                // Captures the position before the rebuild; `loadPager` then passes it to
                // `goToPage`, which reopens the same href under the new direction and reversal.
                if (this.bookState != null) {
                    this.bookState.setScrollPositionPercentage(getCurrentScrollPositionPercentage());
                    this.bookState.setSpineHref(getCurrentHref());
                }
                loadPager();
            }
        }
    }

}
