/*
 * Small static helpers for decimal truncation, random samples, unique readable identifiers, and
 * converting dates to and from locale-formatted strings. Both identifier generators share sUUIDs,
 * which holds every string either one has returned, so no string is handed out twice.
 */
package com.sysalix.skunkworks.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

/** A class of handy number-related global functions. */

public class Numbers {
    /**
     * Created by whichever generator runs first; entries are never removed, so each call scans all
     * earlier results.
     */
    static private ArrayList<String> sUUIDs;
    
	/** Given a double value and the desired number of decimal points,
	 * return that value truncated to those decimal points. */

	public static double roundToDecimals(double d, int c)
	{
		// The int cast truncates toward zero rather than rounding: 3.14159 with c=2 gives 314 and
		// then 3.14, and -2.567 with c=1 gives -25 and then -2.5.
		int temp=(int)(d*Math.pow(10,c));
		return ((double)temp)/Math.pow(10,c);
	}

	public static double random() {
		return Math.random();
	}

	public static double uniformSample() {
		// Math.random lies in [0,1), so the result lies in (-1, 1].
		return 1 - 2 * Math.random();
	}

	public static double triangSample() {
		// The difference of two uniform draws is triangular on (-1, 1), most likely near 0.
		return Math.random() - Math.random();
	}

	public static int randomInteger( int low, int high ) {
		// Rounding gives each end half the weight of an inner value: low 1 and high 3 yield 1 a
		// quarter of the time, 2 half, and 3 a quarter.
		int result = (int) Math.round(low + (high-low) * Math.random());
		return result;
	}
    
	/*
     * Parts from which two-part "Nice" strings are made by picking
     * two entries at random.
     */
    private static final String[] UUID_Prefixes = new String[] {
        "Acti", "Alum", "Amer", "Anti", "Argo", "Arse", "Asta", "Bari",
        "Berk", "Bery", "Bism", "Bohr", "Boro", "Brom", "Cadm", "Caes",
        "Calc", "Cali", "Carb", "Ceri", "Chlo", "Chro", "Coba", "Cope",
        "Copp", "Curi", "Darm", "Dubn", "Dysp", "Eins", "Erbi", "Euro",
        "Ferm", "Fler", "Fluo", "Fran", "Gado", "Gall", "Germ", "Gold",
        "Hafn", "Hass", "Heli", "Holm", "Hydr", "Indi", "Iodi", "Irid",
        "Iron", "Kryp", "Lant", "Lawr", "Lead", "Lith", "Live", "Lute",
        "Magn", "Mang", "Meit", "Mend", "Merc", "Moly", "Neod", "Neon",
        "Nept", "Nick", "Niob", "Nitr", "Nobe", "Osmi", "Oxyg", "Pall",
        "Phos", "Plat", "Plut", "Polo", "Pota", "Pras", "Prom", "Prot",
        "Radi", "Rado", "Rhen", "Rhod", "Roen", "Rubi", "Sama", "Scan",
        "Seab", "Sele", "Sili", "Silv", "Sodi", "Stro", "Sulf", "Tant",
        "Tech", "Tell", "Terb", "Thal", "Thor", "Thul", "Tin" , "Tita", 
        "Tung", "Uran", "Vana", "Xeno", "Ytte", "Yttr", "Zinc", "Zirc"
        };
    
    static public String niceUUIDString( String prefix, String suffix ) {
        if( sUUIDs == null ) sUUIDs = new ArrayList<String>();
        String result = null;
        // The table has 112 parts, so 12544 pairs exist.
        int nPrefixes = UUID_Prefixes.length;

        // the chance of finding an unused combination quickly is great,
        // but if none turns up, fall back to the cheap form
        
        int nCounter = 0;
        
        while( result == null ) {
            ++nCounter;
            // The 1000th pass switches to the time-based form, so at most 999 random pairs are
            // tried.
            if( nCounter == 1000) {
                result = cheapUUIDString( prefix, suffix );
                return result;
            }
            
            int index1 = (int) (Math.random() * nPrefixes);
            int index2 = (int) (Math.random() * nPrefixes);
            result = prefix + UUID_Prefixes[index1] + UUID_Prefixes[index2] + suffix;
            
            for( String s : sUUIDs ) {
                if( result != null && s.equals(result)) {
                    result = null;
                }
            }
        }
        sUUIDs.add(result);
        return result;
    }
    
    private static String cheapUUIDString( String prefix, String suffix ) {
        if( sUUIDs == null ) sUUIDs = new ArrayList<String>();

        String result = null;

        while( result == null ) {
            // Integer.toHexString prints the sum as unsigned, so a negative int from the truncated
            // clock still gives plain hex digits; the loop repeats until an unused string comes
            // out.
            result = prefix + Integer.toHexString(
                    (int) System.currentTimeMillis() + 
                    (int) (Math.random()*1000)) +
                            suffix;
            for( String s : sUUIDs ) {
                if( result != null && s.equals(result)) {
                    result = null;
                }
            }
        }
        sUUIDs.add(result);
        return result;
    }
    
    static public String dateToLocaleString( Date date ) {
        // SHORT date with MEDIUM time in the default locale; stringToLocaleDate uses the same
        // styles, so it can read this output back.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        return df.format(date);
    }
    
   static public Date stringToLocaleDate(String localizedDateString) { 
       //FUTURE- Using this function may be not be the right thing to do. Use at your own peril!!
       Date result = null;
       // Null, empty or unparsable input returns null.
       if( localizedDateString != null && !localizedDateString.isEmpty() ) {
           DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
           try {
               result = df.parse(localizedDateString);
           } catch( ParseException e ) {
           }
       }
       return result;
    }

    static public long dateDifferenceS(Date date1, Date date2) {
        // Positive when date2 is later; integer division truncates, so 1500 ms gives 1 and -1500
        // ms gives -1.
        long seconds = (date2.getTime() - date1.getTime()) / 1000;
        return seconds;
    }
}
