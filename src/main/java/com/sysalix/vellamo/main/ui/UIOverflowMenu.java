/*
 * Wires an overflow button to a menu resource and a UIManagerInterface. On API 11 and later each
 * click builds a fresh PopupMenu, inflates the resource, lets the UI patch it and forwards clicked
 * item ids to onOverflowItemClicked. On older platforms the button opens a context menu built the
 * same way, and this class does not handle its selections.
 */
package com.sysalix.vellamo.main.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

// Connects the Overflow Menu of the provided View and its menu resource
// to a UIManagerInterface. The Context of the View is required
class UIOverflowMenu
{
	/**
	 * Evaluated once per instance; both the constructor and the click listener branch on it.
	 */
	private final boolean HAVE_API_11 = Build.VERSION.SDK_INT >= 11;

	final private Context mContext;
	final private MenuInflater mMenuInflater;
	final private int mMenuResource;
	final private UIManagerInterface mUI;

	public UIOverflowMenu(View overflowButton, MenuInflater menuInflater, int menuResource, UIManagerInterface ui)
	{
		mContext = overflowButton.getContext();
		mMenuInflater = menuInflater;
		mMenuResource = menuResource;
		mUI = ui;

		overflowButton.setOnClickListener(mOnOverflowButtonClick);
		// The context menu listener is needed only on the old path, where a click calls
		// showContextMenu.
		if (!HAVE_API_11) {
			overflowButton.setOnCreateContextMenuListener(mOnOverflowButtonContext);
		}
	}

	private final View.OnClickListener mOnOverflowButtonClick = new View.OnClickListener()
	{
		@Override
		@TargetApi(11)
		public void onClick(View v)
		{
			if (HAVE_API_11)
			{
				final PopupMenu popup = new PopupMenu(mContext, v);
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						return mUI.onOverflowItemClicked(item.getItemId());
					}
				});
				final MenuInflater menuInflater = popup.getMenuInflater();
				menuInflater.inflate(mMenuResource, popup.getMenu());
				mUI.doPatchOverflowMenu(popup.getMenu());
				popup.show();
			}
			else
			{
				v.showContextMenu();
			}
		}
	};

	private final View.OnCreateContextMenuListener mOnOverflowButtonContext = new View.OnCreateContextMenuListener()
	{
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			mMenuInflater.inflate(mMenuResource, menu);
			mUI.doPatchOverflowMenu(menu);
		}
	};
}
