package com.kg.kgsolutions.prioritylist.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads each asset font once and keeps it by its asset path.
 */
public class FontCache {

    private static HashMap<String, Typeface> fontCache = new HashMap<String, Typeface>();

    /**
     * Returns the font at the asset path, or null if it cannot be loaded.
     */
    public static Typeface get(String assetPath, Context context) {
        Typeface tf = fontCache.get(assetPath);
        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), assetPath);
            } catch (Exception e) {
                return null;
            }
            fontCache.put(assetPath, tf);
        }
        return tf;
    }
}
