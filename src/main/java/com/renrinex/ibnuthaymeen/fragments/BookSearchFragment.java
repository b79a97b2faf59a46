/*
 * Runs full-text search over books and shows the matches in a paged list, either inside one open
 * book or across all downloaded books, optionally through an online search service. onCreate
 * decides which books to search: saved state, the host's current book, or a background scan of
 * downloaded books. performSearch and loadMoreResults build a PaginationSearchCriteria and run
 * SearchTask, and the cursor in SearchTask's result feeds the next loadMoreResults call.
 * MyEndlessScrollListener watches touches on the list and calls loadMoreResults when the user
 * drags past the end, while its loading and finished flags keep page requests from overlapping.
 * Tapping a result opens the page, opens the book, or offers a download, depending on the host
 * activity and the online flag.
 */
package com.renrinex.ibnuthaymeen.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.activities.BookActivity;
import com.renrinex.ibnuthaymeen.customviews.BookSearchLstItem;
import com.renrinex.ibnuthaymeen.customviews.BooksSearchLstItem;
import com.renrinex.ibnuthaymeen.data.Book;
import com.renrinex.ibnuthaymeen.dialogs.AskDialog;
import com.renrinex.ibnuthaymeen.interfaces.BookPageListener;
import com.renrinex.ibnuthaymeen.interfaces.FragmentContainer;
import com.renrinex.ibnuthaymeen.interfaces.ListAdapterListener;
import com.renrinex.ibnuthaymeen.interfaces.OnSelectOperationListener;
import com.renrinex.ibnuthaymeen.utilities.CustomListAdapter;
import com.gallelio.util.AppUtil;
import com.gallelio.util.ProgressDialog;
import com.gallelio.util.SearchUtil;
import com.gallelio.util.SharedPreferenceUtil;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class BookSearchFragment extends Fragment {


    View search_view;
    EditText editText;
    ImageButton btn_et_clear;
    CustomListAdapter adapter;
    ListView search_results;
    ImageButton btn_close_search;
    TextView txt_search_results_no;
    CheckBox searchOnlineSwitch;
    Context sContext;
    boolean isTablet;

    /**
     * The books to search: local file paths, plus a map from each path to a MyBookSummary.
     * booksMap stays null when the host is a book reader.
     */
    private List<String> booksPaths;
    private HashMap<String, MyBookSummary> booksMap;
    /**
     * The list that the adapter's getView reads by position, so appending to it and notifying the
     * adapter shows new pages without a rebuild.
     */
    private ArrayList<SearchUtil.PreviewSearchBookItem> previewResults;
    /**
     * Criteria of the last search; loadMoreResults reuses its search text with the cursor from
     * paginationSearchResult.
     */
    private SearchUtil.PaginationSearchCriteria searchCriteria;
    /**
     * Cursor after the last page (book, page, match, page-break and text indexes) plus
     * isSearchFinished.
     */
    private SearchUtil.PaginationSearchResult paginationSearchResult;
    /**
     * First visible row, captured in onDestroyView and restored after the view is recreated.
     */
    private int scrollPos;
    /**
     * Keys of the saved-instance bundle. SEARCH_ONLINE is also the preference key written by the
     * online switch.
     */
    public static final String BOOKS_PATHS_KEY = "books_paths";
    public static final String BOOKS_MAP_KEY = "books_map";
    public static final String PREVIEW_RESULTS = "preview_results";
    public static final String SEARCH_CRITERIA_KEY = "search-criteria";
    public static final String PAGINATION_SEARCH_RESULT = "pagination_search_result";
    public static final String SCROLL_POS = "scroll_pos";
    public static final String SEARCH_ONLINE = "search_online";
    private SearchTask searchTask;
    private AsyncTask<Void, Void, Void> loadDownloadedBooksDataTask;
    /**
     * Read by SearchTask and onItemClick. It is copied from the checkbox only when a search is
     * submitted, so toggling the box alone does not change the mode of the current results.
     */
    boolean searchOnline = false;


    public static BookSearchFragment newInstance() {

        // The arguments bundle stays empty; all state comes from the host activity or from saved
        // state.
        Bundle args = new Bundle();

        BookSearchFragment fragment = new BookSearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = getActivity();
        isTablet = getResources().getBoolean(R.bool.isTablet);
        // There are three sources for the search scope: the saved bundle, the host's open book, or
        // the downloaded-books scan. The unchecked casts match the types written under the same
        // keys in onSaveInstanceState.
        if (savedInstanceState != null) {
            booksPaths = (List<String>) savedInstanceState.getSerializable(BOOKS_PATHS_KEY);
            booksMap = (HashMap<String, MyBookSummary>) savedInstanceState.getSerializable(BOOKS_MAP_KEY);
            previewResults = (ArrayList<SearchUtil.PreviewSearchBookItem>) savedInstanceState.getSerializable(PREVIEW_RESULTS);
            searchCriteria = (SearchUtil.PaginationSearchCriteria) savedInstanceState.getSerializable(SEARCH_CRITERIA_KEY);
            paginationSearchResult = (SearchUtil.PaginationSearchResult) savedInstanceState.getSerializable(PAGINATION_SEARCH_RESULT);
            scrollPos = savedInstanceState.getInt(SCROLL_POS, 0);
            searchOnline = savedInstanceState.getBoolean(SEARCH_ONLINE);
        } else if (getActivity() instanceof BookPageListener) {
            // Inside a book reader the scope is only the current book's EPUB path, and
            // searchOnline keeps its false default.
            booksPaths = new ArrayList<>(Arrays.asList(new String[]{((BookPageListener) getActivity()).getBook().getmEpubFilePath()}));
        } else {
            // Otherwise the downloaded books load asynchronously, and the value stored by the
            // online switch sets the initial mode.
            getDownloadedBooks();
            searchOnline = SharedPreferenceUtil.getSharedPreferencesBoolean(getActivity(), SEARCH_ONLINE, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast is needed because booksPaths is declared as List; the lists built in this class
        // are ArrayLists.
        outState.putSerializable(BOOKS_PATHS_KEY, (Serializable) booksPaths);
        outState.putSerializable(BOOKS_MAP_KEY, booksMap);
        outState.putSerializable(PREVIEW_RESULTS, previewResults);
        outState.putSerializable(SEARCH_CRITERIA_KEY, searchCriteria);
        // The result's own item list is dropped before saving, because its items were already
        // copied into previewResults, which is saved separately. After restoring, only the cursor
        // fields are read, by loadMoreResults. The live object changes as well, but onPostExecute
        // reads the item list only from a result it has just assigned.
        if (paginationSearchResult != null)
            paginationSearchResult.previewSearchBookItems = null;
        outState.putSerializable(PAGINATION_SEARCH_RESULT, paginationSearchResult);
        outState.putInt(SCROLL_POS, scrollPos);
        outState.putBoolean(SEARCH_ONLINE, searchOnline);

    }

    /**
     * Builds the search scope from the downloaded books on a background thread behind a progress
     * dialog. booksPaths and booksMap are replaced with fresh collections filled in the same
     * order, and each path maps to the book's id, name and topic. The task is kept in a field so
     * onDestroyView can cancel it.
     */
    private void getDownloadedBooks() {
        loadDownloadedBooksDataTask = new AsyncTask<Void, Void, Void>() {
            public Dialog pdLoading;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pdLoading = ProgressDialog.show(getActivity(), getString(R.string.search_init), false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                List<Book> books = Book.getDownloadedBooks(getActivity());
                booksPaths = new ArrayList<>();
                booksMap = new HashMap<>();
                for (int i = 0; i < books.size(); i++) {
                    String currentPath = books.get(i).getBookLocalPath(getActivity());
                    booksPaths.add(currentPath);
                    booksMap.put(currentPath, new MyBookSummary(books.get(i).getBookId(), books.get(i).getBookName(), books.get(i).getTopicName()));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                pdLoading.dismiss();
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                if (pdLoading != null) {
                    pdLoading.dismiss();
                }
            }
        }.execute();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated root is kept in search_view, which onActivityCreated uses for every view
        // lookup.
        return search_view = inflater.inflate(R.layout.book_search_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The online toggle is shown only in a FragmentContainer host and hidden for every other
        // host.
        if (getActivity() instanceof FragmentContainer) {
            ((FragmentContainer) getActivity()).getBar().setTitle(getString(R.string.search));
            search_view.findViewById(R.id.online_layout).setVisibility(View.VISIBLE);
        } else {
            search_view.findViewById(R.id.online_layout).setVisibility(View.GONE);
        }
        editText = (EditText) search_view.findViewById(R.id.et_search_text);
        btn_close_search = (ImageButton) search_view.findViewById(R.id.btn_close_search);
        btn_et_clear = (ImageButton) search_view.findViewById(R.id.btn_et_clear);
        search_results = (ListView) search_view.findViewById(R.id.lst_search);
        txt_search_results_no = (TextView) search_view.findViewById(R.id.txt_search_results_no);
        btn_et_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text leaves the current results and cursor untouched.
                editText.setText("");
            }
        });
        btn_close_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back navigation goes through whichever host interface the activity implements;
                // other hosts get no action.
                if (getActivity() instanceof BookPageListener) {
                    ((BookPageListener) getActivity()).goBack();
                } else if (getActivity() instanceof FragmentContainer) {
                    ((FragmentContainer) getActivity()).goBack();
                }
            }
        });

        // The close button is hidden in a FragmentContainer host and on tablets.
        if (getActivity() instanceof FragmentContainer || isTablet) {
            btn_close_search.setVisibility(View.GONE);
        }

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search. Returning true consumes it,
                // and false leaves other actions to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Snapshot of the checkbox at submit time; SearchTask and onItemClick read
                    // this value.
                    searchOnline = searchOnlineSwitch.isChecked();
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        search_results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // In a reader, the BookState carries the page href, the search regex and the
                // match's index within the page, so goToPage can locate and mark the hit.
                if (getActivity() instanceof BookPageListener) {
                    AppUtil.BookState bookState = new AppUtil.BookState(previewResults.get(i).pageHref);
                    bookState.setSearchRegex(previewResults.get(i).searchRegex);
                    bookState.setSearchIndex(previewResults.get(i).indexInPage);

                    ((BookPageListener) getActivity()).goToPage(previewResults.get(i).pageHref, bookState);
                } else {
                    // Online hits can point to books not on the device. A Book is built from the
                    // summary's id and name to check its download state.
                    if (searchOnline) {
                        final Book book = new Book();
                        book.setBookId(((MyBookSummary) previewResults.get(i).bookSummary).bookId);
                        book.setBookName(((MyBookSummary) previewResults.get(i).bookSummary).bookTitle);
                        book.initDownloadUrl();
                        // For a missing book: show a toast if it is loading or downloading;
                        // otherwise ask, where button 1 starts the download and any other button
                        // dismisses. The return skips opening the book and hiding the keyboard.
                        if (!book.isDownloaded(getActivity())) {
                            if (book.isLoadingBook(getActivity())) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.book_in_progress), Toast.LENGTH_SHORT).show();
                            } else if (book.isDownloading()) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.downloading_book), Toast.LENGTH_SHORT).show();
                            } else {
                                final AskDialog askDialog = new AskDialog(getActivity(), getResources().getString(R.string.download_book_title), getResources().getString(R.string.download_book_message));
                                askDialog.setListener(new OnSelectOperationListener() {
                                    @Override
                                    public void selectedOperation(int whichBtn) {
                                        if (whichBtn == 1) {
                                            book.download(getActivity());
                                        } else {
                                            askDialog.dismiss();
                                        }
                                    }
                                });
                                askDialog.show();
                            }
                            return;

                        }
                    }
                    // Opens the book at the hit's page with its regex and match index. bookPath is
                    // the local path derived from the book id for both local and online hits.
                    BookActivity.openBookActivity(getActivity(),
                            ((MyBookSummary) previewResults.get(i).bookSummary).bookTitle,
                            previewResults.get(i).bookPath,
                            previewResults.get(i).pageHref,
                            null,
                            previewResults.get(i).searchRegex,
                            previewResults.get(i).indexInPage,
                            -1);

                }
                // Hides the soft keyboard after navigating, using the focused view's window token;
                // nothing is done when no view has focus.
                View focusedView = getActivity().getCurrentFocus();
                if (focusedView != null) {
                    InputMethodManager imm = (InputMethodManager)
                            sContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }
            }
        });


        // The checkbox is set before its listener is attached, so this setChecked does not write
        // the preference.
        searchOnlineSwitch = (CheckBox) search_view.findViewById(R.id.online_switch);
        searchOnlineSwitch.setChecked(searchOnline);
        searchOnlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
                // The preference is written off the main thread under SEARCH_ONLINE, which
                // onCreate reads the next time the fragment starts fresh.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferenceUtil.putSharedPreferencesBoolean(getActivity(), SEARCH_ONLINE, isChecked);
                    }
                });
                thread.start();
            }
        });


        // After recreation with earlier results, the list is rebuilt from previewResults and
        // scrolled back to scrollPos after a 100 ms delay on the main looper. Position 0 needs no
        // scroll.
        if (previewResults != null) {
            drawListItems();
            if (search_results != null && search_results.getAdapter() != null && scrollPos > 0) {
                Handler handler = new Handler(getActivity().getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        search_results.setSelection(scrollPos);
                    }
                }, 100);
            }
        }
    }

    /**
     * Empty or whitespace-only input is ignored. The new criteria start every cursor index at
     * zero, so the search begins at the first book, and SearchTask(false) replaces the existing
     * results.
     */
    private void performSearch() {
        String searchText = editText.getText().toString().trim();
        if (!searchText.isEmpty()) {
            searchCriteria = new SearchUtil.PaginationSearchCriteria(booksPaths, booksMap, searchText, 0, 0, 0, 0, 0);
            searchTask = new SearchTask(false);
            searchTask.execute();
        }
    }

    private void loadMoreResults() {
        // Runs only after a page exists and the search is not finished. The cursor is copied from
        // the last result and the text from the last criteria, against the current book scope. For
        // example, if the last page stopped at book 2, page 14, the next request starts there.
        if (searchCriteria != null && paginationSearchResult != null && !paginationSearchResult.isSearchFinished) {
            searchCriteria = new SearchUtil.PaginationSearchCriteria(booksPaths, booksMap, searchCriteria.searchText, paginationSearchResult.bookStartIndex, paginationSearchResult.pageStartIndex, paginationSearchResult.matchIndexInPage, paginationSearchResult.pageBreakIndex, paginationSearchResult.textStartIndex);
            searchTask = new SearchTask(true);
            searchTask.execute();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Running tasks are cancelled because their callbacks touch views and getActivity. The
        // listener's first visible row is saved for the restore in onActivityCreated.
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        if (loadDownloadedBooksDataTask != null) {
            loadDownloadedBooksDataTask.cancel(true);
        }
        if (search_results != null && search_results.getAdapter() != null) {
            scrollPos = myEndlessScrollListener.getScrollPos();
        }
    }


    /**
     * With a threshold of 0, load-more fires once first + visible reaches total; for example,
     * first 10, visible 5 and total 15 gives 15 >= 15.
     */
    private MyEndlessScrollListener myEndlessScrollListener = new MyEndlessScrollListener(0) {
        @Override
        public void onLoadMore() {
            loadMoreResults();
        }

        @Override
        public void onTryLoadMoreAndIsFinished() {
            Toast.makeText(getActivity(), getResources().getString(R.string.no_more_result), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Builds a new adapter over the current previewResults: reader hosts get BookSearchLstItem
     * rows and other hosts get BooksSearchLstItem. Resetting the listener re-enables paging for
     * the new result set and reattaches the touch listener; the count label shows the number of
     * rows.
     */
    private void drawListItems() {
        adapter = new CustomListAdapter(sContext, previewResults, new ListAdapterListener() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (getActivity() instanceof BookPageListener) {
                    return new BookSearchLstItem(sContext, previewResults.get(position));
                }
                return new BooksSearchLstItem(sContext, previewResults.get(position));
            }
        });

        search_results.setAdapter(adapter);
        myEndlessScrollListener.reset();
        search_results.setOnScrollListener(myEndlessScrollListener);
        txt_search_results_no.setText(previewResults.size() + "");

    }

    /**
     * Used after load-more has appended into previewResults. getView reads that list directly, so
     * notifying the adapter is enough.
     */
    private void updateListItems() {
        adapter.notifyDataSetChanged();
        txt_search_results_no.setText(previewResults.size() + "");
    }

    /**
     * Fetches one page of results off the main thread behind a progress dialog. isLoadMore chooses
     * between appending and replacing. doInBackground records an error code, and onPostExecute
     * reports it on the main thread.
     */
    private class SearchTask extends AsyncTask<Void, Void, SearchUtil.PaginationSearchResult> {

        /**
         * ERROR_CANCELED gets no message in onPostExecute; the other nonzero codes each show a
         * toast.
         */
        private static final int ERROR_NONE = 0;
        private static final int ERROR_CONNECTION = 1;
        private static final int ERROR_EMPTY_RESULT = 2;
        private static final int ERROR_CANCELED = 3;
        private int error = ERROR_NONE;
        private Dialog pdLoading;
        boolean isLoadMore;

        SearchTask(boolean isLoadMore) {
            this.isLoadMore = isLoadMore;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Marks the listener as loading so another drag cannot start a second page while this
            // one runs.
            myEndlessScrollListener.setLoading(true);
            pdLoading = ProgressDialog.show(getActivity(), getResources().getString(R.string.searching), true);
            // Runs on every dismissal, including those from onPostExecute and onCancelled. It
            // cancels the task, clears loading and sets isCanceled on the criteria the search was
            // given. performSearch and loadMoreResults always build new criteria, so the flag does
            // not carry into the next page.
            pdLoading.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    SearchTask.this.cancel(true);
                    myEndlessScrollListener.setLoading(false);
                    searchCriteria.isCanceled = true;
                }
            });
        }

        @Override
        protected SearchUtil.PaginationSearchResult doInBackground(Void... voids) {
            SearchUtil.PaginationSearchResult result;
            // Online: JSON parse errors become ERROR_EMPTY_RESULT and I/O failures become
            // ERROR_CONNECTION, both with a null result.
            if (searchOnline) {
                try {
                    result = searchOnline(searchCriteria);
                } catch (JsonParseException je) {
                    je.printStackTrace();
                    error = ERROR_EMPTY_RESULT;
                    return null;
                } catch (IOException io) {
                    io.printStackTrace();
                    error = ERROR_CONNECTION;
                    return null;
                }
                if (isCancelled()) {
                    error = ERROR_CANCELED;
                    return null;
                }
            } else {
                // Local: a non-null result with no items is flagged as empty but still returned,
                // so its cursor and finished flag are stored.
                result = SearchUtil.searchInBooksWithPagination(searchCriteria, getActivity());
                if (isCancelled()) {
                    error = ERROR_CANCELED;
                    return null;
                }
                if (result != null && (result.previewSearchBookItems == null || result.previewSearchBookItems.isEmpty())) {
                    error = ERROR_EMPTY_RESULT;
                }
            }

            return result;
        }


        @Override
        protected void onPostExecute(SearchUtil.PaginationSearchResult result) {
            // A null result keeps the previous cursor, so a failed load-more can be retried from
            // the same point.
            if (result != null) {
                paginationSearchResult = result;
            }
            switch (error) {
                case ERROR_CONNECTION:
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_message_connection_error), Toast.LENGTH_LONG).show();
                    break;

                case ERROR_EMPTY_RESULT:
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_result), Toast.LENGTH_LONG).show();
                    break;
                case ERROR_NONE:
                    // Only ERROR_NONE touches the list: load-more appends, and a new search
                    // replaces the list and rebuilds the adapter.
                    if (isLoadMore) {
                        previewResults.addAll(paginationSearchResult.previewSearchBookItems);
                        updateListItems();
                    } else {
                        previewResults = new ArrayList<>();
                        previewResults.addAll(paginationSearchResult.previewSearchBookItems);
                        drawListItems();
                    }
                    // Once finished, further drags at the end show the no-more-results toast
                    // instead of loading.
                    if (paginationSearchResult.isSearchFinished) {
                        myEndlessScrollListener.finish();
                    }

                    break;
            }
            // This dismissal also triggers the onDismiss listener set in onPreExecute.
            pdLoading.dismiss();
            myEndlessScrollListener.setLoading(false);
        }


        @Override
        protected void onCancelled() {
            // The cleanup for cancellation lives here because onPostExecute does not run after
            // cancel.
            super.onCancelled();
            if (pdLoading != null) {
                pdLoading.dismiss();
            }
            myEndlessScrollListener.setLoading(false);
        }

        /**
         * Serializes the criteria to JSON, POSTs it synchronously with OkHttp on the background
         * thread, and parses the body into a PaginationSearchResult. Exceptions propagate to the
         * handlers in doInBackground.
         */
        private SearchUtil.PaginationSearchResult searchOnline(SearchUtil.PaginationSearchCriteria filterCriteria) throws IOException, JsonParseException {

            OkHttpClient client = new OkHttpClient();
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), searchCriteriaToJson(filterCriteria));
            Request request = new Request.Builder()
                    .url("http://203.0.113.10/Search")
                    .post(body)
                    .build();
            Response response = client.newCall(request).execute();
            return parseJson(response.body().string());
        }

        private SearchUtil.PaginationSearchResult parseJson(String json) throws JsonParseException {
            Gson gson = new Gson();
            // Gson maps the body onto OnlineSearchResult, which is then converted using
            // searchCriteria's page size.
            return gson.fromJson(json, OnlineSearchResult.class).ParseToPaginationSearchResult(getActivity(), searchCriteria);
        }

        private String searchCriteriaToJson(SearchUtil.PaginationSearchCriteria filterCriteria) {
            Gson gson = new Gson();
            return gson.toJson(new OnlineSearchCriteria(filterCriteria));
        }
    }

    /**
     * Starts paging from touch gestures rather than scroll callbacks: onScroll only records
     * positions, and ACTION_UP decides whether to load. Subclasses supply onLoadMore and
     * onTryLoadMoreAndIsFinished.
     */
    public abstract static class MyEndlessScrollListener implements AbsListView.OnScrollListener {

        /**
         * The minimum amount of items to have below your current scroll position
         * before loading more.
         */
        private int visibleThreshold = 1;
        /**
         * True if we are still waiting for the last set of data to load.
         */
        private boolean loading = false;

        /**
         * Set by finish() when the last page has arrived and cleared by reset().
         */
        private boolean isFinished = false;

        /**
         * Direction of the last drag beyond the tolerance; starts as true.
         */
        private boolean scrollingToDown = true;

        /**
         * The touch listener is installed on the first onScroll, the first callback that supplies
         * the list view; reset() re-arms this.
         */
        boolean isFirst = true;
        /**
         * Values from the last onScroll. firstVisibleItem also serves as the saved scroll
         * position.
         */
        int firstVisibleItem, visibleItemCount, totalItemCount;


        public MyEndlessScrollListener(int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (isFirst) {
                isFirst = false;
                view.setOnTouchListener(onTouchListener);
            }
            this.firstVisibleItem = firstVisibleItem;
            this.visibleItemCount = visibleItemCount;
            this.totalItemCount = totalItemCount;
        }

        private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

            final boolean[] mMoveOccured = new boolean[1];
            final float[] mDownPosY = new float[1];

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The tolerance is 20 dp in pixels; for example, density 2 gives 40 px.
                float deltaTolerance = 20 * v.getContext().getResources().getDisplayMetrics().density;
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mMoveOccured[0] = false;
                        mDownPosY[0] = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A move counts only beyond the tolerance from the down point. A finger
                        // moving up means scrolling toward the end: down at 500, now at 440 with
                        // 40 px tolerance gives 60 > 40 and 500 - 440 > 0, so scrollingToDown is
                        // true.
                        if (Math.abs(event.getY() - mDownPosY[0]) > deltaTolerance) {
                            mMoveOccured[0] = true;
                            scrollingToDown = mDownPosY[0] - event.getY() > 0;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (mMoveOccured[0]) {
                            // On release after a real drag toward the end with the last rows
                            // reached: if not finished and not loading, mark loading and call
                            // onLoadMore; if finished, call onTryLoadMoreAndIsFinished. While
                            // loading, nothing happens.
                            if (!isFinished && !loading && (firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) && scrollingToDown) {
                                loading = true;
                                onLoadMore();
                            } else if (isFinished && !loading && (firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) && scrollingToDown) {
                                onTryLoadMoreAndIsFinished();
                            }
                        }
                        break;
                }
                // Returning false lets the list still handle the touch and scroll.
                return false;
            }
        };

        public void setLoading(boolean loading) {
            this.loading = loading;
        }


        /**
         * Called for each new result set, so paging restarts and the touch listener attaches to
         * the current list.
         */
        public void reset() {
            isFinished = false;
            isFirst = true;
        }

        public void finish() {
            isFinished = true;
        }

        public int getScrollPos() {

            return firstVisibleItem;
        }

        public abstract void onLoadMore();

        public abstract void onTryLoadMoreAndIsFinished();
    }


    /**
     * Body of the online request. Gson uses field names as JSON keys, so these capitalised names
     * are the wire format. BookID carries bookStartIndex, which during online paging holds the
     * LastBookId from the previous response.
     */
    private static class OnlineSearchCriteria implements Serializable {
        int BookID;
        int PageIndex;
        int PageBreakIndex;
        String Needle;
        int PageSize;
        int CharacterIndex;

        OnlineSearchCriteria(SearchUtil.PaginationSearchCriteria filterCriteria) {
            Needle = filterCriteria.searchText;
            BookID = filterCriteria.bookStartIndex;
            PageIndex = filterCriteria.pageStartIndex;
            PageBreakIndex = filterCriteria.pageBreakIndex;
            PageSize = filterCriteria.pageSize;
            CharacterIndex = filterCriteria.textStartIndex;
        }

    }

    /**
     * Shape of the online response: the hits plus a pagination cursor.
     */
    private static class OnlineSearchResult implements Serializable {
        List<OnlinePreviewItem> Result;
        OnlinePagination Pagination;

        SearchUtil.PaginationSearchResult ParseToPaginationSearchResult(Context context, SearchUtil.PaginationSearchCriteria criteria) {
            List<SearchUtil.PreviewSearchBookItem> searchResults = new ArrayList<>();
            if (Result != null) {
                for (int i = 0; i < Result.size(); i++) {
                    searchResults.add(Result.get(i).parse(context));
                }
            }

            // The search is finished when the hit list or pagination is missing, or when fewer
            // hits than the page size arrive; for example, page size 20 with 12 hits ends it.
            // Otherwise the cursor comes from Pagination, with 0 in the position of the local
            // cursor's match-in-page index.
            if (Result == null || Pagination == null || Result.size() < criteria.pageSize) {
                return new SearchUtil.PaginationSearchResult(searchResults, true);
            } else {
                return new SearchUtil.PaginationSearchResult(searchResults, false, Pagination.LastBookId, Pagination.LastPageIndex, 0, Pagination.LastPageBreakIndex, Pagination.LastCharacterIndex);
            }


        }

    }

    /**
     * One online hit. parse builds a Book with only the id to compute the book's local path, turns
     * Needle into the highlight regex through deNormalizeSearchText, and wraps the name and
     * subject in the MyBookSummary that onItemClick reads.
     */
    private static class OnlinePreviewItem implements Serializable {
        String PreviewText;
        String Needle;
        String PageHref;
        int BookId;
        int IndexInPage;
        int StartIndex;
        String PageNumber;

        String BookName;
        String BookSubjectName;
        int PageIndex;
        int Length;

        SearchUtil.PreviewSearchBookItem parse(Context context) {
            Book book = new Book();
            book.setBookId(BookId);
            String bookDirPath = book.getBookLocalPath(context);
            String searchRegex = SearchUtil.deNormalizeSearchText(Needle);

            return new SearchUtil.PreviewSearchBookItem(PreviewText, searchRegex, StartIndex, Length, PageNumber, IndexInPage, PageHref, null, bookDirPath, new MyBookSummary(BookId, BookName, BookSubjectName));
        }

    }

    /**
     * Cursor after the last returned hit, filled by Gson from the response.
     */
    private class OnlinePagination implements Serializable {
        int LastBookId;
        int LastPageIndex;
        int LastPageBreakIndex;
        int LastCharacterIndex;
    }

    /**
     * Book identity attached to each hit and stored in booksMap. onItemClick casts bookSummary
     * back to read the id and title, and Serializable lets it go into saved state.
     */
    public static class MyBookSummary extends SearchUtil.BookSummary implements Serializable {

        public int bookId;
        public String bookTitle;
        public String bookTopic;

        public MyBookSummary(int bookId, String bookTitle, String bookTopic) {
            this.bookId = bookId;
            this.bookTitle = bookTitle;
            this.bookTopic = bookTopic;
        }
    }

}
