package com.renrinex.ibnuthaymeen.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.gallelio.activity.FolioBookActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.renrinex.ibnuthaymeen.activities.MainActivity;
import com.renrinex.ibnuthaymeen.data.Book;
import com.renrinex.ibnuthaymeen.server.StubServer;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** The search screens' test setting: a signed-in main screen, sample books as DownloadService leaves them, waiting. */
class SampleBooks {

    static MainActivity signedIn() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(UUID.randomUUID() + "@example.com", "secret1");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The EPUB of stubs/server/books/<id> at Book.getBookLocalPath, prepared for the reader and the search. */
    static void download(Context context, int... ids) throws Exception {
        for (int id : ids) {
            Book book = new Book();
            book.setBookId(id);
            File file = new File(book.getBookLocalPath(context));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), StubServer.zip(Paths.get("stubs/server/books/" + id)));
            Bundle bundle = new Bundle();
            bundle.putString("com.gallelio.epub_path", file.getPath());
            bundle.putSerializable("epub_source_type", FolioBookActivity.EpubSourceType.SD_CARD);
            FolioBookActivity.loadBook(context, bundle);
        }
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
