/*
 * Stand-in for Firebase Authentication (a sign-in service that is not here): it keeps the accounts
 * created on this device, with their passwords, for as long as the app runs.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();
    private final HashMap<String, String> passwords = new HashMap<>();
    private final HashMap<String, FirebaseUser> users = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /**
     * Unlike Firebase, any password is accepted here; Firebase rejects ones shorter than six
     * characters.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (users.containsKey(email))
            return new Task<>(null, new Exception("The email address is already in use by another account."));
        passwords.put(email, password);
        return signIn(email);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!users.containsKey(email))
            return new Task<>(null, new Exception("There is no user record corresponding to this identifier."));
        if (!password.equals(passwords.get(email)))
            return new Task<>(null, new Exception("The password is invalid."));
        return signIn(email);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return signIn(credential.email);
    }

    /**
     * No e-mail is sent.
     */
    public Task<Void> sendPasswordResetEmail(String email) {
        if (!users.containsKey(email))
            return new Task<>(null, new Exception("There is no user record corresponding to this identifier."));
        return new Task<>(null, null);
    }

    private Task<AuthResult> signIn(String email) {
        if (!users.containsKey(email))
            users.put(email, new FirebaseUser(UUID.randomUUID().toString(), email));
        currentUser = users.get(email);
        // getUser reads the current user when called, so it gives null after signOut, unlike
        // Firebase's result, whose user stays fixed.
        return new Task<AuthResult>(() -> currentUser, null);
    }
}
