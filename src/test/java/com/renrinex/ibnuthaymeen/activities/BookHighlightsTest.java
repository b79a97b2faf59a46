/*
 * Tests the reader's selection popup and the highlight, note, copy, share and footnote actions of
 * its first page. Before each test the book is opened through openBookActivity, and the wait
 * captures the first page's fragment and WebView into fields. The tests then call that fragment's
 * bridge methods directly. They check the script the fragment loads into the WebView, the rows in
 * HighLightTable and the counts in the menu's tab titles. close() destroys the reader after each
 * test.
 */
package com.renrinex.ibnuthaymeen.activities;

import static com.renrinex.ibnuthaymeen.activities.BookActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.gallelio.adapter.FolioPageFragmentAdapter;
import com.gallelio.fragments.FolioPageFragment;
import com.gallelio.model.Highlight;
import com.gallelio.sqlite.HighLightTable;
import com.google.android.material.tabs.TabLayout;
import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.fragments.HighlightFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Selection popup, highlights, notes, copy, share and footnotes. Robolectric runs no page script, so the tests
 * call the page's "Highlight" interface as masha_headless.js does and check the script calls Java loads.
 */
@RunWith(RobolectricTestRunner.class)
public class BookHighlightsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<BookActivity> controller;
    private FolioPageFragment page;
    private WebView webView;

    @Before
    public void open() throws Exception {
        String path = ReaderTestBook.write(context, 1, false);
        Activity caller = Robolectric.setupActivity(Activity.class);
        BookActivity.openBookActivity(caller, "كتاب", path, null, null, null, 0, -1.0F);
        controller = Robolectric.buildActivity(BookActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        // The lambda reassigns page and webView on each try, so after the wait they hold the
        // fragment and view that passed; tries that throw because views are not built yet are
        // retried.
        waitFor(() -> {
            FolioPageFragmentAdapter adapter = (FolioPageFragmentAdapter) ((ViewPager) controller.get().findViewById(R.id.folioPageViewPager)).getAdapter();
            page = (FolioPageFragment) adapter.getLoadedFragments().get(0);
            webView = page.getView().findViewById(R.id.contentWebView);
            // The page fragment itself is the object registered as the Highlight interface, so the
            // wait ends only once that link exists.
            return shadowOf(webView).getLastLoadDataWithBaseURL() != null && shadowOf(webView).getJavascriptInterface("Highlight") == page;
        });
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** The page reports a selection: its text, then its rect; the popup opens. */
    private View select(String text) {
        page.setSelectedText(text);
        page.showSelectionMenu("40,120,200,24");
        return popup();
    }

    private View popup() {
        // Takes the latest popup the app showed; the assertion fails if it was already dismissed.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    private String script() {
        // The last javascript: URL the page ran in its WebView.
        return shadowOf(webView).getLastLoadedUrl();
    }

    private String tab(int position) {
        // Position 0 is the highlights tab and 1 the notes tab; each title ends with its count in
        // brackets.
        return ((TabLayout) controller.get().findViewById(R.id.tabs)).getTabAt(position).getText().toString();
    }

    private ListView list(String type) {
        // Looks for the HighlightFragment whose TYPE argument matches, and returns null when none
        // is found, for example before the menu has built its tabs.
        for (Fragment f : controller.get().getSupportFragmentManager().findFragmentById(R.id.menu_frame).getChildFragmentManager().getFragments())
            if (f instanceof HighlightFragment && type.equals(f.getArguments().getString(HighlightFragment.TYPE)))
                return f.getView().findViewById(R.id.notes_lst);
        return null;
    }

    @Test
    public void eachColourStoresOneHighlightWithItsStyleAndTheHighlightsTabCountsIt() {
        String[] colours = {"yellow", "blue", "pink", "green"};
        int[] swatches = {R.id.lnr_highlight_yellow, R.id.lnr_highlight_blue, R.id.lnr_highlight_pink, R.id.lnr_highlight_green};
        for (int i = 0; i < colours.length; i++) {
            String style = "highlight_color_" + colours[i];
            View popup = select("نص " + i);
            // A fresh selection hides the delete action, which appears only for an existing
            // highlight.
            assertEquals(View.GONE, popup.findViewById(R.id.lnr_delete).getVisibility());
            popup.findViewById(swatches[i]).performClick();
            // Picking a swatch asks the page script to mark the selection with that colour's
            // style.
            assertEquals("javascript:(function(){alert(MaSha.instance.markerClick('" + style + "'));})()", script());
            // Replies as the script would, with a hash made from i; for i = 2 the hash is 2-6.
            page.addHighlight("{\"hash\":\"" + i + "-" + (i + 4) + "\",\"text\":\"نص " + i + "\",\"style\":\"" + style + "\"}");

            // Each colour adds one row, so after the pass for i there are i + 1 rows under "1",
            // and the new row stores the chosen style.
            assertEquals(i + 1, HighLightTable.getBookHighlights("1").size());
            assertEquals(style, HighLightTable.getHighlight("1", "ch1.xhtml", i + "-" + (i + 4)).getStyle());
            String count = context.getString(R.string.highlight) + "(" + (i + 1) + ")";
            waitFor(() -> tab(0).equals(count));
        }
    }

    @Test
    public void aNoteSavesAGreenHighlightWithTheNoteShownInTheNotesTab() {
        select("نص الصفحة").findViewById(R.id.lnr_note).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_note_body)).setText("ملاحظتي");
        dialog.findViewById(R.id.btn_save).performClick();
        // In the script call, a note marks the text with the green style plus folio_note, followed
        // by a trailing space.
        assertTrue(script().contains("markerClick('highlight_color_green folio_note ')"));
        page.addHighlight("{\"hash\":\"3-13\",\"text\":\"نص الصفحة\",\"style\":\"highlight_color_green folio_note \"}");

        Highlight row = HighLightTable.getHighlight("1", "ch1.xhtml", "3-13");
        // The stored row keeps only the colour class as its style and the typed text as its note.
        assertEquals("highlight_color_green", row.getStyle());
        assertEquals("ملاحظتي", row.getNote());
        controller.get().findViewById(R.id.btn_book_list).performClick();
        waitFor(() -> tab(1).equals(context.getString(R.string.notes) + "(1)") && list(HighlightFragment.NOTE_TYPE).getAdapter().getCount() == 1);
        ListView notes = list(HighlightFragment.NOTE_TYPE);
        assertEquals("ملاحظتي", ((TextView) notes.getAdapter().getView(0, null, notes).findViewById(R.id.note_title)).getText().toString());
        // The note is counted in the notes tab and is not listed among the highlights.
        assertEquals(0, list(HighlightFragment.HIGHLIGHT_TYPE).getAdapter().getCount());
    }

    @Test
    public void tappingAHighlightReopensThePopupAndDeleteRemovesTheRowAndTheCount() {
        select("نص").findViewById(R.id.lnr_highlight_yellow).performClick();
        page.addHighlight("{\"hash\":\"3-5\",\"text\":\"نص\",\"style\":\"highlight_color_yellow\"}");
        waitFor(() -> tab(0).endsWith("(1)"));

        // Tapping an existing highlight passes its hash and its element id, hl_1, which the delete
        // script below uses.
        page.openQuickActionForDelete("3-5", "hl_1", 50, 120);
        View popup = popup();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.lnr_delete).getVisibility());
        popup.findViewById(R.id.lnr_delete).performClick();
        assertEquals("javascript:MaSha.instance.deleteSelection('hl_1');MaSha.instance.updateHash();", script());
        // The script then reports the removed hash, which deletes the row.
        page.deleteHash("3-5");
        assertTrue(HighLightTable.getBookHighlights("1").isEmpty());
        waitFor(() -> tab(0).endsWith("(0)"));
    }

    @Test
    public void copyPutsTheTextWithBookAndPageOnTheClipboardAndShareSendsIt() {
        // The selected text, a blank line, then the book label with its title and the page label
        // with page 1.
        String expected = "نص الصفحة\n\n" + context.getString(R.string.book_text) + " كتاب\n" + context.getString(R.string.page_text) + " 1";
        select("نص الصفحة").findViewById(R.id.lnr_copy_text).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(expected, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        select("نص الصفحة").findViewById(R.id.lnr_share).performClick();
        // Share starts a chooser wrapping an intent whose text matches the copied text.
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(expected, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aFootnoteLinkShowsItsHtmlInThePopupAndAChapterLinkOpensThatChapter() {
        String base = shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl;
        // An in-page link such as #fn1 makes the page build its HTML with its stylesheets and hand
        // it back through Highlight.alert.
        page.onLinkClick("#fn1");
        assertTrue(script().startsWith("javascript:Highlight.alert('<html><head>' + getStyleSheets() + '</head>"));
        String html = "<html><head></head><body dir=\"rtl\"><div>حاشية</div></body></html>";
        // Calls alert as that script would, with a small footnote page.
        page.alert(html);
        WebView popup = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_webview);
        assertEquals(html, shadowOf(popup).getLastLoadDataWithBaseURL().data);
        // The popup loads the footnote with the chapter's base URL, so relative links in it
        // resolve as they do in the page.
        assertEquals(base, shadowOf(popup).getLastLoadDataWithBaseURL().baseUrl);

        // A link to another chapter's file with an anchor opens that chapter, here ch3.xhtml at
        // position 2.
        page.onLinkClick(base.replace("ch1.xhtml", "ch3.xhtml") + "#page_5");
        waitFor(() -> {
            ViewPager pager = controller.get().findViewById(R.id.folioPageViewPager);
            FolioPageFragment third = (FolioPageFragment) ((FolioPageFragmentAdapter) pager.getAdapter()).getLoadedFragments().get(2);
            return pager.getCurrentItem() == 2 && shadowOf((WebView) third.getView().findViewById(R.id.contentWebView)).getLastLoadDataWithBaseURL() != null;
        });
    }
}
