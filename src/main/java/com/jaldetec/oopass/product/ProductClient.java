/*
 * Wraps the product endpoints of the OoPass web service for the running app. Each public method
 * builds an OoPassService for one endpoint under WEB_SERVICE_URL_PREFIX and copies the inherited
 * debug flag onto it. It then adds the app's package name plus call-specific parameters and makes
 * a single call, reading fields from the returned JSONObject where a result is needed. Context,
 * session and debug flag come from the OoPassClient constructors. The per-user methods require a
 * non-null session and pass it to call, while the device and version queries work without one, and
 * JSON parsing failures are rethrown as OoPassException.
 */
package com.jaldetec.oopass.product;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import com.jaldetec.oopass.core.OoPassClient;
import com.jaldetec.oopass.core.OoPassErrors;
import com.jaldetec.oopass.core.OoPassException;
import com.jaldetec.oopass.core.OoPassService;
import com.jaldetec.oopass.core.OoPassSession;
import com.jaldetec.oopass.core.utilities.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductClient extends OoPassClient
{
	/**
	 * Passed to every superclass constructor below; the four constructors differ only in whether a
	 * session and an explicit debug flag are supplied.
	 */
	private static final String SERVICE_NAME = "ProductWebService/Product";
	
	public ProductClient(Context context) {
		super(context, SERVICE_NAME);
	}
	
	public ProductClient(Context context, boolean debug) {
		super(context, debug, SERVICE_NAME);
	}
	
	public ProductClient(Context context, OoPassSession session) {
		super(context, session, SERVICE_NAME);
	}
	
	public ProductClient(Context context, OoPassSession session, boolean debug) {
		super(context, session, debug, SERVICE_NAME);
	}	
	
	/**
	 * Call OoPass web service to commit the device information.
	 * 
	 * @throws OoPassException
	 */
	public void commitDeviceInfo() throws OoPassException
	{
		// An empty email is sent when no session is set, so device info can be committed before
		// any user signs in.
		String email = "";
		if (mSession != null)
			email = mSession.getEmail();
		
		String identifier = Utils.getDeviceIdentifier(mContext);
		String deviceInfo = buildDeviceInfo(mContext);
		OoPassService service = new OoPassService(Utils.getEndPoint(WEB_SERVICE_URL_PREFIX, "CommitDeviceInfo"));
		service.setDebug(mDebug);
		service.addParameter("email", email);
		service.addParameter("identifier", identifier);
		service.addParameter("packageName", mContext.getPackageName());			
		service.addParameter("deviceInfo", deviceInfo);		
		// The returned JSON is discarded; this method yields nothing from the response.
		service.call();
	}
	
	/**
	 * Joins the Base64-encoded device properties with ':'.
	 */
	private String buildDeviceInfo(Context context)
	{
		// TelephonyManager supplies phone type, network type and network country; the first two
		// are sent as their integer constants turned into text.
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String manufacturer = Build.MANUFACTURER;
		String version = Build.VERSION.RELEASE;
		String model = Build.MODEL;
		String brand = Build.BRAND;
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();		
		int width = display.getWidth();
		int height = display.getHeight();
		// Screen size is sent as width*height in pixels of the default display, e.g. "480*800".
		String LCD = String.valueOf(width) + "*" + String.valueOf(height);
		String phoneType = String.valueOf(tm.getPhoneType());
		String networkType = String.valueOf(tm.getNetworkType());
		String networkCountryIso = tm.getNetworkCountryIso();
		// The result carries eight fields in this fixed order: manufacturer, release, model,
		// brand, screen, phone type, network type, country. Null values become empty strings so
		// every position is present.
		List<String> parameters = new ArrayList<String>(10);		
		parameters.add(manufacturer != null ? manufacturer : "");
		parameters.add(version != null ? version : "");
		parameters.add(model != null ? model : "");
		parameters.add(brand != null ? brand : "");
		parameters.add(LCD != null ? LCD : "");
		parameters.add(phoneType != null ? phoneType : "");
		parameters.add(networkType != null ? networkType : "");
		parameters.add(networkCountryIso != null ? networkCountryIso : "");
		
		StringBuffer extra = new StringBuffer();
		boolean first = true;
		for (String p : parameters)
		{
			String encoded = null;
			try {
				// Each field is Base64-encoded from its UTF-8 bytes with NO_WRAP so no line breaks
				// appear, and the Base64 alphabet has no ':' so the separator cannot clash with
				// field content; e.g. "abc" becomes "YWJj", and an empty second field gives
				// "YWJj::" followed by the third field.
				encoded = Base64.encodeToString(p.getBytes("UTF-8"), Base64.NO_WRAP);
			} catch (UnsupportedEncodingException e) {	
				// UTF-8 is a charset every Java platform must support, so this branch is not
				// expected to run.
				throw new RuntimeException(e);
			}
			// The first flag puts ':' only between fields, so eight fields yield seven separators.
			if (first)
				first = false;
			else
				extra.append(":");
			extra.append(encoded);
		}	
		return extra.toString();
	}
	
	/**
	 * Call OoPass web service to get the count of remain trial days.
	 * 
	 * @param buyDays The number of trial days
	 * @throws OoPassException 
	 */
	public int getRemainTrial(int buyDays) throws OoPassException
	{		
		String identifier = Utils.getDeviceIdentifier(mContext);
		OoPassService service = new OoPassService(Utils.getEndPoint(WEB_SERVICE_URL_PREFIX, "GetRemainTrial"));
		service.setDebug(mDebug);
		// The buyDays argument is sent under the name trialDays; the remaining count comes back in
		// "remained".
		service.addParameter("trialDays", buyDays);
		service.addParameter("identifier", identifier);
		service.addParameter("packageName", mContext.getPackageName());
		JSONObject jsonObject = service.call();
		try 
		{
			// getInt throws JSONException when "remained" is missing or not numeric, which is
			// rethrown as an OoPassException with code 300.
			return jsonObject.getInt("remained");
		} 
		catch (JSONException e) {
			throw new OoPassException(300, "server internal error", e);
		}
	}	
	
	/**
	 * Call OoPass web service to get the new APK.
	 * 
	 * @return a UpgradeApk instance, null will be returned if no new apk is available
	 * @throws OoPassException
	 */
	public UpgradeApk getNewVersion() throws OoPassException
	{
		UpgradeApk newApk = null;
		PackageInfo packageInfo;
		String packageName = mContext.getPackageName();
		PackageManager manager = mContext.getPackageManager();
		try {
			// Flag 0 asks PackageManager for basic package data only; versionCode is the installed
			// build number, sent to the server with the locale string.
			packageInfo = manager.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		int versionCode = packageInfo.versionCode;			
		OoPassService service = new OoPassService(Utils.getEndPoint(WEB_SERVICE_URL_PREFIX, "RetrieveNewVersion"));
		service.setDebug(mDebug);
		service.addParameter("lang", Utils.getLocaleISOString());
		service.addParameter("packageName", packageName);			
		service.addParameter("versionCode", versionCode);		
		JSONObject jsonObject = service.call();
		try 
		{
			// A missing or null upToDate is treated as up to date, so the method then returns null
			// rather than an UpgradeApk.
			boolean uptodate = jsonObject.isNull("upToDate") ? true : jsonObject.getBoolean("upToDate");	
			if (!uptodate)
			{
				String versionName = jsonObject.isNull("versionName") ? null : jsonObject.getString("versionName");
				// The url field is appended to WEB_SERVICE_URL_PREFIX to form the download
				// address; e.g. {"upToDate":false,"url":"/apk/a.apk"} yields UpgradeApk(null,
				// prefix + "/apk/a.apk", null), since each absent field stays null.
				String url = jsonObject.isNull("url") ? null : (WEB_SERVICE_URL_PREFIX + jsonObject.getString("url"));
				String desc = jsonObject.isNull("desc") ? null : jsonObject.getString("desc");			
				newApk = new UpgradeApk(versionName, url, desc);				
			}
		} 
		catch (JSONException e) {
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}		
		return newApk;
	}
	
	/**
	 * Call OoPass web service to commit usage duration.
	 * 
	 * @param secs The duration in seconds.
	 * @throws OoPassException 
	 * @throws IllegalStateException when session is NULL.
	 */
	public void commitDuration(int secs) throws OoPassException, IllegalStateException
	{	
		// The session is checked before any request is built and is then handed to call(mSession)
		// below.
		if (mSession == null)
			throw new IllegalStateException("Session is NULL");

		OoPassService service = new OoPassService(Utils.getEndPoint(WEB_SERVICE_URL_PREFIX, "CommitDuration"));
		service.setDebug(mDebug);		
		// secs is sent as given with no range check, so zero or negative values reach the server
		// unchanged.
		service.addParameter("secs", secs);
		service.addParameter("packageName", mContext.getPackageName());			
		service.call(mSession);
	}
	
	/**
	 * Call OoPass web service to get the away hours of current user.
	 * 
	 * @throws OoPassException 
	 * @return The amount of away hours, or zero if the server sends none.
	 * @throws IllegalStateException when session is NULL.
	 */	
	public int getAwayHours() throws OoPassException, IllegalStateException
	{
		if (mSession == null)
			throw new IllegalStateException("Session is NULL");

		OoPassService service = new OoPassService(Utils.getEndPoint(WEB_SERVICE_URL_PREFIX, "GetAwayHours"));
		service.setDebug(mDebug);		
		service.addParameter("packageName", mContext.getPackageName());			
		JSONObject jsonObject = service.call(mSession);
		try 
		{
			// A present but non-numeric "hours" still throws JSONException and becomes an
			// OoPassException.
			return jsonObject.isNull("hours") ? 0 : jsonObject.getInt("hours");
		} 
		catch (JSONException e) {
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
	}
	
	/**
	 * Call OoPass web service to post feedback.
	 * 
	 * @param feedback User's feedback
	 * @throws OoPassException
	 * @throws IllegalStateException when session is NULL.
	 */	
	public void feedback(String feedback) throws OoPassException, IllegalStateException
	{
		// Same session rule as commitDuration; the feedback text is sent as given, with no length
		// or emptiness check.
		if (mSession == null)
			throw new IllegalStateException("Session is NULL");

		OoPassService service = new OoPassService(Utils.getEndPoint(WEB_SERVICE_URL_PREFIX, "Feedback"));
		service.setDebug(mDebug);		
		service.addParameter("feedback", feedback);
		service.addParameter("packageName", mContext.getPackageName());			
		service.call(mSession);
	}
}
