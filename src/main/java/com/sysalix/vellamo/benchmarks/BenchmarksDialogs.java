/*
 * Builds and immediately shows three modal AlertDialogs on the given Activity: a yes/no tutorial
 * offer, an explanation for one failed benchmark, and a two-line list of failed benchmarks with
 * reasons. The first two report what the user did through a caller-supplied DialogsCallbacks,
 * while the list dialog reports nothing back. No state is kept between calls, since each method
 * creates its own views and dialog.
 */
package com.sysalix.vellamo.benchmarks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.vellamo.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class takes care of showing various pop-up dialogs.
 *
 */
public class BenchmarksDialogs {

    /**
     * Only onTutorialResponse and onExplanationDismissed are invoked from this class; the two
     * submission methods are not called here.
     */
    public interface DialogsCallbacks {
        public void onSubmissionDenied(boolean firstTime);
        public void onSubmissionAllowed();
        public void onExplanationDismissed();
        public void onTutorialResponse(boolean interestedInTutorial);
    }

    /**
     * Yes reports true, while No and cancelling both report false. A button click dismisses rather
     * than cancels, so one dialog yields one response.
     */
    public static void showTutorialRequestDialog(Activity parentActivity, final DialogsCallbacks callbacks) {
        TextView tv = new TextView(parentActivity);
        // Padding values are raw pixels, not dp, unlike the drawable padding in
        // showExplanationDialog.
        tv.setPadding(20, 40, 20, 40);
        tv.setText(R.string.ba_dialog_tutorial_text);

        AlertDialog.Builder builder1 = new AlertDialog.Builder(parentActivity);
        builder1.setTitle(R.string.ba_dialog_tutorial_title);
        builder1.setView(tv);
        builder1.setCancelable(true);
        builder1.setPositiveButton(R.string.ba_dialog_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int i) {
                        callbacks.onTutorialResponse(true);
                    }
                });
        builder1.setNegativeButton(R.string.ba_dialog_no,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int i) {
                        callbacks.onTutorialResponse(false);
                    }
                });
        // With setCancelable(true), the back key cancels the dialog, and that counts as declining
        // the tutorial.
        builder1.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(final DialogInterface dialogInterface) {
                callbacks.onTutorialResponse(false);
            }
        });
        AlertDialog dialog = builder1.create();
        dialog.show();
    }

    /**
     * benchmarkFailed must be non-null, because its identity supplies the image, text and title.
     */
    public static void showExplanationDialog(final Activity parentActivity, final AbstractBenchmark benchmarkFailed, final DialogsCallbacks callbacks) {

        AbstractBenchmark.Identity id = benchmarkFailed.ID();
        TextView tv = new TextView(parentActivity);
        tv.setPadding(20, 40, 20, 40);

        // A resource id of 0 means no image. Otherwise the image sits left of the text, 8 dp away,
        // converted through AniUtils.DP_TO_PIXEL.
        if (id.getDescriptionImage() != 0) {
            Drawable d =  parentActivity.getResources().getDrawable(id.getDescriptionImage());
            tv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
            tv.setCompoundDrawablePadding((int)(8*AniUtils.DP_TO_PIXEL));
        }

        // A description id of 0 falls back to the generic explanation-missing string, so the
        // dialog never shows empty text.
        String useString = id.getDescriptionString()!=0?parentActivity.getString(id.getDescriptionString()):parentActivity.getString(R.string.ba_dialog_explanation_missing);
        tv.setText(useString);

        AlertDialog.Builder builder1 = new AlertDialog.Builder(parentActivity);
        builder1.setTitle(benchmarkFailed.ID().getLocalizedName());
        builder1.setView(tv);
        builder1.setCancelable(true);
        // A null listener lets OK simply dismiss; the caller is notified through the dismiss
        // listener below instead.
        builder1.setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder1.create();
        // Set on the built dialog rather than a button, so onExplanationDismissed fires for OK and
        // for cancel alike.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(final DialogInterface dialog) {
                callbacks.onExplanationDismissed();
            }
        });
        dialog.show();
    }

    public static void showFailedDialog(final Activity activity, final ArrayList<HashMap<String,String>> failed_items)
    {
    	ListView lv = new ListView(activity);

    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_failed_benchmarks_title);
        builder.setView(lv);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, null);

        // Keys and view ids pair by position: each map's "name" goes to text1 and "reason" to
        // text2 of simple_list_item_2.
        String from[] = {"name", "reason"};
        int to[] = {android.R.id.text1, android.R.id.text2};

        SimpleAdapter adapter = new SimpleAdapter(activity, failed_items, android.R.layout.simple_list_item_2, from, to);
        lv.setAdapter(adapter);
        lv.setClickable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
