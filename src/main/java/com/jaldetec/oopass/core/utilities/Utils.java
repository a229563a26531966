/*
 * Static helpers that join a service URL with a method name, read the Wi-Fi MAC address, encode it
 * as a device identifier, and build a language-country locale tag.
 */
package com.jaldetec.oopass.core.utilities;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class Utils {

	/**
	 * Adds a slash only when the prefix lacks one, so prefixes "api" and "api/" both give
	 * "api/login".
	 */
	public static String getEndPoint(String webServiceUrlPrefix, String method) {
		return webServiceUrlPrefix.endsWith("/") ? webServiceUrlPrefix + method : webServiceUrlPrefix + "/" + method;
	}
	
	public static String getLocalMacAddress(Context context) {
	    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	    return wifiInfo.getMacAddress();
	}
	
	/**
	 * Returns an empty string when no MAC address is available; otherwise returns the UTF-8 bytes
	 * of the MAC in Base64 with no line breaks.
	 */
	public static String getDeviceIdentifier(Context context) {
		
		try {
			String macAddress = getLocalMacAddress(context);
			if (macAddress == null)
				return "";
			else
				return Base64.encodeToString(macAddress.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Gives "en-US" form, or just "en" when the default locale has no country.
	 */
	public static String getLocaleISOString() {
		String locale = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		
		if (!TextUtils.isEmpty(country)) {
			locale += "-" + country;
		}
		
		return locale;
	}
}
