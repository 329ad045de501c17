package com.ixsania.plugins.ensoservice;

/**
 * EnsoRestCallback
 * 
 * used for execute method of EnsoRest
 */

public interface EnsoRestCallback {

	/**
	 * onFinish
	 * 
	 * whenever execution method execute finishes, this returns
	 * 
	 */
	void onFinish(EnsoRest rest);

}
