/*
 * Answers memory questions from a fresh ActivityManager.MemoryInfo snapshot, which getMemoryInfo
 * takes on every call. Free memory is availMem minus threshold, the headroom left before the
 * system reports low memory. A null context or a missing service gives no snapshot, which the
 * public methods treat as no pressure or as zero.
 */
package com.sysalix.skunkworks.utils;

import android.app.ActivityManager;
import android.content.Context;

public class MemoryStatus
{
   private static final boolean WARN_ON = false;
   
   /**
    * Utility method that determines whether memory is available to be allocated
    * 
    * @param bytesRequested
    *           Number of bytes a process is attempting to allocate
    * @param context
    *           The application context.
    * @return Whether the memory can be allocated
    */
   public static boolean canAllocate(long bytesRequested, Context context)
   {
      ActivityManager.MemoryInfo memInfo = getMemoryInfo(context);
      boolean isLowOnMemory = false;
      // With no snapshot, allocation is reported as possible.
      if (memInfo != null)
      {
         // Example: availMem 500 MB and threshold 100 MB give 400 MB free; a 400 MB request is
         // refused because the test uses >=.
         long freeMemory = memInfo.availMem - memInfo.threshold;
         if( memInfo.lowMemory || bytesRequested >= freeMemory) {
             Logger.warn("memInfo.lowMemory="+memInfo.lowMemory+", requesting "+(bytesRequested/1024)+", available: "+(freeMemory/1024));
         }
         isLowOnMemory = (memInfo.lowMemory || bytesRequested >= freeMemory);
      }
      return !isLowOnMemory;
   }
   
   public static boolean isLowOnMemory(Context context)
   {
      ActivityManager.MemoryInfo memInfo = getMemoryInfo(context);
      return memInfo != null && memInfo.lowMemory;
   }
   
   private static ActivityManager.MemoryInfo getMemoryInfo(Context context)
   {
      ActivityManager.MemoryInfo memInfo = null;
      if (context != null)
      {
         ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
         if (am != null)
         {
            memInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memInfo);
         }
      }
      return memInfo;
   }
   
   public static long getFreeMemory(Context context) {
      // Zero also stands for the case where no snapshot could be taken.
      long result = 0;
      ActivityManager.MemoryInfo mi = getMemoryInfo(context);
      if( mi != null ) {
         // This is negative if availMem is below threshold.
         result = mi.availMem - mi.threshold;
      }
      
      return result;
   }
   
   public static long getThresholdMemory(Context context) {
      long result = 0;
      ActivityManager.MemoryInfo mi = getMemoryInfo(context);
      if( mi != null ) {
         result = mi.threshold;
      }
      
      return result;
   }
}
