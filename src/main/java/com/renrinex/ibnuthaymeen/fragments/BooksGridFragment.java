/*
 * Shows the book cards of one category, optionally narrowed by filter text, in a right-to-left
 * grid. Category and filter come from the arguments in onActivityCreated or from reloadBookCards,
 * which also writes them back into the arguments. Either path runs BookCard.filter on a background
 * thread and then showGrid on the main thread. showGrid rebuilds the layout manager and adapter
 * each time, with a column count taken from screen width over thumbnail width, and it runs again
 * on configuration changes. Tapping a card whose included flag is 1 hides the keyboard and opens a
 * BookCardDialogFragment through the FragmentContainer host.
 */
package com.renrinex.ibnuthaymeen.fragments;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.data.BookCard;
import com.renrinex.ibnuthaymeen.data.Category;
import com.renrinex.ibnuthaymeen.interfaces.FragmentContainer;
import com.renrinex.ibnuthaymeen.interfaces.OnItemClickListener;
import com.renrinex.ibnuthaymeen.utilities.BookCardAdapter;
import com.renrinex.ibnuthaymeen.utilities.RtlGridLayoutManager;
import com.renrinex.ibnuthaymeen.utilities.UiUtilities;
import com.gallelio.util.UiUtil;

import java.util.List;

/**
 * Use the {@link BooksGridFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BooksGridFragment extends Fragment {
    private static final String CATEGORY_KEY = "category";
    private static final String FILTER_TEXT = "filter_text";

    private View rootView;

    private RecyclerView recyclerView;
    private BookCardAdapter bookCardAdapter;
    private List<BookCard> bookCards;

    /**
     * Must be set before loadBookCards runs, since both the background query and showGrid read it.
     */
    Category category;
    private String filterText;

    public static BooksGridFragment newInstance(Category category, String filterText) {
        BooksGridFragment fragment = new BooksGridFragment();
        Bundle args = new Bundle();
        args.putSerializable(CATEGORY_KEY, category);
        args.putString(FILTER_TEXT, filterText);
        fragment.setArguments(args);
        return fragment;
    }

    public BooksGridFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_books_grid, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.grid_recyclerview);
        // 5 dp turned into pixels for the current screen; at a density of 2.0 this gives 10 pixels
        // of spacing.
        final int pixel = (int) UiUtil.convertDpToPixel(5, getActivity());
        RecyclerView.ItemDecoration itemDecoration = new SpacesItemDecoration(pixel);
        recyclerView.addItemDecoration(itemDecoration);

        if(getArguments() != null) {
            category = (Category) getArguments().getSerializable(CATEGORY_KEY);
            filterText = getArguments().getString(FILTER_TEXT, null);
        }

        // The empty-state layout stays hidden until the first result arrives; showGrid then
        // decides whether it shows.
        rootView.findViewById(R.id.empty_grid_layout).setVisibility(View.GONE);
        loadBookCards();
    }

    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            // Each item gets the gap on its left, right and bottom sides.
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;

            // Add top margin only for the first item to avoid double space between items
            if (parent.getChildLayoutPosition(view) == 0) {
                outRect.top = space;
            } else {
                outRect.top = 0;
            }
        }
    }

    public void reloadBookCards(Category category, String filterText) {
        this.category = category;
        this.filterText = filterText;
        loadBookCards();
        // Writing the new values back into the arguments means a recreated fragment reloads the
        // latest category and filter, not the first ones.
        if(getArguments() != null) {
            getArguments().putSerializable(CATEGORY_KEY, category);
            getArguments().putString(FILTER_TEXT, filterText);
        }
    }

    private void loadBookCards() {
        new AsyncTask<Void, Void, List<BookCard>>() {
            @Override
            protected List<BookCard> doInBackground(Void... voids) {
                // A category id of -1 or lower passes null instead of an id; for example id 7
                // passes "7" and id -1 passes null.
                return BookCard.filter(getActivity(), category.getId() > -1 ? String.valueOf(category.getId()) : null, filterText);
            }

            @Override
            protected void onPostExecute(List<BookCard> cards) {
                // Set on the main thread, together with the adapter that shows it.
                bookCards = cards;
                showGrid();
            }
        }.execute();
    }

    private void showGrid() {
        // onConfigurationChanged can call this before the first load finishes; with no cards yet
        // there is nothing to draw.
        if(bookCards == null)
            return;
        int spanCount = getSpanCount();
        recyclerView.setLayoutManager(new RtlGridLayoutManager(getContext(), spanCount));
        bookCardAdapter = new BookCardAdapter(getActivity(), bookCards, R.layout.bookcard_item_view);
        bookCardAdapter.setOnItemClickListenr(new OnItemClickListener() {
            @Override
            public void onItemClick(final int pos) {
                // The card is taken at the tap, from the list this adapter shows.
                final BookCard bookCard = bookCards.get(pos);
                if(bookCard.getIncluded() == 1){
                    UiUtilities.hideKeyBoard(recyclerView);
                    // A zero delay still queues the fragment change behind the current event,
                    // after the keyboard has been asked to hide.
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((FragmentContainer)getActivity()).addFragment(BookCardDialogFragment.newInstance(bookCard),true);
                        }
                    },0);
                }
            }
        });
        recyclerView.setAdapter(bookCardAdapter);
        // The empty-state text quotes the category title, so an empty category shows its own name.
        rootView.findViewById(R.id.empty_grid_layout).setVisibility(bookCards.isEmpty() ? View.VISIBLE : View.GONE);
        ((TextView)rootView.findViewById(R.id.empty_category_name)).setText("\"" + category.getTitle() + "\"");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding the grid recomputes the column count for the new screen width.
        showGrid();
    }

    private int getSpanCount() {
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int bookCartWidth = (int) getResources().getDimension(R.dimen.book_thumb_width);

        // Integer division drops the remainder: a 1080-pixel screen with 300-pixel thumbnails
        // gives 3 columns.
        return screenWidth / bookCartWidth;
    }
}
