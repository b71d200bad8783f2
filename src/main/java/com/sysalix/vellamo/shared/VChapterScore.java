package com.sysalix.vellamo.shared;

import android.content.res.Resources;

import org.json.JSONException;
import org.json.JSONObject;

public class VChapterScore {
	// internal members
	private final long mTroubleBitMask;
	private final VChapter mChapter;
	private final double mScore;
	
	public VChapterScore(VChapter chapter, double result, long troubleMask) {
		mChapter = chapter;
		mScore = result;
		mTroubleBitMask = troubleMask;
	}
	
	public VChapter getChapter() {
		return mChapter;
	}
	
	public double getScore() {
		return mScore;
	}
	
	public int getRoundedScore() {
		return (int)Math.round(mScore);
	}
	
	public long getTroubleMask() {
		return mTroubleBitMask;
	}
	
	public JSONObject toSubmissionJSON() {
        JSONObject submitCh = new JSONObject();
        try {
        	// Only bits 4 to 11 make a score invalid; bits 0 to 3 and above 11 are ignored here.
        	// For example a mask of 0x008 is valid, 0x010 is not.
        	boolean valid = ((mTroubleBitMask & 0xFF0) == 0);
	        submitCh.put("chapter", mChapter.toChapterId());
	        submitCh.put("client_score", mScore);
	        submitCh.put("valid", valid);  // if there was a trouble bit set, then this submission is 'invalid'

	        if (!valid) {  // if the score was not valid, just put a faults field
	        	// in there to figure out what went wrong
	        	submitCh.put("failed", mTroubleBitMask);
	        }
	    } catch (JSONException e) {
	        e.printStackTrace();
	        // A null return must be handled by callers; ServerUplink puts it into the chapters
	        // array as-is.
	        submitCh = null;
	    }

	    return submitCh;
	}
	
	public String[] toEmailTableRow(Resources r) {
		String chapterName = mChapter.toLocalizedName(r);
		
		// The unrounded score is shown, unlike getRoundedScore.
		String res = String.valueOf(mScore);
		
		String[] tableRow = { chapterName, res };
		
		return tableRow;
	}
}
