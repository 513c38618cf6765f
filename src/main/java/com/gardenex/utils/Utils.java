package com.gardenex.utils;

/**
 * DEBUG is read by Log on every call, so changes apply immediately.
 */
public class Utils {
	
	/**
	 * Enable/Disable debugging messages using logger.
	 */
	public static boolean DEBUG = false;

}
