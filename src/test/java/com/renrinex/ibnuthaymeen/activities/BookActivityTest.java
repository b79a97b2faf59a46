package com.renrinex.ibnuthaymeen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;



import com.gallelio.adapter.FolioPageFragmentAdapter;
import com.gallelio.fragments.FolioPageFragment;
import com.gallelio.view.CustomDirectionalViewpager;
import com.renrinex.ibnuthaymeen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BookActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private String path;
    private BookActivity activity;

    @Before
    public void book() throws Exception {
        path = ReaderTestBook.write(context, 1, true);
        ReaderTestBook.catalogue(context, 1);
    }

    /** Opens the reader as the app does, through openBookActivity, and waits for the book's first page. */
    private BookActivity open(String epubPath) {
        Activity caller = Robolectric.setupActivity(Activity.class);
        BookActivity.openBookActivity(caller, "كتاب", epubPath, null, null, null, 0, -1.0F);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        activity = Robolectric.buildActivity(BookActivity.class, intent).setup().get();
        waitFor(() -> page(pager().getCurrentItem()) != null && web(pager().getCurrentItem()) != null);
        return activity;
    }

    private CustomDirectionalViewpager pager() {
        View root = activity.getSupportFragmentManager().findFragmentById(R.id.book_fragment).getView();
        return root == null ? null : root.findViewById(R.id.folioPageViewPager);
    }

    private FolioPageFragment page(int position) {
        return (FolioPageFragment) ((FolioPageFragmentAdapter) pager().getAdapter()).getLoadedFragments().get(position);
    }

    /** The HTML the page's WebView was given, or null before it is loaded. */
    private String web(int position) {
        View view = page(position).getView();
        if (view == null || shadowOf((android.webkit.WebView) view.findViewById(R.id.contentWebView)).getLastLoadDataWithBaseURL() == null)
            return null;
        return shadowOf((android.webkit.WebView) view.findViewById(R.id.contentWebView)).getLastLoadDataWithBaseURL().data;
    }

    static void waitFor(Callable<Boolean> condition) {
        for (int i = 0; i < 100; i++) {
            try {
                if (condition.call()) return;
            } catch (Exception ignored) {
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void opensTheBookAtItsFirstChapterWithTheReadingSettings() {
        open(path);
        assertEquals(3, pager().getAdapter().getCount());
        assertEquals(0, pager().getCurrentItem());
        assertEquals("ch1.xhtml", page(0).getPageHref());
        assertEquals("ch2.xhtml", page(1).getPageHref());
        String html = web(0);
        assertTrue(html, html.contains("<html class=\"font_name_1 font_color_black bg_color_beige text_size_5\""));
        assertTrue(html.contains("نص الصفحة 1"));
        assertTrue(html.contains("file:///android_asset/config_style.css") && html.contains("file:///android_asset/pagination.js"));
    }
}
