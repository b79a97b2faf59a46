/*
 * Runs the account screen on top of Firebase Auth. The public methods take the form's EditText
 * fields, check them through isValid and then start the matching Firebase task. Email sign-in,
 * account creation and Google credential sign-in all finish in onAuthComplete. On success it opens
 * MainActivity and closes this activity; on failure it shows the error in a toast. Sign-up
 * replaces the login fragment on the back stack, and password reset runs from a dialog.
 */
package com.renrinex.ibnuthaymeen.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.fragments.LoginFragment;
import com.renrinex.ibnuthaymeen.fragments.SignUpFragment;

/**
 * The launcher: a signed-in user goes straight to the main screen, anyone else sees LoginFragment.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Set in onCreate before any other method can run.
     */
    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAuth = FirebaseAuth.getInstance();
        if (mAuth.getCurrentUser() != null) {
            openMainScreen();
        } else if (savedInstanceState == null) {
            // Added only on a fresh start; after a recreation the fragment manager restores the
            // fragment that was already showing.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new LoginFragment()).commit();
        }
    }

    public void signIn(EditText emailEditText, EditText passwordEditText) {
        // The email is trimmed but the password is sent exactly as typed.
        if (isValid(emailEditText, passwordEditText))
            mAuth.signInWithEmailAndPassword(emailEditText.getText().toString().trim(), passwordEditText.getText().toString())
                    .addOnCompleteListener(this, this::onAuthComplete);
    }

    public void createAccount(EditText emailEditText, EditText passwordEditText, EditText confirmPasswordEditText) {
        if (!isValid(emailEditText, passwordEditText))
            return;
        // The mismatch is caught before any network call, and the error is shown on the confirm
        // field.
        if (!passwordEditText.getText().toString().equals(confirmPasswordEditText.getText().toString())) {
            confirmPasswordEditText.setError(getString(R.string.passwords_not_match));
            return;
        }
        mAuth.createUserWithEmailAndPassword(emailEditText.getText().toString().trim(), passwordEditText.getText().toString())
                .addOnCompleteListener(this, this::onAuthComplete);
    }

    public void showSignUp() {
        // Put on the back stack, so Back returns to the login form.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SignUpFragment())
                .addToBackStack(null).commit();
    }

    public void signInWithGmail() {
        // Uses an account that is already signed in with Google; no Google sign-in flow starts
        // here, and with no such account only a toast is shown.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account == null)
            Toast.makeText(this, getString(R.string.gmail_failed), Toast.LENGTH_LONG).show();
        else
            mAuth.signInWithCredential(GoogleAuthProvider.getCredential(account.getIdToken(), null))
                    .addOnCompleteListener(this, this::onAuthComplete);
    }

    public void showForgetPasswordDialog() {
        final EditText emailEditText = new EditText(this);
        emailEditText.setHint(R.string.email);
        // The trimmed text from the dialog's field is sent, and a toast reports whether the reset
        // email went out.
        new AlertDialog.Builder(this).setTitle(R.string.forget_password).setView(emailEditText)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) ->
                        mAuth.sendPasswordResetEmail(emailEditText.getText().toString().trim()).addOnCompleteListener(this, task ->
                                Toast.makeText(this, getString(task.isSuccessful() ? R.string.reset_email_sent : R.string.reset_email_failed), Toast.LENGTH_LONG).show()))
                .show();
    }

    private boolean isValid(EditText emailEditText, EditText passwordEditText) {
        String email = emailEditText.getText().toString().trim();
        // An empty field gets the "required" message, and any other text that fails
        // Patterns.EMAIL_ADDRESS gets "invalid".
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailEditText.setError(getString(email.isEmpty() ? R.string.required_field : R.string.invalid_email));
            return false;
        }
        // Fewer than six characters is rejected before calling Firebase, so "abc12" fails and
        // "abc123" passes.
        if (passwordEditText.getText().length() < 6) {
            passwordEditText.setError(getString(R.string.short_password));
            return false;
        }
        return true;
    }

    /**
     * On failure, the toast adds the exception's message to the generic auth error.
     */
    private void onAuthComplete(Task<AuthResult> task) {
        if (task.isSuccessful())
            openMainScreen();
        else
            Toast.makeText(this, getString(R.string.auth_failed) + "\n" + task.getException().getMessage(), Toast.LENGTH_LONG).show();
    }

    private void openMainScreen() {
        startActivity(new Intent(this, MainActivity.class));
        // The login screen is finished, so Back from the main screen does not return to it.
        finish();
    }
}
