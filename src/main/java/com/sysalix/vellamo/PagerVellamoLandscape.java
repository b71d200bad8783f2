/*
 * Supplies the landscape pager's two pages, scores and device details, with their titles. A new
 * fragment is created on each getItem call.
 */
package com.sysalix.vellamo;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class PagerVellamoLandscape extends FragmentPagerAdapter {

    public static final int PANELS_COUNT = 2;
    public static final int IDX_RESULTS = 0;
    public static final int IDX_DEVICEINFO = 1;

    public PagerVellamoLandscape(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return PANELS_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case IDX_RESULTS:
                 return "SCORES";
            case IDX_DEVICEINFO:
                return "DEVICE DETAILS";
            default:
                return "";
        }
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case IDX_RESULTS:
                // Passes index 0 here, while the portrait pager passes 1 for the same fragment.
                return FragmentResults.newInstance(position);
            case IDX_DEVICEINFO:
                return FragmentDevice.newInstance();
        }
        // Reached only for positions other than 0 and 1, which getCount keeps the pager from
        // requesting.
        return null;
    }
}
