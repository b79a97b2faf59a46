/*
 * Drives the Quran aya search from the main menu through Robolectric, reading the result list, its
 * form dialog and the pickers as a user would. Before each test, openQuranSearch signs in, puts
 * book 1 on disk and opens the search. It then waits until the result list has an adapter, because
 * the list is filled by work posted to the main looper. The helpers share the activity field:
 * searchForm opens the form, pickAya sets an aya through the picker dialog, and search runs the
 * form. rows turns the current adapter into "name | page" strings for exact list assertions.
 */
package com.renrinex.ibnuthaymeen.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.gallelio.fragments.FolioBookFragment;
import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.activities.BookActivity;
import com.renrinex.ibnuthaymeen.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** The Quran aya search, from the main menu: the books that quote an aya, filters, the aya text search. */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    /**
     * Set once per test by openQuranSearch; every helper looks its views up through it.
     */
    private MainActivity activity;

    @Before
    public void openQuranSearch() throws Exception {
        activity = SampleBooks.signedIn();
        // Only book 1 is on disk at first; the first test adds book 2 midway to change what a
        // search returns and opens.
        SampleBooks.download(activity, 1);
        activity.findViewById(R.id.lnr_quran_search_menu).performClick();
        SampleBooks.waitFor(() -> results() != null && results().getAdapter() != null);
    }

    /**
     * Looked up on each call, not cached, so a helper always sees the list the fragment currently
     * shows.
     */
    private ListView results() {
        return activity.findViewById(R.id.listview);
    }

    /** The rows shown: "book name | page label". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < results().getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each index, so rows not
            // on screen are read too.
            LinearLayout row = (LinearLayout) results().getAdapter().getView(i, null, results());
            rows.add(((TextView) row.findViewById(R.id.book_name)).getText() + " | " + ((TextView) row.findViewById(R.id.page_number)).getText());
        }
        return rows;
    }

    /** Taps the header: the search form opens in a dialog. */
    private Dialog searchForm() {
        activity.findViewById(R.id.search_criteria_view).performClick();
        // The click has just opened the form, so it is the latest dialog.
        return ShadowDialog.getLatestDialog();
    }

    private void pickAya(Dialog form, int aya) {
        form.findViewById(R.id.search_sora_edittext).performClick();
        // The sura field's click opens the picker as a new dialog; only its aya wheel is set here.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.suraayahpicker_pk_ayat)).setValue(aya);
        picker.findViewById(R.id.suraayahpicker_btn_ok).performClick();
    }

    private void search(Dialog form) throws Exception {
        // Clearing the adapter first makes the wait below pass only once the search sets a new
        // one; otherwise it would return at once on the old results.
        results().setAdapter(null);
        form.findViewById(R.id.search_button).performClick();
        SampleBooks.waitFor(() -> results().getAdapter() != null);
    }

    @Test
    public void pickingAnAyaListsTheBooksThatQuoteItAndOpensADownloadedOneAtItsPage() throws Exception {
        // No aya has been picked yet, so the list starts empty.
        assertEquals(List.of(), rows());
        Dialog form = searchForm();
        pickAya(form, 2);
        // The picker's OK writes the chosen aya number back into the form.
        assertEquals("2", ((TextView) form.findViewById(R.id.search_aya_edittext)).getText().toString());
        search(form);
        assertEquals("الْحَمْدُ لِلَّهِ رَبِّ الْعَالَمِينَ", ((TextView) activity.findViewById(R.id.search_aya_text)).getText().toString());
        // Order matters: both rows and their page labels must match exactly.
        assertEquals(List.of("شرح ثلاثة الأصول | صفحة: 2", "القول المفيد على كتاب التوحيد - المجلد الأول | صفحة: 1"), rows());
        results().performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Row 0 is the downloaded book 1, so the click starts the reader with that book's EPUB
        // path and a break_id built from its page label 2.
        assertEquals(BookActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("com.gallelio.epub_path").endsWith("/epub_books/1.epub"));
        assertEquals("page_2", intent.getStringExtra("break_id"));

        // Book 2 is now on disk, so with aya 5 the only row is book 2's and its click opens the
        // reader.
        SampleBooks.download(activity, 2);
        form = searchForm();
        pickAya(form, 5);
        search(form);
        assertEquals(List.of("القول المفيد على كتاب التوحيد - المجلد الأول | صفحة: 2"), rows());
        results().performItemClick(null, 0, 0);
        // The reader is built from the very intent the click started, then set up.
        ActivityController<BookActivity> reader = Robolectric.buildActivity(BookActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // The fragment exists before its view does, so both must be present before its position is
        // read.
        SampleBooks.waitFor(() -> reader.get().getSupportFragmentManager().findFragmentById(R.id.book_fragment) != null
                && reader.get().getSupportFragmentManager().findFragmentById(R.id.book_fragment).getView() != null);
        assertEquals(1, ((FolioBookFragment) reader.get().getSupportFragmentManager().findFragmentById(R.id.book_fragment)).getCurrentPositionLtr());
        // Ends the reader's lifecycle inside the test.
        reader.pause().stop().destroy();
    }

    @Test
    public void chosenFilterValuesShowInTheHeaderAndDropTheBooksWithoutThem() throws Exception {
        Dialog form = searchForm();
        pickAya(form, 2);
        // Opens the length filter's dialog. Clearing "all" and then checking the first box leaves
        // a single chosen value.
        form.findViewById(R.id.search_filter_1).performClick();
        Dialog lengths = ShadowDialog.getLatestDialog();
        ((CheckBox) lengths.findViewById(R.id.all_checkbox)).setChecked(false);
        ((CheckBox) ((LinearLayout) lengths.findViewById(R.id.checkboxes_layout)).getChildAt(0).findViewById(R.id.checkbox)).setChecked(true);
        lengths.findViewById(R.id.done).performClick();
        search(form);
        LinearLayout header = activity.findViewById(R.id.search_filter_1);
        assertEquals("الحجم", ((TextView) header.getChildAt(0)).getText().toString());
        assertEquals("قصير", ((TextView) header.getChildAt(1)).getText().toString());
        // Filter 2 was not touched, so its header keeps its "all" value.
        assertEquals("الكل", ((TextView) ((LinearLayout) activity.findViewById(R.id.search_filter_2)).getChildAt(1)).getText().toString());
        // The chosen length drops the second book that quotes aya 2.
        assertEquals(List.of("شرح ثلاثة الأصول | صفحة: 2"), rows());
    }

    @Test
    public void theAyaTextSearchMarksTheMatchAndFillsTheSuraAndAya() throws Exception {
        Dialog form = searchForm();
        form.findViewById(R.id.search_edittext).performClick();
        Dialog textSearch = ShadowDialog.getLatestDialog();
        ((EditText) textSearch.findViewById(R.id.search_edittext)).setText("الحمد");
        TextView count = textSearch.findViewById(R.id.search_result_count);
        // The count is set when the background search delivers its results, hence the wait.
        SampleBooks.waitFor(() -> "1".equals(count.getText().toString()));
        ListView ayas = textSearch.findViewById(R.id.search_result_listview);
        TextView ayaText = ayas.getAdapter().getView(0, null, ayas).findViewById(R.id.aya_text);
        Spanned marked = (Spanned) ayaText.getText();
        ForegroundColorSpan[] spans = marked.getSpans(0, marked.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        // The query has no vowel marks, yet the single coloured span covers the word as the aya
        // writes it, with its marks.
        assertEquals("الْحَمْدُ", marked.subSequence(marked.getSpanStart(spans[0]), marked.getSpanEnd(spans[0])).toString());
        ayas.performItemClick(null, 0, 0);
        // Choosing a result closes the text search and fills the form's sura and aya.
        assertFalse(textSearch.isShowing());
        assertEquals("الفاتحة", ((TextView) form.findViewById(R.id.search_sora_edittext)).getText().toString());
        assertEquals("2", ((TextView) form.findViewById(R.id.search_aya_edittext)).getText().toString());
    }

    @Test
    public void anAyaTappedWhileTheNextTextSearchRunsIsTheAyaItsRowShows() throws Exception {
        Dialog form = searchForm();
        form.findViewById(R.id.search_edittext).performClick();
        Dialog textSearch = ShadowDialog.getLatestDialog();
        // With this executor the AsyncTask background work runs inline on the calling thread,
        // while its results are still posted to the paused main looper.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        EditText text = textSearch.findViewById(R.id.search_edittext);
        text.setText("الحمد");
        // Delivers the first search's results, so the list shows its rows.
        shadowOf(Looper.getMainLooper()).idle();
        // The second search runs inline, but its results wait on the looper. The tap below
        // therefore hits the row of the first search, and the aya filled must be that row's, 2.
        text.setText("نستعين");
        ((ListView) textSearch.findViewById(R.id.search_result_listview)).performItemClick(null, 0, 0);
        assertEquals("2", ((TextView) form.findViewById(R.id.search_aya_edittext)).getText().toString());
    }
}
