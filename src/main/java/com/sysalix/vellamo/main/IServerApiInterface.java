/*
 * Exposes the hosting activity and the server API object to callers.
 */
package com.sysalix.vellamo.main;

import android.app.Activity;

import com.sysalix.vellamo.main.comm.IServerApiV3;

public interface IServerApiInterface {
	
	public Activity getActivity();
	public IServerApiV3 getServerApiInterface();
	
}
