/*
 * Lets an activity register and unregister listeners that receive doPause and doResume calls.
 */
package com.sysalix.vellamo.main;

public interface IActivityPauseResume {
	
	public interface PauseResumeListener {
    	public void doPause();
    	public void doResume();
    }

	public void addPauseResumeListener(PauseResumeListener l);
	public boolean removePauseResumeListener(PauseResumeListener l);

}
