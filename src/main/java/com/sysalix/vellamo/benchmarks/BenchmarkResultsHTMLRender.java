/*
 * Builds a self-contained HTML report of one chapter's benchmark results and returns the absolute
 * path of the file it was saved to. The chapter's total duration is summed first. Trouble flags
 * are then split into errors and warnings, and each BenchmarkResult becomes a block with its
 * score, duration, optional screenshot and sorted raw data. The page is written under a prefixed
 * name that is not yet taken, and null is returned when the written file cannot be found
 * afterwards.
 */
package com.sysalix.vellamo.benchmarks;

import android.content.Context;
import android.graphics.Bitmap;

import com.sysalix.skunkworks.utils.FileUtils;
import com.sysalix.skunkworks.utils.HumanUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.skunkworks.utils.Numbers;
import com.sysalix.vellamo.shared.VSessionTrouble;
import com.sysalix.vellamo.shared.VellamoBuildConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Generates an HTML page with a report of the results of this chapter.
 */
public class BenchmarkResultsHTMLRender {
    /** file to render the results to */
    private static final String HTML_FILE_NAME = "results.html";
    
    /** Copy the rendered page to the sdcard? */
    private static final boolean DUMP_HTML_TO_SDCARD = false;
    private static final String DUMP_HTML_FILENAME = "vellamo-last-score.html";

