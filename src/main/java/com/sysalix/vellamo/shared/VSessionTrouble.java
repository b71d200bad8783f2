package com.sysalix.vellamo.shared;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;

import java.util.ArrayList;

/**
 * Holds one bit set of session problems. Bits 0-3 are per-benchmark warnings, bits 4-11 are
 * visible sequence-level problems and bits 12-15 are internal-only flags.
 */
public class VSessionTrouble {

	//
	// isTroubled
	//
	
	/// flag masks
	public static final long SF_MASK_FATAL =  0xfff0L;
	/**
	 * Covers bits 0-3, the benchmark warnings; SF_MASK_FATAL covers bits 4-15, so the two masks
	 * never overlap.
	 */
	public static final long BF_MASK_WARN =   0x000000000000000FL;

	// warnings. update these masks if you add a new warning type.
	public static final long BF_WARN_FAILEDBENCH =   1L << 0;
	private static final long BF_WARN_CRASHEDBENCH =  1L << 1;

	// sequence-level problems (stop sign icon)
	private static final long SF_FATAL_EMPTY_SEQ =        1L << 4; // run with no benchmarks
	private static final long SF_FATAL_USER_EXCLUDED =    1L << 5; // one of the benchmarks excluded by user
	private static final long SF_FATAL_NO_NETWORK =       1L << 6; // network errors after benchmark 
	private static final long SF_FATAL_LOW_BATTERY =      1L << 7; // may get interrupted
	private static final long SF_FATAL_LOW_MEMORY =       1L << 8; // may also get a crash
	private static final long SF_FATAL_BAD_ORIENT =       1L << 9; // screen orientation is locked and non-natural
	private static final long SF_FATAL_HIGH_TEMP =        1L << 10; // high device temperature
	private static final long SF_FATAL_OVERCLOCKED =      1L << 11; // device overclocked
	private static final long SF_FATAL__INT__FAKERUN =    1L << 12; // top 4 bits are for INT only. fixme move all INT stuff up by 4!

	/**
	 * Bits in this mask are left out of hasVisibleSequenceTrouble, but toHtmlString still lists
	 * the fake-run bit.
	 */
	private static final long SF_MASK_FATAL___INT__ =  0xf000L; // add the new top 4 bits here as you add more

	// sequence-level trouble flags
	private final long mSequenceTrouble;
	
	/**
	 * @return true if there is a visible flag, false otherwise.
	 */
	public boolean hasVisibleSequenceTrouble() { return (mSequenceTrouble & ~SF_MASK_FATAL___INT__) != 0; }
	public String getSequenceTroubleHtmlString(Context c) { return toHtmlString(c, mSequenceTrouble); }
	/** @return only the trouble bits relevant for the given chapter */
	public long getTroubleForChapter(VChapter chapter) { return mSequenceTrouble & getChapterTroubleMask(chapter); }
	
	public VSessionTrouble(long trouble) { mSequenceTrouble = trouble; }
	public long getTrouble() { return mSequenceTrouble; }
	
	
	/**
	 * Keeps a condition only if some chapter in the run can be affected by it. An empty chapter
	 * list keeps only the four bits that apply to every run.
	 */
	public VSessionTrouble(
			boolean wasEmptySequence,
			boolean wereExcludedBenchmarks,
			boolean hadNetErrors,
			boolean wasLowOnBattery,
			boolean wasLowOnMemory, 
			boolean wasNonNaturalOrientation,
			boolean wasHighTemperature, 
			boolean wasOverclocked, 
			boolean wasFaked, 
			ArrayList<VChapter> chapters)
	{
		{
			// Built as an int; every bit used here is below bit 31, so widening to long keeps the
			// value. A flag at bit 31 or above would need a long.
			int systemTrouble = 0;
			if (wasEmptySequence) systemTrouble |= SF_FATAL_EMPTY_SEQ;
			if (wereExcludedBenchmarks) systemTrouble |= SF_FATAL_USER_EXCLUDED;
			if (hadNetErrors) systemTrouble |= SF_FATAL_NO_NETWORK;
			if (wasLowOnBattery) systemTrouble |= SF_FATAL_LOW_BATTERY;
			if (wasLowOnMemory) systemTrouble |= SF_FATAL_LOW_MEMORY;
			if (wasNonNaturalOrientation) systemTrouble |= SF_FATAL_BAD_ORIENT;
			if (wasHighTemperature) systemTrouble |= SF_FATAL_HIGH_TEMP;
			if (wasOverclocked) systemTrouble |= SF_FATAL_OVERCLOCKED;
			if (wasFaked) systemTrouble |= SF_FATAL__INT__FAKERUN;

			// Find out which trouble bits apply to the given chapters.
			//   Have to check each bit separately. otherwise you know someone's
			//   going to forget to update this function.
			long chapterTrouble = SF_FATAL__INT__FAKERUN | SF_FATAL_OVERCLOCKED | SF_FATAL_USER_EXCLUDED | SF_FATAL_EMPTY_SEQ;
			// Unknown chapters add no bits, because getChapterTroubleMask returns 0 for them.
			for (VChapter chapter : chapters) {
				chapterTrouble |= getChapterTroubleMask(chapter);
			}
			
			// Example: low battery plus bad orientation with only CHAPTER_METAL gives (0x80|0x200)
			// & (0x1830|0x580) = 0x80. Orientation is dropped because it only matters for the
			// browser.
			mSequenceTrouble = systemTrouble & chapterTrouble;
		}
	}
	
