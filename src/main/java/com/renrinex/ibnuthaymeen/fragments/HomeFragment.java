/*
 * Home screen that shows one horizontal row of book cards for each category. onActivityCreated
 * hides and resets the host's bar, wires the menu button, then calls initCategoriesBooks. That
 * method loads the categories and their cards on a background task unless they are already held,
 * and showCategoriesBooks then adds a row view per category. Tapping an included card opens a
 * BookCardDialogFragment through the host. The search criteria are saved into the instance state
 * and restored from it.
 */
package com.renrinex.ibnuthaymeen.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.customviews.HorizontalBookItemsView;
import com.renrinex.ibnuthaymeen.customviews.SearchView;
import com.renrinex.ibnuthaymeen.data.BookCard;
import com.renrinex.ibnuthaymeen.data.Category;
import com.renrinex.ibnuthaymeen.dialogs.BookCardPopup;
import com.renrinex.ibnuthaymeen.interfaces.FragmentContainer;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment {

    View rootView;
    public static final String CRITERIA_KEY = "criteria";
    private ImageView menuImageView;

    LinearLayout categoriesLayout;

    List<Category> categoryList;
    /**
     * Parallel to categoryList: entry i holds the cards for category i, so both lists must keep
     * the same order and length.
     */
    List<List<BookCard>> categoriesBooks;

    private BookCardPopup bookCardPopup;

    /**
     * Only restored in onCreate and written in onSaveInstanceState here.
     */
    SearchView.Criteria currentCriteria;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null){
            currentCriteria = (SearchView.Criteria) savedInstanceState.getSerializable(CRITERIA_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        menuImageView = (ImageView) rootView.findViewById(R.id.home_menu_button);

        // The host must implement FragmentContainer for the bar setup and the menu button;
        // otherwise the button gets no click listener.
        if(getActivity() instanceof FragmentContainer) {
            ((FragmentContainer) getActivity()).getBar().setVisibility(View.GONE);
            ((FragmentContainer) getActivity()).getBar().setTitle("");
            ((FragmentContainer) getActivity()).getBar().setIconsVisibility(false, true, true, false, true);
            menuImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((FragmentContainer) getActivity()).menuButtonClicked();
                }
            });
        }


        initCategoriesBooks();
    }


    private void showCategoriesBooks(){
        categoriesLayout = (LinearLayout) rootView.findViewById(R.id.categories_layout);

        // Loading the categories may have failed
        if(categoryList == null){
            return;
        }

        // Each call adds rows to the freshly inflated layout, so a recreated view gets one set of
        // rows.
        for(int i=0; i<categoryList.size(); i++){
            HorizontalBookItemsView horizontalBookItemsLayout = new HorizontalBookItemsView(getContext());
            horizontalBookItemsLayout.setTitleText(categoryList.get(i).getTitle());
            horizontalBookItemsLayout.setItems(categoriesBooks.get(i));
            horizontalBookItemsLayout.setListener(new HorizontalBookItemsView.Listener() {
                @Override
                public void itemClicked(BookCard card) {
                    // Only cards whose included flag is 1 open the dialog; other taps are ignored.
                    if(card.getIncluded() == 1) {
                        BookCardDialogFragment dialogFragment = BookCardDialogFragment.newInstance(card);
                        ((FragmentContainer) getActivity()).addFragment(dialogFragment, true);
                    }
                }

                @Override
                public void onMoreTextClicked() {

                }

                @Override
                public void onTitleClicked() {

                }
            });
            categoriesLayout.addView(horizontalBookItemsLayout);
        }

    }


    private void initCategoriesBooks(){
        // Both lists stay on the fragment instance, so a recreated view draws from them without
        // querying again.
        if(categoryList == null || categoriesBooks == null){
            // Taken while attached: the fragment may be detached before the background runs.
            final Context context = getActivity();
            new AsyncTask<Object , Object , Object>(){
                @Override
                protected Object doInBackground(Object[] objects) {
                    categoryList = Category.getCategories(context);
                    // If categories come back null, categoriesBooks keeps its earlier value and
                    // showCategoriesBooks draws nothing.
                    if(categoryList != null){
                        categoriesBooks = new ArrayList<>();
                        for(int i=0; i<categoryList.size(); i++){
                            categoriesBooks.add(
                                    BookCard.getBookCardsByCategoryId(context,
                                            categoryList.get(i).getId(), "10"));
                        }
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    // A fragment left before the load finished builds no views.
                    if(!isAdded()){
                        return;
                    }
                    showCategoriesBooks();
                }
            }.execute();
        }else{
            showCategoriesBooks();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // May store null when no criteria were set; onCreate then restores null.
        outState.putSerializable(CRITERIA_KEY, currentCriteria);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(bookCardPopup != null){
            bookCardPopup.onConfigurationChange();
        }
    }
}
