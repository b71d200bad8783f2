/*
 * Compile-time constants: feature flags, the download location, and the server endpoint templates
 * that ServerUplink fills in. Every endpoint is built as host + "/" + API version + "/app/" +
 * path. Tokens such as $DEVICEID stay in the strings and are replaced later with String.replace.
 */
package com.sysalix.vellamo.config;

public final class VellamoBuildConfig {
	public static final String DOWNLOAD_U_VELLAMO1 = "http://downloads.example/downloads/app1.apk";

	// compile-time flag
	public static final boolean DO_TEST_OVER_NET = true;
	public static final boolean ENABLE_AUTOMATIC = false;

	public static final boolean QUALCOMM_INTERNAL = false;

	// server http(s) address
	private static final String SERVER_HOST = "http://results.example/api";
	private static final String _APP_VERSION = "v2";
	/**
	 * Base for all versioned endpoints; changing _APP_VERSION moves every API and transparency URL
	 * at once.
	 */
	private static final String SERVER_VERSIONED = SERVER_HOST + "/" + _APP_VERSION;

	private static final String _API_PREFIX = "/app/";

	// version-dependent; we start from version 2 of the server API
	private static final String _PRIVACY_FILE = "/transparency/privacy.html";
	private static final String _TRANSPARENCY_FILE = "/transparency/index.html";
	public static final String SERVER_U_PRIVACY = SERVER_VERSIONED + _PRIVACY_FILE;
	public static final String SERVER_U_TRANSPARENCY = SERVER_VERSIONED + _TRANSPARENCY_FILE;
	/**
	 * $DEVICEID and $SUBMISSIONID are literal placeholders; they are substituted by
	 * ServerUplink.getGetDeviceUrl and getGetLastSidUrl.
	 */
	public static final String SERVER_U_API_GETD = SERVER_VERSIONED + _API_PREFIX + "device/$DEVICEID/submissions";
	public static final String SERVER_U_API_GETS = SERVER_VERSIONED + _API_PREFIX + "submission/$SUBMISSIONID";
	public static final String SERVER_U_API_POST = SERVER_VERSIONED + _API_PREFIX + "result";
	public static final String SERVER_U_API_PLOT = SERVER_VERSIONED + _API_PREFIX + "plot/$CHAPTERID";
	/**
	 * Relative suffix, not a full URL. getBubblePlotUrl appends it to the plot URL only when a
	 * submission id is given.
	 */
	public static final String SERVER_U_API_PLOT_S = "/submission/$SUBMISSIONID";  
	/**
	 * $CSSUBMISSIONIDS receives two submission ids joined by a comma.
	 */
	public static final String SERVER_U_API_COMPARE = SERVER_VERSIONED + _API_PREFIX + "compare/$CHAPTERID?id=$CSSUBMISSIONIDS";

	// some configurations
	public static final long MEMORY_ALLOCATION_REQUIREMENT = 60000000;  // 60MB of RAM required for running a benchmark within the process
	public static final String EMAIL_BODY_FILENAME = "email_results_body.txt";
}