	/**
	 * Trouble bits that matter for the given chapter.
	 * Orientation and network only matter for the browser chapter.
	 */
	private static long getChapterTroubleMask(VChapter chapter) { 
		// Bits not in the returned mask are silently dropped from the session trouble for this
		// chapter.
		if (chapter == VChapter.CHAPTER_BROWSER) return SF_FATAL_HIGH_TEMP | SF_FATAL_BAD_ORIENT | SF_FATAL_LOW_MEMORY | SF_FATAL_LOW_BATTERY | SF_FATAL_NO_NETWORK;
		if (chapter == VChapter.CHAPTER_METAL || chapter == VChapter.CHAPTER_MULTI_3)  return SF_FATAL_HIGH_TEMP | SF_FATAL_LOW_MEMORY | SF_FATAL_LOW_BATTERY; 
		
		// Any chapter not listed above is logged and gets no trouble bits.
		Logger.notImplemented("chapter " + chapter.name());
		return 0;
	}
	
	//
	// html generator
	//
	
	public static String toHtmlString(Context c, long troubleFlags) {
		// Entries come out in this fixed order, not in bit order. An input of 0 gives an empty
		// string.
		StringBuilder sb = new StringBuilder();

		if ((troubleFlags & SF_FATAL_USER_EXCLUDED) != 0)
			appendTroubleString(sb, c, R.string.trouble_excluded_benchmarks);
		if ((troubleFlags & SF_FATAL_EMPTY_SEQ) != 0)
			appendTroubleString(sb, c, R.string.trouble_empty_sequence);
		if ((troubleFlags & SF_FATAL_NO_NETWORK) != 0)
			appendTroubleString(sb, c, R.string.trouble_no_net);
		if ((troubleFlags & SF_FATAL_LOW_BATTERY) != 0)
			appendTroubleString(sb, c, R.string.trouble_low_bat);
		if ((troubleFlags & SF_FATAL_LOW_MEMORY) != 0)
			appendTroubleString(sb, c, R.string.trouble_low_mem);
		if ((troubleFlags & SF_FATAL_BAD_ORIENT) != 0)
			appendTroubleString(sb, c, R.string.trouble_bad_orient);
		if ((troubleFlags & SF_FATAL_HIGH_TEMP) != 0)
			appendTroubleString(sb, c, R.string.trouble_hi_temp);
		if ((troubleFlags & SF_FATAL_OVERCLOCKED) != 0)
			appendTroubleString(sb, c, R.string.trouble_overclock);

		// internal only!
		if ((troubleFlags & SF_FATAL__INT__FAKERUN) != 0)
			appendTroubleString(sb, c, R.string.trouble_INT_fake_run);

		if ((troubleFlags & BF_WARN_FAILEDBENCH) != 0)
			appendTroubleString(sb, c, R.string.trouble_warn_failbench);
		if ((troubleFlags & BF_WARN_CRASHEDBENCH) != 0)
			appendTroubleString(sb, c, R.string.trouble_warn_crashedbench);

		return sb.toString();
	}

	/**
	 * Puts a line break before every entry except the first, so the result has no leading or
	 * trailing break.
	 */
	private static void appendTroubleString(StringBuilder sb, Context c, int sid) {
		if (sb.length() > 0)
			sb.append("<br>");
		sb.append("&#8226; ").append(c.getString(sid)); // html bullet point
	}

	
	//
	// Parcelable
	//

	public void writeToParcel(Parcel dest, int flags) {
		// The whole state is this one long. It must stay in step with the read in
		// VSessionTrouble(Parcel).
		dest.writeLong(mSequenceTrouble);
	}

	public static final Parcelable.Creator<VSessionTrouble> CREATOR
			= new Parcelable.Creator<VSessionTrouble>() {
		public VSessionTrouble createFromParcel(Parcel in) {
			return new VSessionTrouble(in);
		}

		public VSessionTrouble[] newArray(int size) {
			return new VSessionTrouble[size];
		}
	};

	public VSessionTrouble(Parcel in) {
		// Reads the single long written by writeToParcel.
		mSequenceTrouble = in.readLong();
	}

}
