/* Stand-in for Firebase Authentication's credential: the e-mail that a Google account proved. */
package com.google.firebase.auth;

public class AuthCredential {

    final String email;

    AuthCredential(String email) {
        this.email = email;
    }
}
