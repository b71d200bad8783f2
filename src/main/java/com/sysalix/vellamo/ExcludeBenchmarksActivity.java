/*
 * Lists every benchmark of the official chapters as a multiple-choice list, in which checked rows
 * are the benchmarks to exclude. At creation it checks the IDs already stored in settings plus an
 * optional ID passed in the intent. After every row click, and once at creation when an ID was
 * passed, it writes the checked benchmark IDs as one comma-separated string.
 */
package com.sysalix.vellamo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.SwListActivity;
import com.sysalix.vellamo.benchmarks.BenchmarksList;
import com.sysalix.vellamo.shared.IRemember;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.util.ArrayList;

public class ExcludeBenchmarksActivity extends SwListActivity 
	implements AdapterView.OnItemClickListener {

	/**
	 * Intent extra naming one benchmark ID to check in addition to the stored exclusions.
	 */
	public static final String EXTRA_ADD_ID = "add-benchmark-id";
	
	private LayoutInflater mInflater;
	
	private ListView mListView;
	/**
	 * Rows in chapter order; a row's position in mData is also its ListView position, which
	 * saveExcludedIDs relies on to map checked positions back to IDs.
	 */
	private ArrayList<Item> mData;
	private int mDataCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mInflater = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		// Previously excluded IDs; a null or empty array simply leaves every row unchecked.
		String[] checkedItems = VellamoInfo.getSettingsExcludedBenchmarks(this);
		
		String additionaExcludedId = null;
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra(EXTRA_ADD_ID)) {
			additionaExcludedId = intent.getStringExtra(EXTRA_ADD_ID);
		}
		
		mData = new ArrayList<Item>();
		BenchmarksList benchmarks = BenchmarksList.getInstance(this);		
		for (VChapter chapter : com.sysalix.vellamo.shared.VellamoBuildConfig.OFFICIAL_CHAPTERS) {
			String prettyChapter = chapter.toLocalizedName(getResources());
			int chapterColor = chapter.toScoreColor(getResources());
			for (BenchmarksList.Description desc : benchmarks.getDescriptions(chapter)) {
				Item i = new Item();
				i.prettyName = desc.prettyName;
				i.prettyChapter = prettyChapter;
				i.chapterColor = chapterColor;
				i.benchmarkId = desc.benchmarkId;
				// Benchmarks whose description reports they do not exist are still listed and
				// checkable, only drawn with disabled text.
				i.enabled = desc.exists;				
				mData.add(i);
			}
		}
		mDataCount = mData.size();
		
		mListView = getListView();
		// Multiple-choice mode makes the ListView keep the checked state that
		// getCheckedItemPositions returns.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setCacheColorHint(0x00000000);
		setListAdapter(new ExclusionAdapter());
		
		// IDs from settings or the extra that match no listed benchmark are ignored, so they
		// disappear at the next save.
		for (int i = 0; i < mDataCount; i++) {
			String benchmarkId = mData.get(i).benchmarkId;
			if (checkedItems != null && checkedItems.length > 0) {
				for (String checkedId : checkedItems) {
					if (benchmarkId.equals(checkedId)) {
						mListView.setItemChecked(i, true);
						break;
					}
				}
			}
			
			if (additionaExcludedId != null) {
				if (benchmarkId.equals(additionaExcludedId)) {
					mListView.setItemChecked(i, true);
				}
			}
		}
		
		mListView.setOnItemClickListener(this);
		
		// Saving here persists the passed ID right away, even if the user leaves without touching
		// the list.
		if (additionaExcludedId != null && additionaExcludedId.length() > 0) {
			saveExcludedIDs();
		}
	}
	
	/**
	 * In multiple-choice mode the ListView toggles the row's check state before calling this
	 * listener, so the save sees the new state.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		saveExcludedIDs();
	}
	
	/**
	 * Joins the IDs of checked rows with commas, e.g. checked rows holding "a" and "c" give "a,c",
	 * and nothing checked gives an empty string. The result overwrites the stored
	 * "exclude-benchmarks" value.
	 */
	private void saveExcludedIDs() {
		String excludedIDs = new String();
		SparseBooleanArray array = mListView.getCheckedItemPositions();
		if (array != null) {
			for (int i = 0; i < mDataCount; i++) {
				if (array.get(i)) {
					if (excludedIDs.length() > 0) {
						excludedIDs += ",";
					}
					excludedIDs += mData.get(i).benchmarkId;
				}
			}
		}
		IRemember.setString(this, "exclude-benchmarks", excludedIDs);
	}
	
	/**
	 * Display data for one list row, filled once in onCreate.
	 */
	private static class Item {
		String prettyName;
		String prettyChapter;
		int chapterColor;
		String benchmarkId;
		boolean enabled;
	}
	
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// simple_list_item_multiple_choice gives the checkable text1 row; the text is tinted
			// with the chapter color.
			View view = mInflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
			Item item = mData.get(position);
			TextView text = (TextView) view.findViewById(android.R.id.text1);
			text.setText(item.prettyName);
			if (!item.enabled) {
				text.setEnabled(false);
			}
			text.setTextColor(item.chapterColor);
			TextView subText = (TextView) view.findViewById(android.R.id.text2);			
			// The chapter name shows only when the inflated layout has a text2 view; otherwise the
			// row carries just the benchmark name.
			if (subText != null) {
				subText.setText(item.prettyChapter);
				subText.setVisibility(View.VISIBLE);
				if (!item.enabled) {
					subText.setEnabled(false);
				}
			}
			return view;
		}
	}
}
