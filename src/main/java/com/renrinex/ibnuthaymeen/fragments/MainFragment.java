/*
 * Shows the home screen: a horizontal row of categories headed by a synthetic "all" entry, a
 * search field, and a child BooksGridFragment that lists books for the chosen category and filter
 * text. The categories are loaded once on a worker thread into categoryList, and
 * showCategoriesBooks then binds them to the adapter and loads the grid. Category taps and search
 * edits both end in loadCategoryBooksGrid. That method builds the child grid the first time and
 * afterwards asks it to reload in place with the current category and trimmed text. The selected
 * index survives recreation through the saved state bundle.
 */
package com.renrinex.ibnuthaymeen.fragments;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.data.Category;
import com.renrinex.ibnuthaymeen.interfaces.FragmentContainer;
import com.renrinex.ibnuthaymeen.interfaces.OnItemClickListener;
import com.renrinex.ibnuthaymeen.utilities.CategoryAdapter;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends Fragment
{
    /**
     * Bundle key under which onSaveInstanceState stores selectedCategoryPosition and
     * onActivityCreated reads it back.
     */
    private static final String SELECTED_CAT_POS = "select_cat_pos";
    private ImageView menuImageView;
    private RecyclerView categoryRecyclerView;
    private CategoryAdapter categoryAdapter;
    /**
     * Null until the first grid load; once set, later loads call reloadBookCards on it instead of
     * replacing it with a new instance.
     */
    private BooksGridFragment bookGridFragment;
    /**
     * Index into categoryList; the default 0 is categoryAll, which initCategoriesBooks always
     * inserts first.
     */
    private int selectedCategoryPosition = 0;

    View rootView;
    private EditText filterEditText;
    /**
     * Null until the worker in initCategoriesBooks completes; afterTextChanged uses this to tell
     * whether the grid can be reloaded yet.
     */
    List<Category> categoryList;
    private Category categoryAll;

    public MainFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Synthetic entry with id -1 standing for every category; it is created once per fragment
        // instance and placed at index 0 of categoryList.
        categoryAll = new Category();
        categoryAll.setId(-1);
        categoryAll.setTitle(getString(R.string.category_all));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        menuImageView = (ImageView) rootView.findViewById(R.id.home_menu_button);
        // The top bar is hidden and the menu button wired only when the host activity implements
        // FragmentContainer; otherwise the button gets no click listener.
        if (getActivity() instanceof FragmentContainer){
            ((FragmentContainer)getActivity()).getBar().setVisibility(View.GONE);
            ((FragmentContainer)getActivity()).getBar().setTitle("");
            ((FragmentContainer)getActivity()).getBar().setIconsVisibility(false,true,true,
                    false,true);

            menuImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((FragmentContainer)getActivity()).menuButtonClicked();
                }
            });
        }
        filterEditText = rootView.findViewById(R.id.home_search_edittext);
        categoryRecyclerView = (RecyclerView) rootView.findViewById(R.id.category_recyclerview);
        // reverseLayout is true, so the row is laid out starting from the end edge and position 0,
        // the all entry, sits at that end.
        categoryRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, true));

        // On recreation the saved index is restored before the adapter is built, so the same
        // category is highlighted and loaded.
        if (savedInstanceState != null){
            selectedCategoryPosition = savedInstanceState.getInt(SELECTED_CAT_POS);
        }
        // Must run after filterEditText and the recycler view are looked up, because
        // showCategoriesBooks and the grid loaders read both.
        initCategoriesBooks();
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Paired with the removal in onPause, so the watcher is not added twice across resumes and
        // edits made while paused trigger no reload.
        filterEditText.addTextChangedListener(textWatcher);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        filterEditText.removeTextChangedListener(textWatcher);
    }

    private TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // Every single edit reloads the grid once the categories are in. Before that,
            // showCategoriesBooks loads the grid with the text typed so far.
            if (categoryList != null)
                loadCategoryBooksGrid();
        }
    };

    private void initCategoriesBooks()
    {
        // When the fragment instance is kept and only its view is rebuilt, the earlier list is
        // reused and no background load runs.
        if (categoryList == null){
            new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    // The list is filled on a worker thread and set as categoryList only in
                    // onPostExecute, on the main thread, once it is complete.
                    List<Category> categories = new ArrayList<>();
                    categories.add(categoryAll);
                    categories.addAll(Category.getCategories(getActivity()));
                    return categories;
                }

                @Override
                protected void onPostExecute(Object o) {
                    // The cast matches what doInBackground returns: categoryAll followed by every
                    // loaded category.
                    categoryList = (List<Category>) o;
                    showCategoriesBooks();
                }
            }.execute();
        } else {
            showCategoriesBooks();
        }
    }

    private void showCategoriesBooks()
    {
        // A new adapter is created on every call, so the click listener and selection must be set
        // again below.
        categoryAdapter = new CategoryAdapter(getActivity(), categoryList, R.layout.category_item);
        categoryRecyclerView.setAdapter(categoryAdapter);
        categoryAdapter.setOnItemClickListenr(new OnItemClickListener()
        {
            @Override
            public void onItemClick(int position)
            {
                // Tapping the already selected category does nothing; any other tap stores the
                // index and reloads the grid.
                if (selectedCategoryPosition != position){
                    selectedCategoryPosition = position;
                    loadCategoryBooksGrid();
                }
            }
        });
        // Restores the highlight for the saved index, e.g. 3 after rotation, before the grid is
        // loaded for that same index.
        categoryAdapter.setSelectedPosition(selectedCategoryPosition);

        loadCategoryBooksGrid();
    }

    private void initCategoryBooksGrid()
    {
        FragmentTransaction fragmentTransaction =
                getChildFragmentManager().beginTransaction();
        // The filter is trimmed, so typing "  tafsir " loads the grid with "tafsir", and a field
        // of only spaces gives an empty filter.
        bookGridFragment =
                BooksGridFragment.newInstance(categoryList.get(selectedCategoryPosition)
                        ,filterEditText.getText().toString().trim());
        // Uses the child fragment manager, so the grid lives inside this fragment's
        // category_container view.
        fragmentTransaction.replace(R.id.category_container, bookGridFragment);
        fragmentTransaction.commit();
    }

    private void loadCategoryBooksGrid(){
        // Reloading in place keeps the same child fragment; a new one is made only when none
        // exists yet.
        if (bookGridFragment != null){
            bookGridFragment.reloadBookCards(categoryList.get(selectedCategoryPosition),
                    filterEditText.getText().toString().trim());
        } else {
            initCategoryBooksGrid();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_CAT_POS, selectedCategoryPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
