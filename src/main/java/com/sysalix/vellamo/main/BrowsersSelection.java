/*
 * Builds, filters and persists the list of browsers the app can run against. The singleton
 * constructor loads a known-browsers JSON array, copied from a raw resource into app data on first
 * use and later extended by updateBrowserDesc. refreshSelectableBrowsers asks the PackageManager
 * for activities that can view a localhost URL, adds the two Chromium shell packages and the
 * in-app WebView browser, and merges the result with the JSON to mark blacklisted, troubled and
 * unknown browsers. The user's choice is a separate list, stored under "browsers-selected" as JSON
 * chapter configs and restored against each fresh scan. Icons and labels are written to files
 * under the unpacker base directory, and static lookups read them back through in-memory caches.
 */
package com.sysalix.vellamo.main;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import com.sysalix.skunkworks.utils.FileUtils;
import com.sysalix.skunkworks.utils.LocalAssetsUnpacker;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.skunkworks.wvb.BrowserActivity;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.shared.BrowserSelection;
import com.sysalix.vellamo.shared.IRemember;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VChapterConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowsersSelection {

	/**
	 * Created by the first getSingleton call and kept for the process, together with the Context
	 * passed on that call.
	 */
	private static BrowsersSelection sSingleton;

	private static final int BROWSERS_PACKAGES_RESID = R.raw.known_browsers;
	/**
	 * Package of the in-app WebView activity, used as the uniquePackageName of the internal
	 * browser entry.
	 */
	private static final String WEBVIEW_BROWSER = BrowserActivity.class.getPackage().getName();
	private static final String CHROME_SHELL_PACKAGE = "org.chromium.chrome.shell";
	private static final String CONTENT_SHELL_PACKAGE = "org.chromium.content_shell_apk";
	private static final String JSON_BROWSER_BLACKLISTED = "blacklisted";
	private static final String JSON_BROWSER_TROUBLED = "troubled";
	/**
	 * Used only as the data of the query intent, so that any activity able to view an http URL is
	 * matched.
	 */
	private static final String QUERY_REFERENCE_URL = "http://localhost/PixelBlender.html";
	private static final String KNOWN_BROWSERS_FILE_NAME = "known_browsers.json";
	/**
	 * Serialized empty JSON array, used both to store "no selection" and as the fallback when
	 * nothing is stored.
	 */
	private static final String NO_BROWSERS = new JSONArray().toString();
	/**
	 * Each entry holds "package" and "default_label", and optionally a boolean "blacklisted" and a
	 * "troubled" string of semicolon-separated version prefixes. Replaced on each construction.
	 */
	private static JSONArray sBrowserInfo;
	/**
	 * Label, default-label and bitmap caches are static, are never evicted and outlive any
	 * instance.
	 */
	private static final HashMap<String, String> sBrowserLabelLookup = new HashMap<String, String>();
	private static final HashMap<String, String> sBrowserDefaultLabelLookup = new HashMap<String, String>();
	private static final HashMap<String, Bitmap> sBrowserBitmapLookup = new HashMap<String, Bitmap>();
	/**
	 * Static because Desc instances read these when they render icons.
	 */
	private static DisplayMetrics sdm;
	private static int sDefaultDimen;
	private static Drawable sUnknownIndicator;
	private final Context mContext;
	private final ArrayList<Desc> mSelectableBrowsers;
	private final ArrayList<Desc> mUserSelectedBrowsers;

	/**
	 * Not synchronized. Later calls ignore their context and return the instance built with the
	 * first one.
	 */
	public static BrowsersSelection getSingleton(Context context) {
		if (sSingleton == null) {
			sSingleton = new BrowsersSelection(context);
		}
		return sSingleton;
	}

	private BrowsersSelection(Context context) {
		mContext = context;
		// These statics are overwritten on each construction and must be set before any Desc
		// renders an icon.
		sdm = mContext.getResources().getDisplayMetrics();
		sDefaultDimen = (int) context.getResources().getDimension(R.dimen.CardTopbarHeight);
		if (sUnknownIndicator == null) {
			sUnknownIndicator = context.getResources().getDrawable(R.drawable.img_lock);
		}
		String knownBrowserJson;
		// Only the first run reads the raw resource. Later runs read the app data copy, so entries
		// added by updateBrowserDesc persist.
		if (!FileUtils.existsAppDataFile(context, KNOWN_BROWSERS_FILE_NAME)) {
			knownBrowserJson = FileUtils.readRawResourceString(BROWSERS_PACKAGES_RESID, mContext);
			FileUtils.writePackageFile(context, KNOWN_BROWSERS_FILE_NAME, knownBrowserJson);
		} else {
			knownBrowserJson = FileUtils.readAppDataFile(mContext, KNOWN_BROWSERS_FILE_NAME);
		}
		try {
			// Unparsable JSON leaves an empty list, so every installed browser is later treated as
			// unknown.
			sBrowserInfo = new JSONArray(knownBrowserJson);
		} catch (JSONException e) {
			Logger.apiException(e);
			sBrowserInfo = new JSONArray();
		}
		mSelectableBrowsers = new ArrayList<Desc>();
		mUserSelectedBrowsers = new ArrayList<Desc>();
		// Needs sBrowserInfo and both lists set first, because the refresh reads and fills them.
		refreshSelectableBrowsers();
	}

	/**
	 * Returns the live list, not a copy, so its contents change on the next refresh.
	 */
	public ArrayList<Desc> getAuthorizedBrowsers() {
		return mSelectableBrowsers;
	}

	/**
	 * Matches on the whole chapter config, which is built from package and version name. The first
	 * match in list order wins.
	 */
	public Desc findSelectableBrowserByChapterConfig(VChapterConfig chapterConfig) {
		for (Desc desc : mSelectableBrowsers) {
			if (desc.browserChapterConfig.equals(chapterConfig)) {
				return desc;
			}
		}
		return null;
	}

	/**
	 * Compares only ChapterFlavor. refreshSelectableBrowsers uses it to restore stored selections.
	 */
	public Desc findSelectableBrowserByFlavor(VChapterConfig chapterConfig) {
		for (Desc desc : mSelectableBrowsers) {
			if (desc.browserChapterConfig.ChapterFlavor.equals(chapterConfig.ChapterFlavor)) {
				return desc;
			}
		}
		return null;
	}

	public ArrayList<Desc> getUserSelectedBrowsers() {
		return mUserSelectedBrowsers;
	}

	/**
	 * Persists the empty array, so the next refresh restores nothing.
	 */
	public void clearUserSelectedBrowsers() {
		mUserSelectedBrowsers.clear();
		IRemember.setString(mContext, "browsers-selected", NO_BROWSERS);
	}

	/**
	 * Appends a package with its current label only if the known list lacks it, then rewrites the
	 * file. Blacklist and troubled flags are not set, and mSelectableBrowsers is not refreshed.
	 */
	public void updateBrowserDesc(Desc desc) {
		try {
			final int browserCount = sBrowserInfo.length();
			for (int i = 0; i < browserCount; i++) {
				final JSONObject browserInfo = sBrowserInfo.getJSONObject(i);
				final String browserPackage = browserInfo.getString("package");
				if (browserPackage.equals(desc.uniquePackageName)) {
					return;
				}
			}
			JSONObject browserInfo = new JSONObject();
			browserInfo.put("package", desc.uniquePackageName);
			browserInfo.put("default_label", desc.label);
			sBrowserInfo.put(browserInfo);
			saveBrowserInfo();
		} catch (JSONException e) {
			Logger.apiException(e);
		}
	}

	private void saveBrowserInfo() {
		final String knownBrowserJson = sBrowserInfo.toString();
		FileUtils.writePackageFile(mContext, KNOWN_BROWSERS_FILE_NAME, knownBrowserJson);
	}

	/**
	 * Copies the given entries into the owned list, then persists them.
	 */
	public void setUserSelectedBrowsers(ArrayList<Desc> selectedDescs) {
		mUserSelectedBrowsers.clear();
		mUserSelectedBrowsers.addAll(selectedDescs);
		saveUserSelection();
	}

	/**
	 * Each selected Desc becomes one JSON object written by its chapter config, in list order.
	 */
	private void saveUserSelection() {
		JSONArray selectedBrowsers = new JSONArray();
		for (Desc selectedBrowserDesc : mUserSelectedBrowsers) {
			JSONObject selectedBrowserJSON = new JSONObject();
			selectedBrowserDesc.browserChapterConfig.saveToJsonValues(selectedBrowserJSON);
			selectedBrowsers.put(selectedBrowserJSON);
		}
		final String selectedBrowsersString = selectedBrowsers.toString();
		IRemember.setString(mContext, "browsers-selected", selectedBrowsersString);
	}

	/**
	 * Package names match case-insensitively. Matches are appended to the current selection
	 * without clearing it, so a browser already chosen can appear twice. Unmatched packages are
	 * only logged.
	 */
	public void addAutomationSelectedBrowsers(Context context, ArrayList<String> automationBrowserList) {
		for (String browserPackage : automationBrowserList) {
			boolean found = false;
			for (Desc browserDesc : mSelectableBrowsers) {
				if (browserDesc.uniquePackageName.equalsIgnoreCase(browserPackage)) {
					mUserSelectedBrowsers.add(browserDesc);
					found = true;
					break;
				}
			}
			if (!found) {
				Logger.developerMessagePassive("browser package " + browserPackage + " not found. should abort automation.", context);
				// TODO signal to automation that we are blocked and should advance to the next op
				Logger.notImplemented("signal to automation that we are blocked and should advance to the next op.");
			}
		}
		saveUserSelection();
	}

	public boolean isUserSelectionEmpty() {
		return mUserSelectedBrowsers.isEmpty();
	}

	/**
	 * Final order is known-file order for listed browsers, followed by unlisted ones in HashMap
	 * iteration order, which is unspecified.
	 */
	public void refreshSelectableBrowsers() {
		// create an intent to match to ANY browser, not just our approved choices.
		@SuppressWarnings("deprecation")
		final Intent browseLocalhostFilter = new Intent(Intent.ACTION_VIEW, Uri.parse(QUERY_REFERENCE_URL));
		browseLocalhostFilter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		final HashMap<String, Desc> installedBrowsers = new HashMap<String, Desc>();
		final PackageManager pm = mContext.getPackageManager();

		// MATCH_DEFAULT_ONLY keeps only activities that accept the default category. From
		// Marshmallow on, MATCH_ALL is used instead.
		int matchFlags = PackageManager.MATCH_DEFAULT_ONLY;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			// required for Marshmallow
			matchFlags = PackageManager.MATCH_ALL;
		}

		List<ResolveInfo> infos = pm.queryIntentActivities(browseLocalhostFilter, matchFlags);
		for (ResolveInfo info : infos) {
			final String packageName = info.activityInfo.packageName;
			// Keeps the first ResolveInfo for each package and its intent priority.
			if (installedBrowsers.containsKey(packageName)) {
				Logger.apierror("The package '" + packageName + "' has been returned multiple times. Fix this.");
				continue;
			}

			// A package whose Desc cannot be built is skipped, and the scan continues.
			try {
				final Desc desc = new Desc(pm, packageName, info.priority);
				installedBrowsers.put(packageName, desc);
			} catch (Exception e) {
				Logger.apiException(e, "can't resolve " + info.toString());
				continue;
			}
		}

		boolean isAutomation = InitialState.sPurpose == InitialState.Purpose.Automatic ? true : false;
		boolean isAndroidL = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? true : false;
		try {
			// getPackageInfo throws when the shell is not installed, so it is added only if
			// present. put replaces any entry from the intent query, with priority 0.
			pm.getPackageInfo(CONTENT_SHELL_PACKAGE, PackageManager.GET_ACTIVITIES);
			final Desc desc = new Desc(pm, CONTENT_SHELL_PACKAGE, 0);
			installedBrowsers.put(desc.uniquePackageName, desc);
		} catch (Exception e) {
			Logger.debug("Unable to include " + CONTENT_SHELL_PACKAGE);
		}
		try {
			pm.getPackageInfo(CHROME_SHELL_PACKAGE, PackageManager.GET_ACTIVITIES);
			final Desc desc = new Desc(pm, CHROME_SHELL_PACKAGE, 0);
			installedBrowsers.put(desc.uniquePackageName, desc);
		} catch (Exception e) {
			Logger.debug("Unable to include " + CHROME_SHELL_PACKAGE);
		}
		try {
			// Version and install times come from this app's own PackageInfo. Label and icon come
			// from resources.
			final Desc desc = new Desc(pm, WEBVIEW_BROWSER, BrowserActivity.class.getName(), mContext
					.getString(R.string.browsers_webview_label), mContext.getResources().getDrawable(R.drawable.ic_android_webview),
					mContext.getPackageName());
			// Marked unknown only before Lollipop outside automation. A known-file entry for this
			// package resets it to false further down.
			desc.isUnknownBrowser = !isAndroidL && !isAutomation;
			installedBrowsers.put(desc.uniquePackageName, desc);
		} catch (Exception e) {
			Logger.apiException(e, "can't resolve our internal WebView Browser");
		}

		// iterate through the json file, get just packageName of browsers we know and care about

		final ArrayList<Desc> selectableBrowsers = new ArrayList<Desc>();
		try {
			final int browserCount = sBrowserInfo.length();
			for (int i = 0; i < browserCount; i++) {
				final JSONObject browserInfo = sBrowserInfo.getJSONObject(i);
				final String browserPackage = browserInfo.getString("package");
				// get this browser desc. it is installed, mapping from the intent map works.
				if (installedBrowsers.containsKey(browserPackage)) {
					// Removing the entry leaves only unlisted browsers in the map, so blacklisted
					// ones end up in neither list.
					Desc authorizedDesc = installedBrowsers.remove(browserPackage);
					if (browserInfo.has(JSON_BROWSER_BLACKLISTED)) {
						authorizedDesc.isBlacklistedBrowser = browserInfo.getBoolean(JSON_BROWSER_BLACKLISTED);
					}

					if (browserInfo.has(JSON_BROWSER_TROUBLED)) {
						// Matching uses prefixes. For example, "38.;39.0" against version
						// "39.0.2171" fails on "38." and matches "39.0", so the browser is flagged
						// troubled.
						final String troubledVersions = browserInfo.getString(JSON_BROWSER_TROUBLED);
						// troubled versions are matched by prefix
						final String[] versions = troubledVersions.split(";");
						for (String versionToMatch : versions) {
							if (authorizedDesc.versionName.startsWith(versionToMatch)) {
								authorizedDesc.isTroubledBrowser = true;
								break;
							}
						}
					}
					authorizedDesc.isUnknownBrowser = false;
					if (!authorizedDesc.isBlacklistedBrowser) {
						selectableBrowsers.add(authorizedDesc);
					}
				}
				// has a browser identifier in regards to what label it should display to users
				if (!sBrowserDefaultLabelLookup.containsKey(browserPackage)) {
					final String label = browserInfo.getString("default_label");
					sBrowserDefaultLabelLookup.put(browserPackage, label);
				}
			}

		} catch (Exception e) {
			Logger.apiException(e, "error parsing json file");
		}
		// unknown browsers from the device, not listed in the known browsers file
		selectableBrowsers.addAll(installedBrowsers.values());

		// save icons and labels of all selectable browsers
		saveIcons(selectableBrowsers);

		// done, save this new list.
		mSelectableBrowsers.clear();
		mSelectableBrowsers.addAll(selectableBrowsers);

		// user selections are a fresh start. and if they removed apps from phone, show that to them.
		mUserSelectedBrowsers.clear();

		// Stored entries whose flavor no longer matches a selectable browser are dropped, so
		// uninstalled browsers disappear from the selection.
		final String selectedBrowsersString = IRemember.testString(mContext, "browsers-selected", NO_BROWSERS);
		try {
			JSONArray selectedBrowsers = new JSONArray(selectedBrowsersString);
			final int count = selectedBrowsers.length();
			for (int i = 0; i < count; i++) {
				JSONObject selectedBrowser = (JSONObject) selectedBrowsers.get(i);
				VChapterConfig chapterConfig = VChapterConfig.createFromJsonValues(selectedBrowser);
				// searches the freshly scanned browsers again, to make sure package still exists
				final Desc desc = this.findSelectableBrowserByFlavor(chapterConfig);
				if (desc != null) {
					mUserSelectedBrowsers.add(desc);
				}
			}
		} catch (Exception e) {
			Logger.apiException(e);
		}

	}

	@SuppressWarnings("resource")
	private void saveIcons(ArrayList<Desc> selectableBrowsers) {
		try {
			// Uses the smallest intrinsic size across all icons. For example, 96x96 and 144x144
			// give 96x96. A drawable reporting no intrinsic size (-1) makes createBitmap throw,
			// and the catch then abandons every remaining icon.
			int maximalWidth = Integer.MAX_VALUE;
			int maximalHeight = Integer.MAX_VALUE;
			for (Desc browserDesc : selectableBrowsers) {
				// will not scale up
				final int width = browserDesc.icon.getIntrinsicWidth();
				if (width < maximalWidth) {
					maximalWidth = width;
				}
				final int height = browserDesc.icon.getIntrinsicHeight();
				if (height < maximalHeight) {
					maximalHeight = height;
				}
			}

			for (Desc browserDesc : selectableBrowsers) {
				String dirPath = LocalAssetsUnpacker.getBaseDir(mContext) + "/shell/img";
				FileUtils.mkDirs(dirPath);
				final String dest = dirPath + '/' + browserDesc.uniquePackageName + ".png";
				File iconFile = new File(dest);

				// The uniform bitmap is rebuilt on each refresh, even when the PNG already exists
				// on disk.
				Bitmap bitmap = Bitmap.createBitmap(maximalWidth, maximalHeight, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				browserDesc.icon.setBounds(0, 0, maximalWidth, maximalHeight);
				browserDesc.icon.draw(canvas);
				BitmapDrawable uniformBitmapDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
				browserDesc.uniformSizedIcon = uniformBitmapDrawable;
				// only write the icon file if it does not exist yet
				if (iconFile.length() == 0) {
					FileOutputStream fos = new FileOutputStream(iconFile);
					// Writing the bitmap to the output stream
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
					fos.close();
				}
				dirPath = LocalAssetsUnpacker.getBaseDir(mContext) + "/browserInfo";
				FileUtils.mkDirs(dirPath);
				File labelFile = new File(dirPath + '/' + browserDesc.uniquePackageName);
				// only write the label file if it does not exist yet
				if (labelFile.length() == 0) {
					FileOutputStream fos = new FileOutputStream(labelFile);
					// Written with the platform default charset.
					fos.write(browserDesc.label.getBytes());
					fos.flush();
					fos.close();
				}
			}
		} catch (Exception e) {
			Logger.apiException(e, e.getMessage());
		}

	}

	/**
	 * Snapshot of one browser package: metadata, selection flags and the rendered icons.
	 */
	public static class Desc {

		public final String uniquePackageName;
		public final String applicationClassName;
		public final String nativeLibraryDir;
		public final ArrayList<String> nativeLibraries = new ArrayList<String>();
		public String label;
		public final Drawable icon;
		public final int versionCode;
		public final String versionName;
		public final long timeInstalled;
		public final long timeUpdated;
		public final int hintPriority;
		public final VChapterConfig browserChapterConfig;
		public final boolean isInstalled;
		public boolean isBlacklistedBrowser;
		public boolean isTroubledBrowser;
		public boolean isUnknownBrowser;

		private Drawable uniformSizedIcon;
		private Drawable defaultDimenIcon;

		/**
		 * Throws if the package is not installed. A browser starts as unknown until
		 * refreshSelectableBrowsers finds it in the known file.
		 */
		public Desc(PackageManager pm, String packageName, int intentPriority) throws Exception {
			// throws NameNotFoundException if it can't get it.
			PackageInfo info = pm.getPackageInfo(packageName, PackageManager.MATCH_DEFAULT_ONLY);
			this.uniquePackageName = packageName;
			applicationClassName = info.applicationInfo.className;
			ApplicationInfo app = info.applicationInfo;
			nativeLibraryDir = app.nativeLibraryDir;
			this.label = pm.getApplicationLabel(app).toString();
			this.icon = info.applicationInfo.loadIcon(pm);
			this.versionCode = info.versionCode;
			// never keep a null versionName
			this.versionName = info.versionName == null ? "" : info.versionName;
			this.timeInstalled = info.firstInstallTime;
			this.timeUpdated = info.lastUpdateTime;
			this.hintPriority = intentPriority;

			this.browserChapterConfig = new VChapterConfig(VChapter.CHAPTER_BROWSER, uniquePackageName, this.versionName);
			this.isInstalled = true;
			this.isBlacklistedBrowser = false;
			this.isTroubledBrowser = false;
			this.isUnknownBrowser = true;
		}

		/**
		 * For entries without their own package, such as the internal WebView. Version and install
		 * data are borrowed from templatePackageName.
		 */
		public Desc(PackageManager pm, String packageName, String applicationClassName, String applicationLabel, Drawable icon,
				String templatePackageName) throws Exception {
			this.uniquePackageName = packageName;
			this.applicationClassName = applicationClassName;
			this.label = applicationLabel;

			// to fill this object out, borrow another package with that information
			PackageInfo info = pm.getPackageInfo(templatePackageName, PackageManager.MATCH_DEFAULT_ONLY);
			ApplicationInfo app = info.applicationInfo;
			nativeLibraryDir = app.nativeLibraryDir;
			this.icon = icon;
			this.versionCode = info.versionCode;
			// never keep a null versionName
			this.versionName = info.versionName == null ? "" : info.versionName;
			this.timeInstalled = info.firstInstallTime;
			this.timeUpdated = info.lastUpdateTime;
			this.hintPriority = 0;

			this.browserChapterConfig = new VChapterConfig(VChapter.CHAPTER_BROWSER, uniquePackageName, this.versionName);
			this.isInstalled = true;
			this.isBlacklistedBrowser = false;
			this.isTroubledBrowser = false;
			this.isUnknownBrowser = true;
		}

		public String toExecutionInfoBrowserSelection() {
			return BrowserSelection.toCommaSeparatedString(uniquePackageName, versionName);
		}

		/**
		 * Renders once as a square of sDefaultDimen without the overlay, then caches it. The
		 * context is used only on that first call.
		 */
		public Drawable getIconDrawableClone(Context context) {
			// lazily renders the icon once at the default dimension
			if (defaultDimenIcon == null) {
				Bitmap refinedResolution = getIconBitmapClone(sDefaultDimen, sDefaultDimen, false);
				defaultDimenIcon = new BitmapDrawable(context.getResources(), refinedResolution);
			}
			return defaultDimenIcon;
		}

		/**
		 * Requires uniformSizedIcon, which is set by saveIcons. With overlay set, unknown browsers
		 * get the lock drawable drawn over the icon.
		 */
		public Bitmap getIconBitmapClone(int width, int height, boolean overlay) {
			Bitmap refinedResolution = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(refinedResolution);
			uniformSizedIcon.setBounds(0, 0, width, height);
			uniformSizedIcon.draw(canvas);
			if (isUnknownBrowser && overlay) {
				sUnknownIndicator.setBounds(0, 0, width, height);
				sUnknownIndicator.draw(canvas);
			}
			// Stamping the display density lets a BitmapDrawable built from this bitmap scale
			// correctly.
			refinedResolution.setDensity(sdm.densityDpi);
			return refinedResolution;
		}

	}

	/**
	 * Decoded bitmaps are cached per package. A missing or empty file returns null and is not
	 * cached, so later calls try the disk again.
	 */
	public static Bitmap getBrowserIconFromFile(Context c, String browserPackage) {

		Bitmap rv = null;
		if (sBrowserBitmapLookup.containsKey(browserPackage)) {
			rv = sBrowserBitmapLookup.get(browserPackage);
		} else {
			String dirPath = LocalAssetsUnpacker.getBaseDir(c) + "/shell/img";
			String path = dirPath + "/" + browserPackage + ".png";
			File iconFile = new File(path);

			if (iconFile.length() != 0) {
				rv = BitmapFactory.decodeFile(path);
			}
			if (rv != null) {
				sBrowserBitmapLookup.put(browserPackage, rv);
			}
		}

		return rv;
	}

	/**
	 * Tries the cache first, then the label file, then the known-file default label, then the
	 * package name. The result is always cached. Default labels exist only after a refresh has
	 * run.
	 */
	public static String getBrowserLabelFromFile(Context c, String browserPackage) {

		String rv = "";
		if (sBrowserLabelLookup.containsKey(browserPackage)) {
			rv = sBrowserLabelLookup.get(browserPackage);
		} else {
			String dirPath = LocalAssetsUnpacker.getBaseDir(c) + "/browserInfo";
			FileUtils.mkDirs(dirPath);
			String path = dirPath + "/" + browserPackage;
			File labelFile = new File(path);

			if (labelFile.length() != 0) {
				rv = FileUtils.readInternalInfo(path);
			} else {
				// not found, hopefully it's one of our standards.
				if (sBrowserDefaultLabelLookup.containsKey(browserPackage)) {
					rv = sBrowserDefaultLabelLookup.get(browserPackage);
				} else {
					// fall back to the package name
					rv = browserPackage;
				}
			}
			sBrowserLabelLookup.put(browserPackage, rv);
		}
		return rv;
	}

}
