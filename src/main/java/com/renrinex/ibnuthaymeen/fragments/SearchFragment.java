/*
 * Shows the books that discuss one aya, chosen by a serializable criteria object kept in the
 * fragment arguments. init reads that criteria and fills the header with the aya text, aya number,
 * sora name and selected filter values. It then starts a SearchTask, which queries the asset
 * database off the UI thread and passes the rows to fillList. Tapping the header opens a
 * SearchView dialog; its search button writes new criteria back into the arguments and reruns
 * init, so the arguments bundle always holds the current criteria. Tapping a result opens the book
 * at its page break if it is downloaded, and otherwise reports progress or offers a download.
 */
package com.renrinex.ibnuthaymeen.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.activities.BookActivity;
import com.renrinex.ibnuthaymeen.customviews.BookAyaSearchItem;
import com.renrinex.ibnuthaymeen.customviews.SearchView;
import com.renrinex.ibnuthaymeen.customviews.SearchWithTextView;
import com.renrinex.ibnuthaymeen.data.AssetDBHandler;
import com.renrinex.ibnuthaymeen.data.Aya;
import com.renrinex.ibnuthaymeen.data.Book;
import com.renrinex.ibnuthaymeen.data.Filter;
import com.renrinex.ibnuthaymeen.dialogs.AskDialog;
import com.renrinex.ibnuthaymeen.interfaces.FragmentContainer;
import com.renrinex.ibnuthaymeen.interfaces.ListAdapterListener;
import com.renrinex.ibnuthaymeen.interfaces.OnSelectOperationListener;
import com.renrinex.ibnuthaymeen.interfaces.SearchViewListener;
import com.renrinex.ibnuthaymeen.interfaces.SearchWithTextListener;
import com.renrinex.ibnuthaymeen.utilities.CustomListAdapter;
import com.gallelio.util.ProgressDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the criteria and init reads it back; the search
     * dialog overwrites the same entry when the user picks new criteria.
     */
    public static final String CRITERIA_KEY = "criteria";
    private View rootView;
    /**
     * Results of the last finished search. onPostExecute replaces this list, and both the adapter
     * and the item click handler index into it by position.
     */
    private List<SearchResultItem> itemList;
    private ListView listView;
    private SearchTask searchTask;
    private SearchView.Criteria criteria;
    private ViewGroup filtersLayout;
    private SearchView searchView;
    /**
     * Dialog that hosts searchView. It is kept as a field so the search-button callback can
     * dismiss it before rerunning init.
     */
    private Dialog searchViewPopupWindow;
    /**
     * Filter definitions keyed by id, loaded once in onCreate. updateFiltersView uses them to look
     * up each filter's name and its full count of values.
     */
    private HashMap<Integer, Filter> filterMap;
    private HashMap<Integer, ViewGroup> filtersViewGroup;
    TextView ayaTextView;
    TextView ayaNumTextView;
    TextView soraNameTextView;

    /**
     * init reads the criteria only from the arguments and calls getArguments() without a null
     * check, so create the fragment through this factory.
     */
    public static SearchFragment newInstance(SearchView.Criteria criteria){
        SearchFragment searchFragment = new SearchFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(CRITERIA_KEY, criteria);
        searchFragment.setArguments(bundle);
        return searchFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search, container, false);
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded once here; init reruns for every new search but only reads this map.
        filterMap = Filter.getFilterMap(getContext());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title bar is set only when the host activity is a FragmentContainer; init runs
        // either way.
        if(getActivity() instanceof FragmentContainer){
            ((FragmentContainer)getActivity()).getBar().setTitle(getString(R.string.search));
            ((FragmentContainer)getActivity()).getBar().setIconsVisibility(true, false, true, false, true);
        }
        // Called here because init looks up views in rootView, which onCreateView has already
        // inflated.
        init();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // searchView is null until the criteria header has been tapped at least once.
        if(searchView != null){
            // Posting with a 100 ms delay makes onConfigurationChange run on the UI thread after
            // this callback returns, not in the middle of handling the change.
            searchView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchView.onConfigurationChange();
                }
            }, 100);
        }
    }

    private void init() {
        // The criteria is read again on every call, so after the search dialog replaces the
        // argument, both the header and the results follow the new choice.
        criteria = (SearchView.Criteria) getArguments().getSerializable(CRITERIA_KEY);
        updateSearchCriteriaView();
        listView = (ListView) rootView.findViewById(R.id.listview);
        // Each call starts a new SearchTask; the previous task reference is overwritten, not
        // cancelled.
        performSearch();
    }

    private void updateSearchCriteriaView() {
        // Looks up the aya by sora number and aya number so the header can show its text.
        Aya aya = Aya.getAya(getActivity(), criteria.sora.getNum(), criteria.ayaNum);
        ayaTextView = (TextView) rootView.findViewById(R.id.search_aya_text);
        ayaTextView.setText(aya.getAyaText());
        ayaNumTextView = (TextView) rootView.findViewById(R.id.search_aya_num);
        // Concatenating with an empty string turns the int into text, so the CharSequence overload
        // of setText is used and not the resource-id overload.
        ayaNumTextView.setText(aya.getAyaNum() + "");
        soraNameTextView = (TextView) rootView.findViewById(R.id.search_sora_name);
        soraNameTextView.setText(criteria.sora.getName());
        filtersLayout = (ViewGroup) rootView.findViewById(R.id.search_filters_layout);
        // filter ids mapped to the views that show their selected values
        filtersViewGroup = new HashMap<>();
        // Only these three filter ids have a slot in the layout; updateFiltersView skips any other
        // id found in the criteria.
        filtersViewGroup.put(SearchView.LENGTH_FILTER_ID, (ViewGroup) rootView.findViewById(R.id.search_filter_1));
        filtersViewGroup.put(SearchView.DATE_FILTER_ID, (ViewGroup) rootView.findViewById(R.id.search_filter_2));
        filtersViewGroup.put(SearchView.FAME_FILTER_ID, (ViewGroup) rootView.findViewById(R.id.search_filter_3));
        updateFiltersView();
        // The click listener is set again on each init and replaces the earlier one.
        rootView.findViewById(R.id.search_criteria_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchView();
            }
        });
    }

    private void showSearchView() {
        // A new SearchView is built on each tap and seeded with the current criteria, so the
        // dialog opens showing what was last searched.
        searchView = new SearchView(getActivity());
        searchView.setCurrentCriteria(criteria);
        searchView.setListener(new SearchViewListener() {
            @Override
            public void onSearchButtonClicked(SearchView.Criteria newCriteria) {
                // Dismiss first, then store the new criteria and rerun init, which redraws the
                // header and launches a fresh search.
                searchViewPopupWindow.dismiss();
                getArguments().putSerializable(CRITERIA_KEY, newCriteria);
                SearchFragment.this.init();
            }

            @Override
            public void onSearchEditTextClicked() {
                // Opens a text search over ayas in a separate dialog. Picking an aya copies its
                // number and sora into the open SearchView but does not start a search; the user
                // still has to press the search button.
                final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
                SearchWithTextView view = new SearchWithTextView(getActivity());
                view.setListener(new SearchWithTextListener() {
                    @Override
                    public void onBackClicked() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onItemClicked(Object item) {
                        dialog.dismiss();
                        Aya aya = (Aya) item;
                        searchView.setSoraAyaNum(aya.getAyaNum(), aya.getSora());
                    }
                });
                dialog.setContentView(view);
                dialog.show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
            }
        });
        showSearchViewPopup(searchView);
    }

    private void showSearchViewPopup(SearchView searchView) {
        // The popup is pinned to the top of the window at full width.
        searchViewPopupWindow = new Dialog(getActivity(), R.style.DialogThemeNoMargins);
        searchViewPopupWindow.setContentView(searchView);
        Window window = searchViewPopupWindow.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.TOP;
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wl);
        searchViewPopupWindow.show();
    }

    /**
     * For each filter in the criteria that has a slot, child 0 of the slot gets the filter name
     * and child 1 gets the joined selected values. The joiner receives ", " as separator, the
     * filter's total number of values and a fixed Arabic label. Each slot must hold TextViews at
     * children 0 and 1, and filterMap must contain every slotted id.
     */
    private void updateFiltersView() {
        for(Map.Entry<Integer, List<Filter.FilterValue>> entry: criteria.filtersValues.entrySet()){
            if(!filtersViewGroup.containsKey(entry.getKey())) continue;
            ViewGroup filterLayout = filtersViewGroup.get(entry.getKey());
            ((TextView)filterLayout.getChildAt(0)).setText(filterMap.get(entry.getKey()).getName());
            ((TextView)filterLayout.getChildAt(1)).setText(SearchView.joinFilterValuesText(entry.getValue(), ", ",
                    filterMap.get(entry.getKey()).getValues().size(), "الكل"));
        }
    }

    private void fillList() {
        // Each row view is built new from the item at its position; convertView is never reused.
        final CustomListAdapter adapter = new CustomListAdapter(getActivity(), itemList, new ListAdapterListener() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return new BookAyaSearchItem(getActivity(), itemList.get(position));
            }
        });
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The book's state is checked in order. A downloaded book opens at this result's
                // page break id. A book being loaded or being downloaded only shows a toast. Only
                // a book in none of these states gets the download prompt.
                final Book book = itemList.get(position).getBook();
                if (book.isDownloaded(getActivity())) {
                    BookActivity.openBookActivity(getActivity(), book.getBookName(), book.getBookLocalPath(getActivity()), itemList.get(position).getPageBreakId());
                } else {
                    if(book.isLoadingBook(getActivity())){
                        Toast.makeText(getActivity(), getResources().getString(R.string.book_in_progress), Toast.LENGTH_SHORT).show();
                    } else {
                        if(book.isDownloading()){
                            Toast.makeText(getActivity(), getResources().getString(R.string.downloading_book), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        final AskDialog askDialog = new AskDialog(getActivity(), getResources().getString(R.string.download_book_title),
                                getResources().getString(R.string.download_book_message));
                        askDialog.setListener(new OnSelectOperationListener() {
                            @Override
                            public void selectedOperation(int operation) {
                                // Operation 1 starts the download; any other value closes the
                                // dialog.
                                if (operation == 1) {
                                    book.download(getActivity());
                                } else {
                                    askDialog.dismiss();
                                }
                            }
                        });

                        askDialog.show();
                    }
                }
            }
        });
    }

    private void performSearch() {
        // A new task is made for each search because an AsyncTask instance can be executed only
        // once.
        searchTask = new SearchTask();
        searchTask.execute();
    }

    private class SearchTask extends AsyncTask<Object, Object, Object> {
        /**
         * Progress dialog for this run; dismissing it cancels the task.
         */
        Dialog pdLoading;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdLoading = ProgressDialog.show(getContext(), getResources().getString(R.string.searching), true);
            pdLoading.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so
                    // a search cancelled before it finishes leaves the list showing its previous
                    // results.
                    cancel(true);
                }
            });
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Returned to onPostExecute, which sets it on the UI thread before the adapter reads
            // it.
            return SearchResultItem.search(getActivity(), criteria);
        }

        @Override
        protected void onPostExecute(Object o) {
            // doInBackground always returns the list built by SearchResultItem.search, so this
            // unchecked cast holds.
            itemList = (List<SearchResultItem>) o;
            pdLoading.dismiss();
            // fillList must run after itemList is set, because both the adapter and the click
            // handler read it by position.
            fillList();
        }
    }

    /**
     * One result row: the book, plus the page number and page break id used to open the book at
     * the matching place.
     */
    public static class SearchResultItem implements Serializable{
        private Book book;
        private String pageNumber;
        private String pageBreakId;

        public Book getBook() {
            return book;
        }

        public void setBook(Book book) {
            this.book = book;
        }

        public String getPageNumber() {
            return pageNumber;
        }

        public void setPageNumber(String pageNumber) {
            this.pageNumber = pageNumber;
        }

        public String getPageBreakId() {
            return pageBreakId;
        }

        public void setPageBreakId(String pageBreakId) {
            this.pageBreakId = pageBreakId;
        }

        /**
         * Converts sora and aya numbers to strings for the query, e.g. sora 2 and aya 255 become
         * "2" and "255", and adds the ids of the selected filter values. Each cursor row becomes
         * an item; an empty cursor gives an empty list. The cursor and the handler are closed
         * after reading.
         */
        public static List<SearchResultItem> search(Context context, SearchView.Criteria criteria){
            List<SearchResultItem> searchResultItems = new ArrayList<>();
            AssetDBHandler dbHandler = new AssetDBHandler(context);
            Cursor cursor = dbHandler.searchAyaInBooks(criteria.sora.getNum()+"", criteria.ayaNum+"",
                    criteria.getFiltersValuesIds());
            while (cursor.moveToNext()){
                searchResultItems.add(SearchResultItem.parse(cursor));
            }
            cursor.close();
            dbHandler.close();
            return searchResultItems;
        }

        /**
         * Book.parseBook reads the book columns, and the page_break_id and page_number columns are
         * looked up by name, so the search query must return both.
         */
        private static SearchResultItem parse(Cursor cursor){
            SearchResultItem searchResultItem = new SearchResultItem();
            searchResultItem.setBook(Book.parseBook(cursor));
            searchResultItem.setPageBreakId(cursor.getString(cursor.getColumnIndex("page_break_id")));
            searchResultItem.setPageNumber(cursor.getString(cursor.getColumnIndex("page_number")));
            return searchResultItem;
        }
    }
}
