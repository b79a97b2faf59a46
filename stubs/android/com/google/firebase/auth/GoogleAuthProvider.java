/* Stand-in for Firebase Authentication's Google provider: the stand-in's id token is the account's e-mail. */
package com.google.firebase.auth;

public class GoogleAuthProvider {

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
