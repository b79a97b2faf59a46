package com.renrinex.ibnuthaymeen.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.gallelio.model.Favorite;
import com.gallelio.model.Highlight;
import com.gallelio.sqlite.DbAdapter;
import com.gallelio.sqlite.FavoriteTable;
import com.gallelio.sqlite.HighLightTable;
import com.google.firebase.auth.FirebaseAuth;
import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/** Bookmarks and notes of all books, from the main menu: each row names its book, a tap opens that book there. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksAndNotesTest {

    private MainActivity activity;

    /** Opens the menu row's list and returns its rows' book titles. */
    private List<String> open(int menuRow, int listId) throws Exception {
        activity.findViewById(menuRow).performClick();
        SampleBooks.waitFor(() -> activity.findViewById(listId) != null && ((ListView) activity.findViewById(listId)).getAdapter() != null);
        List<String> books = titles(listId);
        ((ListView) activity.findViewById(listId)).performItemClick(null, 1, 1);
        return books;
    }

    private List<String> titles(int listId) {
        ListView list = activity.findViewById(listId);
        List<String> books = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            books.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.book_title)).getText().toString());
        return books;
    }

    /**
     * Leaves the screen and comes back. Returns the book titles of the rows shown when the list's reload has run in
     * the background but is not drawn yet, then waits for the redrawn list of one row.
     */
    private List<String> comeBack(ActivityController<MainActivity> main, int listId) throws Exception {
        List<Runnable> reloads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(reloads::add);
        main.pause().stop().restart().resume();
        ShadowPausedAsyncTask.overrideExecutor(null);
        reloads.forEach(Runnable::run);
        List<String> shown = titles(listId);
        SampleBooks.waitFor(() -> ((ListView) activity.findViewById(listId)).getCount() == 1);
        return shown;
    }

    /** A bookmark in each of books 1 and 2, a note in each, and a highlight without a note in book 1. */
    private void bookmarksAndNotesInTwoBooks() {
        new DbAdapter(activity);
        FavoriteTable.insertFavorite(new Favorite(0, "1", "ch2.xhtml", 0, "نص الصفحة", "3", 0.5f, 0.6f));
        FavoriteTable.insertFavorite(new Favorite(0, "2", "ch3.xhtml", 0, "نص الصفحة", "3", 0.25f, 0.3f));
        HighLightTable.insertHighlight(new Highlight("1", "التوحيد", "h1", new Date(), "ch1.xhtml", 0, 0, "highlight_color_yellow", "ملاحظة", "1"));
        HighLightTable.insertHighlight(new Highlight("1", "الشرك", "h2", new Date(), "ch1.xhtml", 1, 0, "highlight_color_blue", "", "1"));
        HighLightTable.insertHighlight(new Highlight("2", "الحمد", "h3", new Date(), "ch2.xhtml", 0, 0, "highlight_color_green", "ملاحظة أخرى", "2"));
    }

    @Test
    public void bookmarksAndNotesOfAllBooksNameTheirBookAndOpenItThere() throws Exception {
        activity = SampleBooks.signedIn();
        bookmarksAndNotesInTwoBooks();
        String book1 = "شرح ثلاثة الأصول", book2 = "القول المفيد على كتاب التوحيد - المجلد الأول";

        assertEquals(List.of(book1, book2), open(R.id.lnr_bookmarks_menu, R.id.bookmarks_lst));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.getStringExtra("com.gallelio.epub_path").endsWith("/epub_books/2.epub"));
        assertEquals("ch3.xhtml", intent.getStringExtra("page_href"));
        assertEquals(0.25f, intent.getFloatExtra("scroll_percentage", -1), 0);

        assertEquals(List.of(book1, book2), open(R.id.lnr_notes_menu, R.id.notes_lst));
        intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.getStringExtra("com.gallelio.epub_path").endsWith("/epub_books/2.epub"));
        assertEquals("ch2.xhtml", intent.getStringExtra("page_href"));
        assertEquals("h3", intent.getStringExtra("highlight"));
    }

    /** Back from the second row's book, where its bookmark or note was deleted, while the list is still shown. */
    @Test
    public void aListKeepsTheRowsItShowsUntilItsReloadIsDrawn() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(UUID.randomUUID() + "@example.com", "secret1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        bookmarksAndNotesInTwoBooks();
        List<String> books = List.of("شرح ثلاثة الأصول", "القول المفيد على كتاب التوحيد - المجلد الأول");

        assertEquals(books, open(R.id.lnr_bookmarks_menu, R.id.bookmarks_lst));
        FavoriteTable.deleteFavorite(FavoriteTable.getBookFavorites("2").get(0).getFavId());
        assertEquals(books, comeBack(main, R.id.bookmarks_lst));

        assertEquals(books, open(R.id.lnr_notes_menu, R.id.notes_lst));
        HighLightTable.deleteHighlight("2", "ch2.xhtml", "h3");
        assertEquals(books, comeBack(main, R.id.notes_lst));
    }
}
