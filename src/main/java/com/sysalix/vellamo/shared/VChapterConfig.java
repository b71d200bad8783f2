/*
 * Describes one chapter run as a chapter plus optional flavor and fragrance strings, and turns it
 * into flat JSON keys, a three-field CSV form, or a display title. A fragrance exists only
 * alongside a flavor: the constructor drops it otherwise, and equals relies on that.
 * createFromJsonValues never returns null and falls back to the null chapter on any parse error.
 */
package com.sysalix.vellamo.shared;

import android.content.Context;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.main.BrowsersSelection;

import org.json.JSONException;
import org.json.JSONObject;

public class VChapterConfig {
    /**
     * These keys share one JSON object with the keys VBenchmarkConfig writes, so they have to stay
     * distinct from its benchmark_id key.
     */
    private static final String JSON_KEY_NAME = "chapter_name";
    private static final String JSON_KEY_FLAVOR = "chapter_flavor";
    private static final String JSON_KEY_FRAGRANCE = "chapter_fragrance";

    public final VChapter Chapter;
    public final String ChapterFlavor;
    public final String ChapterFragrance;


    public VChapterConfig(VChapter chapter, String flavor, String fragrance) {
        Chapter = chapter;
        ChapterFlavor = flavor;

        // Fragrance is kept only when flavor is defined
        ChapterFragrance = flavor != null ? fragrance : null;
        // The mismatch is only logged; the object is still built, with fragrance set to null.
        if (flavor == null && fragrance != null) {
            Logger.apierror("assumption error: fragrance is '" + fragrance + "' while flavor is 'null'");
        }
    }


    public static VChapterConfig createFromJsonValues(JSONObject jObj) {
        try {
            String strChapterName = jObj.getString(JSON_KEY_NAME);
            // A missing flavor or fragrance key becomes null instead of failing.
            String strChapterFlavor = jObj.has(JSON_KEY_FLAVOR) ? jObj.getString(JSON_KEY_FLAVOR) : null;
            String strChapterFragrance = jObj.has(JSON_KEY_FRAGRANCE) ? jObj.getString(JSON_KEY_FRAGRANCE) : null;
            return new VChapterConfig(VChapter.fromChapterId(strChapterName), strChapterFlavor, strChapterFragrance);
        } catch (Exception e) {
            Logger.apiException(e, "json parse error: " + e.getMessage());
            // A missing chapter_name ends up here and gives a null-chapter config instead of null,
            // so VBenchmarkConfig still builds an object.
            return new VChapterConfig(VChapter.SPECIAL_CHAPTER_NULL, null, null);
        }
    }

    public String getPrettyTitle(Context context) {
        String title = Chapter.toLocalizedName(context.getResources());
        // Browser chapters with a flavor replace the localized chapter name with a label that
        // BrowsersSelection looks up from the flavor.
        if (Chapter == VChapter.CHAPTER_BROWSER && ChapterFlavor != null) {
            title = BrowsersSelection.getBrowserLabelFromFile(context, ChapterFlavor);
        }
        return title;
    }

    public boolean saveToJsonValues(JSONObject jObj) {
        try {
            jObj.put(JSON_KEY_NAME, Chapter.toChapterId());
            // Null fields are left out, and createFromJsonValues reads missing keys back as null,
            // so a save followed by a load gives an equal config.
            if (ChapterFlavor != null) {
                jObj.put(JSON_KEY_FLAVOR, ChapterFlavor);
            }
            if (ChapterFragrance != null) {
                jObj.put(JSON_KEY_FRAGRANCE, ChapterFragrance);
            }
            return true;
        } catch (JSONException e) {
            Logger.apiException(e, "json write error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Appends two commas in every case, so there are always three fields. For example, METAL with
     * no flavor gives "Metal,," and a browser with flavor "x" and fragrance "y" gives
     * "Browser,x,y".
     */
    public void saveToAutomationCSV(StringBuilder sb) {
        sb.append(Chapter.toChapterId());
        sb.append(',');
        if (ChapterFlavor != null) {
            sb.append(ChapterFlavor);
        }
        sb.append(',');
        if (ChapterFragrance != null) {
            sb.append(ChapterFragrance);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj instanceof VChapterConfig) {
            VChapterConfig other = (VChapterConfig) obj;
            return equals(other.Chapter, other.ChapterFlavor, other.ChapterFragrance);
        }
        return false;
    }

    /**
     * When both flavors are null the fragrances are not compared; this holds because the
     * constructor forces fragrance to null whenever flavor is null.
     */
    private boolean equals(VChapter chapter, String flavor, String fragrance) {
        if (Chapter != chapter) {
            return false;
        }
        if (ChapterFlavor == null) {
            return flavor == null;
        }
        if (!ChapterFlavor.equals(flavor)) {
            return false;
        }
        if (ChapterFragrance == null) {
            return fragrance == null;
        }
        return ChapterFragrance.equals(fragrance);
    }

    @Override
    public int hashCode() {
        // Adds only the hashes of non-null fields; equal configs have the same null fields, so
        // they get equal codes.
        int code = Chapter.hashCode();
        if (ChapterFlavor != null) {
            code += ChapterFlavor.hashCode();
        }
        if (ChapterFragrance != null) {
            code += ChapterFragrance.hashCode();
        }
        return code;
    }

    @Override
    public String toString() {
        // Uses the CSV form as the string form.
        StringBuilder sb = new StringBuilder();
        saveToAutomationCSV(sb);
        return sb.toString();
    }
}
