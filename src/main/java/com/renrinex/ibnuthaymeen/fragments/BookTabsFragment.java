/*
 * Shows a four-tab pager for the open book: highlights, notes, bookmarks and the table of
 * contents, with counts in the first three tab titles. The book's file name and flattened contents
 * come from the host BookPageListener in onCreate. onActivityCreated binds the views and calls
 * initSizes, which counts highlights, notes and bookmarks on a background thread and then builds
 * the pager adapter on the main thread; reload repeats this count and rebuild. While resumed, the
 * fragment is registered on the shared static Otto bus, and each DeleteMessage updates one tab's
 * count without rebuilding the pager.
 */
package com.renrinex.ibnuthaymeen.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.activities.BookActivity;
import com.renrinex.ibnuthaymeen.data.Book;
import com.renrinex.ibnuthaymeen.interfaces.BookPageListener;
import com.gallelio.model.FolioBook;
import com.gallelio.model.Highlight;
import com.gallelio.sqlite.FavoriteTable;
import com.gallelio.sqlite.HighLightTable;
import com.google.android.material.tabs.TabLayout;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.List;

public class BookTabsFragment extends Fragment {

    /**
     * One static bus is shared by every instance and by whoever posts DeleteMessage. Instances are
     * registered only between onResume and onPause, so messages posted while an instance is paused
     * do not reach it.
     */
    public static Bus bus = new Bus();

    private String bookId;

    List<FolioBook.FolioTocReference> tocReferences;

    ViewPager viewPager;
    TabLayout tabs;
    boolean isTablet;


    int bookmark_size;
    int highlight_size;
    int note_size;


    /**
     * Index of the tab to select after each rebuild. It starts at 3, the contents tab, and follows
     * the user's selection, so reload reopens the same tab.
     */
    private int currentSelectedTap = 3;

    View rootView;

    public BookTabsFragment() {
        // Required empty public constructor
    }

