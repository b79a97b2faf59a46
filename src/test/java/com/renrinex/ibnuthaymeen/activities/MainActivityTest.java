/*
 * Robolectric tests of MainActivity's drawer menu, navigation, settings rows, sign-out and
 * purchases. Each test first creates a fresh Firebase user and then builds the activity through
 * its whole lifecycle. The `click` helper clicks a view and runs the main looper, and `shown`
 * reads the fragment in the main container to check where navigation landed. Billing goes through
 * the static `BillingClient.store`, a function from SKU to Purchase that tests replace and
 * `unpaid` resets after each test. Purchase outcomes are read from posts on the purchase bus,
 * which BusRecorder collects, and from the user's purchases map.
 */
package com.renrinex.ibnuthaymeen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.auth.FirebaseAuth;
import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.fragments.SettingFragment;
import com.renrinex.ibnuthaymeen.fragments.WebFragment;
import com.renrinex.ibnuthaymeen.interfaces.PurchaseContainer;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Rebuilt before every test by signIn, so no test sees another's screen state.
     */
    private MainActivity activity;
    /**
     * The SKUs the billing store was asked for, in call order; only the unpaid test's store adds
     * to it.
     */
    private final List<String> skus = new ArrayList<>();

    /**
     * Registered on the purchase bus around a call; Otto hands each posted String to onEnable, so
     * `posts` keeps every string post in order.
     */
    public static class BusRecorder {
        final List<Object> posts = new ArrayList<>();

        @Subscribe
        public void onEnable(String message) {
            posts.add(message);
        }
    }

    @Before
    public void signIn() {
        // The user must exist before the activity is built so MainActivity finds a current user;
        // the random address gives each test a new account.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(UUID.randomUUID() + "@example.com", "secret1");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void unpaid() {
        // The store is static and shared by all tests, so it is put back to returning null (no
        // purchase) after each one, e.g. after pay().
        BillingClient.store = sku -> null;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling for one second of clock also runs tasks posted with a delay inside that second,
        // such as fragment transactions and click follow-ups.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    @Test
    @Config(qualifiers = "ar")
    public void barMenuButtonOpensAndClosesTheDrawer() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));
        click(R.id.custombar_btn_menu);
        // computeScroll steps the drawer's settle animation; idling the looper then lets it finish
        // so isDrawerOpen shows the final state.
        drawer.computeScroll();
        ShadowLooper.idleMainLooper();
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));
        click(R.id.custombar_btn_menu);
        drawer.computeScroll();
        ShadowLooper.idleMainLooper();
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));
        Fragment home = shown();
        // Runs AsyncTasks inline so the settings screen loads within the click rather than on a
        // background thread.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        click(R.id.lnr_setting_menu);
        click(R.id.lnr_home_menu);
        // Home reached again from settings must be the same fragment instance with nothing on the
        // back stack, and a second home tap must leave it unchanged.
        assertEquals(home, shown());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        click(R.id.lnr_home_menu);
        assertEquals(home, shown());
    }

    @Test
    public void menuPagesOpenTheirAssetPage() {
        int[] rows = {R.id.lnr_about_shekh_menu, R.id.lnr_about_org_menu, R.id.lnr_work_method_menu, R.id.lnr_arabia_menu};
        String[] pages = {"about_sheikh", "about_org", "work_method", "arabia"};
        for (int i = 0; i < rows.length; i++) {
            click(rows[i]);
            assertEquals(WebFragment.class, shown().getClass());
            WebView webView = shown().getView().findViewById(R.id.wvDisplay);
            assertEquals("file:///android_asset/Static_Pages/" + pages[i] + ".html", shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    public void aboutDialogOpensAndClosesOnATap() {
        click(R.id.lnr_about_app_menu);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Tapping the dialog's content root is what dismisses it.
        dialog.findViewById(android.R.id.content).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void settingsRowsSendTheirIntents() {
        click(R.id.lnr_setting_menu);
        assertEquals(SettingFragment.class, shown().getClass());
        click(R.id.lnr_contact_us);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Contact us starts a chooser, so the SENDTO intent is read from its EXTRA_INTENT; each
        // getNextStartedActivity call takes the next started intent in order.
        assertEquals(Intent.ACTION_SENDTO, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        click(R.id.lnr_sheikh_youtube);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        click(R.id.lnr_rate_app);
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        click(R.id.lnr_copyright);
        assertEquals(WebFragment.class, shown().getClass());
    }

    @Test
    public void backReturnsToThePreviousScreenThenFinishes() {
        click(R.id.lnr_setting_menu);
        click(R.id.lnr_copyright);
        click(R.id.custombar_btn_back);
        assertEquals(SettingFragment.class, shown().getClass());
        // The second back leaves settings for home; the third, with nothing left to pop, finishes
        // the activity.
        click(R.id.custombar_btn_back);
        click(R.id.custombar_btn_back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signOutReturnsToLoginWithTheTaskCleared() {
        click(R.id.lnr_signout_menu);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // The flags are compared for equality, so any extra flag on the login intent fails the
        // test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void unpaidPurchaseEnablesTheButtonsAndRecordsNothing() {
        BusRecorder recorder = new BusRecorder();
        PurchaseContainer.purchaceBus.register(recorder);
        // Every SKU is answered with null, i.e. unpaid; the SKUs asked for are recorded.
        BillingClient.store = sku -> {
            skus.add(sku);
            return null;
        };
        activity.purchaseBook("1");
        activity.purchaseCard("2", 3);
        ShadowLooper.idleMainLooper();
        // Unregistered before asserting so the recorder gets nothing from later tests on the
        // shared bus.
        PurchaseContainer.purchaceBus.unregister(recorder);
        // SKU formats: book "1" becomes book_1, and card "2" with 3 becomes card_2_3.
        assertEquals(List.of("book_1", "card_2_3"), skus);
        assertEquals(List.of("enable", "enable"), recorder.posts);
        assertTrue(activity.getUser_2().getPurchases().isEmpty());
    }

    /** The buyer pays: set only by tests. */
    public static void pay() {
        // Each SKU is answered with a purchase whose token is "token" plus the SKU, e.g. book_1
        // gives tokenbook_1; the constructor's checked exception is rethrown unchecked because the
        // lambda cannot declare it.
        BillingClient.store = sku -> {
            try {
                return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token" + sku + "\",\"orderId\":\"GPA.1\"}", "signature");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    @Test
    public void paidPurchaseRecordsTheBook() {
        pay();
        activity.purchaseBook("1");
        ShadowLooper.idleMainLooper();
        // Purchases are keyed by book id, and the recorded transaction id is the purchase token.
        assertEquals("tokenbook_1", activity.getUser_2().getPurchases().get("1").getTransactionId());
    }
}
