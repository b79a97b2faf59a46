/*
 * Caches typefaces by asset path, so each font file is loaded from assets once per process and
 * every caller shares the same Typeface.
 */
package com.renrinex.ibnuthaymeen.utilities;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class AppFonts {

    private static final HashMap<String, Typeface> fonts = new HashMap<>();

    public static Typeface getFont(Context context, String assetPath) {
        if (!fonts.containsKey(assetPath))
            fonts.put(assetPath, Typeface.createFromAsset(context.getAssets(), assetPath));
        return fonts.get(assetPath);
    }
}