    public static BookTabsFragment newInstance() {
        Bundle args = new Bundle();
        BookTabsFragment fragment = new BookTabsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTablet = getResources().getBoolean(R.bool.isTablet);

        // The EPUB file name serves as the book id for the highlight and favorite tables and for
        // Book.getBookWithID.
        bookId = ((BookPageListener) getActivity()).getBook().getmEpubFileName();
        tocReferences = ((BookPageListener) getActivity()).getBook().
                getFlattenTocReferences();

    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            bus.unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void initSizes() {

        new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                // The counters are reset before counting, so a reload does not add to the previous
                // totals. getPageTitle reads them on the main thread only after this background
                // step finishes.
                bookmark_size = 0;
                highlight_size = 0;
                note_size = 0;

                List<Highlight> highlights = HighLightTable.getBookHighlights(bookId);
                for (int i = 0; i < highlights.size(); i++) {
                    // A highlight with a non-empty note counts as a note, and any other highlight
                    // counts as a plain highlight. For example, 5 highlights of which 2 have notes
                    // give highlight_size 3 and note_size 2.
                    if (highlights.get(i).getNote() != null && !highlights.get(i).getNote().isEmpty()) {
                        note_size += 1;
                    } else {
                        highlight_size += 1;
                    }
                }

                bookmark_size = FavoriteTable.getBookFavorites(bookId).size();


                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // The task can finish after the fragment has been detached. In that case nothing
                // is built, because the child fragment manager and the activity would not be
                // usable.
                if (!isAdded()) {
                    return;
                }

                // Create the adapter that will return a fragment for each tab.
                SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
                // Set up the ViewPager with the sections adapter.
                viewPager.clearOnPageChangeListeners();
                // Old page-change listeners are cleared on the line above, so a reload does not
                // stack another selection listener on top of the one added below.
                tabs.setupWithViewPager(viewPager);
                viewPager.setAdapter(mSectionsPagerAdapter);
                // With four pages, a limit of 3 on each side keeps every page alive, so switching
                // tabs does not recreate them.
                viewPager.setOffscreenPageLimit(3);
                viewPager.setCurrentItem(currentSelectedTap);

                // The app font is applied after the tabs have been created from the page titles.
                changeTabsFont(getActivity());

                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // The last selected page is stored so that the next rebuild reopens it.
                        currentSelectedTap = position;

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            }
        }.execute();


    }

    public void reload() {
        initSizes();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.book_tabs_fragment, container, false);
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (isTablet) {
            rootView.findViewById(R.id.book_tabs_toolbar).setVisibility(View.GONE);
        }

        viewPager = (ViewPager) rootView.findViewById(R.id.container);
        tabs = rootView.findViewById(R.id.tabs);


        TextView txt_book_name = rootView.findViewById(R.id.txt_book_name);
        txt_book_name.setText(Book.getBookWithID(getActivity(), bookId).getBookName());

        rootView.findViewById(R.id.btn_close_tabs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BookActivity) getActivity()).goBack();
            }
        });

        initSizes();
    }

    //start -- change tabs font
    private void changeTabsFont(Context context) {

        // This walks TabLayout's view tree: its first child holds one ViewGroup per tab, and any
        // TextView inside a tab gets the app font.
        ViewGroup vg = (ViewGroup) tabs.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(ResourcesCompat.getFont(getActivity(), R.font.app_font));
                }
            }
        }
    }

    // end -- change tabs font


    @Subscribe
    public void getMessage(DeleteMessage deleteMessage) {
        // The sender picks the tab in the adapter's order: bookmark goes to tab 2, highlight to
        // tab 0 and note to tab 1. size is the new count, so a note message with size 4 sets the
        // notes title followed by "(4)".
        switch (deleteMessage.sender) {
            case DeleteMessage.SENDER_BOOKMARK:
                tabs.getTabAt(2).setText(getActivity().getResources().getString(R.string.bookmark) + "(" + deleteMessage.size + ")");
                break;
            case DeleteMessage.SENDER_HIGHLIGHT:
                tabs.getTabAt(0).setText(getActivity().getResources().getString(R.string.highlight) + "(" + deleteMessage.size + ")");
                break;
            case DeleteMessage.SENDER_NOTE:
                tabs.getTabAt(1).setText(getActivity().getResources().getString(R.string.notes) + "(" + deleteMessage.size + ")");
                break;

        }
        // The font is reapplied after every message, including one whose sender matches no case.
        changeTabsFont(getActivity());

    }

    //message
    public static class DeleteMessage {
        public static final String SENDER_BOOKMARK = "bookmark";
        public static final String SENDER_HIGHLIGHT = "highlight";
        public static final String SENDER_NOTE = "note";

        /**
         * size is the new item count and sender is one of the three constants above; this fragment
         * does not read pageHref or id.
         */
        public int size;
        public String sender;
        public String pageHref;
        public String id;

        /**
         * The constructor is package-private, so only code in this package can create messages.
         */
        DeleteMessage(int size, String sender, String pageHref, String id) {
            this.size = size;
            this.sender = sender;
            this.pageHref = pageHref;
            this.id = id;
        }
    }


    /**
     * Page positions are fixed: 0 is highlights, 1 is notes, 2 is bookmarks and 3 is the contents.
     * getItem, getPageTitle and getMessage must all keep this order.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {


        public SectionsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            switch (position) {
                case 0: {
                    // The first two tabs both use HighlightFragment and differ only in the type
                    // constant.
                    return HighlightFragment.newInstance(HighlightFragment.HIGHLIGHT_TYPE, bookId);
                }
                case 1: {
                    return HighlightFragment.newInstance(HighlightFragment.NOTE_TYPE, bookId);
                }
                case 2: {
                    return BookmarksFragment.newInstance(bookId);
                }
                case 3: {
                    return BookFehrsFragment.newInstance(tocReferences);
                }
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // The count is fixed at 4, so the default branches in getItem and getPageTitle are
            // never reached through the pager.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0: {
                    // The titles read the counters from initSizes. The adapter is created only
                    // after counting finishes, so the titles show the current numbers.
                    return getActivity().getResources().getString(R.string.highlight) + "(" + highlight_size + ")";

                }
                case 1: {
                    return getActivity().getResources().getString(R.string.notes) + "(" + note_size + ")";
                }
                case 2: {
                    return getActivity().getResources().getString(R.string.bookmark) + "(" + bookmark_size + ")";
                }
                case 3: {
                    return getActivity().getResources().getString(R.string.fehrs_book);
                }
                default:
                    return null;
            }
        }

    }
}
