/*
 * Holds the version name, download URL and description that ProductClient.getNewVersion reads from
 * the server, and downloads the APK on request. getUpgradeApk issues one HTTP GET to the stored
 * URL with a new Apache DefaultHttpClient and hands back the response body stream. Network faults,
 * non-200 statuses and empty bodies are turned into OoPassException.
 */
package com.jaldetec.oopass.product;

import android.util.Log;

import com.jaldetec.oopass.core.OoPassErrors;
import com.jaldetec.oopass.core.OoPassException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Information about an available upgrade APK.
 *
 */
public class UpgradeApk
{
    private static final String TAG = "UpgradeApk";

    /**
     * Any of these three fields may be null when the server omits the matching JSON field.
     */
    private String mVersionName;
	private String mUrl;
	private String mDescription;
	
	public UpgradeApk(String versionName, String url, String desc)
	{
		mVersionName = versionName;
        mUrl = url;
        mDescription = desc;
	}
	
	public String getUrl()
	{
		return mUrl;
	}
	
	public String getDescription()
	{
		return mDescription;
	}

    public String getVersionName()
    {
        return mVersionName;
    }
	
	/**
	 * Download APK file.
	 * 
	 * @return the inputstream of APK file.
	 * @throws OoPassException 
	 */
	public InputStream getUpgradeApk() throws OoPassException
	{
		// A null URL, possible when the server sent none, fails here with NullPointerException
		// before any connection is made.
		if (mUrl == null)
			throw new NullPointerException("Fail to locate URL");
		HttpClient client = new DefaultHttpClient();
    	HttpGet request = new HttpGet(mUrl);
    	HttpResponse response;
    	try {    		
    		// ClientProtocolException extends IOException, so both catches below map to the same
    		// network error code.
    		response = client.execute(request);
    	} catch (ClientProtocolException e) {    		
    		//A redirect loop or a malformed answer: a network error as well
    		throw new OoPassException(OoPassErrors.NETWORK_ERROR_CODE, OoPassErrors.NETWORK_ERROR_MESSAGE, e);    		
    	} catch (IOException e) {
    		//Network error
    		throw new OoPassException(OoPassErrors.NETWORK_ERROR_CODE, OoPassErrors.NETWORK_ERROR_MESSAGE, e);
    	}
    	if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
    	{
    		Log.d(TAG, "Fail to get " + mUrl + ". Http response status code: " + response.getStatusLine().getStatusCode());
    		// On a non-200 status the connection manager is shut down to release the connection
    		// before throwing; e.g. a 404 is reported as a server internal error.
    		client.getConnectionManager().shutdown();
    		throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE);
    	}
    	HttpEntity entity = response.getEntity();
    	InputStream is;
		try {
			is = entity.getContent();
		} catch (IllegalStateException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {			
			throw new OoPassException(OoPassErrors.NETWORK_ERROR_CODE, OoPassErrors.NETWORK_ERROR_MESSAGE);
		}
		if (is == null)
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE);
		// On success the client is left open and the caller owns the stream, so the caller must
		// close it after reading.
		return is;
	}
}
