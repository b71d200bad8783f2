package com.sysalix.skunkworks.ui;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Applies a font shipped in the app's assets to a TextView. A font that is not in the assets leaves
 * the view's own typeface in place.
 */
public class FontUtils {

    /**
     * Shared by every caller and thread and guarded by its own lock. Entries are never removed. A
     * path that failed to load maps to null, so containsKey, not get, tells a known miss from an
     * unseen path.
     */
    private static final HashMap<String, Typeface> sLoaded = new HashMap<String, Typeface>();

    public static void applyLocalFontIfAvailable(String assetPath, TextView view) {
        if (view != null)
            applyLocalFontIfAvailable(assetPath, view, view.getContext().getAssets());
    }

    public static void applyLocalFontIfAvailable(String assetPath, TextView view, AssetManager assets) {
        if (view == null || assets == null)
            return;
        Typeface face;
        synchronized (sLoaded) {
            // a miss is remembered as null, so a missing font is looked up once
            if (sLoaded.containsKey(assetPath))
                face = sLoaded.get(assetPath);
            else {
                try {
                    // createFromAsset throws a RuntimeException for a missing or unreadable font.
                    // Catching it keeps the view's own typeface instead of crashing.
                    face = Typeface.createFromAsset(assets, assetPath);
                } catch (RuntimeException e) {
                    face = null;
                }
                sLoaded.put(assetPath, face);
            }
        }
        if (face != null)
            view.setTypeface(face);
    }
}
