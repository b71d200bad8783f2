package com.sysalix.skunkworks.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.sysalix.vellamo.shared.VellamoBuildConfig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/** <p>Wrapper class for <code>android.util.Log</code>, adding various
 * features such as automatic detection of the class/method in the stack
 * trace, and top-level control over logging as needed. Using this class
 * avoids having to comment out/uncomment out all the <code>Log</code> statements.</p>
 *
 * <p>Logging calls will always have their arguments evaluated (monitor performance!),
 * but will not necessarily be displayed. Therefore your arguments should
 * be lightweight, like literal strings; they should not perform
 * significant string concatenation, allocate important objects, or
 * access input processing or parsing. The <code>debugHere</code> method is a
 * no-op for that reason.</p>
 *
 * <p>In addition, this wrapper detects when the APK profile is in
 * "internal" mode and when it's in "external" mode.
 * In external mode, only user messages in terms of <code>Toast</code>-s
 * are shown; log output is produced in internal mode only.</p>
 */

public class Logger {
	/**
	 * Both INTERNAL and ON must be true for info, debug and warn to reach the log; with ON false
	 * those three never log, though their arguments are still built.
	 */
	private static final boolean INTERNAL = VellamoBuildConfig.QUALCOMM_INTERNAL;
	private static final boolean ON = false;

	private static final String LOGTAG = "V3";
	/**
	 * With this true, wtf() logs through Log.e under INTERNAL alone, so it is not gated by ON the
	 * way Log.wtf would be.
	 */
	private static final boolean WTF_TO_ERROR = true;

	private static final String REMOVE_PACKAGE_PREFIX_1 = "com.sysalix.vellamo.";
	private static final String REMOVE_PACKAGE_PREFIX_2 = "com.sysalix.";

	/**
	 * The toast is shown in every build; only the mirrored debug line depends on ON and INTERNAL.
	 */
	public static void userMessagePassive( int messageId, Context context) {
		String toast = context.getString(messageId);
		debug(toast);
		Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
	}

