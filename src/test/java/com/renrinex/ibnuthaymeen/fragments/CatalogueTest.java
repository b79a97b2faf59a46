/*
 * Home, book card, books list and library tests, each on a new user's visible MainActivity.
 * AsyncTasks normally run inline, and `idle` runs every UI task, delayed ones included, so a
 * screen is settled before it is checked. Some tests instead send AsyncTasks to a list to hold
 * them. This lets typing or tapping happen before a background load lands, and the held tasks are
 * run afterwards. `click` scrolls a RecyclerView to the position before tapping so that its view
 * holder exists.
 */
package com.renrinex.ibnuthaymeen.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.activities.MainActivity;
import com.renrinex.ibnuthaymeen.data.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Jobs 12 to 15: home, book card, books list and my library, from the main activity of a new user. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    private MainActivity activity;

    @Before
    public void start() {
        // Set before the activity is built so the loads during setup run inline.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(UUID.randomUUID() + "@example.com", "secret1");
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
    }

    private static void idle() {
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private static void click(RecyclerView list, int position) {
        // Scrolling and idling lay out the row, so findViewHolderForAdapterPosition does not
        // return null for a row off screen.
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private RecyclerView grid() {
        return shown().getView().findViewById(R.id.grid_recyclerview);
    }

    @Test
    public void homeFiltersCardsByCategoryAndTitle() {
        RecyclerView categories = shown().getView().findViewById(R.id.category_recyclerview);
        assertEquals("الكل", text(categories.findViewHolderForAdapterPosition(0).itemView, R.id.category_name));
        // Five categories, "all" first, and six cards before any filter.
        assertEquals(5, categories.getAdapter().getItemCount());
        assertEquals(6, grid().getAdapter().getItemCount());

        click(categories, 1);
        // Category 1 leaves two cards, and the title text narrows them to one.
        assertEquals(2, grid().getAdapter().getItemCount());
        EditText search = shown().getView().findViewById(R.id.home_search_edittext);
        search.setText("الأصول");
        idle();
        assertEquals(1, grid().getAdapter().getItemCount());
        assertEquals("شرح ثلاثة الأصول", text(grid().findViewHolderForAdapterPosition(0).itemView, R.id.book_title));

        search.setText("لا يوجد");
        idle();
        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.empty_grid_layout).getVisibility());
        // The empty state names the selected category in quotes.
        assertEquals("\"العقيدة\"", text(shown().getView(), R.id.empty_category_name));
    }

    @Test
    public void textTypedBeforeTheCategoriesLoadFiltersTheGridOnceTheyDo() {
        List<Runnable> held = new ArrayList<>();
        // Holds the AsyncTasks of the new activity's loads so the text is typed before the
        // categories arrive.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ((EditText) shown().getView().findViewById(R.id.home_search_edittext)).setText("الأصول");
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        held.forEach(Runnable::run);
        idle();
        // Once the held loads run, the earlier text still filters the grid to one card.
        assertEquals(1, grid().getAdapter().getItemCount());
    }

    @Test
    public void aCardTappedWhileTheGridReloadsOpensTheCardItShowed() {
        ((EditText) shown().getView().findViewById(R.id.home_search_edittext)).setText("الأصول");
        // No idle after typing, so the grid reload is still pending; tapping row 1 must open the
        // card that row showed, not a card from the filtered list.
        grid().findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        View front = ((BookCardDialogFragment) shown()).getChildFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals("القول المفيد على كتاب التوحيد", text(front, R.id.book_title));
    }

    @Test
    public void bookCardShowsItsFieldsFlipsToItsBooksAndClosesOnOutsideTap() {
        click(grid(), 5);
        // Tapping the card at position 5 leaves the home fragment shown; no card dialog opens.
        assertTrue(shown() instanceof MainFragment);

        click(grid(), 1);
        BookCardDialogFragment dialog = (BookCardDialogFragment) shown();
        View front = dialog.getChildFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals("القول المفيد على كتاب التوحيد", text(front, R.id.book_title));
        assertEquals("1437هـ", text(front, R.id.print_date));
        assertEquals("9786030000028", text(front, R.id.radmak));
        assertEquals("$ 10.00", text(front, R.id.purchase_card));

        // show_books swaps the dialog's child fragment to the card's book list (three books, the
        // first priced $ 4.00), and show_book_card swaps it back.
        front.findViewById(R.id.show_books).performClick();
        idle();
        Fragment back = dialog.getChildFragmentManager().findFragmentById(R.id.container);
        assertTrue(back instanceof CardBooksFragment);
        RecyclerView books = back.getView().findViewById(R.id.card_books_recyclerview);
        assertEquals(3, books.getAdapter().getItemCount());
        assertEquals("$ 4.00", text(books.findViewHolderForAdapterPosition(0).itemView, R.id.purchase_button));

        back.getView().findViewById(R.id.show_book_card).performClick();
        idle();
        assertTrue(dialog.getChildFragmentManager().findFragmentById(R.id.container) instanceof BookCardFragment);

        // A tap on the dialog's root view, outside the card, closes it.
        dialog.getView().performClick();
        idle();
        assertTrue(shown() instanceof MainFragment);
    }

    @Test
    public void barBooksButtonListsAllBooksAndFiltersThemByName() {
        activity.findViewById(R.id.custombar_books).performClick();
        idle();
        ListView list = shown().getView().findViewById(R.id.books_lst);
        // Eight books in all, and three whose names match the typed text.
        assertEquals(8, list.getAdapter().getCount());

        ((EditText) shown().getView().findViewById(R.id.et_search_books)).setText("المفيد");
        idle();
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void afterThePauseAndResumeOfTheBooksListAKeystrokeFiltersOnce() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        activity = controller.get();
        idle();
        activity.findViewById(R.id.custombar_books).performClick();
        idle();
        controller.pause().resume();
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ((EditText) shown().getView().findViewById(R.id.et_search_books)).setText("المفيد");
        // After pause and resume, one keystroke must queue exactly one filter task; a second task
        // would mean two text listeners.
        assertEquals(1, held.size());
    }

    @Test
    public void aCardsBooksListKeepsItsSearchBoxHiddenWhenBackFromAnotherScreen() {
        BooksListFragment cardBooks = new BooksListFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(BooksListFragment.BOOK_CARD_ID_KEY, 2);
        cardBooks.setArguments(arguments);
        // A BooksListFragment given BOOK_CARD_ID_KEY 2 lists that card's three books and hides its
        // search box, and must still do so after the settings round trip.
        activity.replaceFragment(cardBooks, true);
        idle();
        activity.findViewById(R.id.lnr_setting_menu).performClick();
        idle();
        activity.findViewById(R.id.custombar_btn_back).performClick();
        idle();
        assertEquals(View.GONE, shown().getView().findViewById(R.id.et_search_books).getVisibility());
        assertEquals(3, ((ListView) shown().getView().findViewById(R.id.books_lst)).getAdapter().getCount());
    }

    @Test
    public void myLibraryListsPurchasedBooksNewestFirst() {
        activity.findViewById(R.id.lnr_library_menu).performClick();
        idle();
        RecyclerView list = shown().getView().findViewById(R.id.mylibrary_recyclerview);
        assertEquals(0, list.getAdapter().getItemCount());

        // Purchases are written under users/<uid>/purchases with keys b_<book id>, and the library
        // updates once the writes are idled.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseDatabase.getInstance().getReference().child("users").child(uid).child("purchases").child("b_1")
                .setValue(new User.PurchaseInfo("t1", "o1", User.PurchaseInfo.TYPE_ANDROID, 1.6e9));
        FirebaseDatabase.getInstance().getReference().child("users").child(uid).child("purchases").child("b_6")
                .setValue(new User.PurchaseInfo("t6", "o6", User.PurchaseInfo.TYPE_ANDROID, 1.7e12));
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        // Newest first: b_6 (1.7e12) comes before b_1 (1.6e9).
        assertEquals("تفسير جزء عم", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.book_title));
        assertEquals("شرح ثلاثة الأصول", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.book_title));
    }

    @Test
    public void aBookTappedWhileMyLibraryReloadsIsTheBookItsRowShows() throws Exception {
        // Book 1 is downloaded so tapping its library row opens the reader on its file.
        SampleBooks.download(activity, 1);
        activity.findViewById(R.id.lnr_library_menu).performClick();
        idle();
        DatabaseReference purchases = FirebaseDatabase.getInstance().getReference().child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("purchases");
        purchases.child("b_1").setValue(new User.PurchaseInfo("t1", "o1", User.PurchaseInfo.TYPE_ANDROID, 1.6e9));
        idle();
        RecyclerView list = shown().getView().findViewById(R.id.mylibrary_recyclerview);
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        purchases.child("b_6").setValue(new User.PurchaseInfo("t6", "o6", User.PurchaseInfo.TYPE_ANDROID, 1.7e12));
        idle();
        // The held reload runs only after idling, so its result is not yet drawn when row 0, still
        // showing book 1, is tapped; book 1 must be the one opened.
        held.forEach(Runnable::run);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("com.gallelio.epub_path").endsWith("/epub_books/1.epub"));
    }
}
