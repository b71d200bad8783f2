/*
 * Lists each failed benchmark of a chapter next to its failure explanation, in a table shown when
 * the card is expanded. Results with a non-null failure explanation are first indexed by benchmark
 * id. The chapter's own id list then drives the rows, so rows follow the chapter's order. Failures
 * whose ids are outside that list are left out.
 */
package com.sysalix.vellamo.main.ui.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.cards.CardsViewBaseCard;
import com.sysalix.skunkworks.ui.cards.CardsViewDefaultCard;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.benchmarks.BenchmarkResult;
import com.sysalix.vellamo.main.scores.ChapterScore;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("ViewConstructor")
public class ScoreTroubleBreakdownCard extends CardsViewDefaultCard {

	private final ChapterScore mChapterScore;

	public ScoreTroubleBreakdownCard(Context context, ChapterScore chapterScore,
			CardsViewBaseCard.Elevation elevation) {
		super(context, elevation);
		mChapterScore= chapterScore;
		
        setCardTopbarTitle(context.getString(R.string.card_explore_trouble_title));
        setCardTopbarTitleCompoundDrawable(0, 0, R.drawable.img_deco_trouble_warn, 0);
		setCardContextButtonMode(ContextButtonMode.ExpanderOneLevel, true);
	}

	@Override
	protected void onCardInjectExpandedView(FrameLayout basecontentview,
			LayoutInflater layoutInflater) {
		layoutInflater.inflate(R.layout.trouble_breakdown_expansion, basecontentview, true);
		// Looked up on the card itself after the layout was inflated into its content view.
		TableLayout troubleBreakdown = (TableLayout) findViewById(R.id.trouble_breakdown);

		Context context = getContext();

		ArrayList<String> benchmarkIds = mChapterScore.getChapter().getBenchmarkIds(context);
		HashMap<String, BenchmarkResult> map = new HashMap<String, BenchmarkResult>();

		// With no stored results, the problem is only logged and the table stays empty.
		if (mChapterScore.benchmarkResults == null) {
			Logger.notImplemented("Improper storage of benchmark results");
		} else {
			//Create a map of all the failed benchmark Results
			for (BenchmarkResult benchmarkResult : mChapterScore.benchmarkResults) {
				if (benchmarkResult.getFailureExplanation() != null) {
					String id = benchmarkResult.getBenchmarkId();
					// If two failed results share an id, the later one replaces the earlier, so
					// only its explanation is shown.
					map.put(id, benchmarkResult);
				}
			}

			// Density converts the 5dp gap into pixels; for example, 5.0 * 2.0 = 10px at a density
			// of 2.
			float density = getResources().getDisplayMetrics().density;

			// Both parameter objects are shared by every row: labels wrap their text, while
			// explanations take fill-parent width.
			TableRow.LayoutParams layoutParamsLabel, layoutParamsStat;
			layoutParamsLabel = new TableRow.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParamsStat = new TableRow.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParamsLabel.rightMargin = (int) (5.0 * density);

			for (String missing : benchmarkIds) {
				// Only ids that have a failed result get a row, with the localized benchmark name
				// as its label.
				if (map.get(missing) != null) {
					String text = AbstractBenchmark.getLocalizedName(missing, context);

                    TableRow labelStatRow = new TableRow(context);
					TextView textLabel = new TextView(context);
					textLabel.setText(text);
					labelStatRow.addView(textLabel, layoutParamsLabel);

					text = map.get(missing).getFailureExplanation();
					TextView explRow = new TextView(context);
					// Multi-line, so a long explanation wraps instead of being cut to one line.
					explRow.setSingleLine(false);
					explRow.setText(text);
					explRow.setTextColor(Color.rgb(120, 0, 0));
					labelStatRow.addView(explRow, layoutParamsStat);

					troubleBreakdown.addView(labelStatRow, layoutParamsStat);
				}
			}
		}

	}

}
