/*
 * Holds compile-time constants shared across the app: build-variant switches, server hosts, names
 * for the preferences file, the data folder and cloud files, browser asset paths and the chapters
 * run by default.
 */
package com.sysalix.vellamo.shared;

public final class VellamoBuildConfig {
	// top-level flag of qualcomm internal build (duplicates BuildConfig.flavor, but they can't be in the same switch!)
	public static final boolean QUALCOMM_INTERNAL = "internal".equals("playStore");


	//
	// various
	//
	
	public static final boolean ENABLE_AUTOMATIC = true;
	public static final String NATIVE_PROCESS_TO_KILL = "com.proxy.forward.nba";
	
	public static final boolean TAG_64BIT_AS_BETA = true;

	// server hosts
	public static final String _SERVER_HOST = "http://vellamo3.server.example";
	/**
	 * VellamoInfo.getSettings_INT_Server picks a host by stored index from an array ordered main,
	 * test, dev, live, which differs from the declaration order here.
	 */
	public static final String _SERVER_HOST_DEV = "http://vellamo3-dev.server.example";
	public static final String _SERVER_HOST_TST = "http://vellamo3-tst.server.example";
	public static final String _SERVER_HOST_LIVE = "http://vellamo3-live.server.example";

	/**
	 * The internal flag compares two different string literals, so it is false and these constants
	 * take their second values.
	 */
	public static final String PRODUCT_NAME = QUALCOMM_INTERNAL ? "Vellamo+" : "Vellamo";
	public static final String APP_DATADIR_SUFFIX = QUALCOMM_INTERNAL ? "assets3_plus" : "assets3";
	public static final String APP_SHARED_PREF_NAME = "v3sp";

	public static final String BENCHMARKS_CLASSNAME_PREFIX = "com.sysalix.vellamo.benchmarks.";


	//
	// cloud file names and locations...
	//

	public static final String APP_SCORES_FILENAME = "chapterscores.json";

	public static final String APP_NETWORK_EDGE_RESULTS_FILENAME = "networkedgeresults.json";


	//
	// browser
	//

	public static final String BROWSER_IMAGE_FOLDER = "shell/img";
	public static final String BROWSER_IMAGE_SUFFIX = ".png";
	public static final String BROWSER_SHELL_CONFIG = "shell/js/config.shell.js";
	public static final String BROWSER_INFO_FOLDER = "browserInfo";


	// The most basic chapters for Vellamo
	public static final VChapter[] OFFICIAL_CHAPTERS = {
			VChapter.CHAPTER_BROWSER,
			VChapter.CHAPTER_METAL,
			VChapter.CHAPTER_MULTI_3
	};
}
