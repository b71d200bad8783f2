/*
 * Lets the user choose, per chapter configuration, which benchmarks to exclude, and saves that
 * choice to settings. onCreate builds a row of chapter icon buttons, loads the stored exclusions,
 * adds any config passed in the launching intent, and fills a checkable list for the selected
 * chapter. Tapping an icon changes mSelectedChapterConfig and rebuilds the list. Tapping a row
 * adds or removes its config in mExcludedConfigs and saves the whole set at once. mRestoringState
 * makes onItemClick ignore clicks while buildDisplayedList resets check marks.
 */
package com.sysalix.vellamo.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.ui.SwListActivity;
import com.sysalix.skunkworks.ui.UiUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.shared.VBenchmarkConfig;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VChapterConfig;
import com.sysalix.vellamo.shared.VellamoBuildConfig;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.util.ArrayList;
import java.util.HashSet;

public class ExcludeBenchmarksActivity extends SwListActivity implements
		AdapterView.OnItemClickListener {


	/**
	 * One list row: a benchmark id tied to the chapter configuration it was shown under, with
	 * display fields filled once in buildDisplayedList.
	 */
	private static class BenchmarkItem {
		String prettyName;
		String benchmarkId;
		String prettyChapter;
		int chapterColor;
		boolean enabled;
		VChapterConfig chapterConfig;

		/**
		 * A new config is built on each call, so adding it to or removing it from mExcludedConfigs
		 * depends on VBenchmarkConfig's equals and hashCode, not on identity.
		 */
		public VBenchmarkConfig getBenchmarkConfig() {
			return new VBenchmarkConfig(benchmarkId, chapterConfig);
		}
	}

	private ArrayList<BenchmarkItem> mData;
	private LayoutInflater mInflater;
	private ListView mListView;
	/**
	 * Holds exclusions for every chapter configuration, not only the one on screen, and is saved
	 * whole on each change.
	 */
	private HashSet<VBenchmarkConfig> mExcludedConfigs;
	private ExclusionAdapter mListAdapter;
	private boolean mRestoringState;
	/**
	 * Cached size of mData returned by the adapter's getCount; it stays 0 until the first
	 * buildDisplayedList.
	 */
	private int mDataCount;
	private BrowsersSelection mBrowsersSelection;
	/**
	 * Chapter configuration whose benchmarks are listed; set first from buildChapterSelector, then
	 * by icon clicks.
	 */
	private VChapterConfig mSelectedChapterConfig;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exclude_activity);
		mInflater = UiUtils.getLayoutInflater(this);
		mListView = (ListView)findViewById(android.R.id.list);
		// Multiple-choice mode makes the ListView track a checked state per row, which onItemClick
		// reads from the row view.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setCacheColorHint(0);
		VBenchmarkConfig hintExludedBenchmarkConfig = null;
		Intent intent = getIntent();
		// A config in the intent is a hint: its chapter names the title, its chapter config is
		// preselected, and it is excluded and saved at once.
		if(VBenchmarkConfig.isInIntent(intent)) {
			hintExludedBenchmarkConfig = VBenchmarkConfig.takeFromIntent(intent);
			if(hintExludedBenchmarkConfig != null) {
				String caption = getString(R.string.activity_exclude_benchmark_caption);
				String chapterName = hintExludedBenchmarkConfig.ChapterConfig.Chapter.toLocalizedName(getResources());
				assert(chapterName != null);
				// The caption string carries a $CHAPTER placeholder that is replaced by the
				// localized chapter name.
				caption = caption.replace("$CHAPTER", chapterName);
				setTitle(caption);
			}
		}
		mBrowsersSelection = BrowsersSelection.getSingleton(this);
		// Must follow the BrowsersSelection lookup, which buildChapterSelector uses, and precede
		// buildDisplayedList, which dereferences mSelectedChapterConfig.
		mSelectedChapterConfig = buildChapterSelector(this, hintExludedBenchmarkConfig == null ? null : hintExludedBenchmarkConfig.ChapterConfig);
		mListAdapter = new ExclusionAdapter();
		setListAdapter(mListAdapter);
		mExcludedConfigs = new HashSet<VBenchmarkConfig>();
		// Stored exclusions are loaded first and the hint is added on top; the set is written back
		// here only when a hint was given.
		mExcludedConfigs.addAll(VellamoInfo.getSettingsExcludedBenchmarkConfigs(this));
		if(hintExludedBenchmarkConfig != null)
			mExcludedConfigs.add(hintExludedBenchmarkConfig);
		buildDisplayedList();
		mListView.setOnItemClickListener(this);
		if(hintExludedBenchmarkConfig != null) {
			saveExcludedIDs();
		}
	}
	
	
	/**
	 * The list's choice mode toggles the row before this listener runs, so isChecked gives the new
	 * state: checked means excluded.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// we don't expect any modifications
		if(mRestoringState)
			return;
		// respect the set
		BenchmarkItem item = mData.get(position);
		VBenchmarkConfig benchmarkConfig = item.getBenchmarkConfig();
		CheckedTextView cbview = (CheckedTextView)view;
		boolean check = cbview.isChecked();
		if(check)
			mExcludedConfigs.add(benchmarkConfig);
		else
			mExcludedConfigs.remove(benchmarkConfig);
		saveExcludedIDs();
	}
	
	
	/**
	 * Adds one icon per official chapter, except the browser chapter, which expands into one icon
	 * per authorized browser; each button's tag is the VChapterConfig it selects. Returns the tag
	 * of the last button matching selectByDefault, otherwise the first browser icon, otherwise the
	 * first config of CHAPTER_MULTI_3.
	 */
	private VChapterConfig buildChapterSelector(Context ctx, VChapterConfig selectByDefault) {
		ImageButton selected = null;
		LinearLayout container = (LinearLayout)findViewById(R.id.exclude_chapter_selector_container);
		// Staggers the slide-in of icons: the first gets 200 and 500, the next 280 and 580, and so
		// on by 80 per icon.
		int iconOffsetAnimation = 200;
		for(final VChapter chapter : VellamoBuildConfig.OFFICIAL_CHAPTERS) {
			if(chapter == VChapter.CHAPTER_BROWSER) {
				BrowsersSelection.Desc selectedChapter = mBrowsersSelection.findSelectableBrowserByChapterConfig(selectByDefault);
				for(BrowsersSelection.Desc desc : mBrowsersSelection.getAuthorizedBrowsers()) {
					ImageButton ib = new ImageButton(ctx, null);
					if(selected == null)
						selected = ib;
                    int dim = (int)ctx.getResources().getDimension(R.dimen.CardLauncherFlavorSelectorHeight);
                    // Browser icons are three quarters of the selector height, e.g. 64 px becomes
                    // 48.
                    dim = dim * 3 / 4;
					Bitmap bitmap = desc.getIconBitmapClone(dim, dim, false);
					DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
					// Tags the bitmap with the screen density so it is drawn at its pixel size
					// rather than rescaled.
					bitmap.setDensity(dm.densityDpi);
                    ib.setImageBitmap(bitmap);
					ib.setOnClickListener(mChapterFlavorSelection);
					VChapterConfig aChapterConfig = desc.browserChapterConfig;
					ib.setTag(aChapterConfig);
					AniUtils.animateInDip(ib, 0f, -64f, iconOffsetAnimation + 300, iconOffsetAnimation, true, null);
					iconOffsetAnimation += 80;
					LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					iconLayoutParams.weight = 1;
					container.addView(ib, iconLayoutParams);
					if(desc.equals(selectedChapter)) {
						ib.setSelected(true);
						selected = ib;
					}
				}
			} else {
				ImageButton ib = new ImageButton(ctx, null);
				// Other chapters use a config with only the chapter set; equality with
				// selectByDefault decides preselection.
				VChapterConfig config = new VChapterConfig(chapter, null, null);
				ib.setImageResource(chapter.getIconDrawable48dp());
				ib.setClickable(true);
				ib.setOnClickListener(mChapterFlavorSelection);
				ib.setTag(config);
				AniUtils.animateInDip(ib, 0f, -64f, iconOffsetAnimation + 300, iconOffsetAnimation, true, null);
				iconOffsetAnimation += 80;
				LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				iconLayoutParams.weight = 1;
				container.addView(ib, iconLayoutParams);
				if(config.equals(selectByDefault)) {
					ib.setSelected(true);
					selected = ib;
				}
			}
		}
		VChapterConfig initialSelectedChapterConfig = selected != null ? (VChapterConfig)selected.getTag() :
			(VChapterConfig)VChapter.CHAPTER_MULTI_3.getChapterConfigs().get(0);
		return initialSelectedChapterConfig;
	}
	

	private final View.OnClickListener mChapterFlavorSelection = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Logger.debugHere();
			// The tag set in buildChapterSelector picks the chapter; exclusions for other chapters
			// stay in mExcludedConfigs.
			mSelectedChapterConfig = (VChapterConfig)v.getTag();
			buildDisplayedList();
		}
	};

	
	/**
	 * Replaces mData with one item per benchmark id of the selected chapter, then checks exactly
	 * the rows whose id and chapter config match an excluded entry.
	 */
	private void buildDisplayedList() {
		mData = new ArrayList<BenchmarkItem>();
		final VChapter chapter = mSelectedChapterConfig.Chapter;
		final String localizedChapterName = chapter.toLocalizedName(getResources());
		final int chapterColor = chapter.toScoreColor(getResources());
		for(String benchmarkId : chapter.getBenchmarkIds(this)) {
			BenchmarkItem item = new BenchmarkItem();
			item.prettyName = AbstractBenchmark.getLocalizedName(benchmarkId, this);
			item.prettyChapter = localizedChapterName; 
			item.chapterColor = chapterColor;
			item.benchmarkId = benchmarkId;
			item.chapterConfig = mSelectedChapterConfig;
			item.enabled = true;
			mData.add(item);
		}
		mDataCount = mData.size();

		// avoid modifying data while restoring check-state
		mRestoringState = true;
		
		for(int i = 0; i < mDataCount ; ++i) {
			BenchmarkItem item = mData.get(i);
			// Each row is cleared first so a position does not keep the check of the chapter shown
			// before.
			mListView.setItemChecked(i, false);
			for(VBenchmarkConfig excludedBenchmarkConfig : mExcludedConfigs) {
				if(!item.benchmarkId.equals(excludedBenchmarkConfig.BenchmarkId))
					continue;
				if(!item.chapterConfig.equals(excludedBenchmarkConfig.ChapterConfig))
					continue;
				mListView.setItemChecked(i, true);
				break;
			}
		}
		mRestoringState = false;
		// Notified only after check states are set, so the list redraws with the new count and
		// marks together.
		mListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Writes the full set, covering all chapters, not only the visible one.
	 */
	private void saveExcludedIDs() {
		VellamoInfo.setSettingsExcludedBenchmarkConfigs(this, mExcludedConfigs);
	}

	
	/**
	 * Reads mData and mDataCount from the activity; a row's id is its position.
	 */
	private class ExclusionAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mDataCount;
		}
		@Override
		public Object getItem(int i) {
			return mData.get(i);
		}
		@Override
		public long getItemId(int i) {
			return i;
		}
		@Override
		public View getView(int i, View convertView, ViewGroup parent) {
			View v = convertView;
			if(v == null) {
				v = mInflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
			}
			BenchmarkItem item = mData.get(i);
			// In the built-in multiple-choice layout the row itself is the CheckedTextView text1,
			// which is why onItemClick can cast the row view directly.
			TextView tv = (TextView)v.findViewById(android.R.id.text1);
			tv.setText(item.prettyName);
			if(!item.enabled)
				tv.setEnabled(false);
			tv.setTextColor(item.chapterColor);
			tv = (TextView)v.findViewById(android.R.id.text2);
			// When the inflated layout has no text2 view the chapter name is not shown.
			if(tv != null) {
				tv.setText(item.prettyChapter);
				tv.setVisibility(View.VISIBLE);
				if(!item.enabled)
					tv.setEnabled(false);
			}
			return v;
		}
	}

}
