package com.sysalix.skunkworks.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Debug;

import java.util.List;

public class PlatformUtils
{
   /**
    * Launches an Activity safely so no exception is thrown if there is no
    * activity that can handle the passed-in Intent.
    *
    * @param context
    *           The context in which the Activity should be launched
    * @param intent
    *           Intent describing the Activity to be launched
    * @return <code>true</code> if the Intent was successfully launched,
    *         <code>false</code> otherwise
    */
   public static boolean safeLaunchIntent(Context context, Intent intent)
   {
      // Any exception from startActivity, not only a missing handler, makes this return false. A
      // null intent would throw again inside the catch.
      boolean intentLaunched = true;
      try
      {
          context.startActivity(intent);
      }
      catch (Exception e)
      {
    	 Logger.error("Cannot start " + intent.getAction());
         intentLaunched = false;
      }

      return intentLaunched;
   }

   /**
    * Launch Android default mail application with recipient, subject, and
    * email body strings pre-loaded. Catches and logs any exceptions which may
    * occur if the default mail application isn't installed, not configured,
    * etc.
    *
    * @param context
    *           Context from which this method is called
    * @param recipient
    *           Recipient email address
    * @param subject
    *           Subject of email message (may be null)
    * @param message
    *           Body of email message (may be null)
    */
   public static boolean safeSendEmail(Context context, String recipient, String subject, String message)
   {
      // Passing the recipient both in the mailto URI and in EXTRA_EMAIL covers mail apps that read
      // either one.
      Intent contactSupportIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", recipient, null));
      contactSupportIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {recipient});

      if (subject != null)
      {
         contactSupportIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
      }

      if (message != null)
      {
         contactSupportIntent.putExtra(Intent.EXTRA_TEXT, message);
      }

      return safeLaunchIntent(context, contactSupportIntent);
   }

   /** find another process of this app (same uid, different pid)
     * with the given name. <br>
      * @return the running process info Object, or null. */
	public static ActivityManager.RunningAppProcessInfo findSiblingProcessInfo(
            Context context, String otherProcessName) {
	    // step 1: get self.
	    int uiUid = android.os.Process.myUid();
	    int uiPid = android.os.Process.myPid();
	    // A pid of 0 is treated as an invalid self.
	    if( uiPid == 0 || otherProcessName == null) {
	        Logger.apierror("Invalid process name "+otherProcessName);
	        return null;
	    }
	    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    if( am == null ) {
	        Logger.apierror("Can't get the activity manager");
	        return null;
	    }
	    
	    // getRunningAppProcesses may return null, in which case no sibling
	    // is found.
	    List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
	    if( processes == null ) {
	        return null;
	    }
	    
	    for( ActivityManager.RunningAppProcessInfo info: processes ) {
	        // A sibling is a process with the same uid and a different pid, so the calling process
	        // itself is never returned.
	        if( info.uid == uiUid && info.pid != uiPid && 
	                info.processName != null && info.processName.equals(otherProcessName)) {
	            return info;
	        }
	    }
	    
	    return null;
	}
	
	/** 
	 * @param processInfo - the Process info for the process to kill. 
	 * @return true if the attempt to kill succeeded. */
	public static boolean killProcess(ActivityManager.RunningAppProcessInfo processInfo) {
	    // A null process or pid 0 is never passed to killProcess.
	    if( processInfo == null || processInfo.pid == 0 ) return false;
	    return killProcess(processInfo.pid);
	}

	public static boolean killProcess(int pid) {
	    // True means only that no exception was thrown, not that the process actually ended.
	    boolean result = true;
	    try {
	        android.os.Process.killProcess(pid);
	    } catch( Exception e ) {
	        Logger.apiException(e, "can't kill the process");
	        result = false;
	    }
	    return result;
	}

    /** start method tracing into the given trace file. */
	public static void startMethodTracing(String aTraceFileName) {
       try {
           Debug.startMethodTracing(aTraceFileName);
       } catch( Exception e ) {
           Logger.warn("Cannot start tracing.");
       }
	}
	
	 /** Call this method when you're done tracing,
	   * in order to allow Android to create the .trace file. 
	   * The trace file might be pulled through ADB.
	   */
	public static void stopMethodTracing() {
	    try {
	        Debug.stopMethodTracing();
        } catch( Exception e ) {
            Logger.warn("Cannot stop tracing.");
        }
	}
}
