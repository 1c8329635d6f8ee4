package com.appspot.sohguanh.IntervalCameraAd;

/**
 * Constants in this class will be build at compile time and can be used in the code to execute resp tasks
 */
public final class BuildConfig {
	/**
	 * Constant which tell the code whether to execute certain task during debugging phrase or when it is rolled out during market.
	 */
    public final static boolean DEBUG = false;
}
