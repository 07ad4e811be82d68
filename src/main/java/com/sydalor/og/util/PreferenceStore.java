/*
 * A static wrapper over java.util.prefs user and system nodes tied to this class's package,
 * storing string values. When Config.simulationMode is true, the nodes are never created, puts and
 * removes do nothing, and gets return the given default.
 */
package com.sydalor.og.util;

import com.sydalor.og.Config;

import java.util.prefs.Preferences;

public final class PreferenceStore {

	private static PreferenceStore instance;
	private static Preferences userPrefs;
	private static Preferences systemPrefs;

	static{
		// The nodes exist only if the flag was false when the class loaded. Each method checks the
		// flag again, so it must not change from true to false afterwards.
		if( !Config.simulationMode ) {
			instance = new PreferenceStore();
			userPrefs = Preferences.userNodeForPackage( instance.getClass() );
			systemPrefs = Preferences.systemNodeForPackage( instance.getClass() );
		}
	}
	
	private PreferenceStore(){
	}
	
	public static void putUserPref( String key, String value ){
		if( !Config.simulationMode ){
			userPrefs.put( key, value );
		}
	}

	public static void putSystemPref( String key, String value ){
		if( !Config.simulationMode ) {
			systemPrefs.put( key, value );
		}
	}

	
	public static String getUserPref( String key, String defaultPref ){
		if( !Config.simulationMode ){
			return userPrefs.get( key, defaultPref );
		} else {
			return defaultPref;
		}
	}

	public static String getSystemPref( String key, String defaultPref ){
		if( !Config.simulationMode ){
			return systemPrefs.get( key, defaultPref );
		} else {
			return defaultPref;
		}
	}

	public static void removeUserPref( String key ){
		if( !Config.simulationMode ){
			userPrefs.remove( key );
		}
	}

	public static void removeSystemPref( String key ){
		if( !Config.simulationMode ){
			systemPrefs.remove( key );
		}
	}
}
