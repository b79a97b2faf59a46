/*
 * Shows saved bookmarks (Favorite records) in a list and reloads them off the main thread each
 * time the fragment resumes. loadData picks the source by host. A BookPageListener host gets only
 * the bookmarks of the book named in the arguments. Any other host gets every bookmark plus a map
 * from book id to Book, so each row can show its book title. drawList then builds a new adapter
 * over the bookmarks field. A row tap jumps inside the open book or opens the book screen, and a
 * row's delete button removes the record from FavoriteTable and from the in-memory list.
 */
package com.renrinex.ibnuthaymeen.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.activities.BookActivity;
import com.renrinex.ibnuthaymeen.customviews.BookmarskLstITem;
import com.renrinex.ibnuthaymeen.data.Book;
import com.renrinex.ibnuthaymeen.interfaces.BookPageListener;
import com.renrinex.ibnuthaymeen.interfaces.BookmarkItemListener;
import com.renrinex.ibnuthaymeen.interfaces.FragmentContainer;
import com.renrinex.ibnuthaymeen.interfaces.ListAdapterListener;
import com.renrinex.ibnuthaymeen.utilities.CustomListAdapter;
import com.gallelio.model.Favorite;
import com.gallelio.sqlite.FavoriteTable;
import com.gallelio.util.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BookmarksFragment extends Fragment {
    View rootView;
    ArrayList<Favorite> bookmarks = new ArrayList<Favorite>();
    CustomListAdapter adapter;
    /**
     * Filled only when the host is not a BookPageListener; otherwise it keeps its starting null,
     * and getView leaves each row's title null.
     */
    Map<String, Book> bookMap;
    ListView bookmarks_lst;
    /**
     * Holds only the row view that getView built most recently; each call overwrites it.
     */
    BookmarskLstITem bookmarksLstITem;
    String bookName;

    public static final String BOOK_NAME = "book_name";

    /**
     * The name stored here is read back in loadData, and only when the host implements
     * BookPageListener.
     */
    public static BookmarksFragment newInstance(String bookName){
        Bundle args = new Bundle();
        args.putString(BOOK_NAME, bookName);
        BookmarksFragment fragment = new BookmarksFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bookmarks_fragment, container, false);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title and icon state are set only for a FragmentContainer host; other hosts keep
        // their own bar.
        if(getActivity() instanceof FragmentContainer) {
            ((FragmentContainer) getActivity()).getBar().setTitle(getString(R.string.bookmark));
            ((FragmentContainer) getActivity()).getBar().setIconsVisibility(true, false, true, false, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume brings back bookmarks that were added or deleted while another
        // screen was showing.
        loadData();

    }

    private void loadData() {
        new AsyncTask<Object, Object, Object>() {
            // Filled in the background and handed to the fields in onPostExecute, so the list
            // shown keeps reading the old ones until it is redrawn.
            ArrayList<Favorite> loadedBookmarks = bookmarks;
            Map<String, Book> loadedBookMap = bookMap;

            @Override
            protected Object doInBackground(Object... params) {
                if(getActivity() instanceof BookPageListener){
                    // With no arguments, loadedBookmarks keeps the list already shown, so the list
                    // is simply redrawn.
                    if(getArguments() != null) {
                        bookName = getArguments().getString(BOOK_NAME);
                        loadedBookmarks = FavoriteTable.getBookFavorites(bookName);
                    }
                }else {
                    loadedBookmarks = FavoriteTable.getFavorites(getActivity());
                    loadedBookMap = new HashMap<String, Book>();
                    // Makes one Book lookup per bookmark; several bookmarks from the same book put
                    // the same key again, leaving one entry per book id.
                    for (int i = 0; i < loadedBookmarks.size(); i++) {
                        Book book = Book.getBookWithID(getActivity(), loadedBookmarks.get(i).getBookId());
                        loadedBookMap.put(loadedBookmarks.get(i).getBookId(), book);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // Both fields are replaced on the main thread, right before drawList reads them.
                bookmarks = loadedBookmarks;
                bookMap = loadedBookMap;
                drawList();
            }
        }.execute();
    }

    private void drawList() {
        // Each call builds a new adapter over the current list, so drawList can run again after
        // every reload.
        bookmarks_lst = (ListView) rootView.findViewById(R.id.bookmarks_lst);
        adapter = new CustomListAdapter(getActivity(), bookmarks, new ListAdapterListener() {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                String bookTitle = null;
                // A null map, as with a BookPageListener host, leaves the title null for every
                // row.
                if(bookMap != null)
                    bookTitle = bookMap.get(bookmarks.get(position).getBookId()).getBookName();
                bookmarksLstITem = new BookmarskLstITem(getActivity(), bookmarks.get(position).getPageNum()+"", bookmarks.get(position), bookTitle,
                        new BookmarkItemListener() {
                            @Override
                            public void onItemClicked(Object data) {

                            }

                            @Override
                            public void btnDeleteClicked(Object data) {
                                Favorite favorite = (Favorite) data;
                                FavoriteTable.deleteFavorite(favorite.getFavId());
                                // Removes the row by the position captured when it was built;
                                // notifyDataSetChanged then makes the list redraw the remaining
                                // rows.
                                bookmarks.remove(position);
                                adapter.notifyDataSetChanged();
                                updateNoItemsTextView();
                                if (getActivity() instanceof BookPageListener) {
                                    // Tells BookTabsFragment's bus how many bookmarks are left and
                                    // which page lost one; this is sent only inside the book
                                    // reader host.
                                    BookTabsFragment.bus.post(new BookTabsFragment.DeleteMessage(bookmarks.size(), BookTabsFragment.DeleteMessage.SENDER_BOOKMARK, favorite.getPageHref(),""));
                                }
                            }
                        });
                return bookmarksLstITem;
            }
        });

        bookmarks_lst.setAdapter(adapter);
        bookmarks_lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getActivity() instanceof BookPageListener) {
                    // The state carries the saved scroll percentage, so the reader opens the page
                    // at the bookmarked spot rather than at its top.
                    AppUtil.BookState bookState = new AppUtil.BookState(bookmarks.get(position).getPageHref());
                    bookState.setScrollPositionPercentage(bookmarks.get(position).getStartPercentage());
                    ((BookPageListener) getActivity()).goToPage(bookmarks.get(position).getPageHref(), bookState);
                } else {
                    // Name and local path come from bookMap, which this branch fills for every
                    // loaded bookmark.
                    String nameOfBook = bookMap.get(bookmarks.get(position).getBookId()).getBookName();
                    String path = bookMap.get(bookmarks.get(position).getBookId()).getBookLocalPath(getActivity());
                    BookActivity.openBookActivity(getActivity(), nameOfBook, path, bookmarks.get(position).getPageHref(),null,null, 0, bookmarks.get(position).getStartPercentage());
                }
            }
        });
        updateNoItemsTextView();
    }

    void updateNoItemsTextView(){
        if(getActivity() instanceof FragmentContainer) {
            // A null or empty list shows the empty-state layout; any bookmark hides it.
            rootView.findViewById(R.id.no_items_layout).setVisibility(bookmarks == null || bookmarks.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

}
