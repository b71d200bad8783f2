/*
 * Shows a caller-supplied list of Item records in a ListView, either as a multiple-choice list
 * with checkboxes or as a plain list where each tap is one selection, and reports selections to a
 * Delegate. setup must run before the list is shown or clicked. It stores the items, fixes the row
 * count, picks the row layout and choice mode, and installs the inner adapter. That adapter binds
 * each Item's text, subtext and icon into the text1, text2 and icon1 views of a row. The view is
 * its own click and long-click listener, turning each tap into a delegate call with the current
 * selection.
 */
package com.sysalix.skunkworks.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sysalix.skunkworks.utils.Logger;

import java.util.ArrayList;

public class MultiSelectionListView extends ListView implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    // --------------------------------------------------------
    // Datatypes:

    public static class Item {
        /**
         * Display data for one row. text and subText are shown only when non-null and the icon
         * only when iconResId is non-zero. enabled false disables whichever of those views get
         * filled. customId is copied as is into the id list given to the delegate, and may be
         * null.
         */
        public String text, subText;
        public int iconResId;
        public boolean enabled;
        public String customId;

        // internal use:
        private TextView textView;
        private TextView subTextView;
        private ImageView iconView;
    }

    /**
     * Receives the results of taps. onItemsSelected gets the count, the selected items in list
     * order, and their customIds at matching indexes. onItemsDeselected runs when a tap in
     * multiple-choice mode leaves nothing checked. onItemLongClicked's return becomes the
     * long-click result, where true means the press was handled.
     */
    public interface Delegate {
        void onItemsSelected(int itemCount, ArrayList<Item> items,
                ArrayList<String> customIds);

        void onItemsDeselected();

        boolean onItemLongClicked(Item item);
    }

    // --------------------------------------------------------
    // Private fields:

    private Delegate mDelegate = null;
    /**
     * mMultipleChoice decides both the ListView choice mode and how clicks are reported;
     * mAdaptiveHeight switches onMeasure to a height that wraps the rows.
     */
    private boolean mMultipleChoice, mAdaptiveHeight;
    private LayoutInflater mInflater;
    private ArrayList<Item> mItems;
    /**
     * Taken from the list size at setup and returned by getCount, so items added to or removed
     * from the list later are not reflected until setup runs again.
     */
    private int mItemsCount;
    private int mItemLayoutId;

    // --------------------------------------------------------
    // Private helper classes:

    private class ItemsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mItemsCount;
        }

        @Override
        public Object getItem(int i) {
            return mItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertible, ViewGroup root) {
            // Views are cached on the item for the row it is shown in, newly inflated or recycled.
            Item itemData = mItems.get(i);
            View v = convertible;

            // Not using the convertible
            if (v == null) {
                // Lazy-create the LayoutInflater only as needed
                if (mInflater == null)
                    mInflater = UiUtils.getLayoutInflater(getContext());
                // Inflated with the list as parent so the row gets proper layout params, but not
                // attached, because the ListView adds the row itself.
                v = mInflater.inflate(mItemLayoutId, root, false);
            }

            // Retrieve and cache UI elements
            itemData.textView = (TextView) v.findViewById(android.R.id.text1);
            itemData.subTextView = (TextView) v.findViewById(android.R.id.text2);
            // Any of the three views may be absent from the row layout; findViewById then returns
            // null and that part is skipped below.
            itemData.iconView = (ImageView) v.findViewById(android.R.id.icon1);

            if (itemData.text != null && itemData.textView != null) {
                itemData.textView.setText(itemData.text);
                if (!itemData.enabled)
                    itemData.textView.setEnabled(false);
            }

            if (itemData.subText != null && itemData.subTextView != null) {
                itemData.subTextView.setText(itemData.subText);
                // Visibility is only ever set to VISIBLE, so a row layout can keep text2 and icon1
                // hidden by default and show them only for items that have the data.
                itemData.subTextView.setVisibility(View.VISIBLE);
                if (!itemData.enabled)
                    itemData.subTextView.setEnabled(false);
            }

            if (itemData.iconResId != 0 && itemData.iconView != null) {
                // The icon is set as the view's background, not as its image drawable.
                itemData.iconView.setBackgroundResource(itemData.iconResId);
                itemData.iconView.setVisibility(View.VISIBLE);
                if (!itemData.enabled)
                    itemData.iconView.setEnabled(false);
            }

            return v;
        }
    }

    // --------------------------------------------------------
    // Construction:

    public MultiSelectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Transparent cache color hint on pre-3.0 devices.
            setCacheColorHint(0);
        }

        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
    }

    // --------------------------------------------------------
    // Public methods:

    public void setDelegate(Delegate newDelegate) {
        mDelegate = newDelegate;
    }

    public void setup(ArrayList<Item> itemList, boolean multipleChoice, int layout) {
        mItems = itemList;
        mItemsCount = mItems.size();
        mMultipleChoice = multipleChoice;
        mItemLayoutId = layout;

        // Fallback
        if (mItemLayoutId == 0) {
            Logger.apierror("layout no specified, falling back to default");
            // This fallback row shows text1 with a checkbox, which suits multiple-choice mode; it
            // has no text2 or icon1, so subtext and icons are not shown with it.
            mItemLayoutId = android.R.layout.simple_list_item_multiple_choice;
        }

        // In CHOICE_MODE_NONE the ListView keeps no checked state, so each tap is reported on its
        // own.
        setChoiceMode(mMultipleChoice ? CHOICE_MODE_MULTIPLE : CHOICE_MODE_NONE);
        // A new adapter is installed on every call, so calling setup again replaces all rows.
        setAdapter(new ItemsAdapter());
    }

    public void setAdaptiveHeight(boolean adaptiveHeight) {
        // Takes effect at the next measure pass; nothing here requests a relayout.
        mAdaptiveHeight = adaptiveHeight;
    }

    /**
     * Given AT_MOST, a ListView sums its row heights and stops at the limit, so five 48-pixel rows
     * measure about 240 pixels plus dividers, up to 9999.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With adaptive height, measure with an AT_MOST spec so the list wraps its items
        super.onMeasure(widthMeasureSpec,
                mAdaptiveHeight ? MeasureSpec.makeMeasureSpec(9999, MeasureSpec.AT_MOST) : heightMeasureSpec);
    }

    // --------------------------------------------------------
    // Callbacks:

    @Override
    public void onItemClick(AdapterView<?> av, View arg1, int clickedIndex, long arg3) {
        // Without a delegate the click is only logged, though in multiple mode the ListView has
        // already toggled the row's checked state.
        if (mDelegate == null) {
            Logger.apierror("no callbacks");
            return;
        }

        ArrayList<Item> selectedItems = new ArrayList<Item>();
        ArrayList<String> selectedCustomIds = new ArrayList<String>();

        if (mMultipleChoice) {
            // The ListView updates checked states before calling this listener, so the array
            // already includes this tap's toggle.
            SparseBooleanArray arr = getCheckedItemPositions();
            if (arr != null) {
                // Scans every row position rather than the array's keys, so items come out in list
                // order; with rows 0, 2 and 3 checked the delegate gets three items and three ids
                // in that order.
                for (int i = 0; i < mItemsCount; ++i) {
                    if (arr.get(i)) {
                        Item it = mItems.get(i);
                        selectedItems.add(it);
                        selectedCustomIds.add(it.customId);
                    }
                }
            }
        } else {
            // Single mode reports just the tapped row, so this branch never leaves the lists
            // empty.
            Item it = mItems.get(clickedIndex);
            selectedItems.add(it);
            selectedCustomIds.add(it.customId);
        }

        if (selectedItems.isEmpty())
            mDelegate.onItemsDeselected();
        else {
            mDelegate.onItemsSelected(selectedItems.size(), selectedItems, selectedCustomIds);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int clickedIndex, long arg3) {
        // The item at the pressed position is passed on, and the delegate's answer tells the
        // ListView whether the long press was consumed.
        Item it = mItems.get(clickedIndex);
        return mDelegate.onItemLongClicked(it);
    }
}
