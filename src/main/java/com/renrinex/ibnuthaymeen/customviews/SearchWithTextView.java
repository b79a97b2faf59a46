/*
 * Runs an ayah text search on every edit of the query and lists the matches. Each text change or
 * search-key press cancels any running SearchTask and starts a new one, whose background step
 * calls Aya.filterAya. Its result then replaces ayaList on the main thread, and fillList rebuilds
 * the adapter and the count label. A blank query skips the task and shows an empty list with count
 * 0. Item clicks and the back button go to the listener when one is set.
 */
package com.renrinex.ibnuthaymeen.customviews;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.data.Aya;
import com.renrinex.ibnuthaymeen.interfaces.ListAdapterListener;
import com.renrinex.ibnuthaymeen.interfaces.SearchWithTextListener;
import com.renrinex.ibnuthaymeen.utilities.CustomListAdapter;
import com.gallelio.util.SearchUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchWithTextView extends LinearLayout {

    private SearchWithTextListener listener;
    private EditText searchEditText;
    private ImageView clearTextImageView;
    private ImageView backImageView;
    private TextView resultCountTextView;
    private ListView resultListView;
    private CustomListAdapter adapter;
    private SearchTask searchTask;
    /**
     * Null until the first search result or clear. It is replaced only just before fillList, so
     * click positions match the adapter built from it.
     */
    private List<Aya> ayaList;


    public SearchWithTextView(Context context) {
        super(context);
        init();
    }

    public SearchWithTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setListener(SearchWithTextListener listener) {
        this.listener = listener;
    }

    private void init() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.search_with_text_layout, this);

        searchEditText = (EditText) findViewById(R.id.search_edittext);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled. Returning false lets other actions keep their
                // default behaviour.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Fires on every edit, including the setText("") from the clear button, so each
                // keystroke starts a new search.
                performSearch();
            }
        });
        clearTextImageView = (ImageView) findViewById(R.id.search_clear_text);
        clearTextImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing goes through the text watcher, which takes the blank-query path and
                // empties the list.
                searchEditText.setText("");
            }
        });

        backImageView = (ImageView) findViewById(R.id.search_back_button);
        backImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBackClicked();
                }
            }
        });

        resultCountTextView = (TextView) findViewById(R.id.search_result_count);
        resultListView = (ListView) findViewById(R.id.search_result_listview);
        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                    long l) {
                // Guards against clicks before any search or clear has set the list.
                if (listener != null && ayaList != null) {
                    listener.onItemClicked(ayaList.get(position));
                }
            }
        });
    }

    private void performSearch() {
        String text = searchEditText.getText().toString().trim();
        if (searchTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so an older query finishing late cannot
            // overwrite newer results, although its background call may still run.
            searchTask.cancel(true);
        }
        if (!text.isEmpty()) {
            searchTask = new SearchTask();
            searchTask.execute(text);
        } else {
            // A blank query shows an empty list and a count of 0 directly, passing an empty
            // pattern to the rows.
            ayaList = new ArrayList<>();
            fillList("");
        }
    }

    private void fillList(final String searchRegex) {
        resultCountTextView.setText(ayaList.size() + "");
        adapter = new CustomListAdapter(getContext(), ayaList, new ListAdapterListener() {
            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                // Every call builds a new AyaSearchItem, ignoring the recycled view, and passes
                // the same pattern string to each row.
                return new AyaSearchItem(getContext(), ayaList.get(position), searchRegex);
            }
        });
        resultListView.setAdapter(adapter);
    }

    /**
     * Runs one query. The text goes to Aya.filterAya off the main thread and the result comes back
     * on it.
     */
    private class SearchTask extends AsyncTask<String, Object, List<Aya>> {

        private Dialog pdLoading;
        private String searchText;
        private String deNormalizeSearchText;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<Aya> doInBackground(String... texts) {
            searchText = texts[0];
            // Stores the raw query so onPostExecute can turn it into the pattern given to the
            // rows.
            return Aya.filterAya(getContext(), searchText);
        }

        @Override
        protected void onPostExecute(List<Aya> ayas) {
            // A null result leaves the previous list and count on screen.
            if (ayas == null) {
                return;
            }
            // The result becomes the field read by the click handler and by fillList only here,
            // on the main thread, as fillList rebuilds the adapter from it.
            ayaList = ayas;
            // The search used the raw text, while the rows receive the text after it passes
            // through SearchUtil.deNormalizeSearchText.
            deNormalizeSearchText = SearchUtil.deNormalizeSearchText(searchText);
            fillList(deNormalizeSearchText);
        }
    }
}
