/* Stand-in for Google Sign-In's account (the sign-in service is not here). */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    /** The stand-in's token is the account's e-mail, which the Firebase stand-in signs in with. */
    public String getIdToken() {
        return email;
    }
}
