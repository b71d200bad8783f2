/*
 * Attaches a menu resource to one button and handles the chosen entries. On API 11 and up, a click
 * builds a PopupMenu whose selections go to handleMenuItemClicked. Below that, the button is
 * registered for a context menu, which the click opens instead. Both paths inflate the same
 * resource and then run patchMenu, so the emulation and test entries never show.
 */
package com.sysalix.vellamo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.sysalix.skunkworks.utils.Logger;

public class MenuManager implements
    View.OnClickListener, View.OnCreateContextMenuListener {

    private final boolean HAVE_API_11 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
    private final int mMenuResource;
    private final Activity mActivity;

    public MenuManager(final int menuResource,
        final View button, final Activity activity) {
        mMenuResource = menuResource;
        mActivity = activity;
        button.setOnClickListener(this);
        // Only versions before Honeycomb need the context-menu listener; newer ones use the popup
        // built in onClick.
        if (!HAVE_API_11) button.setOnCreateContextMenuListener(this);
    }

    /**
     * Returns false only for unknown ids, after logging them, so the menu framework can try other
     * handlers.
     */
    public boolean handleMenuItemClicked(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_settings:
                Dialogs.showSettingsActivity(mActivity);
                break;

            case R.id.menu_about:
                Dialogs.showAboutActivity(mActivity);
                break;

            case R.id.menu_exit:
                // finish=true tears down the UI and closes the activity
                VellamoUi.Callbacks va = (VellamoUi.Callbacks) mActivity;
                if (va != null)
                    va.onUiTeardownRequest(true);
                break;

            // removed from the menu; handled without any action
            case R.id.menu_emu_nfc:
            case R.id.menu_testbutton:
                break;

            default:
                Logger.notImplemented("menu action " + item.getTitle()
                    + " is not implemented");
                handled = false;
                break;
        }
        return handled;
    }

    // Hide menu items that are not available
    private void patchMenu(final Menu menu) {
        // removeItem does nothing for an id the menu lacks, so this is safe to run on any menu
        // resource.
        menu.removeItem(R.id.menu_emu_nfc);
        menu.removeItem(R.id.menu_testbutton);
    }

    // For API 11
    @TargetApi(11)
    @Override
    public void onClick(View source) {
        if (HAVE_API_11) {
			PopupMenu menu = new PopupMenu(mActivity, source);
			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return handleMenuItemClicked(item);
				}
			});
			MenuInflater inflater = menu.getMenuInflater();
			inflater.inflate(mMenuResource, menu.getMenu());
			patchMenu(menu.getMenu());	
			menu.show();
		} else {
			// Opens the context menu whose contents onCreateContextMenu fills.
			source.showContextMenu();
		}
	}

    // For older APIs
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View source, final ContextMenu.ContextMenuInfo menuInfo) {
        final MenuInflater inflater = mActivity.getMenuInflater();
        inflater.inflate(mMenuResource, menu);
        patchMenu(menu);
    }
}
