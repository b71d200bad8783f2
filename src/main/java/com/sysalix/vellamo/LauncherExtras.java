/*
 * Hosts a list of items and one action button, and reports the user's choices through the
 * Callbacks interface. setItems installs the rows and picks single or multiple choice. In
 * single-choice mode, a tap on an enabled row sends that one id to onExtrasRequestStart. In
 * multiple-choice mode, taps only switch the button between back and launch, depending on whether
 * any row is checked. Pressing the button in launch state collects the checked ids, unchecks those
 * rows and resets the button before calling onExtrasRequestStart; in back state it calls
 * onExtrasRequestBack. A long press opens a web page named after the row's text.
 */
package com.sysalix.vellamo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.skunkworks.utils.PlatformUtils;

import java.util.ArrayList;

public class LauncherExtras extends ViewGroup implements
    AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener {

    private final LayoutInflater mInflater;
    private final ListView mListView;
    private final Button mButton;

    private ArrayList<Item> mData;
    /**
     * Cached from mData.size() in setItems. The adapter and both selection loops read this count,
     * so rows added to the list afterwards stay hidden until setItems runs again.
     */
    private int mDataCount;
    private boolean mMultipleChoice;
    private Callbacks mCallbacks;

    /**
     * True when the button will start the checked rows, false when it means back. Only
     * toggleLaunchButton changes it, and onClick branches on it.
     */
    private boolean mButtonLaunch;
    /**
     * Label for the back state. setItems replaces it with backLabel; the launch state takes its
     * label from resources instead.
     */
    private String mButtonLabel;

    public LauncherExtras(Context context, AttributeSet attrs) {
        super(context, attrs);

        mInflater = (LayoutInflater) getContext().getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        // Inflates straight into this view group, so the list and button become its children,
        // which onMeasure and onLayout size to the whole view.
        mInflater.inflate(R.layout.launcher_extras, this);

        mListView = (ListView) findViewById(R.id.launcher_extras_list);

        mButton = (Button) findViewById(R.id.launcher_extras_back);

        mButtonLaunch = false;
        mButtonLabel = context.getString(R.string.launcher_extras_done);

        // listView: set scrolling & click listeners
        mListView.setCacheColorHint(0);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mButton.setOnClickListener(this);

        // Starts in back state. mButtonLabel still holds the done string at this point, so that is
        // the label shown first.
        toggleLaunchButton(false);
    }

    /**
     * onExtrasRequestStart receives the chosen ids: one id from a single-choice tap, or any number
     * of ids from the button in multiple-choice mode.
     */
    interface Callbacks {
        public void onExtrasRequestStart(ArrayList<String> ids);

        public void onExtrasRequestBack();
    }

    public void setCallbacks(Callbacks c) {
        mCallbacks = c;
    }

    public void setItems(ArrayList<LauncherExtras.Item> items,
        boolean multipleChoice, String startLabel, String backLabel) {
        // The list is kept by reference, while its size is read only once, in the next line.
        mData = items;
        mDataCount = mData.size();
        mMultipleChoice = multipleChoice;
        mButtonLabel = backLabel;
        toggleLaunchButton(false);
        // In CHOICE_MODE_MULTIPLE the ListView tracks checked rows itself, and onItemClick and
        // onClick read them back with getCheckedItemPositions.
        mListView.setChoiceMode(mMultipleChoice ? ListView.CHOICE_MODE_MULTIPLE
            : ListView.CHOICE_MODE_NONE);
        mListView.setAdapter(new ExtrasAdapter());
    }

    private class ExtrasAdapter extends BaseAdapter {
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
        public View getView(int i, View convertibleView, ViewGroup root) {
            // A fresh row is inflated on every call and convertibleView is not reused. The
            // platform multiple-choice row may have no text2 or icon1, so the null checks below
            // skip those parts.
            View itemView = mInflater.inflate(
                mMultipleChoice ? android.R.layout.simple_list_item_multiple_choice : R.layout.launcher_extras_item,
                root, false);

            Item item = mData.get(i);

            if (item.text != null) {
                TextView tv = (TextView) itemView.findViewById(android.R.id.text1);
                tv.setText(item.text);
                // A disabled row is only greyed here. It still receives clicks and long presses.
                if (!item.enabled) tv.setEnabled(false);
            }

            if (item.subText != null) {
                TextView tv = (TextView) itemView.findViewById(android.R.id.text2);
                if(tv != null) {
                   tv.setText(item.subText);
                   tv.setVisibility(View.VISIBLE);
                   if (!item.enabled) tv.setEnabled(false);
                }
            }

            // Zero means no icon, since 0 is never a valid resource id.
            if (item.iconResId != 0) {
                ImageView iv = (ImageView) itemView.findViewById(android.R.id.icon1);
                if(iv != null) {
                   iv.setBackgroundResource(item.iconResId);
                   iv.setVisibility(View.VISIBLE);
                   if (!item.enabled) iv.setEnabled(false);
                }
            }

            return itemView;
        }
    }

    /**
     * Sets the launch state (done label, launch icon) or the back state (mButtonLabel, tear-up
     * icon) and records it in mButtonLaunch for onClick.
     */
    private void toggleLaunchButton(boolean launch) {
        mButtonLaunch = launch;
        Context ctx = getContext();
        if (ctx != null) {
            mButton.setText(launch ? ctx.getString(R.string.launcher_extras_done) : mButtonLabel);
            Drawable icon = ctx.getResources().getDrawable(
                launch ? R.drawable.ic_action_launch : R.drawable.ic_action_tearup);
            mButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks from any other view, or clicks that arrive before setCallbacks, are only logged.
        if (mCallbacks != null && view != null
            && view.getId() == R.id.launcher_extras_back) {

            if (!mButtonLaunch) {
                    mCallbacks.onExtrasRequestBack();
            }
            else if (mButtonLaunch) {
                // this is a multi-selection.
                SparseBooleanArray selection = mListView.getCheckedItemPositions();
                // getCheckedItemPositions returns null when the list has no choice tracking. In
                // that case the press falls back to back.
                if (selection != null) {
                    ArrayList<String> ids = new ArrayList<String>();
                    // Example: with rows 0 to 3 and rows 1 and 3 checked, ids holds row 1's id and
                    // then row 3's, and both rows end up unchecked.
                    for (int i = 0; i < mDataCount; i++) {
                        if (selection.get(i)) {
                            String id = mData.get(i).id;
                            ids.add(id);

                            // unset this checkbox
                            mListView.setItemChecked(i, false);
                        }
                    }

                    // toggle, in case this will be called again
                    toggleLaunchButton(false);

                    // Fires after the list and button are reset, so the handler sees the view
                    // already in back state.
                    mCallbacks.onExtrasRequestStart(ids);
                }
                else {
                    mCallbacks.onExtrasRequestBack();
                }
            }
        }
        else
            Logger.apierror("LauncherExtras: onClick: unexpected.");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
        long id) {
        if (mCallbacks == null) {
            Logger.apierror("LauncherExtras: onClick: expected not null 2.");
        }
        else if (mMultipleChoice) {
            // The ListView has already toggled the tapped row, so the scan sees the new state. The
            // button becomes launch once any row is checked and returns to back when the last one
            // is cleared.
            boolean havecheck = false;
            SparseBooleanArray selection = mListView.getCheckedItemPositions();
            if (selection != null) {
                for (int i = 0; i < mDataCount; i++) {
                    if (selection.get(i)) {
                        havecheck = true;
                        break;
                    }
                }
            }
            toggleLaunchButton(havecheck);
        }
        else {
            // In single-choice mode a tap starts that item right away, unless it is disabled.
            if (!mData.get(position).enabled) return;
            ArrayList<String> ids = new ArrayList<String>();
            ids.add(mData.get(position).id);
            mCallbacks.onExtrasRequestStart(ids);
        }
    }

    @Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		
    	// Works in both modes. The row's text becomes the fragment of a fixed page address, and
    	// returning true keeps the long press from also firing a click.
    	String benchmarkName = mData.get(position).text;
    
		String url = "http://benchmarks.example/api/v2/transparency/index.html#" + benchmarkName;
		PlatformUtils.safeLaunchIntent(getContext(), new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return true;
	}

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Every child receives this view's own measure specs, so each one is sized to the full
        // area.
        for (int i = 0; i < getChildCount(); i++) {
            final View v = getChildAt(i);
            v.measure(widthSpec, heightSpec);
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            final View v = getChildAt(i);
            // Each child gets the same bounds that were passed to this view, so the children
            // overlap.
            v.layout(l, t, r, b);
        }
    }


    /**
     * Row data. id is what the callbacks report, iconResId 0 means no icon, and enabled false
     * greys the row and blocks a single-choice start.
     */
    public static class Item {
        public String id;
        public int iconResId;
        public String text;
        public String subText;
        public boolean enabled;
    }
}
