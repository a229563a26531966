package com.jaldetec.oopass.account;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
 * Avatar information stored and managed by OoPass framework. The purpose of this class 
 * is to help developer to use/display the avatar in his/her application. 
 *
 */
public class OoPassAccountAvatar {
	
	private static final String TAG = "OoPassAccountAvatar";
	private String mAvatarId; // The ID of the avatar.
	private String mUrl;

	/**
	 * Create a new avatar instance.
	 * @param avatar_id The ID of the avatar.
	 * @param url URL of the avatar resource.
	 */
	public OoPassAccountAvatar(String avatar_id, String url) {
		mAvatarId = avatar_id;
		mUrl = url;
	}
	
	/**
	 * Get the ID of the avatar.
	 */
	public String getId() {
		return mAvatarId;
	}
	
	/**
	 * Get the URL of avatar resource.
	 */
	public String getUrl() {
		return mUrl;
	}

	/**
	 * Download the bitmap of the avatar over HTTP. For better user
	 * experience, you may want to call this method in a separate thread 
	 * other than UI thread. Application may use {@link AsyncTask} to 
	 * accomplish this task.
	 * @return The bitmap instance of the avatar, or null if the avatar
	 * has no URL.
	 * @throws OoPassException if the download or decoding fails.
	 */
	public Bitmap getBitmap() throws OoPassException {
		// Stays null only when there is no URL; every other path returns a decoded bitmap or
		// throws.
		Bitmap avatar = null;
		
		// A null URL sends no request, and the method returns null rather than throwing.
		if (mUrl != null) {
			// A new client is made for every call, and every exit path below shuts down its
			// connection manager.
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(mUrl);
			HttpResponse httpResponse;
			try {
				httpResponse = httpClient.execute(httpGet);
			} catch (ClientProtocolException e) {
				// Shut down here because the finally below covers only the branch that reads the
				// body.
				httpClient.getConnectionManager().shutdown();
				throw new OoPassException(OoPassErrors.NETWORK_ERROR_CODE, OoPassErrors.NETWORK_ERROR_MESSAGE, e);
			} catch (IOException e) {
				httpClient.getConnectionManager().shutdown();
				throw new OoPassException(OoPassErrors.NETWORK_ERROR_CODE, OoPassErrors.NETWORK_ERROR_MESSAGE, e);
			}
			
			// Only 200 is decoded; any other status is logged and reported as a server error.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // Success
				HttpEntity httpEntity = httpResponse.getEntity();
				try {
					InputStream is = httpEntity.getContent();
					avatar = BitmapFactory.decodeStream(is);
					// decodeStream returns null when the bytes are not a decodable image, so a 200
					// response with non-image content becomes a server error.
					if (avatar == null) {
						throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE);
					}
				} catch (IllegalStateException e) {
					throw new RuntimeException(e);
				} catch (IOException e) {
					throw new OoPassException(OoPassErrors.NETWORK_ERROR_CODE, OoPassErrors.NETWORK_ERROR_MESSAGE);
				} finally {
					// Also runs when the null-bitmap exception above is thrown.
					httpClient.getConnectionManager().shutdown();
				}
			} else {
				Log.d(TAG, "Fail to get " + mUrl + ". Http response status code: " 
						+ httpResponse.getStatusLine().getStatusCode());
				httpClient.getConnectionManager().shutdown();
				throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE);
			}
		}
		
		return avatar;
	}
}
