/*
 * Hosts the app's screens: a custom bar, one fragment container (main_container) and an AppMenu
 * drawer at the end edge. Screens ask it through FragmentContainer to add or replace the fragment
 * in the container, with an optional back-stack entry. Clicks on the bar and the menu come back
 * here as listener callbacks and become the same replace calls, back-stack pops or drawer toggles.
 * Purchase requests and the current user pass straight to a UserAccountManager, which is made in
 * onCreate and released in onDestroy.
 */
package com.renrinex.ibnuthaymeen.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.customviews.AppMenu;
import com.renrinex.ibnuthaymeen.customviews.CustomBar;
import com.renrinex.ibnuthaymeen.customviews.SearchView;
import com.renrinex.ibnuthaymeen.data.User;
import com.renrinex.ibnuthaymeen.fragments.BookSearchFragment;
import com.renrinex.ibnuthaymeen.fragments.BookmarksFragment;
import com.renrinex.ibnuthaymeen.fragments.BooksListFragment;
import com.renrinex.ibnuthaymeen.fragments.HighlightFragment;
import com.renrinex.ibnuthaymeen.fragments.MainFragment;
import com.renrinex.ibnuthaymeen.fragments.MyLibraryFragment;
import com.renrinex.ibnuthaymeen.fragments.SearchFragment;
import com.renrinex.ibnuthaymeen.fragments.SettingFragment;
import com.renrinex.ibnuthaymeen.fragments.WebFragment;
import com.renrinex.ibnuthaymeen.interfaces.FragmentContainer;
import com.renrinex.ibnuthaymeen.interfaces.OnBarClickedListener;
import com.renrinex.ibnuthaymeen.interfaces.OnMenuItemSelectedListener;
import com.renrinex.ibnuthaymeen.interfaces.PurchaseContainer;
import com.renrinex.ibnuthaymeen.utilities.UserAccountManager;

/**
 * The main screen: the bar, one fragment container and the app menu in a drawer.
 */
