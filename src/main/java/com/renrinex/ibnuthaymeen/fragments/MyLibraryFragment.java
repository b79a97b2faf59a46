/*
 * Lists the books the signed-in user has purchased, newest purchase first, and opens a book when
 * its row is tapped and the book is downloaded. While the fragment is started it listens to that
 * user's record under "users" in Firebase Realtime Database. Every snapshot is parsed into a User,
 * and its purchase keys are normalised to book IDs. loadList then resolves those IDs to Book
 * objects and sorts them on a worker thread, and showList rebuilds the adapter and restores the
 * last opened row's scroll position. Each new snapshot repeats the whole path.
 */
package com.renrinex.ibnuthaymeen.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.data.Book;
import com.renrinex.ibnuthaymeen.data.User;
import com.renrinex.ibnuthaymeen.interfaces.FragmentContainer;
import com.renrinex.ibnuthaymeen.interfaces.OnItemClickListener;
import com.renrinex.ibnuthaymeen.utilities.LibraryBooksAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyLibraryFragment extends Fragment {

    private View rootView;
    Activity mActivity;
    RecyclerView recyclerView;
    private LibraryBooksAdapter libraryBooksAdapter;
    /**
     * Replaced as a whole in onPostExecute rather than changed in place; the click listener reads
     * whichever list is current.
     */
    List<Book> purchasedBooks = new ArrayList<>();

    /**
     * Kept across snapshots and passed to each new adapter; it stays null until the first snapshot
     * arrives.
     */
    private User user;

    ValueEventListener valueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            try {
                if (dataSnapshot.getValue() != null) {
                    // The snapshot value is turned into a string and parsed with Gson; a parse
                    // failure is only printed, and the user from an earlier snapshot, if any,
                    // stays in place.
                    user = new Gson().fromJson(dataSnapshot.getValue().toString(), User.class);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With no data and no earlier user, an empty User is used so the list below still
            // builds.
            if (user == null)
                user = new User();
            HashMap<String, User.PurchaseInfo> newMap = new HashMap<>();
            for (Map.Entry<String, User.PurchaseInfo> entry : user.getPurchases().entrySet()) {
                // Strips "b_" from each key so that it matches a book ID, e.g. "b_42" becomes
                // "42", which loadList passes to Book.getBookWithID.
                newMap.put(entry.getKey().replace("b_", ""), entry.getValue());
            }
            user.setPurchases(newMap);
            loadList();
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };
    /**
     * Index of the last book opened; showList scrolls back to it when the adapter is rebuilt after
     * a new snapshot.
     */
    private int scrollPos = 0;

    public MyLibraryFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here because loadList's background work and both adapters use it as their
        // context.
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_library,
                container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() instanceof FragmentContainer){
            ((FragmentContainer)getActivity()).getBar().setVisibility(View.VISIBLE);
            ((FragmentContainer)getActivity()).getBar().setTitle(getString(R.string.fehrs_books));
            ((FragmentContainer)getActivity()).getBar().setIconsVisibility(true,false,
                    true,false,
                    false);
        }
        recyclerView = (RecyclerView) rootView.findViewById(R.id.mylibrary_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here and removal in onStop use the same listener object and path, so
        // updates arrive only while the fragment is started.
        FirebaseDatabase.getInstance().getReference().child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .addValueEventListener(valueEventListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        FirebaseDatabase.getInstance().getReference().child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .removeEventListener(valueEventListener);
    }

    private void loadList() {
        // Filled on a worker thread; it replaces the list the adapter reads only in onPostExecute.
        final List<Book> books = new ArrayList<>();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Runs over the normalised purchase map; IDs with no matching Book are logged
                // under "book_null" and skipped.
                for (Map.Entry<String, User.PurchaseInfo> entry : user.getPurchases().entrySet()) {
                    Book book = Book.getBookWithID(mActivity, entry.getKey());
                    if (book == null) {
                        Log.d("book_null", entry.getKey());
                        continue;
                    }
                    long dateTime;
                    try {
                        dateTime = (long) entry.getValue().getDate();
                        // Values above 1E10 are taken as milliseconds and reduced to seconds
                        double dateSeconds = (double) dateTime / 10000000000.0;
                        // Example: 1500000000 gives 0.15, so it stays as seconds; 1500000000000
                        // gives 150 and becomes 1500000000. Both end as 1500000000000 milliseconds
                        // after the multiplication below.
                        if (dateSeconds > 1) {
                            dateTime = dateTime / 1000;
                        }
                        book.setPurchaseDate(dateTime * 1000);
                    } catch (Exception e) {
                        // Any exception while reading or converting the date sets it to 0, which
                        // the descending sort puts last.
                        book.setPurchaseDate(0);
                    }
                    books.add(book);
                }
                // Sorts newest first by comparing dates in reverse; equal dates return 0 and keep
                // their map order, since Collections.sort is stable.
                Collections.sort(books, new Comparator<Book>() {
                    @Override
                    public int compare(Book o1, Book o2) {
                        if (o1.getPurchaseDate() < o2.getPurchaseDate()) {
                            return 1;
                        } else if (o1.getPurchaseDate() > o2.getPurchaseDate()) {
                            return -1;
                        }
                        return 0;
                    }
                });
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                purchasedBooks = books;
                // Runs on the main thread, so the adapter is only ever built from a complete,
                // sorted list.
                showList();
            }
        }.execute();
    }

    private void showList() {
        libraryBooksAdapter = new LibraryBooksAdapter(mActivity, purchasedBooks,
                R.layout.library_book_item, user);
        recyclerView.setAdapter(libraryBooksAdapter);
        // The saved index is applied only if it is positive and still inside the new list; 0 needs
        // no scroll.
        if (scrollPos > 0 && scrollPos < purchasedBooks.size()) {
            recyclerView.scrollToPosition(scrollPos);
        }
        libraryBooksAdapter.setOnItemClickListenr(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Rows whose book is not downloaded ignore taps; the tapped index is remembered
                // only when the book actually opens.
                if (purchasedBooks.get(position).isDownloaded(mActivity)) {
                    purchasedBooks.get(position).readBook(mActivity);
                    scrollPos = position;
                }
            }
        });
    }
}
