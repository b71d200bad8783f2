/*
 * Holds a browser's package name and version name as an immutable pair, and converts it to and
 * from a single "package,version" string. The string is split at the first comma, so a version
 * name containing commas survives a round trip but a package name containing one does not.
 */
package com.sysalix.vellamo.shared;

import com.sysalix.skunkworks.utils.Logger;

public class BrowserSelection {
    public static final String EXTRA_NAME = "com.sysalix.vellamo/BrowserInfo";


    private final String mPackageName;
    private final String mVersionName;

    public BrowserSelection(String packageName, String versionName) {
        mPackageName = packageName;
        mVersionName = versionName;
    }

    /**
     * For example, "com.example.web,1.2,3" gives package "com.example.web" and version "1.2,3". If
     * there is no comma (index -1) or the comma is first (index 0), it logs an API error and
     * leaves both fields null.
     */
    public BrowserSelection(String fromCommaSeparated) {
        int commaPos = fromCommaSeparated.indexOf(',');
        if (commaPos <= 0) {
            Logger.apierror("no comma separating package and version in: '" + fromCommaSeparated + "'");
            mPackageName = null;
            mVersionName = null;
            return;
        }

        mPackageName = fromCommaSeparated.substring(0, commaPos);
        mVersionName = fromCommaSeparated.substring(commaPos + 1);
    }

    public String getPackageName() { return mPackageName; }
    public String getVersionName() { return mVersionName; }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj instanceof BrowserSelection) {
            BrowserSelection other = (BrowserSelection)obj;
            return other.mPackageName.equals(mPackageName) &&
                    other.mVersionName.equals(mVersionName);
        }
        return false;
    }

    public String toCommaSeparatedString() {
        return toCommaSeparatedString(mPackageName, mVersionName);
    }
    public static String toCommaSeparatedString(String packageName, String versionName) {
        return packageName + ',' + versionName;
    }


    @Override
    public String toString() {
        return "BrowserSelection(" + toCommaSeparatedString() + ")";
    }
}
