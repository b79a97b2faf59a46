/*
 * Reads the database bundled with the app through Filter, Sora and AssetDBHandler with the
 * Robolectric application context. One test checks the filter ids, the order of filter 7's values
 * and the surah count. The other checks that each Quran row's SearchText equals its AyaDiac after
 * the search normaliser.
 */
package com.renrinex.ibnuthaymeen.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.gallelio.util.SearchUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/** The shipped catalogue database holds what the search screens read. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void filtersHoldTheIdsTheSearchScreensReadWithTheirValuesInOrder() {
        HashMap<Integer, Filter> filters = Filter.getFilterMap(context);
        // Compared as a set, so a missing or extra id fails; id 5 is not expected.
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3, 4, 6, 7)), filters.keySet());
        assertEquals("الحجم", filters.get(7).getName());
        List<Filter.FilterValue> lengths = filters.get(7).getValues();
        assertEquals(Arrays.asList("قصير", "متوسط", "طويل"),
                Arrays.asList(lengths.get(0).getValue(), lengths.get(1).getValue(), lengths.get(2).getValue()));
        assertEquals(114, Sora.getAll(context).size());
    }

    @Test
    public void quranSearchTextIsTheAyaTextNormalisedAsTheSearchNormalisesInput() {
        AssetDBHandler handler = new AssetDBHandler(context);
        Cursor cursor = handler.getAll(AssetDBHandler.QURAN_TABLE_NAME, new String[]{"AyaDiac", "SearchText"});
        // The Quran table is expected to hold 25 rows, and each SearchText (column 1) must equal
        // normalizeSearchText of AyaDiac (column 0).
        assertEquals(25, cursor.getCount());
        while (cursor.moveToNext())
            assertEquals(SearchUtil.normalizeSearchText(cursor.getString(0)), cursor.getString(1));
        cursor.close();
        handler.close();
    }
}
