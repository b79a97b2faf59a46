/*
 * Lists the user's highlights or notes from HighLightTable and lets each one be opened at its page
 * or deleted. It works in two modes, chosen by the host: inside a BookPageListener activity it
 * shows one book's items, filtered by the type argument; otherwise it shows notes from every book,
 * along with a map from book id to Book that supplies names and file paths. loadData runs again on
 * each onResume on a background task, and onPostExecute swaps in the results before drawList
 * rebuilds the adapter. A delete removes the row from the table and from the list, and in book
 * mode it also posts a DeleteMessage on BookTabsFragment.bus.
 */
package com.renrinex.ibnuthaymeen.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.activities.BookActivity;
import com.renrinex.ibnuthaymeen.customviews.HighlightLstITem;
import com.renrinex.ibnuthaymeen.data.Book;
import com.renrinex.ibnuthaymeen.interfaces.BookPageListener;
import com.renrinex.ibnuthaymeen.interfaces.FragmentContainer;
import com.renrinex.ibnuthaymeen.interfaces.HighlightItemClickListener;
import com.renrinex.ibnuthaymeen.interfaces.ListAdapterListener;
import com.renrinex.ibnuthaymeen.utilities.CustomListAdapter;
import com.gallelio.model.Highlight;
import com.gallelio.sqlite.HighLightTable;
import com.gallelio.util.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class HighlightFragment extends Fragment {

    /**
     * Argument key for the type; HIGHLIGHT_TYPE keeps items without note text, and NOTE_TYPE keeps
     * items with note text.
     */
    public static final String TYPE = "type";
    public static final String HIGHLIGHT_TYPE = "highlight_type";
    public static final String NOTE_TYPE = "note_type";
    public static final String BOOK_NAME = "book_name";
    View rootView;

    ListView notes_lst;
    ArrayList<Highlight> highlights;
    HighlightLstITem highlightsLstITem;
    CustomListAdapter adapter;
    Bundle data;
    String book_name;
    String type;

    /**
     * Built only in library mode; getView shows book names only when it is non-null.
     */
    private HashMap<String , Book> bookMap;

    public static HighlightFragment newInstance(String type , String book_name){
        Bundle data = new Bundle();
        data.putString(TYPE , type);
        data.putString(BOOK_NAME , book_name);
        HighlightFragment highlightFragment = new HighlightFragment();
        highlightFragment.setArguments(data);

        return highlightFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView =  inflater.inflate(R.layout.notes_fragment, container, false);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getActivity() instanceof FragmentContainer) {
            ((FragmentContainer) getActivity()).getBar().setTitle(getString(R.string.notes));
            ((FragmentContainer) getActivity()).getBar().setIconsVisibility(true, false, true, false , true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so notes added or deleted elsewhere appear when the user
        // returns.
        loadData();
    }

    private void loadData(){
        new AsyncTask<Object, Object, Object>(){
            // Filled in the background and handed to the fields in onPostExecute, so the list
            // shown keeps reading the old ones until it is redrawn.
            ArrayList<Highlight> loadedHighlights = highlights;
            HashMap<String, Book> loadedBookMap = bookMap;

            @Override
            protected Object doInBackground(Object... params) {

                data = getArguments();

                if(getActivity() instanceof BookPageListener){
                    if(data != null) {
                        book_name = data.getString(BOOK_NAME);
                        // If no type was passed, the book name becomes the type; that matches
                        // neither constant, so filterByType keeps every item.
                        type = data.getString(TYPE, book_name);
                        loadedHighlights = HighLightTable.getBookHighlights(book_name);

                        filterByType(loadedHighlights);
                    }
                }else{
                    // Library mode forces NOTE_TYPE, so only entries with non-empty note text are
                    // listed.
                    loadedHighlights =  HighLightTable.getHighlights(getActivity());
                    type = NOTE_TYPE;

                    filterByType(loadedHighlights);

                    loadedBookMap = new HashMap<String, Book>();
                    // One Book lookup per highlight; highlights from the same book overwrite the
                    // same key with the same book.
                    for(int i=0; i<loadedHighlights.size();i++){
                        Book book = Book.getBookWithID(getActivity(), loadedHighlights.get(i).getBookId());
                        loadedBookMap.put(loadedHighlights.get(i).getBookId(), book);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // Assigned on the main thread, just before drawing, so the adapter never sees a
                // half-built list.
                highlights = loadedHighlights;
                bookMap = loadedBookMap;
                drawList();
            }
        }.execute();
    }

    private void drawList() {

        notes_lst = (ListView)rootView.findViewById(R.id.notes_lst) ;


        adapter = new CustomListAdapter(getActivity() , highlights, new ListAdapterListener() {
            @Override
            public View getView(final int i, View view, ViewGroup viewGroup) {
                String bookName = null;
                if(bookMap != null){
                    // In library mode the map was built from this same list, so every book id
                    // found here has an entry.
                    bookName = bookMap.get(highlights.get(i).getBookId()).getBookName();
                }
                highlightsLstITem = new HighlightLstITem(getActivity(), highlights.get(i).getPageNum() + "" ,
                        highlights.get(i)
                , bookName
                , new HighlightItemClickListener() {
                    @Override
                    public void onItemClicked(Highlight highlight) {

                    }

                    @Override
                    public void btnDeleteClicked(Highlight highlight) {

                        // The row is identified by book id, page and hash together.
                        HighLightTable.deleteHighlight(highlight.getBookId(), highlight.getPage(), highlight.getHash());
                        // i is the position captured when this row was built; after removal,
                        // notifyDataSetChanged rebinds the rows so later rows get their shifted
                        // positions.
                        highlights.remove(i);
                        adapter.notifyDataSetChanged();
                        updateNoItemTextView();


                        if(getActivity() instanceof BookPageListener) {

                            // Reports the count left after the removal, plus the page and hash, so
                            // the book tabs can update their own state.
                            BookTabsFragment.bus.post(new BookTabsFragment.DeleteMessage(highlights.size(),
                                    type.equals(HIGHLIGHT_TYPE) ? BookTabsFragment.DeleteMessage.SENDER_HIGHLIGHT : BookTabsFragment.DeleteMessage.SENDER_NOTE,
                                    highlight.getPage() , highlight.getHash()));
                        }
                    }
                });

                return highlightsLstITem;
            }
        });


        notes_lst.setAdapter(adapter);

        notes_lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id){
                if(getActivity() instanceof BookPageListener) {
                    // Book mode jumps within the open book; the hash in the state lets the reader
                    // find the exact highlight on that page.
                    AppUtil.BookState bookState = new AppUtil.BookState(highlights.get(position).getPage());
                    bookState.setHighLightHash(highlights.get(position).getHash());
                    ((BookPageListener) getActivity()).goToPage(highlights.get(position).getPage(), bookState);
                }else{
                    // Library mode opens the book through BookActivity using the name and local
                    // path from the map.
                    String bookName = bookMap.get(highlights.get(position).getBookId()).getBookName();
                    String bookPath = bookMap.get(highlights.get(position).getBookId()).getBookLocalPath(getActivity());
                    BookActivity.openBookActivity(getActivity(),bookName , bookPath,highlights.get(position).getPage(),
                            highlights.get(position).getHash(), null, 0, -1);
                }
            }
        });

        updateNoItemTextView();
    }

    private void updateNoItemTextView(){
        // The empty-state views are only updated when the host is a FragmentContainer.
        if(getActivity() instanceof FragmentContainer) {
            ((TextView) rootView.findViewById(R.id.no_items_textview))
                    .setText(getString(type.equals(NOTE_TYPE) ? R.string.no_notes_items : R.string.no_highlihts_items));
            // The empty message shows when the list is null or empty, and it is hidden otherwise.
            rootView.findViewById(R.id.no_items_layout)
                    .setVisibility(highlights != null && !highlights.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * Works in place and walks backwards, so each removal shifts only indices already visited;
     * with 3 items, removing index 2 leaves indices 0 and 1 untouched.
     */
    private void filterByType(ArrayList<Highlight> highlights){
        for(int i=highlights.size()-1; i>=0; i--){
            if(type.equals(HIGHLIGHT_TYPE)){
                if(highlights.get(i).getNote() != null && !highlights.get(i).getNote().isEmpty()){
                    highlights.remove(i);
                }
            }else if(type.equals(NOTE_TYPE)){
                if(highlights.get(i).getNote() == null || highlights.get(i).getNote().isEmpty()){
                    highlights.remove(i);
                }
            }
        }
    }
}
