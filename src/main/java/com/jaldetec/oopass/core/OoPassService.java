/*
 * Sends one signed POST to an OoPass web-service endpoint and returns the server's JSON reply.
 * Callers add parameters and optional file streams, then invoke call. doSign stamps a nounce, a
 * timestamp and a hash, and request posts everything as one JSON field named j. request then turns
 * HTTP, network, parse and server-reported errors into OoPassException. Parameters and files live
 * in per-instance maps, so every addition must happen before call.
 */
package com.jaldetec.oopass.core;

import android.util.Log;

import com.jaldetec.oopass.core.utilities.ByteUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OoPassService {
	
	private static final String TAG = "OoPassService";
	private static final String API_SECRET = OoPassContants.API_SECRET;
	/**
	 * Shared by all instances; it supplies the random nounce that doSign adds to each request.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	
	private String mEndpoint;
	/**
	 * Every entry here is both signed and sent as a JSON value, so values should be types
	 * JSONObject.put accepts.
	 */
	private Map<String, Object> mParameters;
	/**
	 * Keyed by part name; if this map is non-empty, request sends a multipart body instead of a
	 * form.
	 */
	private Map<String, InputStream> mFiles;
	private boolean mDebug;
	
	public OoPassService(String endpoint) {
		mEndpoint = endpoint;
		mParameters = new HashMap<String, Object>();
		mFiles = new HashMap<String, InputStream>();
		mDebug = false;
	}
	
	public void addParameter(String name, Object value) {
		mParameters.put(name, value);
	}
	
	public void addFile(String key, InputStream inputStream) {
		mFiles.put(key, inputStream);
	}
	
	public void setDebug(boolean debug) {
		mDebug = debug;
	}
	
	/**
	 * The sid is added before signing so the signature covers it, and the session's skey is mixed
	 * into the hash.
	 */
	public JSONObject call(OoPassSession session) throws OoPassException {
		if (session == null) {
			throw new IllegalStateException("The session is null.");
		}
		addParameter("sid", session.getSid());
		
		doSign(mParameters, session.getSkey(), API_SECRET);
		return request();
	}
	
	/**
	 * Without a session the hash is built from the API secret and the parameters only.
	 */
	public JSONObject call() throws OoPassException {
		doSign(mParameters, null, API_SECRET);
		return request();
	}
	
	private JSONObject request() throws OoPassException {
		if (mDebug) {
			Log.d(TAG, "Endpoint: " + mEndpoint);
		}
		
		String jsonString = formJSONString(mParameters);
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(mEndpoint);
			if (mDebug) {
				Log.d(TAG, "Requestdump: j=" + jsonString);
			}
		
		if (!mFiles.isEmpty()) { // There is file posting...
			// The JSON goes in part j. Each stream becomes a part named by its key, and that key
			// is also its file name. Part order follows HashMap iteration and is unspecified.
			MultipartEntity multipartEntity = new MultipartEntity();
			try {
				multipartEntity.addPart("j", new StringBody(jsonString, Charset.forName("UTF-8")));
				for (Map.Entry<String, InputStream> entry : mFiles.entrySet()) {
					if (mDebug) {
						Log.d(TAG, "File: " + entry.getKey());
					}
					multipartEntity.addPart(entry.getKey(), new InputStreamBody(entry.getValue(), entry.getKey()));
				}
				httpPost.setEntity(multipartEntity);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		} else {
			// Without files, the body is a URL-encoded form with the single field j.
			List<NameValuePair> nameValueList = new ArrayList<NameValuePair>(1);
			nameValueList.add(new BasicNameValuePair("j", jsonString));
			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValueList, "UTF-8");
				httpPost.setEntity(entity);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
		
		HttpResponse httpResponse;
		String responseData;
		try {
			httpResponse = httpClient.execute(httpPost);
			// The body is read into a string here, before the finally block shuts the connection
			// manager down.
			responseData = EntityUtils.toString(
					httpResponse.getEntity(), "UTF-8");
			if (mDebug) {
				Log.d(TAG, "Responsedump: " + responseData);
			}
			
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// Status 500 is not rejected, so its body is still parsed below and a server-sent
			// errorCode reaches the caller. 404 and any other non-200 status become fixed errors.
			if (statusCode == HttpStatus.SC_NOT_FOUND) { // 404 error
				throw new OoPassException(OoPassErrors.HTTP_NOT_FOUND_CODE, OoPassErrors.HTTP_NOT_FOUND_MESSAGE);
			} else if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_INTERNAL_SERVER_ERROR) {
				throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE);
			}
		} catch (ClientProtocolException e) {
			throw new OoPassException(OoPassErrors.NETWORK_ERROR_CODE, OoPassErrors.NETWORK_ERROR_MESSAGE, e);
		} catch (IOException e) {
			throw new OoPassException(OoPassErrors.NETWORK_ERROR_CODE, OoPassErrors.NETWORK_ERROR_MESSAGE, e);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
		JSONObject jsonResult;
		try {
			// A body that is not a JSON object, such as an HTML error page, becomes a server
			// internal error.
			jsonResult = new JSONObject(responseData);
		} catch (JSONException e) {
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
		
		// A reply carrying errorCode is a failure even under status 200, and the server's own code
		// and message are thrown. If errorCode is not an int or errorMessage is absent, a generic
		// server error is thrown instead.
		if (jsonResult.has("errorCode")) { // The layer-7 error.
			int errorCode;
			String errorMessage;
			try {
				errorCode = jsonResult.getInt("errorCode");
				errorMessage = jsonResult.getString("errorMessage");
			} catch (JSONException e) {
				throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
			}
			
			throw new OoPassException(errorCode, errorMessage);
		} else {
			return jsonResult;
		}
	}
	
	/**
	 * Changes the map in place. Nounce and timestamp go in first so the signature covers them, and
	 * signature goes in last so it is not part of its own input.
	 */
	private void doSign(Map<String, Object> parameters, String skey, String apiSecret) {
		String timestamp = String.valueOf(Calendar.getInstance().getTimeInMillis());
		String nounce = String.valueOf(Math.abs(RANDOM.nextLong()));
		parameters.put("nounce", nounce);
		parameters.put("timestamp", timestamp);
		String signature = getSignature(parameters, skey, apiSecret);
		parameters.put("signature", signature);
	}
	
	private String getSignature(Map<String, Object> parameters, String skey, String apiSecret) {
		StringBuffer buffer = new StringBuffer();
		if (skey != null) {
			buffer.append(skey);
		}
		buffer.append(apiSecret);
		
		// Example: skey k, secret s and parameters {b=2, a=x} give the string ksaxb2, since keys
		// are sorted as a then b and each is followed by its value. That string is MD5-hashed over
		// its UTF-8 bytes and hex-encoded.
		List<Map.Entry<String, Object>> arrayList = new ArrayList<Map.Entry<String, Object>>(parameters.entrySet());
		// Sorting by key makes the signature independent of HashMap order. String.compareTo orders
		// by UTF-16 code units, so uppercase keys sort before lowercase ones.
		Collections.sort(arrayList, new Comparator<Map.Entry<String, Object>>() {
			public int compare(Map.Entry<String, Object> object1,
					Map.Entry<String, Object> object2) {
				return object1.getKey().compareTo(object2.getKey());
			}
		});
		
		for (Map.Entry<String, Object> entry : arrayList) {
			// String.valueOf writes a null value as the text null.
			buffer.append(entry.getKey() + String.valueOf(entry.getValue()));
		}
		
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			return ByteUtilities.toHexString(md.digest(buffer.toString().getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException u) {
			throw new RuntimeException(u);
		}
		
	}
	
	private String formJSONString(Map<String, Object> parameters) {
		JSONObject jsonObject = new JSONObject();
		for (Map.Entry<String, Object> entry : parameters.entrySet()) {
			try {
				// Null values become JSON null. Key order in the output follows the HashMap, which
				// the server's signature check does not depend on because signing sorts keys.
				jsonObject.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
			} catch (JSONException e) {
				throw new RuntimeException("A value is a String, Boolean, Integer, Long, Double.", e);
			}
		}
		return jsonObject.toString();
	}
}