	public static void userMessagePassive( String message, Context context) {
		debug(message);
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void userPassiveNotImplemented(Context context) {
		final String coming_soon = "NOT AVAILABLE YET";
		userMessagePassive(coming_soon, context);
	}

	
	/** Does nothing. */
	public static void developerMessagePassive(String message, Context context) {
		return;
	}
	
	
	/** Common log call you should remove before committing code.
	 * disabled passive.
	 */
	public static void debugHere() {
	}

	public static void here() {
		if( INTERNAL ) {
			accentAsteriskLineE(80);
			Log.e(LOGTAG, "  here(). reached. Now REMOVE ME." + getAutoSuffixDetailed() );
			accentAsteriskLineE(80);
		}
	}

	public static void review() {
		if( INTERNAL ) {
			accentAsteriskLineE(80);
			Log.e(LOGTAG, "  REVIEW & REMOVE ME." + getAutoSuffixDetailed() );
			accentAsteriskLineE(80);
		}
	}
	
	/**
	 * Builds a line of len asterisks, where len is at least 1; 80 gives 80 characters, and 0 or
	 * less still gives one.
	 */
	private static void accentAsteriskLineE( int len ) {
		String str = "*";
		while( --len > 0 ) str += "*";
		Log.e(LOGTAG, str );
	}

	public static void notImplemented() {
		if( INTERNAL ) Log.e(LOGTAG, "  notImplemented()" + getAutoSuffixDetailed());
	}

	public static void notImplemented(String message) {
		if( INTERNAL )Log.e(LOGTAG, "  notImplemented(): " + message + getAutoSuffixDetailed());
	}

	public static void info(String msg) {
		if( ON && INTERNAL) Log.i(LOGTAG, getAutoPrefixSimple() + msg);
	}

	public static void debug(String msg) {
		if( ON && INTERNAL) Log.d(LOGTAG, getAutoPrefixSimple() + msg);
	}


   /** dump whatever string you give to the LogCat, line by line. */
	public static void dump(String str) {
		if( INTERNAL ) {
			try {
				// The reader runs over the string's bytes in the platform default charset. A null
				// str throws NullPointerException here, which the IOException catch does not
				// handle.
				BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(str.getBytes())));
				// Only the first line carries the caller prefix; the lines after it are logged
				// bare so multi-line text stays aligned. An empty string logs the prefix followed
				// by "null".
				String line = reader.readLine();
				Log.d(LOGTAG, getAutoPrefixSimple() + line);
				while(true) {
					line = reader.readLine();
					if( line == null ) break;
					Log.d(LOGTAG, line);
				}
				reader.close();
			} catch( IOException e ) {
			}
		}
	}

	public static void warn(String msg) {
		if( ON && INTERNAL) Log.w(LOGTAG, getAutoPrefixSimple() + msg);
	}

    public static void error(String msg) {
    	if( INTERNAL) Log.e(LOGTAG, getAutoPrefixSimple() + msg);
    } 


	/**
	 * The ON gate applies only in the Log.wtf branch, so when WTF_TO_ERROR is true these messages
	 * show in every internal build.
	 */
	public static void wtf(String msg) {
		if( WTF_TO_ERROR ) {
        	if( INTERNAL) {
        		Log.e(LOGTAG, getAutoPrefixSimple() + msg);
        	}
		} else {
			if( ON && INTERNAL) {
				Log.wtf(LOGTAG, getAutoPrefixSimple() + msg);
			}
		}
	}

	public static void apierror(String msg) {
    	if( INTERNAL) Log.e(LOGTAG, getAutoPrefixSimple() +
    			msg + getAutoSuffixDetailed());
	}

    /** Assertion for your non-Java computer scientist.
     * <ul>
	 * <li> Checks condition and simpler than assert() keyword,
	 * </li>
	 * <li> no "const" parameter; </li>
	 * <li> always executes the condition (both side-effect and cost),
	 * </li>
	 * <li> the log statements compiled out in external version.
	 * </li>
     * <li> regardless of internal or not, doesn't throw exceptions. </li>
     * </ul>
     */
	public static void apiAssert(boolean trueCondition) {
		// The condition is already evaluated by the caller, so its cost and side effects happen
		// even when INTERNAL is false; only the log line is skipped.
		if( INTERNAL)
			if( !trueCondition)
				Log.e(LOGTAG, "ASSERTION" + getAutoSuffixDetailed());
	}

	/** as apiAssert(bool), with additional buy-in.
	 * @param trueCondition - the condition to test for being true.
	 * @param failMessage - the additional log message.
	 */
	public static void apiAssert(boolean trueCondition, String failMessage) {
		if( INTERNAL )
			if( !trueCondition)
				Log.e(LOGTAG, "ASSERTION: " + failMessage + " " + getAutoSuffixDetailed());
    }

	/** Report verified behavior. */
    public static void apiVerify(String msg) {
		if( INTERNAL )
        		Log.e(LOGTAG, getAutoPrefixSimple() + msg + ". NOW REMOVE ME!" );
    }

    /** Report an unexpected exception: its message and stack trace. */
	public static void apiException(Exception e) {
		if( INTERNAL ) {
			// An exception with no message logs nothing to LOGTAG and only prints its stack trace.
			String msg = e.getMessage();
			if( msg != null )
				Log.e(LOGTAG, getAutoPrefixSimple() + msg);
			e.printStackTrace();
		}
	}

	/** Report an unexpected exception with a message and its stack trace.
	  * @param message - an informative message, or null. */
	public static void apiException(Exception e, String message) {
		if( INTERNAL ) {
			if( message != null )
				Log.e(LOGTAG, getAutoPrefixSimple() + message);
			e.printStackTrace();
		}
    }

    /** Returns prefix for all output: the calling class and method.
	 */
	private static String getAutoPrefixSimple() {
		if( !INTERNAL) return "";
		String prefix = "";
		StackTraceElement[] elements;
		// Index 0 is this method and index 1 is the Logger method that called it, so index 2 is
		// the caller of that Logger method. This holds only when those two frames are called
		// directly.
		elements = (new Throwable()).getStackTrace();
		if( elements.length < 3 ) prefix = "<nostacks>: ";
		else {
			final StackTraceElement element = elements[2];
			if( element != null ) {
				String className = cleanClassName(element.getClassName());
				String methodName = element.getMethodName();
				prefix = className + "." + methodName + ": ";
			} else prefix = "<nostack>: ";
		}
		return prefix;
	}

	/**
	 * @return the detailed coordinate in the code, e.g.
	 <pre>
	at com.sysalix.skunkworks.v2.engine.AsyncMachine.callRule(AsyncMachine.java:130)
	 </pre>
	 */
	private static String getAutoSuffixDetailed() {
		if( !INTERNAL) return "";
		String suffix = "";
		StackTraceElement[] elements;
		// The same depth rule as getAutoPrefixSimple: index 2 is right only when called directly
		// from a public Logger method, which here() and review() do.
		elements = (new Throwable()).getStackTrace();
		if( elements.length < 3 ) suffix = "<nostacks>: ";
		else {
			final StackTraceElement element = elements[2];
			if( element != null ) {
				suffix = " at " + element.toString();
			} else suffix = "<nostack>: ";
		}
		return suffix;
	}

	/** given the fully qualified class name, return it with the
	 * known package prefixes removed.
	 */
	private static String cleanClassName(String className) {
		if( className == null) return "";
		// The longer prefix has to be removed first. The other way round, "com.sysalix.vellamo.X"
		// would leave "vellamo.X".
		return className.replace(REMOVE_PACKAGE_PREFIX_1, "").replace(REMOVE_PACKAGE_PREFIX_2, "");
	}

}