    /**
     * Members are walked twice, once for the totals and once for the blocks, so the list must not
     * change during the call. chapterPrefix keeps one chapter's files apart from another's, and
     * chapterColor supplies only the RGB part used to tint each score.
     */
    public static String generateResultsWebPage(Context c, int chapterScore, long troubleFlags, ArrayList<BenchmarkResult> members, String chapterPrettyName, String chapterPrefix, int chapterColor){
        // Sums the members' durations and counts them for the hidden summary header; an empty list
        // yields zero duration, zero benchmarks and a page with no blocks.
        double rawChapterDuration = 0;
        int bmarksCount = 0;
        for (BenchmarkResult br : members){
            rawChapterDuration += br.getDuration();
            bmarksCount++;
        }

        StringBuilder sb = new StringBuilder(16000);

        // this is an almost-normal HTML5 page
        sb.append("<!DOCTYPE html><html>");
        sb.append(" <head>");
        sb.append(" <title>Vellamo Chapter Score</title>");
        sb.append(" <meta charset='utf-8' />");
        sb.append(" <meta name='viewport' content='width=device-width, initial-scale=1.0, user-scalable=no' />");
        sb.append("  <style>");
        sb.append("   head { margin: 0; padding: 0; } ");
        sb.append("   body { margin: 0; padding: 0; color: #333; font-family: 'roboto light', roboto, helvetica, sans-serif; font-size: 1em; }");
        sb.append("   h2 { color: #AAA; margin: 0; text-align: center; font-weight: normal; font-size: 0.9em;  }");
        sb.append("   .bm { padding: 0; margin: 0px; }");
        sb.append("   .bm-header { font-size: 0.8em; background: #EEE; padding: 4px; }");
        sb.append("   pre { margin: 0; padding: 4px; font-size: 0.5em; font-family: Consolas, Monaco, 'Courier New', Courier, monospace; overflow-x: auto; white-space: pre-wrap; white-space: -moz-pre-wrap; white-space: -pre-wrap; white-space: -o-pre-wrap; word-wrap: break-word; }");
        sb.append("   ul { margin: 0px; padding: 0px; border: 0; list-style-type: none; }");
        sb.append("   td { padding: 0 }");

        // issue rendering
        sb.append("   .issue { padding: 8px; margin: 0; background: #333; }");
        sb.append("   .issue-title { color: white; font-size: 0.9em; }");
        sb.append("   .issue-items { color: #dfba17; font-size: 0.8em; }");

        // small javascript to alternate between better-to-read and more-compact
        // benchmark screenshots
        sb.append("  </style>");
        // zoomImg toggles a screenshot between 80 and 160 pixels. vZoomed is undefined before the
        // first click, so the first click enlarges the image.
        sb.append("  <script type='text/javascript'>function zoomImg(i) {");
        sb.append("if (i.vZoomed == true) { i.style.height = 80; i.style.width = 80; i.vZoomed = false; }");
        sb.append(" else { i.style.height = 160; i.style.width = 160; i.vZoomed = true; }");
        sb.append("}</script>");
        sb.append(" </head>");
        sb.append("<body>");
        // summary headers, emitted inside HTML comments so they are not shown
        sb.append(" <!-- h2 style='color: #000; margin-top: 25px;'>" + VellamoBuildConfig.PRODUCT_NAME + " " + "3.2.6" + " " + chapterPrettyName + " Results</h2 -->");
        sb.append(" <!-- h2 style='margin-top: 5px;'>Score: <span style='color:black;'>" + String.valueOf(chapterScore) + "</span>&nbsp; Duration: <span style='color:black;'>" + HumanUtils.humanFriendlyCompleteTimeDelta(c, rawChapterDuration) + "</span>&nbsp; Benchmarks: <span style='color:black;'>" + bmarksCount + "</span></h2 -->");

        // show any trouble we had
        if(troubleFlags != 0) {
            // The low four bits of troubleFlags are treated as warnings and the next twelve bits
            // as errors; bits above 15 fall in neither mask and so produce an empty issue box.
            long warnings = troubleFlags & 0xFL;
            long errors = troubleFlags & 0xFFF0L;
            sb.append("<div class='issue'>");

            if(errors != 0) {
                sb.append("<div class='issue-title'>" + "Issues" + "</div>");
                sb.append("<div class='issue-items'>" + VSessionTrouble.toHtmlString(c, errors) + "</div>");
            }

            if(warnings != 0) {
                // The line break is only added when an errors section precedes the warnings, so
                // the two sections never start with a gap.
                if(errors != 0) { sb.append("<br />"); }
                sb.append("<div class='issue-title'>" + "Warnings" + "</div>");
                sb.append("<div class='issue-items'>" + VSessionTrouble.toHtmlString(c, warnings) + "</div>");
            }

            sb.append("</div>");
        }

        // The mask drops the alpha byte so CSS gets a six-digit hex colour; for example 0xFF3366CC
        // becomes "#3366CC".
        String chapterColorStr = String.format("#%06X", (0xFFFFFF & chapterColor));

        // dump results from each benchmark
        int bmarkIndex = 0;
        for (BenchmarkResult bres : members) {
            // get the benchmark's data keys to display data inside
            List<String> keys = new ArrayList<String>(bres.getRawDataKeys());
            // Sorting gives the raw data lines a stable alphabetical order between runs.
            Collections.sort(keys); // optional
            boolean hasFails = false;

            sb.append("<div class='bm'><table class='bm-header' width='100%' cellspacing='0' cellpadding='0'><tr>");
            sb.append("<td><span>" + bres.getLocalizedName(c) + "</span><span style='color:#BBB;'>&nbsp; - &nbsp;<span style='color: "+ chapterColorStr +";'>" + Math.round(bres.getScore()) + "</span> points</span></td>");
            sb.append("<td nowrap style='text-align:right;'><span style='color:gray;'>" + HumanUtils.humanFriendlyCompleteTimeDelta(c, bres.getDuration()) + "</span></td>");
            sb.append("</tr></table>"); // header

            sb.append("<pre>");
            Bitmap screenshot = bres.getScreenshot();
            if (screenshot != null) {
                // Screenshots are named by position in the members list, e.g. "net_capture_0.png"
                // for the first benchmark with prefix "net".
                String resMgrBenchmarkName = prefixedDataFile("capture_" + bmarkIndex + ".png", chapterPrefix);
                // The img tag is only emitted when the PNG write reports success, so the page
                // never points at a missing capture.
                if (FileUtils.writePackagePngFile(c, resMgrBenchmarkName, screenshot))
                    sb.append("<img src='" + resMgrBenchmarkName + "' align='right' onclick='zoomImg(this)' />");
            }

            hasFails = bres.getHasFailed();

            // Failed benchmarks get their whole data list in dark red.
            sb.append("<ul style='color: " + (hasFails ? "#800" : "black") + ";'>");
            for (String k : keys) {
                // Values are rounded to two decimals before printing, so 3.14159 shows as 3.14.
                double v = Numbers.roundToDecimals(bres.getRawData(k), 2);
                String styleStr = "";
                sb.append("<li style='" + styleStr + "'>" + k + ": " + v + "</li>");
            }
            // An explanation, when present, is appended as a final italic item after the data
            // lines.
            if (bres.getFailureExplanation() != null)
                sb.append("<li style='font-style: italic;'>" + bres.getFailureExplanation() + "</li>");
            sb.append("</ul>");
            sb.append("</pre>");
            sb.append("</div>");

            bmarkIndex++;
        }

        sb.append("</body></html>");

        String storageFilename = prefixedDataFile(HTML_FILE_NAME, chapterPrefix);
        // Probes for a free name instead of overwriting older reports. With prefix "net" it tries
        // "net_results.html", then "net_2_results.html", "net_3_results.html", and so on.
        for (int i = 1;
             FileUtils.existsAppDataFile(c, storageFilename);
             storageFilename = prefixedDataFile(HTML_FILE_NAME, chapterPrefix + '_' + (++i)));
        FileUtils.writePackageFile(c, storageFilename, sb.toString());
        Logger.debug("Filename of Details file for chapter score: " + storageFilename);

        try {
            // The saved file's existence is checked here rather than trusting the write call; any
            // exception in this check falls through to the warning and null result.
            File f = c.getFileStreamPath(storageFilename);
            if (f.exists()) {
                return f.getAbsolutePath();
            }
        } catch (Exception e) {}

        // Callers get null when the page could not be located after writing.
        Logger.warn("BenchmarkResultsHTMLRender: error rendering to '" + storageFilename + "'. Results unavailable.");
        return null;
    }

    /**
     * Joins prefix and name with an underscore, e.g. ("results.html", "net") gives
     * "net_results.html".
     */
    private static String prefixedDataFile(String dataFile, String dataFilePrefix) {
        return dataFilePrefix + "_" + dataFile;
    }
}
