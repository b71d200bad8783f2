/*
 * Turns a list of chapter scores into one CSV file per chapter on external storage and hands the
 * files to an email or share intent. shareFormattedScores groups the scores by chapter and builds
 * rows in the chapter's own benchmark order, with one column per score. It writes the file, then
 * calls shareData with a body naming the device, the date and the chapter. Written files collect
 * in a static list that shareData attaches and onShareDone deletes and empties, so onShareDone
 * belongs after the share has finished. The choice of column header passes through the static
 * sDifferentTargets flag, which is set just before the headers are built.
 */
package com.sysalix.vellamo.main.scores;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.skunkworks.utils.Numbers;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.BenchmarkResult;
import com.sysalix.vellamo.main.IMainActivity;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VTargetAttributes;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class EmailManager {

    /**
     * Files written by the current export. The list is cleared at the start of
     * shareFormattedScores and by onShareDone, and read by shareData, so exports must not overlap.
     */
    private static final ArrayList<File> sAttachmentFiles = new ArrayList<File>();
    /**
     * Set again for each chapter before its headers are built, because getColumnHeader reads it
     * instead of taking a parameter.
     */
    private static boolean sDifferentTargets;

    public static void shareFormattedScores(final Activity parentActivity,
            final List<ChapterScore> chapterScores,
            final boolean sendAsEmail) {

        // Groups the scores by chapter and keeps input order within each chapter. A list is
        // created only when a score is added to it, so every list in the map holds at least one
        // score; columns.get(0) below relies on this.
        HashMap<VChapter, ArrayList<ChapterScore>> mapChapterToScores =
                new HashMap<VChapter, ArrayList<ChapterScore>>();
        for (ChapterScore chapterScore : chapterScores) {
            VChapter vChapter = chapterScore.getChapter();

            ArrayList<ChapterScore> scoresForChapter;
            if (mapChapterToScores.containsKey(vChapter)) {
                scoresForChapter = mapChapterToScores.get(vChapter);
            } else {
                scoresForChapter = new ArrayList<ChapterScore>();
                mapChapterToScores.put(vChapter, scoresForChapter);
            }
            scoresForChapter.add(chapterScore);
        }

        // Paths from an earlier export are dropped here but the files are not deleted; only
        // onShareDone deletes them.
        sAttachmentFiles.clear();

        Set<VChapter> chapters = mapChapterToScores.keySet();
        for (VChapter chapter : chapters) {
            // The header row starts with the localized label for the benchmark column, and each
            // score then appends ",title".
            StringBuilder linesHeader = new StringBuilder(parentActivity.getString(R.string.email_benchmark));

            // Rows follow the chapter's benchmark list, not the order of results inside each
            // score. For two scores the file reads "label,A,B", then "bench1,812,790" and so on,
            // then "total label,1530,1498".
            List<String> benchmarkOrder = chapter.getBenchmarkIds(parentActivity);
            int nBenchmarks = benchmarkOrder.size();

            List<ChapterScore> columns = mapChapterToScores.get(chapter);

            ArrayList<StringBuilder> linesBenchmarks = new ArrayList<StringBuilder>();
            for (int i = 0; i < nBenchmarks; i++) {
                String benchmarkId = benchmarkOrder.get(i);
                linesBenchmarks.add(new StringBuilder(benchmarkId));
            }

            StringBuilder totalLine = new StringBuilder();

            // If any score's target is not the same model as the first score's target, every
            // header shows the device name instead of the configuration title.
            sDifferentTargets = false;
            final VTargetAttributes first = columns.get(0).targetAttributes;
            for (ChapterScore column : columns) {
                if (!column.targetAttributes.isSameModel(first, false)) {
                    sDifferentTargets = true;
                    break;
                }
            }

            for (ChapterScore column : columns) {
                // Column header
                String title = getColumnHeader(parentActivity, column);
                linesHeader.append(',').append(title);

                // A score read without its per-benchmark part (see ChapterScore) has null results;
                // it gets empty cells like any missing result.
                ArrayList<BenchmarkResult> benchmarkResults = column.benchmarkResults != null
                        ? column.benchmarkResults : new ArrayList<BenchmarkResult>();

                // Each score adds exactly one cell to every row, so all rows keep the same column
                // count even when results are missing.
                for (int line_i = 0; line_i < nBenchmarks; line_i++) {
                    String benchmarkId = benchmarkOrder.get(line_i);

                    BenchmarkResult result =
                            findMatchingResult(line_i, benchmarkId, benchmarkResults);

                    String score;
                    if (result == null) {
                        score = "";
                    } else {
                        // A missing result or a null score gives an empty cell. Otherwise the
                        // score is rounded to the nearest whole number, so 812.5 becomes 813 and
                        // 812.4 becomes 812.
                        Double numericScore = result.getScore();
                        if (numericScore == null) {
                            score = "";
                        } else {
                            score = String.valueOf(Math.round(numericScore));
                        }
                    }
                    linesBenchmarks.get(line_i).append(',').append(score);
                }

                // final result
                totalLine.append(',').append(Math.round(column.numericScore));
            }

            // Joins the header, the benchmark rows and the total row with newlines and no trailing
            // newline.
            StringBuilder sbScores = new StringBuilder(linesHeader);
            for (StringBuilder line : linesBenchmarks) {
                sbScores.append('\n').append(line);
            }
            sbScores.append('\n')
                    .append(parentActivity.getString(R.string.email_total))
                    .append(totalLine);

            // Files go in an "attach" folder at the external storage root. The result of mkdir is
            // ignored; if the folder is missing, the write below fails instead.
            File attachmentDirectory = new File(Environment.getExternalStorageDirectory() + "/attach/");
            attachmentDirectory.mkdir();

            // Named by chapter id, so a file left from an earlier export of the same chapter is
            // deleted first and then replaced.
            File q = new File(attachmentDirectory + "/" + chapter.toChapterId() + ".csv");

            //noinspection ResultOfMethodCallIgnored
            q.delete();
            // A failed write is logged and the file is not added, so the share goes ahead without
            // it.
            try {
                FileOutputStream qWriter = new FileOutputStream(q);
                // getBytes uses the platform default charset.
                qWriter.write(sbScores.toString().getBytes());
                qWriter.close();
                Logger.info("attachment: " + q);
                sAttachmentFiles.add(q);
            } catch (Exception e) {
                Logger.wtf("Error writing '" + q + "', " + e.getMessage());
            }

            // The body holds three lines: this device's qualified name with Build.PRODUCT, the
            // current date in locale format, and the localized chapter name.
            StringBuilder body = new StringBuilder();
            body.append(parentActivity.getString(R.string.email_body_device)).append(" ")
                    .append(VTargetAttributes.THIS_DEVICE
                            .getPrettyQualifiedName(parentActivity))
                    .append(' ').append(Build.PRODUCT).append('\n');
            String date = Numbers.dateToLocaleString(new Date());
            body.append(parentActivity.getString(R.string.email_body_date)).append(" ")
                    .append(date).append('\n');
            body.append(parentActivity.getString(R.string.email_body_chapter)).append(" ")
                    .append(chapter.toLocalizedName(parentActivity.getResources()));

            String email_recipient = VellamoInfo.getSettingsEmailRecipient(parentActivity);
            String email_subject = parentActivity.getString(R.string.email_subject);
            String email_body = body.toString();
            String email_chooser_title = parentActivity.getString(sendAsEmail
                    ? R.string.email_chooser_title
                    : R.string.share_chooser_title);

            // Runs once per chapter inside the loop. sAttachmentFiles grows with each chapter, so
            // each call receives the files of every chapter written so far.
            shareData(parentActivity, sendAsEmail, email_recipient, email_subject, email_body,
                    email_chooser_title);
        }

    }

    /**
     * Uses the device's qualified name when the targets differ, and the configuration's title
     * otherwise.
     */
    private static String getColumnHeader(final Activity parentActivity, final ChapterScore column) {
        return sDifferentTargets ? column.targetAttributes.getPrettyQualifiedName(parentActivity)
                : column.chapterConfig.getPrettyTitle(parentActivity);
    }

    /**
     * Takes the fast path when the result at the same index has the same id, which holds when
     * results are stored in chapter order. Otherwise it scans for the first result with that id
     * and returns null if none matches. For example, row 2 "C" with results [A, C] is out of range
     * at index 2, and the scan finds C at index 1.
     */
    private static BenchmarkResult findMatchingResult(int line_i, final String benchmarkId, final ArrayList<BenchmarkResult> benchmarkResults) {
        BenchmarkResult result;
        if (line_i < benchmarkResults.size() && benchmarkResults.get(line_i).getBenchmarkId().equals(benchmarkId)) {
            result = benchmarkResults.get(line_i);
        } else {
            result = null;
            for (BenchmarkResult benchmarkResult : benchmarkResults) {
                if (benchmarkResult.getBenchmarkId().equals(benchmarkId)) {
                    result = benchmarkResult;
                    break;
                }
            }
        }
        return result;
    }

    private static void shareData(final Activity parentActivity,
                                  final boolean sendAsEmail,
                                  final String email_recipient,
                                  final String email_subject,
                                  final String email_body,
                                  final String email_chooser_title) {
        try {
            Intent email_intent;
            if (sendAsEmail) {
                // A null recipient becomes an empty string, which gives a mailto URI with no
                // address.
                String to = email_recipient != null ? email_recipient : "";
                email_intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", to, null));

                email_intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                email_intent.putExtra(Intent.EXTRA_SUBJECT, email_subject);
                email_intent.putExtra(Intent.EXTRA_TEXT, email_body);

                for (File q : sAttachmentFiles) {
                    email_intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(q));
                }
            } else { // share
                // In share mode all file URIs go in one list under EXTRA_STREAM, and no subject or
                // body is added.
                email_intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                email_intent.setType("text/plain");
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (File q : sAttachmentFiles) {
                    uris.add(Uri.fromFile(q));
                }
                email_intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }

            Intent chooserIntent = Intent.createChooser(email_intent, email_chooser_title);
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The request code ACTIVITY_RESULT_SHARED lets the activity match the returned result
            // to this share.
            parentActivity.startActivityForResult(email_intent, IMainActivity.ACTIVITY_RESULT_SHARED);

        }
        catch (final Exception e) {
            // Any exception while building or starting the intent shows a message chosen by mode
            // and is logged.
            Logger.userMessagePassive(sendAsEmail ? R.string.share_error_emailing : R.string.share_error_sharing, parentActivity);
            Logger.error("Error sharing: " + e.getMessage());
        }
    }

    /**
     * Deletes every file from the last export and empties the list. A file that can't be deleted
     * is logged and still dropped from the list.
     */
    public static void onShareDone() {
        Logger.debugHere();
        for (File q : sAttachmentFiles) {
            if (!q.delete()) {
                Logger.error("Couldn't delete " + q);
            }
        }
        sAttachmentFiles.clear();
    }
}
