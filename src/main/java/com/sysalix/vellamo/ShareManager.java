/*
 * Builds ACTION_SEND intents, one for an email and one for a chapter score with its plot link,
 * wraps each in a chooser, and hands it to PlatformUtils.safeLaunchIntent, returning its result.
 */
package com.sysalix.vellamo;

import android.content.Context;
import android.content.Intent;

import com.sysalix.skunkworks.utils.PlatformUtils;
import com.sysalix.vellamo.shared.ServerUplink;
import com.sysalix.vellamo.shared.VChapter;

/**
 * Hands results to other apps: an email with a chooser, or a share of a submitted chapter score
 * with the link to its plot on the results server.
 */
public class ShareManager {

    public static boolean sendEmail(Context context, String recipient, String subject, String body, String chooserTitle) {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("message/rfc822");
        // With no recipient the intent carries no address extra.
        if (recipient != null)
            email.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, body);
        return PlatformUtils.safeLaunchIntent(context, Intent.createChooser(email, chooserTitle));
    }

    public static boolean shareResultsWithSid(Context context, String submissionId, int score, VChapter chapter) {
        String chapterName = chapter.toLocalizedName(context.getResources());
        // The format receives the localized chapter name, the score and the plot link, in that
        // order.
        String text = context.getString(R.string.share_results_text, chapterName, score,
                ServerUplink.getBubblePlotUrl(chapter.toChapterId(), submissionId));
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_results_subject, chapterName));
        share.putExtra(Intent.EXTRA_TEXT, text);
        return PlatformUtils.safeLaunchIntent(context,
                Intent.createChooser(share, context.getString(R.string.share_results_title)));
    }
}