public class MainActivity extends AppCompatActivity implements FragmentContainer, PurchaseContainer,
        OnBarClickedListener, OnMenuItemSelectedListener {

    /**
     * Made in onCreate and released in onDestroy; every purchase request and the user come from
     * it.
     */
    private UserAccountManager userAccountManager;
    private DrawerLayout drawerLayout;
    /**
     * replaceFragment makes it visible again each time, and getBar hands this same instance to
     * fragments.
     */
    private CustomBar customBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // ImageLoader is a process-wide singleton, so it is set up only once, and the book
        // adapters load their covers through it.
        if (!ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        userAccountManager = new UserAccountManager(this);
        drawerLayout = findViewById(R.id.drawer_layout);
        customBar = findViewById(R.id.custom_bar);
        customBar.setBarListener(this);
        ((AppMenu) findViewById(R.id.app_menu)).setMenuListener(this);
        // Only on a fresh start: after recreation the fragment manager restores the container's
        // fragments itself, and adding here would put a second MainFragment on top.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.main_container, new MainFragment()).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        userAccountManager.onDestroy();
    }

    @Override
    public void addFragment(Fragment fragment, boolean isPop) {
        // add keeps the current fragment in the container under the new one, while replaceFragment
        // removes it; neither touches the bar's visibility except replaceFragment.
        commit(getSupportFragmentManager().beginTransaction().add(R.id.main_container, fragment), isPop);
    }

    @Override
    public void replaceFragment(Fragment fragment, boolean isPop) {
        customBar.setVisibility(View.VISIBLE);
        commit(getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment), isPop);
    }

    private void commit(FragmentTransaction transaction, boolean isPop) {
        // With isPop the transaction is recorded, so goBack or the system back button undoes it;
        // without it the change cannot be popped.
        if (isPop)
            transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void goBack() {
        // Pops one recorded transaction; with nothing left to pop, the activity closes.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else
            finish();
    }

    @Override
    public CustomBar getBar() {
        return customBar;
    }

    @Override
    public void menuButtonClicked() {
        // The drawer sits at GravityCompat.END, which is the right side in left-to-right layouts
        // and the left in right-to-left ones, so the same edge is checked, opened and closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.END))
            drawerLayout.closeDrawer(GravityCompat.END);
        else
            drawerLayout.openDrawer(GravityCompat.END);
    }

    @Override
    public void onMenuSelected() {
        // Same toggle as the bar's menu button.
        menuButtonClicked();
    }

    @Override
    public void onBooksSelected() {
        replaceFragment(new BooksListFragment(), true);
    }

    @Override
    public void onBackSelected() {
        goBack();
    }

    @Override
    public void onMenuItemClicked(int itemId) {
        // Closed first for every item, so the chosen screen or dialog is not left under the open
        // drawer.
        drawerLayout.closeDrawer(GravityCompat.END);
        switch (itemId) {
            case AppMenu.HOME_MENU_ID:
                // A null name with POP_BACK_STACK_INCLUSIVE pops every recorded transaction,
                // returning the container to its state before the first one.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
            case AppMenu.LIBRARY_MENU_ID:
                replaceFragment(new MyLibraryFragment(), true);
                break;
            case AppMenu.SETTING_MENU_ID:
                replaceFragment(new SettingFragment(), true);
                break;
            case AppMenu.ABOUT_APP_MENU_ID:
                // A dialog, so the container and the back stack stay as they are.
                SettingFragment.showAboutDialog(this);
                break;
            case AppMenu.ABOUT_SHEKH_MENU_ID:
                openStaticPage("about_sheikh.html", R.string.menu_about_sheikh);
                break;
            case AppMenu.ABOUT_ORG_MENU_ID:
                openStaticPage("about_org.html", R.string.menu_about_org);
                break;
            case AppMenu.WORK_METHOD_MENU_ID:
                openStaticPage("work_method.html", R.string.menu_work_method);
                break;
            case AppMenu.ARABIA_MENU_ID:
                openStaticPage("arabia.html", R.string.menu_arabia);
                break;
            case AppMenu.SIGNOUT_MENU_ID:
                userAccountManager.signOut();
                break;
        }
    }

    /** The menu rows below AppMenu's own (android:onClick in nav_menu): Quran search, books search, bookmarks and notes of all books. */
    public void openSearchScreen(View row) {
        drawerLayout.closeDrawer(GravityCompat.END);
        int id = row.getId();
        // Any row id other than the three named opens the notes list; the Quran search starts from
        // the criteria of a new SearchView built here.
        replaceFragment(id == R.id.lnr_quran_search_menu ? SearchFragment.newInstance(new SearchView(this).getSearchCriteria())
                : id == R.id.lnr_books_search_menu ? BookSearchFragment.newInstance()
                : id == R.id.lnr_bookmarks_menu ? BookmarksFragment.newInstance(null)
                : HighlightFragment.newInstance(HighlightFragment.NOTE_TYPE, null), true);
    }

    private void openStaticPage(String page, int titleId) {
        Bundle arguments = new Bundle();
        arguments.putString("url", "file:///android_asset/Static_Pages/" + page);
        arguments.putString("title", getString(titleId));
        WebFragment fragment = new WebFragment();
        fragment.setArguments(arguments);
        replaceFragment(fragment, true);
    }

    @Override
    public void purchaseBook(String sku) {
        // The store item id is PURCHASE_BOOK_PREFIX followed by the book's sku.
        userAccountManager.purchaseItem(PURCHASE_BOOK_PREFIX + sku);
    }

    @Override
    public void purchaseCard(String sku, int price) {
        // Card item ids also carry the price: sku c1 at price 5 gives PURCHASE_CARD_PREFIX
        // followed by c1_5.
        userAccountManager.purchaseItem(PURCHASE_CARD_PREFIX + sku + "_" + price);
    }

    @Override
    public User getUser_2() {
        // Returns whatever user UserAccountManager holds at the time of the call.
        return userAccountManager.getUser();
    }
}
