/*
 * Full-text search tests that sign in through SampleBooks, download books 1 and 2, open the search
 * screen from the menu and wait until the field exists and the progress dialog is gone. The
 * `search`, `scrollDown` and `hits` helpers drive the list as a user would and read its rows back.
 * Online tests start StubServer, whose CONTEXTS map holds the path handlers, and tick the online
 * switch.
 */
package com.renrinex.ibnuthaymeen.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gallelio.util.AppUtil;
import com.gallelio.util.SearchUtil;
import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.activities.MainActivity;
import com.renrinex.ibnuthaymeen.data.Book;
import com.renrinex.ibnuthaymeen.server.StubServer;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** The books full-text search, from the main menu: over the downloaded books, and online through the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BookSearchFragmentTest {

    /**
     * The titles of books 1 and 2 as the result rows show them.
     */
    private static final String book1 = "شرح ثلاثة الأصول", book2 = "القول المفيد على كتاب التوحيد - المجلد الأول";

    private MainActivity activity;

    @Before
    public void openBooksSearch() throws Exception {
        activity = SampleBooks.signedIn();
        SampleBooks.download(activity, 1, 2);
        activity.findViewById(R.id.lnr_books_search_menu).performClick();
        // Waits for both the search field and the closed dialog, since the field can exist while
        // the screen is still loading.
        SampleBooks.waitFor(() -> activity.findViewById(R.id.et_search_text) != null && !ShadowDialog.getLatestDialog().isShowing());
    }

    private ListView list() {
        return activity.findViewById(R.id.lst_search);
    }

    /** Types the word, presses the keyboard's search key and waits for the progress dialog to go. */
    private void search(String word) throws Exception {
        EditText text = activity.findViewById(R.id.et_search_text);
        text.setText(word);
        // Fires the action as the keyboard's search key would.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SampleBooks.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Scrolls to the last row and drags up, as a finger asking for more. */
    private void scrollDown() throws Exception {
        list().setSelection(list().getCount() - 1);
        // Waits until the last row is on screen, so the drag below starts at the end of the list.
        SampleBooks.waitFor(() -> list().getLastVisiblePosition() == list().getCount() - 1);
        long t = SystemClock.uptimeMillis();
        // A 200-pixel upward drag at x = 50 (down at y 300, move and up at y 100), with all events
        // sharing time t.
        for (int[] event : new int[][]{{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}})
            list().dispatchTouchEvent(MotionEvent.obtain(t, t, event[0], 50, event[1], 0));
        SampleBooks.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The rows: "book title | page". */
    private List<String> hits() {
        List<String> hits = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so rows that are off screen
            // can be read too.
            View row = list().getAdapter().getView(i, null, list());
            hits.add(((TextView) row.findViewById(R.id.txt_book_title)).getText().toString().trim() + " | " + ((TextView) row.findViewById(R.id.txt_page_no)).getText().toString().trim());
        }
        return hits;
    }

    @Test
    public void aWordListsTheHitsOfEveryDownloadedBookWithTheirPagesTwentyAtATime() throws Exception {
        search("التوحيد");
        assertEquals("20", ((TextView) activity.findViewById(R.id.txt_search_results_no)).getText().toString());
        // The first 20 hits cover pages 1 to 5 of book 1 and pages 1 and 2 of book 2; one scroll
        // brings the total to 26.
        assertEquals(List.of(book1 + " | 1", book1 + " | 2", book1 + " | 3", book1 + " | 4", book1 + " | 5", book2 + " | 1", book2 + " | 2"), pages(hits()));
        scrollDown();
        assertEquals("26", ((TextView) activity.findViewById(R.id.txt_search_results_no)).getText().toString());
        assertEquals(book2 + " | 3", hits().get(25));
        list().performItemClick(null, 25, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.getStringExtra("com.gallelio.epub_path").endsWith("/epub_books/2.epub"));
        assertEquals("ch3.xhtml", intent.getStringExtra("page_href"));
        // Row 25 is in book 2's ch3.xhtml, and search_index is the hit's index within that page.
        assertEquals(3, intent.getIntExtra("search_index", -1));
    }

    @Test
    public void moreThanFortyHitsInOneChapterPageOnToTheNextChaptersWithNoRowTwiceAndTheNextIndexes() throws Exception {
        Book book = new Book();
        book.setBookId(1);
        // The chapter is rewritten in the book's unpacked cache folder, which is what the search
        // reads.
        Path chapter = Paths.get(AppUtil.getBookCache(activity, book.getBookLocalPath(activity)).getPageHrefFolderPath(), "ch1.xhtml");
        // Adds 45 more hits to book 1's ch1, for 26 + 45 = 71 in all, which takes four scrolls to
        // load.
        Files.writeString(chapter, Files.readString(chapter).replace("</body>", "<p>" + "التوحيد ".repeat(45) + "</p></body>"));
        search("التوحيد");
        for (int i = 0; i < 4; i++)
            scrollDown();
        assertEquals(26 + 45, list().getCount());
        List<String> indexes = new ArrayList<>();
        SearchUtil.PreviewSearchBookItem previous = null;
        for (int i = 0; i < list().getCount(); i++) {
            SearchUtil.PreviewSearchBookItem item = (SearchUtil.PreviewSearchBookItem) list().getItemAtPosition(i);
            boolean samePage = previous != null && previous.bookPath.equals(item.bookPath) && previous.pageHref.equals(item.pageHref);
            // Within a run of rows on the same book and page, indexInPage must rise by one; at any
            // new page it must restart at 0, so a row loaded twice breaks the count.
            assertEquals(item.pageHref + " row " + i, samePage ? previous.indexInPage + 1 : 0, item.indexInPage);
            indexes.add(item.bookPath.replaceAll(".*/", "") + " " + item.pageHref);
            previous = item;
        }
        // The LinkedHashSet keeps first-seen order, so each chapter appears once, in reading
        // order, book 1 before book 2.
        assertEquals(List.of("1.epub ch1.xhtml", "1.epub ch2.xhtml", "1.epub ch3.xhtml", "2.epub ch1.xhtml", "2.epub ch2.xhtml", "2.epub ch3.xhtml"), new ArrayList<>(new LinkedHashSet<>(indexes)));
    }

    @Test
    public void onlineTheServerStandInAnswersAndWithoutItTheConnectionErrorShows() throws Exception {
        StubServer.start();
        ((CheckBox) activity.findViewById(R.id.online_switch)).setChecked(true);
        search("التوحيد");
        assertEquals(List.of(book1 + " | 1", book1 + " | 2", book1 + " | 3", book1 + " | 4", book1 + " | 5", book2 + " | 1", book2 + " | 2"), pages(hits()));
        assertEquals(20, hits().size());
        scrollDown();
        assertEquals(26, hits().size());
        assertEquals(book2 + " | 3", hits().get(25));
        // Online rows also carry the book's category.
        assertEquals("العقيدة", ((TextView) list().getAdapter().getView(25, null, list()).findViewById(R.id.txt_book_category)).getText().toString().trim());
        StubServer.stop();
        search("التوحيد");
        // With the server stopped, the same search must show the connection-error toast.
        assertEquals(activity.getString(R.string.error_message_connection_error), ShadowToast.getTextOfLatestToast());
    }

    /** The book pages the hits are on, each once, in order. */
    private static List<String> pages(List<String> hits) {
        // Duplicates are dropped in first-seen order, e.g. the 20 first rows collapse to 7 book
        // pages.
        return new ArrayList<>(new LinkedHashSet<>(hits));
    }

    @Test
    public void backFromAnotherScreenTheHitsStillLoadMoreOnScroll() throws Exception {
        search("التوحيد");
        activity.findViewById(R.id.lnr_setting_menu).performClick();
        // Waits until the search list has left the screen, then goes back and waits for it to be
        // drawn again before scrolling.
        SampleBooks.waitFor(() -> activity.findViewById(R.id.lst_search) == null);
        activity.findViewById(R.id.custombar_btn_back).performClick();
        SampleBooks.waitFor(() -> list() != null && list().getChildCount() > 0);
        scrollDown();
        assertEquals(26, list().getCount());
    }

    @Test
    public void anOnlineReplyWithNoResultListShowsNoHits() throws Exception {
        StubServer.stop();
        // put returns the previous /Search handler, kept so the finally block restores it and
        // restarts the server for later tests.
        HttpHandler search = StubServer.CONTEXTS.put("/Search", exchange -> {
            // The declared length 2 matches the two bytes of "{}".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        try {
            StubServer.start();
            ((CheckBox) activity.findViewById(R.id.online_switch)).setChecked(true);
            search("التوحيد");
            assertEquals("0", ((TextView) activity.findViewById(R.id.txt_search_results_no)).getText().toString());
        } finally {
            StubServer.stop();
            StubServer.CONTEXTS.put("/Search", search);
            StubServer.start();
        }
    }
}
