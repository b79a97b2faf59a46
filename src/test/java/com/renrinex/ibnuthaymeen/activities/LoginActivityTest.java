/*
 * Tests the login screen under Robolectric with FirebaseAuth: each test signs out, builds a fresh
 * LoginActivity and works on the form fragment in android.R.id.content. type and click act on that
 * fragment's view, and click idles the main looper, so results, field errors and toasts can be
 * checked right after it. The tests cover sign-up, sign-in, field checks, password reset, signing
 * in with a device Google account and the offline toast.
 */
package com.renrinex.ibnuthaymeen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.fragments.LoginFragment;
import com.renrinex.ibnuthaymeen.fragments.SignUpFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity activity;

    @Before
    public void start() {
        // Signing out first keeps a user signed in by an earlier test from affecting this one.
        FirebaseAuth.getInstance().signOut();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private Fragment shown() {
        // Idles the main looper first, so any fragment switch from the last click has been
        // applied.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private void type(int id, String text) {
        ((EditText) shown().getView().findViewById(id)).setText(text);
    }

    private void click(int id) {
        shown().getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Switches to the sign-up form, fills in the email, then the same password in both password
     * fields, and submits.
     */
    private void signUp(String email, String password) {
        click(R.id.show_sign_up);
        assertEquals(SignUpFragment.class, shown().getClass());
        type(R.id.email_edittext, email);
        type(R.id.password_edittext, password);
        type(R.id.confirm_password_edittext, password);
        click(R.id.signup_button);
    }

    @Test
    public void startShowsLoginForm() {
        assertEquals(LoginFragment.class, shown().getClass());
        assertNotNull(shown().getView().findViewById(R.id.sigin_button));
    }

    @Test
    public void signUpSignsTheUserIn() {
        signUp("new@example.com", "secret1");
        assertEquals("new@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        // A sign-up leaves the new user signed in and starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signUpRejectsDifferentConfirmation() {
        click(R.id.show_sign_up);
        type(R.id.email_edittext, "other@example.com");
        type(R.id.password_edittext, "secret1");
        type(R.id.confirm_password_edittext, "secret2");
        click(R.id.signup_button);
        // A mismatched confirmation sets an error on that field and creates no user.
        assertNotNull(((EditText) shown().getView().findViewById(R.id.confirm_password_edittext)).getError());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void signInWithWrongPasswordShowsFailure() {
        signUp("reader@example.com", "secret1");
        FirebaseAuth.getInstance().signOut();
        // signUp moved on to MainActivity, so a new LoginActivity is built to show the login form
        // again.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(R.id.email_edittext, "reader@example.com");
        type(R.id.password_edittext, "wrong-1");
        click(R.id.sigin_button);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Only the toast's first line is compared, since the toast text may continue after a line
        // break.
        assertEquals(activity.getString(R.string.auth_failed), ShadowToast.getTextOfLatestToast().split("\n")[0]);
        type(R.id.password_edittext, "secret1");
        // After a failed try, the same form still signs in once the password is right.
        click(R.id.sigin_button);
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void badInputIsShownOnTheField() {
        // An empty email gives required_field, a malformed one gives invalid_email, and with a
        // valid email the password 123 gives short_password; each error shows on its own field.
        click(R.id.sigin_button);
        assertEquals(activity.getString(R.string.required_field), ((EditText) shown().getView().findViewById(R.id.email_edittext)).getError().toString());
        type(R.id.email_edittext, "not-an-email");
        click(R.id.sigin_button);
        assertEquals(activity.getString(R.string.invalid_email), ((EditText) shown().getView().findViewById(R.id.email_edittext)).getError().toString());
        type(R.id.email_edittext, "a@example.com");
        type(R.id.password_edittext, "123");
        click(R.id.sigin_button);
        assertEquals(activity.getString(R.string.short_password), ((EditText) shown().getView().findViewById(R.id.password_edittext)).getError().toString());
    }

    @Test
    public void forgotPasswordReportsTheResult() {
        click(R.id.forget_password_textview);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("nobody@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // An address with no account leads to the reset-failed toast.
        assertEquals(activity.getString(R.string.reset_email_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gmailSignsInWithTheDeviceAccount() {
        click(R.id.gmail_button);
        // With no device account the Gmail button shows the failure toast; once a com.google
        // account is added, it signs in with that account's email.
        assertEquals(activity.getString(R.string.gmail_failed), ShadowToast.getTextOfLatestToast());
        shadowOf(AccountManager.get(activity)).addAccount(new Account("reader@gmail.com", "com.google"));
        click(R.id.gmail_button);
        assertEquals("reader@gmail.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void offlineEveryControlShowsTheConnectionToast() {
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (int id : new int[]{R.id.sigin_button, R.id.show_sign_up, R.id.gmail_button, R.id.forget_password_textview}) {
            // Clears earlier toasts, so each check sees the toast from this click.
            ShadowToast.reset();
            click(id);
            assertEquals(activity.getString(R.string.internet_connection_error), ShadowToast.getTextOfLatestToast());
        }
        // None of the controls left the login form, not even the one that opens sign-up.
        assertEquals(LoginFragment.class, shown().getClass());
    }
}
