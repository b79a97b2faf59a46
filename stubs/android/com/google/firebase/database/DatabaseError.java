/* Stand-in for Firebase Realtime Database: a failed read (the stand-in never fails). */
package com.google.firebase.database;

public class DatabaseError {
}
