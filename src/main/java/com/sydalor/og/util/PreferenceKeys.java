/*
 * Constant key names for stored preferences. Changing a value leaves entries saved under the old
 * string unreachable through that constant.
 */
package com.sydalor.og.util;

public class PreferenceKeys {
	public static final String GPORT_KEY = "GPORT";
	public static final String PPORT_KEY = "PPORT";
	public static final String USER_NIF_KEY = "userNif";

	
	//プロキシ設定
	public static final String PROXY_HOST_KEY = "proxyHost";
	public static final String PROXY_PORT_KEY = "proxyPort";
	public static final String PROXY_USER_KEY = "proxyUser";
	public static final String PROXY_PASS_KEY = "proxyPass";
}
