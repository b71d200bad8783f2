/*
 * Supplies the portrait pager's three pages (chapter launcher, results and device details) with
 * their titles, creating a new fragment on each getItem call.
 */
package com.sysalix.vellamo;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class PagerVellamoPortrait extends FragmentPagerAdapter {

    /**
     * Must equal the number of IDX_ constants, which run from 0 to PANELS_COUNT - 1.
     */
    public static final int PANELS_COUNT = 3;

    public static final int IDX_LAUNCHER = 0;

    public static final int IDX_RESULTS = 1;

    public static final int IDX_DEVICEINFO = 2;

    public PagerVellamoPortrait(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return PANELS_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case IDX_LAUNCHER:
                return "CHAPTERS";
            case IDX_RESULTS:
                return "RESULTS";
            case IDX_DEVICEINFO:
                return "DEVICE DETAILS";
            default:
                return "";
        }
    }

    @Override
    public Fragment getItem(int position) {
        Fragment ri = null;
        switch (position) {
            case IDX_LAUNCHER:
                ri = FragmentLauncher.newInstance();
                break;
            case IDX_RESULTS:
                // Passes index 1 here, while the landscape pager passes 0 for the same fragment.
                ri = FragmentResults.newInstance(position);
                break;
            case IDX_DEVICEINFO:
                ri = FragmentDevice.newInstance();
                break;
        }

        // Null only for positions outside 0 to 2, which getCount keeps the pager from requesting.
        return ri;
    }
}
