/*
 * Runs the books list end to end against StubServer: buying a book, downloading it through
 * DownloadService, cancelling and deleting it. Setup starts the server, registers free space,
 * pays, signs in and opens the books tab. The @After resets the static server and store settings
 * that tests change. A test chains buy, then download, then await. download confirms the row's
 * dialog and builds the service from the intent the app started, because Robolectric does not run
 * started services itself. await polls until the service leaves the foreground, reading its
 * notification, which is keyed by the hash of the book's download URL.
 */
package com.renrinex.ibnuthaymeen.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.gallelio.model.Favorite;
import com.gallelio.model.Highlight;
import com.gallelio.sqlite.DbAdapter;
import com.gallelio.sqlite.FavoriteTable;
import com.gallelio.sqlite.HighLightTable;
import com.gallelio.util.AppUtil;
import com.google.firebase.auth.FirebaseAuth;
import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.activities.BookActivity;
import com.renrinex.ibnuthaymeen.activities.MainActivity;
import com.renrinex.ibnuthaymeen.activities.MainActivityTest;
import com.renrinex.ibnuthaymeen.data.Book;
import com.renrinex.ibnuthaymeen.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import nl.siegmann.epublib.epub.EpubReader;

/** Jobs 18-20 on the books list: buy, download from the server stand-in, cancel, delete. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * Its files dir holds epub_books, where downloads land and where the free space is registered.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void openTheBooksListPaid() throws Exception {
        StubServer.start();
        // The arguments are block count, free blocks and available blocks; 1000 available blocks
        // lets downloads pass the space check.
        ShadowStatFs.registerStats(app.getFilesDir(), 1000, 1000, 1000);
        MainActivityTest.pay();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(UUID.randomUUID() + "@example.com", "secret1");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity.findViewById(R.id.custombar_books));
    }

    @After
    public void unpaid() throws Exception {
        // The store field is static and outlives a test, so it goes back to a store where nothing
        // is paid.
        BillingClient.store = sku -> null;
        // Tests raise the static piece delay to 1000 or 60000 ms; 50 is restored for the next
        // test.
        StubServer.pieceMillis = 50;
        // Starts the server again, since a test may have stopped it.
        StubServer.start();
    }

    private static void click(View view) {
        view.performClick();
        // Runs the tasks posted by the click, including delayed ones due within one second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    private File epub(int id) {
        return new File(app.getFilesDir(), "epub_books/" + id + ".epub");
    }

    private View row(int id) {
        String name = Book.getBookWithID(app, "" + id).getBookName();
        ListView list = activity.findViewById(R.id.books_lst);
        // Only the laid-out child rows are searched, by the book name that Book gives for the id;
        // no match fails the test.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.txt_book_name)).getText().toString().equals(name))
                return list.getChildAt(i);
        throw new AssertionError("no row for book " + id);
    }

    /** Buys the book on its row; the row then offers the download. */
    private View buy(int id) {
        View row = row(id);
        click(row.findViewById(R.id.btn_purchase));
        assertEquals(View.VISIBLE, visibility(row, R.id.btn_download));
        return row;
    }

    /** Confirms the download on the row, then runs the service the app asked for. */
    private DownloadService download(View row) {
        click(row.findViewById(R.id.lnr_book_item));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.askdialog_btn_yes));
        assertEquals(View.VISIBLE, visibility(row, R.id.pw_spinner));
        // The intent the app passed to startService is replayed, and onCreate and onStartCommand
        // run with flags 0 and start id 1.
        return Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
    }

    /** Waits for the download to end and returns the highest progress its notification showed. */
    private int await(DownloadService service, int id) throws InterruptedException {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int progress = 0;
        // At most 400 rounds of at least 20 ms each. Progress keeps the maximum seen, so one
        // intermediate update is enough for a caller to check it was shown.
        for (int i = 0; i < 400 && !shadowOf(service).isForegroundStopped(); i++) {
            Notification notification = shadowOf(manager).getNotification(Book.getDownloadUrlWithId("" + id).hashCode());
            if (notification != null)
                progress = Math.max(progress, notification.extras.getInt(Notification.EXTRA_PROGRESS));
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // One more idle delivers what the service posted as it stopped.
        ShadowLooper.idleMainLooper();
        return progress;
    }

    @Test
    public void downloadShowsProgressThenReadsAndASecondBookFollows() throws Exception {
        View row = buy(1);
        assertTrue(await(download(row), 1) > 0);
        assertEquals(View.VISIBLE, visibility(row, R.id.btn_delete));
        // The downloaded file parses as an EPUB with the book's title, not a partial file.
        assertEquals("شرح ثلاثة الأصول", new EpubReader().readEpub(new FileInputStream(epub(1))).getTitle());
        click(row.findViewById(R.id.lnr_book_item));
        // Once downloaded, tapping the row opens the reader instead of the download dialog.
        assertEquals(BookActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        View second = buy(4);
        await(download(second), 4);
        assertEquals(View.VISIBLE, visibility(second, R.id.btn_delete));
        // The second download leaves the first book's file in place.
        assertTrue(epub(1).exists() && epub(4).exists());
    }

    @Test
    public void paidCardPurchaseTurnsTheRowsOfItsBooksToDownload() throws Exception {
        activity.purchaseCard("2", 3);
        // Waits up to about 5 s for the card's three purchases to reach the user.
        for (int i = 0; i < 50 && activity.getUser_2().getPurchases().size() < 3; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        for (int id = 2; id <= 4; id++)
            assertEquals(View.VISIBLE, visibility(row(id), R.id.btn_download));
        assertEquals(View.VISIBLE, visibility(row(1), R.id.btn_purchase));
    }

    @Test
    public void noConnectionOrNoSpaceTurnsTheRowBackWithItsMessage() throws Exception {
        View row = buy(1);
        // With the server stopped, the download ends with the connection error and the row offers
        // the download again.
        StubServer.stop();
        await(download(row), 1);
        assertEquals(View.VISIBLE, visibility(row, R.id.btn_download));
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        assertEquals(app.getString(R.string.error_message_connection_error), message.getText().toString());

        StubServer.start();
        // Zero available blocks must fail the space check and leave no EPUB behind.
        ShadowStatFs.registerStats(app.getFilesDir(), 1000, 1000, 0);
        await(download(row), 1);
        message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        assertEquals(app.getString(R.string.error_message_no_free_space_error), message.getText().toString());
        assertFalse(epub(1).exists());
        // The notification is read after a pause, without idling, and its sub text must carry the
        // no-space message.
        Thread.sleep(700);
        Notification last = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Book.getDownloadUrlWithId("1").hashCode());
        assertEquals("تأكد من وجود مساحة كافية", last.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
    }

    @Test
    public void tappingTheWheelCancelsAndLeavesNoFile() throws Exception {
        cancelMidway(buy(1));
    }

    /** Downloads book 1 from a slow server and taps the wheel once the first piece's progress shows. */
    private void cancelMidway(View row) throws Exception {
        // With a second between pieces, the cancel lands while the transfer is still running.
        StubServer.pieceMillis = 1000;
        DownloadService service = download(row);
        // Waits up to about 2 s for the first bytes to reach the file.
        for (int i = 0; i < 200 && epub(1).length() == 0; i++)
            Thread.sleep(10);
        Thread.sleep(200); // the first piece's progress is sent; the next piece is a second away
        ShadowLooper.idleMainLooper();
        // The row turns back at once on the tap, before the service has stopped; await then lets
        // it end, and no file may remain.
        click(row.findViewById(R.id.pw_spinner));
        assertEquals(View.VISIBLE, visibility(row, R.id.btn_download));
        await(service, 1);
        assertFalse(epub(1).exists());
    }

    @Test
    public void deleteAsksThenRemovesTheBookAndAllItKeeps() throws Exception {
        View row = buy(1);
        await(download(row), 1);
        String path = epub(1).getAbsolutePath();
        File folder = new File(app.getFilesDir(), "epub_books/1");
        // Constructed before the table calls below; the instance is not kept.
        new DbAdapter(app);
        // Gives book "1" a favourite, a highlight, a saved state and a cache, so the delete can be
        // checked against each.
        FavoriteTable.insertFavorite(new Favorite(0, "1", "ch1.xhtml", 0, "", "1", 0, 0.5f));
        HighLightTable.insertHighlight(new Highlight("1", "نص", "h1", new Date(), "ch1.xhtml", 0, 0, "yellow", "", "1"));
        AppUtil.saveBookState(app, path, new AppUtil.BookState("ch1.xhtml"));
        // The download also leaves an epub_books/1 folder next to the EPUB, which the delete must
        // remove.
        assertTrue(folder.exists());
        assertNotNull(AppUtil.getBookCache(app, path));

        click(row.findViewById(R.id.btn_delete));
        // Delete asks first; the yes button confirms.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.askdialog_btn_yes));
        assertFalse(epub(1).exists() || folder.exists());
        assertTrue(FavoriteTable.getBookFavorites("1").isEmpty() && HighLightTable.getBookHighlights("1").isEmpty());
        assertNull(AppUtil.getBookCache(app, path));
        assertNull(AppUtil.getPreviousBookStatePosition(app, path));
        assertEquals(View.VISIBLE, visibility(row, R.id.btn_download));
    }

    @Test
    public void aBookDeletedAfterItsDownloadIsDownloadedAgainAndTheWheelCancelsIt() throws Exception {
        View row = buy(1);
        await(download(row), 1);
        click(row.findViewById(R.id.btn_delete));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.askdialog_btn_yes));
        // A fresh download after a delete must still show its progress and be cancellable, with no
        // file left behind.
        cancelMidway(row);
    }

    @Test
    public void aTransferThatStallsEndsWithTheConnectionError() throws Exception {
        View row = buy(1);
        // Pieces 60 s apart stall the transfer.
        StubServer.pieceMillis = 60_000;
        DownloadService service = download(row);
        // Waits up to about 25 s; the app must end the stalled service within that time for the
        // connection error to show.
        for (int i = 0; i < 1250 && !shadowOf(service).isForegroundStopped(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, visibility(row, R.id.btn_download));
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        assertEquals(app.getString(R.string.error_message_connection_error), message.getText().toString());
    }
}
