package com.taldetix.utils;

/**
 * Key names for the SharedPreferences file named PREFS_NAME.
 */
public class DatiSessione {

	// Sharedpref file name
	public static final String PREFS_NAME = "COLORGAME_PREFS";

	// All Shared Preferences Keys
	public static String KEY_ID = "ID";
	public static String KEY_USERNAME = "USERNAME";
	public static String KEY_PASSWORD = "PASSWORD";
	public static String KEY_FACEBOOKID = "FACEBOOKID";
	
}
