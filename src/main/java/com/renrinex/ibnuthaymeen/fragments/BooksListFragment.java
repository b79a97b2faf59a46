/*
 * Lists books in a ListView with a search box that filters them by name on a background thread.
 * initialize loads either all books or those of the book card id in the arguments, but only under
 * a FragmentContainer host. fillList creates a new adapter and resets a map from download URL to
 * weak references of row views. The download receiver, registered between onStart and onStop, uses
 * that map to update progress on the matching row. Rows read the purchased state from the
 * PurchaseContainer host's user purchases. A row tap opens BookActivity, and the purchase button
 * hands the book id to the host.
 */
package com.renrinex.ibnuthaymeen.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.activities.BookActivity;
import com.renrinex.ibnuthaymeen.customviews.BookLstItem;
import com.renrinex.ibnuthaymeen.data.Book;
import com.renrinex.ibnuthaymeen.dialogs.BookCardPopup;
import com.renrinex.ibnuthaymeen.dialogs.CustomAlertDialog;
import com.renrinex.ibnuthaymeen.interfaces.BookLstItemListner;
import com.renrinex.ibnuthaymeen.interfaces.FragmentContainer;
import com.renrinex.ibnuthaymeen.interfaces.ListAdapterListener;
import com.renrinex.ibnuthaymeen.interfaces.PurchaseContainer;
import com.renrinex.ibnuthaymeen.utilities.CustomListAdapter;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class BooksListFragment extends Fragment {
    View rootView;
    List<Book> books;
    CustomListAdapter adapter;
    EditText et_search_books;
    TextWatcher searchWatcher;
    ListView lst;
    /**
     * The activity captured in onActivityCreated; used to load books and to build the adapter and
     * rows.
     */
    Context bContext;
    private BookCardPopup bookCardPopup;

    /**
     * When this argument is present, only the books of that card are listed and the search box
     * stays hidden.
     */
    public static final String BOOK_CARD_ID_KEY = "book_card_id_key";


    /**
     * Weak references let row views be dropped once the list discards them; the receiver then
     * finds nothing and ignores the broadcast.
     */
    HashMap<String, WeakReference<BookLstItem>> downloadItemsMap = new HashMap<String, WeakReference<BookLstItem>>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.books_lst_fragment, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bContext = getActivity();

        initialize();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Search listeners are attached only under a FragmentContainer host. That is the same
        // condition under which initialize assigns et_search_books. onPause removes the watcher.
        if (getActivity() instanceof FragmentContainer) {
            // A new watcher is added on each resume and kept in searchWatcher so onPause can
            // remove that same instance.
            et_search_books.addTextChangedListener(searchWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit starts its own FilterTask, and each finished task replaces the
                    // list with its result.
                    filterBooks(s.toString());
                }
            });

            et_search_books.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-down of Enter is consumed, with trimmed text; the watcher above
                    // passes the text untrimmed.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (event.getKeyCode()) {
                            case KeyEvent.KEYCODE_ENTER:
                                filterBooks(et_search_books.getText().toString().trim());
                                return true;
                            default:
                                break;
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Download broadcasts are handled only while the fragment is started; onStop unregisters
        // the same receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver, new IntentFilter("com.renrinex.kashaf.download_file"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (searchWatcher != null)
            et_search_books.removeTextChangedListener(searchWatcher);
    }

    private void initialize() {
        lst = (ListView) rootView.findViewById(R.id.books_lst);
        if (getActivity() instanceof FragmentContainer) {
            ((FragmentContainer) getActivity()).getBar().setVisibility(View.VISIBLE);
            ((FragmentContainer) getActivity()).getBar().setTitle(getString(R.string.fehrs_books));
            ((FragmentContainer) getActivity()).getBar().setIconsVisibility(true, false, true, false, true);


            et_search_books = (EditText) rootView.findViewById(R.id.et_search_books);
            // The loaded list is kept across view rebuilds, so returning to this fragment does not
            // query the books again.
            if (books == null) {
                if (getArguments() != null && getArguments().containsKey(BOOK_CARD_ID_KEY)) {
                    books = Book.getBooksWithCardId(getActivity(), getArguments().getInt(BOOK_CARD_ID_KEY));
                    et_search_books.setVisibility(View.GONE);

                } else {
                    books = Book.getAllBooks(bContext);
                    et_search_books.setVisibility(View.VISIBLE);
                }
            }
            // A rebuilt view starts with the search box shown; a card's list hides it again.
            if (getArguments() != null && getArguments().containsKey(BOOK_CARD_ID_KEY))
                et_search_books.setVisibility(View.GONE);
            // The first list shown is the full unfiltered one loaded above.
            fillList(books);
        }
    }

    private void filterBooks(String namePart) {
        new FilterTask().execute(namePart);
    }

    private void fillList(final List<Book> books) {
        // A fresh map per adapter means rows of the previous adapter no longer get progress
        // updates.
        downloadItemsMap = new HashMap<>();
        adapter = new CustomListAdapter(bContext, books, new ListAdapterListener() {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // A book counts as purchased when its id, as a string, is a key in the host user's
                // purchases map.
                BookLstItem bookLstItem = new BookLstItem(bContext, books.get(position), " > " + books.get(position).getTopicName(),
                        ((PurchaseContainer) getActivity()).getUser_2().getPurchases().containsKey(String.valueOf(books.get(position).getBookId())));
                bookLstItem.setBookListener(new BookLstItemListner() {
                    @Override
                    public void onBookItemClicked(Book book) {
                        BookActivity.openBookActivity(getActivity(), book.getBookName(), book.getBookLocalPath(getActivity()), null, null, null, 0, -1);
                    }

                    @Override
                    public void onBookCardClicked(Book book) {
                    }

                    @Override
                    public void onPurchasedClicked(Book book) {
                        ((PurchaseContainer) getActivity()).purchaseBook(String.valueOf(book.getBookId()));

                    }

                    @Override
                    public void onBtnDownloadClicked(int position) {
                    }

                    @Override
                    public void onCancelClicked(int position) {

                    }


                });
                // Keyed by download URL; when two rows share a URL, the row built last receives
                // the broadcasts.
                downloadItemsMap.put(books.get(position).getDownloadUrl(), new WeakReference<BookLstItem>(bookLstItem));
                return bookLstItem;
            }

        });
        lst.setAdapter(adapter);
    }

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast names the file by its URL, which is matched against the URLs of the
            // rows built so far.
            String url = intent.getStringExtra("url");
            WeakReference<BookLstItem> bookLstItemWeakReference = downloadItemsMap.get(url);
            BookLstItem bookLstItem = null;
            if(bookLstItemWeakReference != null)
                bookLstItem = bookLstItemWeakReference.get();
            if (bookLstItem == null)
                return;
            // A progress broadcast updates the bar; when the size extra is missing, a total of 100
            // is assumed, so 50 bytes shows as halfway.
            if (intent.getExtras().containsKey("progress")) {
                long bytesDownloaded = intent.getLongExtra("progress", 0);
                long totalSize = intent.getLongExtra("size", 100);
                bookLstItem.updateProgres(bytesDownloaded, totalSize);
            } else if (intent.getExtras().containsKey("success")) {
                String alertMassage = getResources().getString(R.string.error_message_default_error);
                boolean isSuccessfull = intent.getBooleanExtra("success", false);
                if(isSuccessfull) {
                    bookLstItem.setDownloadProgressVisibility(false, false);
                }else {
                    bookLstItem.setDownloadProgressVisibility(true, false);
                    // Known error codes pick a matching message; any other code keeps the default
                    // error text set above.
                    switch (intent.getStringExtra("error_message")) {
                        case "connection_error":
                            alertMassage = getResources().getString(R.string.error_message_connection_error);
                            break;
                        case "no_free_space":
                            alertMassage = getResources().getString(R.string.error_message_no_free_space_error);
                            break;
                    }
                    new CustomAlertDialog(getActivity(), alertMassage, null).show();
                }
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(bookCardPopup != null)
            bookCardPopup.onConfigurationChange();
    }

    private class FilterTask extends AsyncTask<String, Void, List<Book>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<Book> doInBackground(String... arr) {
            // arr[0] is the name fragment passed to filterBooks.
            return Book.getFilterdBooks(getActivity(), arr[0]);
        }

        @Override
        protected void onPostExecute(List<Book> filteredBooks) {
            super.onPostExecute(filteredBooks);
            // Runs on the main thread and replaces the adapter and the URL map with ones built
            // over the filtered books.
            fillList(filteredBooks);
        }
    }

}
