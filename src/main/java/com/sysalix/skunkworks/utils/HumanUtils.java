/*
 * Turns durations and core counts into display strings. The public time-ago method gets a seconds
 * difference from two dates and passes it to a private method that picks one localized resource by
 * size and fills its placeholder. The complete-delta method splits seconds into days, hours,
 * minutes and seconds. The core-count method maps a number to a prefix and capitalizes it with the
 * private helper.
 */
package com.sysalix.skunkworks.utils;

import android.content.Context;

import com.sysalix.vellamo.R;

import java.util.Date;

public class HumanUtils {

    public static String humanFriendlyTimeAgo(Context context, Date now, Date then) {
        // Either date missing gives null rather than a string, so callers must handle null.
        if (now == null || then == null) {
            return null;
        }

        long dateDiffS = Numbers.dateDifferenceS(then, now);
        return humanFriendlyTimeAgo(context, dateDiffS);
    }

    //"1 hour ago", "5 days ago"
    private static String humanFriendlyTimeAgo(Context context, long deltaSeconds) {
        // The thresholds cascade on integer division: 7300 s gives 121 minutes, 2 hours and 0
        // days, so it passes the minutes test and lands in the hours branch with 2 put in for $H.
        int deltaMinutes = (int)(deltaSeconds / 60);
        int deltaHours = deltaMinutes / 60;
        int deltaDays = deltaHours / 24;

        String result;
        // Negative differences are also below 30 and read as just now.
        if (deltaSeconds < 30) {
            // just now
            result = context.getString(R.string.skunkworks_time_justnow);
        } else if (deltaMinutes < 2) {
            // times in seconds
            result = context.getString(R.string.skunkworks_time_ago_seconds).replace("$S", String.valueOf(deltaSeconds));
        } else if (deltaHours < 2) {
            // times in minutes
            result = context.getString(R.string.skunkworks_time_ago_minutes).replace("$M", String.valueOf(deltaMinutes));
        } else if (deltaDays < 2) {
            // times in hours
            result = context.getString(R.string.skunkworks_time_ago_hours).replace("$H", String.valueOf(deltaHours));
        } else if (deltaDays < 60) {
            // times in days
            result = context.getString(R.string.skunkworks_time_ago_days).replace("$D", String.valueOf(deltaDays));
        } else {
            // too long
            result = context.getString(R.string.skunkworks_time_ago_long);
        }

        return result;
    }

    public static String humanFriendlyCompleteTimeDelta(Context context, double _seconds){
        String result;
        if (_seconds < 0) {
            result = context.getString(R.string.skunkworks_time_complete_future);
        } else {
            // Rounding, then integer division, splits the total: 90061.4 s rounds to 90061, which
            // gives 1 day, 1 hour, 1 minute and 1 second.
            int seconds = (int) Math.round(_seconds);
            int minutes = seconds / 60;
            int hours = minutes / 60;
            minutes %= 60;
            // This must run before hours is reduced modulo 24, because it subtracts the full hour
            // count; after that step seconds would be wrong by whole days.
            seconds = seconds - (hours * 3600) - (minutes * 60);
            int days = hours / 24;
            hours %= 24;
            result = "";

            if (days > 0) {
                result += days + " " + context.getString(R.string.skunkworks_time_complete_days) + ", ";
            }
            // Hours are printed whenever there are days, even when zero. Minutes appear only when
            // nonzero, and seconds are always appended, so 0 gives just the seconds part.
            if (hours > 0 || days > 0) {
                result += hours + " " + context.getString(R.string.skunkworks_time_complete_hours) + ", ";
            }
            if (minutes > 0) {
                result += minutes + context.getString(R.string.skunkworks_time_complete_minutes) + " ";
            }
            result += seconds + context.getString(R.string.skunkworks_time_complete_seconds);
        }

        return result;
    }


    /**
     * Counts with no case, such as 0, 17 or 32, keep "multi"; for example, 4 with delim " " gives
     * "Quad Core".
     */
    public static String humanFriendlyMultiCore(int cores, String delim) {
        String hyper = "multi";
        switch(cores){
            case 1:
                hyper = "single";
                break;
            case 2:
                hyper = "dual";
                break;
            case 3:
                hyper = "triple";
                break;
            case 4:
                hyper = "quad";
                break;
            case 5:
                hyper = "penta";
                break;
            case 6:
                hyper = "hexa";
                break;
            case 7:
                hyper = "hepta";
                break;
            case 8:
                hyper = "octa";
                break;
            case 9:
                hyper = "nona";
                break;
            case 10:
                hyper = "deca";
                break;
            case 11:
                hyper = "hendeca";
                break;
            case 12:
                hyper = "dodeca";
                break;
            case 13:
                hyper = "trideca";
                break;
            case 14:
                hyper = "tetradeca";
                break;
            case 15:
                hyper = "pentadeca";
                break;
            case 16:
                hyper = "hexadeca";
                break;
            case 20:
                hyper = "icosa";
                break;
            default:
                break;
        }

        return capitalize(hyper) + delim + capitalize("core");
    }

    /**
     * Null or empty gives an empty string. A word that already starts upper-case is returned as
     * is; otherwise only the first character is raised.
     */
    private static String capitalize(String word) {
        if (word == null || word.isEmpty()) {
            return "";
        }
        char UpCase = word.charAt(0);
        if (Character.isUpperCase(UpCase)) {
            return word;
        } else {
            return (Character.toUpperCase(UpCase) + word.substring(1));
        }
    }
}
