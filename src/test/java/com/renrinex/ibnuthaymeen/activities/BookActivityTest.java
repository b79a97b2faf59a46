/*
 * Tests the reader screen, BookActivity, under Robolectric: it opens a test book through
 * openBookActivity as the app does, then drives the reader's controls, pages and menus. A book is
 * written before each test, and start or open builds the reader from the intent the app fires.
 * close() destroys whichever reader the controller holds last, so every test must start one. The
 * helpers reach through the pager to each loaded FolioPageFragment and its WebView and read the
 * HTML the page was given. Chapters arrive after setup returns, so checks go through waitFor,
 * which polls while advancing the main looper.
 */
package com.renrinex.ibnuthaymeen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gallelio.adapter.FolioPageFragmentAdapter;
import com.gallelio.fragments.FolioPageFragment;
import com.gallelio.sqlite.FavoriteTable;
import com.gallelio.view.CustomDirectionalViewpager;
import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.dialogs.BookSettingDialog;
import com.renrinex.ibnuthaymeen.fragments.BookFehrsFragment;
import com.renrinex.ibnuthaymeen.fragments.BookTabsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import nl.siegmann.epublib.domain.TOCReference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BookActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private String path;
    /**
     * Holds the reader from the latest start call; a test that reopens the reader replaces it, so
     * close() ends only the last one.
     */
    private ActivityController<BookActivity> controller;

    @Before
    public void book() throws Exception {
        path = ReaderTestBook.write(context, 1, true);
    }

    /** Closes the reader, so it leaves the reader's static buses for the next test. */
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** Starts the reader as the app does, through openBookActivity (with a page break id when one is given). */
    private BookActivity start(String epubPath, String... breakId) {
        // A plain Activity acts as the caller, so the intent openBookActivity fires is recorded on
        // its shadow and can be read back in the next step.
        Activity caller = Robolectric.setupActivity(Activity.class);
        // breakId is varargs, so open(path, (String) null) still has length 1 and takes the
        // page-break overload with a null id, while open(path) takes the long overload.
        if (breakId.length > 0)
            BookActivity.openBookActivity(caller, "كتاب", epubPath, breakId[0]);
        else
            BookActivity.openBookActivity(caller, "كتاب", epubPath, null, null, null, 0, -1.0F);
        // setup() runs the create, start and resume steps on a reader built from the captured
        // intent.
        controller = Robolectric.buildActivity(BookActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        return controller.get();
    }

    /** Starts the reader and waits until the page shown has its chapter. */
    private BookActivity open(String epubPath, String... breakId) {
        start(epubPath, breakId);
        // Waits for the current page's WebView to receive its HTML, which happens only after setup
        // has returned.
        waitFor(() -> html(pager().getCurrentItem()) != null);
        return controller.get();
    }

    private BookActivity activity() {
        return controller.get();
    }

    private CustomDirectionalViewpager pager() {
        // The pager sits inside the fragment at R.id.book_fragment; before that fragment has a
        // view this throws, which waitFor treats as not ready yet.
        return activity().getSupportFragmentManager().findFragmentById(R.id.book_fragment).getView().findViewById(R.id.folioPageViewPager);
    }

    private FolioPageFragment page(int position) {
        return (FolioPageFragment) ((FolioPageFragmentAdapter) pager().getAdapter()).getLoadedFragments().get(position);
    }

    private WebView webView(int position) {
        return page(position).getView().findViewById(R.id.contentWebView);
    }

    /** The HTML the page's WebView was given, or null before it has any. */
    private String html(int position) {
        // Reads the data of the page's latest loadDataWithBaseURL call, as recorded by the WebView
        // shadow.
        return shadowOf(webView(position)).getLastLoadDataWithBaseURL() == null ? null : shadowOf(webView(position)).getLastLoadDataWithBaseURL().data;
    }

    private String htmlClasses() {
        String html = html(pager().getCurrentItem());
        // 13 is the length of <html class=" so the result runs from just after that opening quote
        // to the next quote; for <html class="font_name_1 text_size_5"> it returns font_name_1
        // text_size_5.
        return html.substring(html.indexOf("<html class=\"") + 13, html.indexOf('"', html.indexOf("<html class=\"") + 13));
    }

    private void click(int id) {
        activity().findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms and runs every task due by then, delayed ones
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Tries the condition up to 100 times. Each round idles 100 ms of looper time and sleeps 20 ms
     * of real time for background threads, so it gives up after 10 s of looper time. An exception
     * thrown by the condition counts as false.
     */
    static void waitFor(Callable<Boolean> condition) {
        for (int i = 0; i < 100; i++) {
            try {
                if (condition.call()) return;
            } catch (Exception ignored) {
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void opensTheBookAtItsFirstChapterWithTheReadingSettings() {
        open(path);
        // The test book has three chapters, each one page in the pager, and the reader opens at
        // the first.
        assertEquals(3, pager().getAdapter().getCount());
        assertEquals(0, pager().getCurrentItem());
        assertEquals("ch1.xhtml", page(0).getPageHref());
        assertEquals("ch2.xhtml", page(1).getPageHref());
        String html = html(0);
        // The classes on the html element carry the reading settings; with none saved, the page
        // gets this font, these colours and this size.
        assertEquals("font_name_1 font_color_black bg_color_beige text_size_5", htmlClasses());
        assertTrue(html.contains("نص الصفحة 1"));
        // The chapter links the app's stylesheet and pagination script from the assets folder.
        assertTrue(html.contains("href=\"file:///android_asset/config_style.css\"") && html.contains("src=\"file:///android_asset/pagination.js\""));
    }

    /** Records whether remote debugging of web views was turned on. */
    @Implements(WebView.class)
    public static class WebViewDebugging extends ShadowWebView {
        /**
         * Static because setWebContentsDebuggingEnabled is a static WebView method; it holds the
         * last value passed.
         */
        static boolean enabled;

        /**
         * Replaces the platform's static method, so any call from the app lands here instead.
         */
        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            WebViewDebugging.enabled = enabled;
        }
    }

    @Test
    @Config(shadows = WebViewDebugging.class)
    public void aBuildThatIsNotDebuggableKeepsTheReaderAndItsPagesClosedToRemoteDebugging() {
        // Uses start rather than open because the wait below is on the second page, which must
        // also be set up before the check.
        start(path);
        waitFor(() -> html(1) != null); // the page beside the first is set up a second later
        assertFalse(WebViewDebugging.enabled);
    }

    @Test
    public void aSearchHitOpensTheBookAtItsPageBreakAndOneWithoutABreakAtTheStart() {
        open(path, (String) null);
        assertEquals(0, pager().getCurrentItem());
        // The first reader is destroyed before open replaces controller, or it would never be
        // closed.
        controller.pause().stop().destroy();
        // page_3 is printed page 3, where the second chapter starts (the contents list the
        // chapters at pages 1, 3 and 5), so the pager lands on position 1.
        open(path, "page_3");
        assertEquals(1, pager().getCurrentItem());
        assertEquals("ch2.xhtml", page(1).getPageHref());
    }

    @Test
    public void aBrokenFileShowsTheErrorAndClosesTheReader() throws Exception {
        // Replacing the book's bytes with plain text makes the file unreadable before the reader
        // opens it.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write("not a book".getBytes());
        }
        start(path);
        // Waits for a dialog that has a message view, since the error appears only after setup
        // returns.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The reader shows this string for a book file it cannot open.
        assertEquals(context.getString(R.string.error_message_no_free_space_error), ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        // Closing the error dialog is what finishes the reader.
        dialog.findViewById(R.id.dialog_close).performClick();
        idle();
        assertTrue(activity().isFinishing());
    }

    @Test
    public void aTapShowsTheBarsAndTheSeekBarGoesToTheLastPage() throws Exception {
        ReaderTestBook.write(context, 1, false);
        open(path);
        // The bottom bar starts hidden.
        assertEquals(View.GONE, activity().findViewById(R.id.book_bottom_view).getVisibility());
        // The page registers a JavaScript interface under the name PaginationBridge. Calling its
        // onTap by reflection does what a tap on the page does, since no page script runs here.
        Object bridge = shadowOf(webView(0)).getJavascriptInterface("PaginationBridge");
        Method onTap = bridge.getClass().getMethod("onTap");
        onTap.setAccessible(true);
        onTap.invoke(bridge);
        waitFor(() -> activity().findViewById(R.id.book_bottom_view).getVisibility() == View.VISIBLE);

        SeekBar seekBar = activity().findViewById(R.id.book_sk_progress);
        TextView label = activity().findViewById(R.id.progress_text);
        // On the first of the three pages the label reads 3/1; after moving to the last page it
        // reads 3/3.
        assertEquals("3/1", label.getText().toString());
        seekBar.setProgress(0); // the seek bar runs right to left in an Arabic book
        // setProgress alone does not call onStopTrackingTouch, so the test calls it as the end of
        // a drag would; with the bar reversed, progress 0 means the last chapter, position 2.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        waitFor(() -> pager().getCurrentItem() == 2 && html(2) != null);
        assertEquals("3/3", label.getText().toString());
        assertEquals("ch3.xhtml", page(2).getPageHref());
    }

    @Test
    public void theContentsTabListsTheChaptersWithTheirPrintedPagesAndATapOpensOne() {
        open(path);
        click(R.id.btn_book_list);
        assertEquals(View.VISIBLE, activity().findViewById(R.id.menu_frame).getVisibility());
        // The contents list fills in only after the menu opens, so its count of three rows is
        // awaited.
        waitFor(() -> ((ListView) activity().findViewById(R.id.fehrs_lst)).getAdapter().getCount() == 3);
        ListView list = activity().findViewById(R.id.fehrs_lst);
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals("الفصل " + (i + 1), ((TextView) row.findViewById(R.id.fehrs_lst_item_title)).getText().toString());
            // Chapter i starts on printed page 2i+1, giving pages 1, 3 and 5.
            assertEquals("" + (2 * i + 1), ((TextView) row.findViewById(R.id.page_no)).getText().toString());
        }
        // Tapping the second row opens ch2.xhtml at pager position 1 and closes the menu.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        waitFor(() -> pager().getCurrentItem() == 1 && activity().findViewById(R.id.menu_frame).getVisibility() == View.GONE);
        assertEquals("ch2.xhtml", page(1).getPageHref());
    }

    @Test
    public void turningThePhoneWhileTheTabsRecountLeavesTheOldTabsAlone() {
        open(path);
        List<Runnable> counts = new ArrayList<>();
        // AsyncTasks started from here are collected instead of run, so the tabs' recount stays
        // pending.
        ShadowPausedAsyncTask.overrideExecutor(counts::add);
        ((BookTabsFragment) activity().getSupportFragmentManager().findFragmentById(R.id.menu_frame)).reload(); // as after a bookmark change
        // Restores the normal executor, so the recreated reader loads as usual.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Recreating the reader replaces the tabs fragment while its recount still waits in
        // counts.
        controller.recreate();
        // Running the held recount now, after its tabs were replaced, must not break the new
        // reader, which the wait below checks.
        counts.get(0).run();
        idle();
        waitFor(() -> activity().getBook() != null && html(pager().getCurrentItem()) != null);
    }

    @Test
    public void aContentsEntryWithoutAChapterIsReportedWithoutAnHref() {
        open(path);
        click(R.id.btn_book_list);
        waitFor(() -> ((ListView) activity().findViewById(R.id.fehrs_lst)).getAdapter().getCount() == 3);
        ListView list = activity().findViewById(R.id.fehrs_lst);
        ((TOCReference) list.getAdapter().getItem(0)).setResource(null); // as a heading of the contents, with no link
        List<String> hrefs = new ArrayList<>();
        // Swaps the click listener on each contents tab for one that records the href it is given.
        for (Fragment tab : activity().getSupportFragmentManager().findFragmentById(R.id.menu_frame).getChildFragmentManager().getFragments())
            if (tab instanceof BookFehrsFragment)
                ((BookFehrsFragment) tab).setFehrsClickListener(hrefs::add);
        // A null view is enough here, since the click is handled by position 0.
        list.performItemClick(null, 0, 0);
        // The entry whose resource was cleared is reported with a null href, and the menu still
        // closes.
        assertEquals(Collections.singletonList(null), hrefs);
        waitFor(() -> activity().findViewById(R.id.menu_frame).getVisibility() == View.GONE);
    }

    @Test
    public void theBookmarkButtonBookmarksThePageAndItsTabListsAndDeletesIt() {
        open(path);
        // Bookmarking shows the bookmark icon and stores a row for ch1.xhtml under "1".
        click(R.id.btn_book_bookmark);
        waitFor(() -> activity().findViewById(R.id.bookmark_imageview).getVisibility() == View.VISIBLE);
        assertEquals("ch1.xhtml", FavoriteTable.getBookFavorites("1").get(0).getPageHref());

        click(R.id.btn_book_list);
        waitFor(() -> ((ListView) activity().findViewById(R.id.bookmarks_lst)).getAdapter().getCount() == 1);
        ListView list = activity().findViewById(R.id.bookmarks_lst);
        // Deleting from the bookmarks tab asks first; the yes button removes the row, hides the
        // icon and empties the list.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_delete_bookmark).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.askdialog_btn_yes).performClick();
        waitFor(() -> activity().findViewById(R.id.bookmark_imageview).getVisibility() == View.GONE);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(FavoriteTable.getBookFavorites("1").isEmpty());
    }

    @Test
    public void eachReadingSettingRestylesThePageAndIsKeptWhenTheReaderIsReopened() {
        open(path);
        click(R.id.btn_book_setting);
        Dialog settings = ShadowDialog.getLatestDialog();
        // Each pair holds a control id and the class that its click must add to the html element.
        // The id is kept as a string so ids and classes can share one array.
        String[][] steps = {{"" + R.id.lnr_font_plus, "text_size_6"}, {"" + R.id.lnr_font_dark_blue, "font_color_blue"},
                {"" + R.id.lnr_bg_gray, "bg_color_gray"}, {"" + R.id.lnr_font3, "font_name_3"}};
        for (String[] step : steps) {
            settings.findViewById(Integer.parseInt(step[0])).performClick();
            // step is fixed for each pass of the loop, so the lambda waits for that step's own
            // class.
            waitFor(() -> html(pager().getCurrentItem()) != null && htmlClasses().contains(step[1]));
        }
        settings.findViewById(R.id.lnr_horizontal_ori).performClick();
        waitFor(() -> pager().getCurrentItem() == 2 && html(2) != null); // an Arabic book's first chapter is the last page sideways

        BookActivity day = activity();
        settings.findViewById(R.id.check_night_mode).performClick(); // the reader restarts in the night theme and reopens the settings
        // Waits until activity() returns an instance other than day and that instance shows a
        // page.
        waitFor(() -> activity() != day && activity().getBook() != null && html(pager().getCurrentItem()) != null);
        assertTrue(htmlClasses().endsWith("night_mode"));
        // Two setting dialogs have been shown: the one opened by hand and the one reopened after
        // the night-mode restart.
        assertEquals(2, settingDialogsShown());
        controller.recreate(); // a later restart (e.g. turning the phone) leaves them closed
        waitFor(() -> activity().getBook() != null && html(pager().getCurrentItem()) != null);
        assertEquals(2, settingDialogsShown());

        // Closing and reopening the reader checks that all four choices, night mode and the
        // sideways layout were kept, with ch1.xhtml still at position 2 and ch2.xhtml at 1.
        controller.pause().stop().destroy();
        open(path);
        assertEquals("font_name_3 font_color_blue bg_color_gray text_size_6 night_mode", htmlClasses());
        assertEquals(2, pager().getCurrentItem());
        assertEquals("ch1.xhtml", page(2).getPageHref());
        assertEquals("ch2.xhtml", page(1).getPageHref());
    }

    @Test
    public void theFontSizeButtonsOfASettingsDialogWithoutAListenerStillStep() {
        start(path);
        // Built directly with a null last argument, so the clicks run with no listener; the size
        // starts at text_size_5.
        BookSettingDialog settings = new BookSettingDialog(activity(), "font_name_1", "font_color_black", "bg_color_beige", "text_size_5", "VERTICAL", false, null);
        settings.findViewById(R.id.lnr_font_plus).performClick();
        // The test expects the equal button to be enabled only while the size differs from where
        // it started. It is enabled after plus, disabled after equal and enabled again after
        // minus.
        assertTrue(settings.findViewById(R.id.lnr_font_equal).isEnabled());
        settings.findViewById(R.id.lnr_font_equal).performClick();
        assertFalse(settings.findViewById(R.id.lnr_font_equal).isEnabled());
        settings.findViewById(R.id.lnr_font_minus).performClick();
        assertTrue(settings.findViewById(R.id.lnr_font_equal).isEnabled());
    }

    private static long settingDialogsShown() {
        // Counts every BookSettingDialog the dialog shadow has recorded as shown.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof BookSettingDialog).count();
    }

    @Test
    public void backClosesTheOpenPanelThenAsksBeforeClosingTheBook() {
        open(path);
        click(R.id.btn_book_list);
        // The first back press only closes the open contents panel.
        activity().onBackPressed();
        assertEquals(View.GONE, activity().findViewById(R.id.menu_frame).getVisibility());
        assertFalse(activity().isFinishing());

        // With no panel open, back asks before closing, and yes finishes the reader.
        activity().onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.ask_to_close), ((TextView) ask.findViewById(R.id.askdialog_txt_msg)).getText().toString());
        ask.findViewById(R.id.askdialog_btn_yes).performClick();
        assertTrue(activity().isFinishing());
    }

    @Test
    public void aZipInsideTheBookIsUnpackedBesideIt() throws Exception {
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        // Builds in memory a zip holding notes.txt with Arabic text.
        try (ZipOutputStream zip = new ZipOutputStream(inner)) {
            zip.putNextEntry(new ZipEntry("notes.txt"));
            zip.write("ملحق".getBytes("UTF-8"));
        }
        // Opens the book as a zip file system; closing it writes extra.zip into the book under
        // OEBPS before the reader opens it.
        try (FileSystem zip = FileSystems.newFileSystem(Paths.get(path))) {
            Files.write(zip.getPath("OEBPS/extra.zip"), inner.toByteArray());
        }
        open(path);
        // The inner zip is unpacked into a folder named after it, inside a folder named after the
        // book without .epub. For /x/book.epub that is /x/book/OEBPS/extra/notes.txt.
        assertTrue(new File(path.replace(".epub", ""), "OEBPS/extra/notes.txt").exists());
    }
}
