/*
 * Client for an account web service. It checks email and password formats locally and sends
 * passwords as MD5 hex strings. It calls named endpoints and turns their JSON replies into
 * sessions, user profiles, avatars, friend groups, user-id lists and counts. The one piece of
 * shared state is the session: login stores it and logout clears it, and every method that passes
 * it to the service throws IllegalStateException while it is null. Each call builds a fresh
 * OoPassService, adds parameters, calls it and maps any missing or mistyped reply field to a
 * server-internal-error OoPassException. File uploads take two steps: the service first returns an
 * upload URL, and FileUploader then streams the bytes to it.
 */
package com.jaldetec.oopass.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.jaldetec.oopass.account.model.FriendGroup;
import com.jaldetec.oopass.account.model.Gender;
import com.jaldetec.oopass.account.model.UserInfo;
import com.jaldetec.oopass.account.model.UserRelationship;
import com.jaldetec.oopass.core.OoPassClient;
import com.jaldetec.oopass.core.OoPassErrors;
import com.jaldetec.oopass.core.OoPassException;
import com.jaldetec.oopass.core.OoPassService;
import com.jaldetec.oopass.core.OoPassSession;
import com.jaldetec.oopass.core.utilities.ByteUtilities;
import com.jaldetec.oopass.core.utilities.FileUploader;
import com.jaldetec.oopass.core.utilities.OnUploadProgressListener;
import com.jaldetec.oopass.core.utilities.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public operation has the same shape: check preconditions, build a new OoPassService for one
 * endpoint name under WEB_SERVICE_URL_PREFIX, copy the debug flag, add parameters, then call it
 * with the session when the endpoint acts for the logged-in user and without it otherwise. No
 * service object is shared between calls.
 */
public class OoPassAccountClient extends OoPassClient
{	
	/**
	 * Log tag, used only when the upload reply lacks its URL.
	 */
	private final static String TAG = "OoPassAccountClient";
	/**
	 * Every constructor passes this same service name to the superclass, so all four variants
	 * address the same account service.
	 */
	private final static String SERVICE_NAME = "OoPassWebService/Account";
	/**
	 * Length in pixels of the longer side of an uploaded avatar; scaleBitmap fits images into a
	 * HEAD_SIDE by HEAD_SIDE box.
	 */
	private final static int HEAD_SIDE = 128;
	
	/**
	 * Constructs a new client object
	 * @param context
	 */
	public OoPassAccountClient(Context context)
	{
		// No session is attached here, so session-bound methods throw IllegalStateException until
		// login succeeds.
		super(context, SERVICE_NAME);
	}
	
	/**
	 * Client constructor for debugging purpose
	 * @param context
	 * @param debug
	 */
	public OoPassAccountClient(Context context, boolean debug)
	{
		super(context, debug, SERVICE_NAME);
	}
	
	/**
	 * Client constructor, with an OoPass session attached.
	 * @param context
	 * @param session The OoPass session
	 */
	public OoPassAccountClient(Context context, OoPassSession session)
	{
		// With a session attached, session-bound calls work at once, without login being called
		// first.
		super(context, session, SERVICE_NAME);
	}

	/**
	 * Client constructor, with service debugging flag and session attached
	 * @param context
	 * @param session
	 * @param debug
	 */
	public OoPassAccountClient(Context context, OoPassSession session, boolean debug)
	{
		super(context, session, debug, SERVICE_NAME);
	}
	
	/**
	 * Login to OoPass
	 * @param email
	 * @param password
	 * @return The OoPass session object.
	 * @throws OoPassException
	 */
	public OoPassSession login(String email, String password)
			throws OoPassException
	{
		// The trimmed address is what gets validated, sent and stored in the new session; a null
		// email throws NullPointerException here instead of an OoPassException.
		email = email.trim();
		
		// Pre-condition check
		if (!checkEmailFormat(email))
			throw new OoPassException(OoPassAccountErrors.EMAIL_INVALID_CODE, OoPassAccountErrors.EMAIL_INVALID_MESSAGE);
		
		// Both checks run before any network traffic, so malformed input fails with an account
		// error code and no request is made.
		if (!checkPasswordFormat(password))
			throw new OoPassException(OoPassAccountErrors.PASSWORD_INVALID_CODE, OoPassAccountErrors.PASSWORD_INVALID_MESSAGE);
		
		// Generate MD5 password
		String password_md5 = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The typed password itself is not sent; its UTF-8 bytes are MD5-hashed and sent as a
			// hex string, and register and changePassword hash the same way, so all three produce
			// matching values for the same password.
			password_md5 = ByteUtilities.toHexString(md.digest(password.getBytes("UTF-8")));
		}
		catch (UnsupportedEncodingException e)
		{
			// UTF-8 and MD5 are required on every Java platform, so these checked exceptions are
			// rethrown unchecked instead of being reported as service errors.
			throw new RuntimeException(e);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}
		
		// Generate device info
		String packageName = mContext.getPackageName();
		// The package name and device identifier travel with the credentials; commitDeviceInfo and
		// getRemainTrial send the same pair.
		String identifier = Utils.getDeviceIdentifier(mContext);
		
		// Call service
		OoPassService service = new OoPassService(Utils.getEndPoint(this.WEB_SERVICE_URL_PREFIX, "Login"));
		service.setDebug(this.mDebug);
		service.addParameter("email", email);
		service.addParameter("password", password_md5);
		service.addParameter("packageName", packageName);
		service.addParameter("identifier", identifier);
		// Called without a session, since none exists until the reply is parsed.
		JSONObject jsonObject = service.call();
		try
		{
			// Get userId, sid and skey from result json object
			String userId = jsonObject.getString("userId");
			String sid = jsonObject.getString("sid");
			String skey = jsonObject.getString("skey");
			// Only reached when all three fields were read; if any getString throws, any earlier
			// session is left untouched. Otherwise the new session replaces the old one for every
			// later session-bound call.
			mSession = new OoPassSession(userId, email, sid, skey);
		}
		catch (JSONException e)
		{
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
		
		return mSession;
	}
	
	/**
	 * Logout to OoPass
	 * After calling this method, the OoPass session should become invalid.
	 * @throws OoPassException
	 * @throws IllegalStateException
	 */
	public void logout()
			throws OoPassException, IllegalStateException
	{
		// Same guard as the other session-bound methods: it throws before any request when no
		// login has happened or after logout.
		if (null == mSession)
			throw new IllegalStateException("Session is NULL");
		
		// Call service
		OoPassService service = new OoPassService(Utils.getEndPoint(this.WEB_SERVICE_URL_PREFIX, "Logout"));
		service.setDebug(this.mDebug);
		// The session is dropped only after the call returns; if call throws, mSession stays set
		// and logout can be retried.
		service.call(mSession);
		
		// Destroy OoPass session
		mSession = null;
	}
	
	/**
	 * User register
	 * @param email
	 * @param password
	 * @throws OoPassException
	 */
	public void register(String email, String password)
			throws OoPassException
	{
		// Register uses the same trim, validation and hashing as login, so a password accepted
		// here produces the hash that login later sends.
		email = email.trim();
		
		// Pre-condition check
		if (!checkEmailFormat(email))
			throw new OoPassException(OoPassAccountErrors.EMAIL_INVALID_CODE, OoPassAccountErrors.EMAIL_INVALID_MESSAGE);
		if (!checkPasswordFormat(password))
			throw new OoPassException(OoPassAccountErrors.PASSWORD_INVALID_CODE, OoPassAccountErrors.PASSWORD_INVALID_MESSAGE);
		
		// Generate MD5 password
		String password_md5 = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			password_md5 = ByteUtilities.toHexString(md.digest(password.getBytes("UTF-8")));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}
		
		// Call service
		OoPassService service = new OoPassService(Utils.getEndPoint(this.WEB_SERVICE_URL_PREFIX, "Register"));
		service.setDebug(this.mDebug);
		service.addParameter("email", email);
		service.addParameter("password", password_md5);
		// No session is created; callers must still call login to use session-bound methods.
		service.call();
	}
	
	/**
	 * Password change 
	 * @param email 
	 * @param oldPassword
	 * @param newPassword
	 * @throws OoPassException
	 * @throws IllegalStateException
	 */
	public void changePassword(String email, String oldPassword, String newPassword)
			throws OoPassException, IllegalStateException
	{
		// Pre-condition check
		if (null == mSession)
			throw new IllegalStateException("Session is NULL");
		
		email = email.trim();
		
		// The email is validated but the request is authorised through the session as well; both
		// passwords must pass the format rule, so an old password outside the current rule cannot
		// be changed through this method.
		if (!checkEmailFormat(email.trim()))
			throw new OoPassException(OoPassAccountErrors.EMAIL_INVALID_CODE, OoPassAccountErrors.EMAIL_INVALID_MESSAGE);
		if (!checkPasswordFormat(newPassword) || !checkPasswordFormat(oldPassword))
			throw new OoPassException(OoPassAccountErrors.PASSWORD_INVALID_CODE, OoPassAccountErrors.PASSWORD_INVALID_MESSAGE);
		
		// Generate MD5 passwords
		String old_password_md5 = null, new_password_md5 = null;
		
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			// One MessageDigest serves both hashes; digest() resets it after each use, so the
			// second hash depends only on newPassword.
			old_password_md5 = ByteUtilities.toHexString(md.digest(oldPassword.getBytes("UTF-8")));
			new_password_md5 = ByteUtilities.toHexString(md.digest(newPassword.getBytes("UTF-8")));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}
		
		// Call service
		OoPassService service = new OoPassService(Utils.getEndPoint(this.WEB_SERVICE_URL_PREFIX, "ChangePassword"));
		service.setDebug(this.mDebug);
		service.addParameter("email", email);
		service.addParameter("oldPassword", old_password_md5);
		service.addParameter("newPassword", new_password_md5);
		service.call(mSession);
	}
	
	/**
	 * Password forget, to reset the password.
	 * @param email
	 * @throws OoPassException
	 */
	public void forgetPassword(String email)
			throws OoPassException
	{
		// Pre-condition check
		email = email.trim();
		
		// Needs no session, since a user who forgot the password cannot log in.
		if (!checkEmailFormat(email))
			throw new OoPassException(OoPassAccountErrors.EMAIL_INVALID_CODE, OoPassAccountErrors.EMAIL_INVALID_MESSAGE);
		
		// Call service
		OoPassService service = new OoPassService(Utils.getEndPoint(this.WEB_SERVICE_URL_PREFIX, "ForgetPassword"));
		service.setDebug(this.mDebug);
		service.addParameter("email", email);
		service.call();
	}
	
	/**
	 * Check if the stored session is still available
	 * @return True if the session is still available on OoPass server, otherwise false
	 * @throws OoPassException
	 * @throws IllegalStateException
	 */
	public boolean checkSessionAvailable()
			throws OoPassException, IllegalStateException
	{
		// Pre-condition check
		if (null == mSession)
			throw new IllegalStateException("Session is NULL");
		
		// Call service
		OoPassService service = new OoPassService(Utils.getEndPoint(this.WEB_SERVICE_URL_PREFIX, "CheckSessionAvailable"));
		service.setDebug(this.mDebug);
		JSONObject object = service.call(mSession);
		try
		{
			// Parse result json
			return object.getBoolean("b");
		}
		catch (JSONException e)
		{
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
	}
	
	/**
	 * Commit the device information to OoPass
	 * @throws OoPassException
	 */
	public void commitDeviceInfo()
			throws OoPassException
	{
		// Generate parameters
		String email = "";
		// Works with or without a login; when logged out the email parameter is the empty string.
		if (null != mSession)
			email = mSession.getEmail();
		String identifier = Utils.getDeviceIdentifier(mContext);
		// Packed into one colon-separated string of Base64 fields by buildDeviceInfo.
		String deviceInfo = buildDeviceInfo(mContext);
		
		// Call service
		OoPassService service = new OoPassService(Utils.getEndPoint(this.WEB_SERVICE_URL_PREFIX, "CommitDeviceInfo"));
		service.setDebug(this.mDebug);
		service.addParameter("email", email);
		service.addParameter("identifier", identifier);
		service.addParameter("packageName", mContext.getPackageName());
		service.addParameter("deviceInfo", deviceInfo);
		service.call();
	}
	
	/**
	 * Get the remained trial days of current application
	 * @param days The trial days of current application
	 * @return The remained trial days
	 * @throws OoPassException
	 */
	public int getRemainTrial(int days)
			throws OoPassException
	{
		// Get Identifier
		String identifier = Utils.getDeviceIdentifier(mContext);
		
		// Call service
		OoPassService service = new OoPassService(Utils.getEndPoint(this.WEB_SERVICE_URL_PREFIX, "GetRemainTrial"));
		service.setDebug(this.mDebug);
		// The caller supplies the trial length; the reply field "remained" is returned as-is, with
		// no check against days.
		service.addParameter("trialDays", days);
		service.addParameter("identifier", identifier);
		service.addParameter("packageName", mContext.getPackageName());
		JSONObject object = service.call();
		try
		{
			// Parse result json
			int result = object.getInt("remained");
			return result;
		}
		catch (JSONException e)
		{
			throw new OoPassException(300, "server internal error", e);
		}
	}
	
	public UserInfo getUserInfo(String userId)
			throws OoPassException
	{
		// Call service
		OoPassService service = new OoPassService(Utils.getEndPoint(this.WEB_SERVICE_URL_PREFIX, "GetInfoByUserId"));
		// Needs no session: any user's public profile can be looked up by id.
		service.setDebug(mDebug);
		service.addParameter("userId", userId);
		JSONObject jsonObject = service.call();
		try
		{
			// Parse result json
			String email = null;
			// isNull is true both for a missing key and for a JSON null, so every profile field is
			// optional and ends up null when absent.
			if (false == jsonObject.isNull("email"))
				email = jsonObject.getString("email");
			String alias = null;
			if (false == jsonObject.isNull("alias"))
				alias = jsonObject.getString("alias");
			String genderString = null;
			if (false == jsonObject.isNull("gender"))
				genderString = jsonObject.getString("gender");
			String birthdayString = null;
			if (false == jsonObject.isNull("birthday"))
				birthdayString = jsonObject.getString("birthday");
			String userSignature = null;
			if (false == jsonObject.isNull("userSignature"))
				userSignature = jsonObject.getString("userSignature");
			
			// Parse gender and birthday
			Gender gender = null;
			if (null != genderString)
				gender = ("f".equals(genderString))?Gender.Female:Gender.Male;
			Date birthday = null;
			if (null != birthdayString)
			{
				// The unpadded pattern accepts both "1990-3-7" and "1990-03-07"; a value that does
				// not start with such a date throws ParseException, reported as a server error.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-M-d");
				try
				{
					birthday = simpleDateFormat.parse(birthdayString);
				}
				catch (ParseException e)
				{
					throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
				}
			}
			
			// Generate user info from collected data
			return new UserInfo(userId, email, alias, birthday, gender, userSignature);
		}
		catch (JSONException e)
		{
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
	}
	
	/**
	 * Get user self information
	 * @return the user info
	 * @throws OoPassException
	 */
	public UserInfo getUserInfo()
			throws OoPassException, IllegalStateException
	{
		// Pre-condition check
		if (null == mSession)
			throw new IllegalStateException("Session is NULL");
		
		// Call service
		OoPassService service = new OoPassService(Utils.getEndPoint(this.WEB_SERVICE_URL_PREFIX, "GetUserInfo"));
		service.setDebug(mDebug);
		// Uses the session, so the reply describes the logged-in user.
		JSONObject jsonObject = service.call(mSession);
		try
		{
			// Parse result json
			String alias = null;
			if (false == jsonObject.isNull("alias"))
				alias = jsonObject.getString("alias");
			String genderString = null;
			if (false == jsonObject.isNull("gender"))
				genderString = jsonObject.getString("gender");
			String birthdayString = null;
			if (false == jsonObject.isNull("birthday"))
				birthdayString = jsonObject.getString("birthday");
			String userSignature = null;
			if (false == jsonObject.isNull("userSignature"))
				userSignature = jsonObject.getString("userSignature");
			
			// Parse gender and birthday
			Gender gender = null;
			if (null != genderString)
				gender = ("f".equals(genderString))?Gender.Female:Gender.Male;
			Date birthday = null;
			if (null != birthdayString)
			{
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-M-d");
				try
				{
					birthday = simpleDateFormat.parse(birthdayString);
				}
				catch (ParseException e)
				{
					throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
				}
			}
			
			// Generate user info from collected data
			return new UserInfo(mSession.getUserId(), mSession.getEmail(), alias, birthday, gender, userSignature);
		}
		catch (JSONException e)
		{
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
	}
	
	/**
	 * Update the user self information
	 * @param userInfo
	 * @throws OoPassException
	 * @throws IllegalStateException
	 * @throws IllegalArgumentException
	 */
	public void updateUserInfo(UserInfo userInfo)
			throws OoPassException, IllegalStateException, IllegalArgumentException
	{
		// Pre-condition check
		if (null == mSession)
			throw new IllegalStateException("Session is NULL");
		
		// Checked after the session guard, so a missing login is reported first even when userInfo
		// is also null.
		if (null == userInfo)
			throw new IllegalArgumentException("User info can not be NULL");
		
		// Call service
		OoPassService service = new OoPassService(Utils.getEndPoint(this.WEB_SERVICE_URL_PREFIX, "UpdateUserInfo"));
		service.setDebug(mDebug);

		// Parse birthday
		String birthday = null;
		if (null != userInfo.getBirthday())
		{
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-M-d");
			// Same "yyyy-M-d" pattern getUserInfo parses, e.g. 7 March 1990 becomes "1990-3-7", so
			// a read-modify-write cycle keeps the date in the default time zone.
			birthday = simpleDateFormat.format(userInfo.getBirthday());
		}
		// Parse gender
		String gender = null;
		if (null != userInfo.getGender())
			gender = (userInfo.getGender() == Gender.Male)?"m":"f";
		
		// Get others
		String alias = userInfo.getAlias();
		String userSignature = userInfo.getUserSignature();

		// Update info
		service.addParameter("alias", alias);
		service.addParameter("birthday", birthday);
		service.addParameter("gender", gender);
		service.addParameter("userSignature", userSignature);
		service.call(mSession);
	}
	
	/**
	 * Get the default avatar list
	 * @return The avatar object array 
	 * @throws OoPassException
	 */
	public OoPassAccountAvatar[] getDefaultAvatarList()
			throws OoPassException
	{
		// Call service
		OoPassService service = new OoPassService(Utils.getEndPoint(this.WEB_SERVICE_URL_PREFIX, "GetDefaultAvatarList"));
		service.setDebug(mDebug);
		JSONObject jsonObject = service.call();
		try
		{
			// Parse result json
			JSONArray list = jsonObject.getJSONArray("avatarList");
			OoPassAccountAvatar[] ret;
			// An empty list returns null, not a zero-length array, so callers must check for null
			// before iterating.
			if (list.length() <= 0)
				ret = null;
			else
			{
				ret = new OoPassAccountAvatar[list.length()];
				for (int i = 0; i < list.length(); ++i)
				{
					// Get avatar id and url
					JSONObject avatar = list.getJSONObject(i);
					String avatarId = null;
					if (false == avatar.isNull("avatarId"))
						avatarId = avatar.getString("avatarId");
					String url = null;
					if (false == avatar.isNull("url"))
						url = WEB_SERVICE_URL_PREFIX + avatar.getString("url");
					
					// Generate avatar
					ret[i] = new OoPassAccountAvatar(avatarId, url);
				}
			}
			
			return ret;
		}
		catch (JSONException e)
		{
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
	}
	
	/**
	 * Get user self avatar information
	 * @return The OoPass avatar object
	 * @throws OoPassException
	 * @throws IllegalStateException
	 */
	public OoPassAccountAvatar getAvatar()
			throws OoPassException, IllegalStateException
	{
		// Pre-condition check
		if (null == mSession)
			throw new IllegalStateException("Session is NULL");
		
		// Call service
		OoPassService service = new OoPassService(Utils.getEndPoint(this.WEB_SERVICE_URL_PREFIX, "GetAvatar"));
		service.setDebug(mDebug);
		JSONObject jsonObject = service.call(mSession);
		try
		{
			// Parse result json
			String avatarId = null;
			if (false == jsonObject.isNull("avatarId"))
				avatarId = jsonObject.getString("avatarId");
			String url = null;
			if (false == jsonObject.isNull("url"))
				url = WEB_SERVICE_URL_PREFIX + jsonObject.getString("url");
			
			// Generate avatar object
			OoPassAccountAvatar ret = null;
			// Returns null unless the reply has both an id and a url; a half-filled reply is
			// treated as no avatar.
			if (null != avatarId && null != url)
				ret = new OoPassAccountAvatar(avatarId, url);
			return ret;
		}
		catch (JSONException e)
		{
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
	}
	
	/**
	 * Public lookup by user id, sent without the session; the reply is read exactly as in the
	 * self-avatar variant.
	 */
	public OoPassAccountAvatar getAvatar(String userId)
			throws OoPassException
	{
		// Call service
		OoPassService service = new OoPassService(Utils.getEndPoint(this.WEB_SERVICE_URL_PREFIX, "GetAvatarByUserId"));
		service.setDebug(mDebug);
		service.addParameter("userId", userId);
		JSONObject jsonObject = service.call();
		try
		{
			// Parse result json
			String avatarId = null;
			if (false == jsonObject.isNull("avatarId"))
				avatarId = jsonObject.getString("avatarId");
			String url = null;
			if (false == jsonObject.isNull("url"))
				url = WEB_SERVICE_URL_PREFIX + jsonObject.getString("url");
			
			// Generate avatar object
			OoPassAccountAvatar ret = null;
			if (null != avatarId && null != url)
				ret = new OoPassAccountAvatar(avatarId, url);
			return ret;
		}
		catch (JSONException e)
		{
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
	}
	
	/**
	 * Set the user self avatar information
	 * @param avatarId
	 * @throws OoPassException
	 */
	public void setAvatar(String avatarId)
			throws OoPassException, IllegalStateException
	{
		// Pre-condition check
		if (null == mSession)
			throw new IllegalStateException("Session is NULL");
		
		// Call service
		OoPassService service = new OoPassService(Utils.getEndPoint(this.WEB_SERVICE_URL_PREFIX, "PickAvatar"));
		service.setDebug(mDebug);
		service.addParameter("avatarId", avatarId);
		// Selects an existing avatar by id through the PickAvatar endpoint; nothing is uploaded.
		service.call(mSession);
	}
	
	/**
	 * Set the user self avatar information, by uploading the avatar image
	 * @param avatar
	 * @return The id of the uploaded avatar
	 * @throws OoPassException
	 */
	public String setAvatar(Bitmap avatar)
			throws OoPassException, IllegalStateException,
			IllegalArgumentException
	{
		// Pre-condition check
		if (null == mSession)
			throw new IllegalStateException("Session is NULL");
		
		if (null == avatar)
			throw new IllegalArgumentException("Avatar can not be null");
		
		// Call service
		OoPassService service = new OoPassService(Utils.getEndPoint(this.WEB_SERVICE_URL_PREFIX, "SetAvatar"));
		service.setDebug(mDebug);
		
		// Check dimension and generate thumbnail
		Bitmap scaledBitmap = scaleBitmap(avatar);
		
		// Add avatar file as an input stream
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Compressed at quality 100 into an in-memory buffer; JPEG keeps no alpha channel, so
		// transparent areas do not survive.
		scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] data = baos.toByteArray();
		InputStream is = new ByteArrayInputStream(data);
		// Sent as a file part named "avatar" from the in-memory bytes.
		service.addFile("avatar", is);
		JSONObject object = service.call(mSession);
		
		// Parse result json
		try
		{
			// The reply gives the id assigned to the uploaded image, which setAvatar(String) can
			// later select.
			return object.getString("avatarId");
		}
		catch (JSONException e)
		{
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
	}
	
	/**
	 * Follow a user
	 * @param userId The user Id to follow
	 * @throws OoPassException
	 */
	public void follow(String userId)
			throws OoPassException
	{
		// Pre-condition check
		if (null == mSession)
			throw new IllegalStateException("Session is NULL");
		
		// Call service
		OoPassService service = new OoPassService(Utils.getEndPoint(this.WEB_SERVICE_URL_PREFIX, "Follow"));
		service.setDebug(mDebug);
		service.addParameter("userId", userId);
		service.call(mSession);
	}
	
	/**
	 * Follow a user, specified by his/her email
	 * @param email The user email to follow
	 * @throws OoPassException
	 * @throws IllegalStateException
	 */
	public void followByEmail(String email)
			throws OoPassException, IllegalStateException
	{
		// Pre-condition check
		if (null == mSession)
			throw new IllegalStateException("Session is NULL");
		
		email = email.trim();
		
		if (!checkEmailFormat(email))
			throw new OoPassException(OoPassAccountErrors.EMAIL_INVALID_CODE, OoPassAccountErrors.EMAIL_INVALID_MESSAGE);
		
		// Call service
		OoPassService service = new OoPassService(Utils.getEndPoint(this.WEB_SERVICE_URL_PREFIX, "Follow"));
		service.setDebug(mDebug);
		service.addParameter("email", email);
		service.call(mSession);
	}
	
	/**
	 * Cancel following a user
	 * @param userId
	 * @throws OoPassException
	 * @throws IllegalStateException
	 */
	public void cancelFollow(String userId)
			throws OoPassException, IllegalStateException
	{
		// Pre-condition check
		if (null == mSession)
			throw new IllegalStateException("Session is NULL");
		
		// Call service
		OoPassService service = new OoPassService(Utils.getEndPoint(this.WEB_SERVICE_URL_PREFIX, "CancelFollow"));
		service.setDebug(mDebug);
		service.addParameter("userId", userId);
		service.call(mSession);
	}
	
	/**
	 * Cancel following a user specified by a email
	 * @param email
	 * @throws OoPassException
	 * @throws IllegalStateException
	 */
	public void cancelFollowByEmail(String email)
			throws OoPassException, IllegalStateException
	{
		// Pre-condition check
		if (null == mSession)
			throw new IllegalStateException("Session is NULL");
		
		email = email.trim();
		if (!checkEmailFormat(email))
			throw new OoPassException(OoPassAccountErrors.EMAIL_INVALID_CODE, OoPassAccountErrors.EMAIL_INVALID_MESSAGE);
		
		// Call service
		OoPassService service = new OoPassService(Utils.getEndPoint(this.WEB_SERVICE_URL_PREFIX, "CancelFollow"));
		service.setDebug(mDebug);
		service.addParameter("email", email);
		service.call(mSession);
	}
	
	/**
	 * Get relationship of specified user, and current user
	 * @param userId
	 * @return The relationship of two users
	 * @throws OoPassException
	 * @throws IllegalStateException
	 */
	public int getRelationship(String userId)
			throws OoPassException, IllegalStateException
	{
		// Pre-condition check
		if (null == mSession)
			throw new IllegalStateException("Session is NULL");
		
		// Call service
		OoPassService service = new OoPassService(Utils.getEndPoint(this.WEB_SERVICE_URL_PREFIX, "GetRelationship"));
		service.setDebug(mDebug);
		service.addParameter("userId", userId);
		JSONObject object = service.call(mSession);
		try
		{
			// Returned as a raw int with no range check against the UserRelationship constants.
			return object.getInt("relationship");
		}
		catch (JSONException e)
		{
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
	}
	
	/**
	 * Get relationship of specified user(by email), and current user
	 * @param email
	 * @return The relationship of two users
	 * @throws OoPassException
	 * @throws IllegalStateException
	 */
	public int getRelationshipByEmail(String email)
			throws OoPassException, IllegalStateException
	{
		// Pre-condition check
		if (null == mSession)
			throw new IllegalStateException("Session is NULL");
		
		email = email.trim();
		
		if (!checkEmailFormat(email))
			throw new OoPassException(OoPassAccountErrors.EMAIL_INVALID_CODE, OoPassAccountErrors.EMAIL_INVALID_MESSAGE);
		
		// Call service
		OoPassService service = new OoPassService(Utils.getEndPoint(this.WEB_SERVICE_URL_PREFIX, "GetRelationship"));
		service.setDebug(mDebug);
		service.addParameter("email", email);
		JSONObject object = service.call(mSession);
		try
		{
			// Same endpoint and reply field as getRelationship, keyed by email.
			return object.getInt("relationship");
		}
		catch (JSONException e)
		{
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
	}
	
	/**
	 * Get friend group list
	 * @throws OoPassException
	 * @throws IllegalStateException
	 */
	public FriendGroup[] getFriendGroupList()
			throws OoPassException, IllegalStateException
	{
		// Pre-condition check
		if (null == mSession)
			throw new IllegalStateException("Session is NULL");
		
		// Call service
		OoPassService service = new OoPassService(Utils.getEndPoint(this.WEB_SERVICE_URL_PREFIX, "GetFriendGroupList"));
		service.setDebug(mDebug);
		JSONObject object = service.call(mSession);
		try
		{
			// Parse result json
			JSONArray list = object.getJSONArray("groupList");
			FriendGroup[] ret;
			// An empty group list returns null, as the avatar list does.
			if (list.length() <= 0)
				ret = null;
			else
			{
				ret = new FriendGroup[list.length()];
				for (int i = 0; i < list.length(); ++i)
				{
					// Parse group
					JSONObject group = list.getJSONObject(i);
					String groupId = null;
					if (false == group.isNull("groupId"))
						groupId = group.getString("groupId");
					String name = null;
					if (false == group.isNull("name"))
						name = group.getString("name");
					
					// Generate group object
					ret[i] = new FriendGroup(groupId, name);
				}
			}
			return ret;
		}
		catch (JSONException e)
		{
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
	}
	
	/**
	 * Get friend list of a specific group
	 * @param groupId
	 * @throws OoPassException
	 * @throws IllegalStateException
	 */
	public String[] getFriendList(String groupId)
			throws OoPassException, IllegalStateException
	{
		// Pre-condition check
		if (null == mSession)
			throw new IllegalStateException("Session is NULL");
		
		// Call service
		OoPassService service = new OoPassService(Utils.getEndPoint(this.WEB_SERVICE_URL_PREFIX, "GetFriendList"));
		service.setDebug(mDebug);
		// A null groupId is still added as a parameter; its meaning is left to the service.
		service.addParameter("groupId", groupId);
		JSONObject object = service.call(mSession);
		try
		{
			// Parse result json
			JSONArray list = object.getJSONArray("friendList");
			String[] ret;
			if (list.length() <= 0)
				ret = null;
			else
			{
				ret = new String[list.length()];
				for (int i = 0; i < list.length(); ++i)
				{
					JSONObject friend = list.getJSONObject(i);
					// Each index is filled, with null when the entry has no "userId", so the array
					// length equals the reply list length and positions keep the server's order.
					ret[i] = null;
					if (false == friend.isNull("userId"))
						ret[i] = friend.getString("userId");
				}
			}
			return ret;
		}
		catch (JSONException e)
		{
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
	}
	
	/**
	 * Get friend list
	 * @param relationship
	 * @throws OoPassException
	 * @throws IllegalStateException
	 * @throws IllegalArgumentException
	 */
	public String[] getFriendList(int relationship)
			throws OoPassException, IllegalStateException,
			IllegalArgumentException
	{
		// Pre-condition check
		if (null == mSession)
			throw new IllegalStateException("Session is NULL");
		
		// Valid values satisfy STRANGER < relationship <= MAX; anything else throws
		// IllegalArgumentException before a request is built.
		if (relationship <= UserRelationship.STRANGER)
			throw new IllegalArgumentException("Can not query stranger list");
		if (relationship > UserRelationship.MAX)
			throw new IllegalArgumentException("Relationship illegal");
		
		// Call service
		OoPassService service = new OoPassService(Utils.getEndPoint(this.WEB_SERVICE_URL_PREFIX, "GetFriendList"));
		service.setDebug(mDebug);
		service.addParameter("relationship", relationship);
		JSONObject object = service.call(mSession);
		try
		{
			// Parse result json
			JSONArray list = object.getJSONArray("friendList");
			String[] ret;
			if (list.length() <= 0)
				ret = null;
			else
			{
				ret = new String[list.length()];
				for (int i = 0; i < list.length(); ++i)
				{
					JSONObject friend = list.getJSONObject(i);
					ret[i] = null;
					if (false == friend.isNull("userId"))
						ret[i] = friend.getString("userId");
				}
			}
			return ret;
		}
		catch (JSONException e)
		{
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
	}
	
	/**
	 * Get friend list of a specific user id
	 * @param userId
	 * @param relationship
	 * @throws OoPassException
	 * @throws IllegalArgumentException
	 */
	public String[] getFriendList(String userId, int relationship)
			throws OoPassException, IllegalArgumentException
	{
		// Same range rule, but no session is needed because the target user is named explicitly.
		if (relationship <= UserRelationship.STRANGER)
			throw new IllegalArgumentException("Can not query stranger list");
		if (relationship > UserRelationship.MAX)
			throw new IllegalArgumentException("Relationship illegal");
		
		// Call service
		OoPassService service = new OoPassService(Utils.getEndPoint(this.WEB_SERVICE_URL_PREFIX, "GetFriendListByUserId"));
		service.setDebug(mDebug);
		service.addParameter("userId", userId);
		service.addParameter("relationship", relationship);
		// Called without a session, so only userId and relationship reach the service.
		JSONObject object = service.call();
		try
		{
			JSONArray list = object.getJSONArray("friendList");
			String[] ret;
			if (list.length() <= 0)
				ret = null;
			else
			{
				ret = new String[list.length()];
				for (int i = 0; i < list.length(); ++i)
				{
					JSONObject friend = list.getJSONObject(i);
					ret[i] = null;
					if (false == friend.isNull("userId"))
						ret[i] = friend.getString("userId");
				}
			}
			return ret;
		}
		catch (JSONException e)
		{
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
	}
	
	/**
	 * Get recommended user list of current user.
	 * @param number
	 * @throws OoPassException
	 */
	public String[] getRecommendedUserList(int number)
			throws OoPassException
	{		
		// Call service
		OoPassService service = new OoPassService(Utils.getEndPoint(this.WEB_SERVICE_URL_PREFIX, "GetRecommendedUserList"));
		service.setDebug(mDebug);
		service.addParameter("number", number);
		// Sent without the session; only the requested count is passed, and the reply may hold
		// fewer or more ids than number.
		JSONObject object = service.call();
		try
		{
			JSONArray list = object.getJSONArray("recommendedList");
			String[] ret;
			if (list.length() <= 0)
				ret = null;
			else
			{
				ret = new String[list.length()];
				for (int i = 0; i < list.length(); ++i)
				{
					JSONObject friend = list.getJSONObject(i);
					ret[i] = null;
					if (false == friend.isNull("userId"))
						ret[i] = friend.getString("userId");
				}
			}
			return ret;
		}
		catch (JSONException e)
		{
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
	}
	
	public int getFriendCountByUserId(String userId, int relationship)
			throws OoPassException, IllegalArgumentException
	{
		// Same range rule as the friend-list queries.
		if (relationship <= UserRelationship.STRANGER)
			throw new IllegalArgumentException("Can not query stranger list");
		if (relationship > UserRelationship.MAX)
			throw new IllegalArgumentException("Relationship illegal");
		
		// Call service
		OoPassService service = new OoPassService(Utils.getEndPoint(this.WEB_SERVICE_URL_PREFIX, "GetFriendCountByUserId"));
		service.setDebug(mDebug);
		service.addParameter("userId", userId);
		service.addParameter("relationship", relationship);
		JSONObject object = service.call();
		
		// Parse result json
		try
		{
			// The count comes straight from the reply field "count".
			return object.getInt("count");
		}
		catch (JSONException e)
		{
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
	}
	
	/**
	 * The upload endpoint needs fileSize before any data is sent, so the whole stream is buffered
	 * in memory to learn its length. The caller's stream is read to its end but is not closed
	 * here.
	 */
	public void uploadFile(String fileName, InputStream inputStream,
			OnUploadProgressListener listener)
			throws OoPassException
	{
		// Get file size
		byte[] buffer = new byte[4096];
		long length = 0;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try
		{
			int bytesRead;
			while (true)
			{
				// Reads up to 4096 bytes at a time; a 10000-byte stream arrives as 4096, 4096 and
				// 1808, giving length 10000.
				bytesRead = inputStream.read(buffer);
				if (-1 == bytesRead)
					break;
				length += bytesRead;
				data.write(buffer, 0, bytesRead);
			}
		}
		catch (IOException e)
		{
			throw new OoPassException(OoPassAccountErrors.CANT_READ_FILE_CODE,
					OoPassAccountErrors.CANT_READ_FILE_MESSAGE, e);
		}
		
		// The buffered copy is uploaded, so the reported size and the uploaded bytes always agree.
		uploadFile(fileName, length, new ByteArrayInputStream(data.toByteArray()), listener);
	}
	
	public void uploadFile(String path, OnUploadProgressListener listener)
			throws OoPassException
	{
		// Construct file object
		File file = new File(path);
		
		// Check if file available
		if (false == file.exists())
			throw new OoPassException(OoPassAccountErrors.FILE_DOESNT_EXSIT_CODE,
					OoPassAccountErrors.FILE_DOESNT_EXSIT_MESSAGE);
		else if (false == file.canRead())
			throw new OoPassException(OoPassAccountErrors.CANT_READ_FILE_CODE,
					OoPassAccountErrors.CANT_READ_FILE_MESSAGE);
		
		// Prepare parameters
		InputStream inputStream;
		try
		{
			// The file can still vanish between the checks above and this open; that case gets the
			// same does-not-exist error.
			inputStream = new FileInputStream(file);
		}
		catch (FileNotFoundException e)
		{
			throw new OoPassException(OoPassAccountErrors.FILE_DOESNT_EXSIT_CODE,
					OoPassAccountErrors.FILE_DOESNT_EXSIT_MESSAGE);
		}
		
		// Try-with-resources closes the file stream whether the upload succeeds or throws; the
		// private overload declares no IOException, so this catch handles failures from close.
		try (InputStream in = inputStream)
		{
			// Size comes from the file system here rather than from reading the stream.
			uploadFile(file.getName(), file.length(), in, listener);
		}
		catch (IOException e)
		{
			throw new OoPassException(OoPassAccountErrors.CANT_READ_FILE_CODE,
					OoPassAccountErrors.CANT_READ_FILE_MESSAGE, e);
		}
	}
	
	/**
	 * Two-step upload: the UploadFile endpoint receives name and size and answers with
	 * "upload_url", then FileUploader sends the stream there. The session guard sits here, so both
	 * public overloads share it.
	 */
	private void uploadFile(String fileName, long fileLength,
			InputStream inputStream, OnUploadProgressListener listener)
			throws OoPassException
	{
		// Pre-condition check
		if (null == mSession)
			throw new IllegalStateException("Session is NULL");
		
		if (null == inputStream)
			throw new IllegalArgumentException("inputStream is null");
		
		// Call service
		OoPassService service = new OoPassService(Utils.getEndPoint(
				this.WEB_SERVICE_URL_PREFIX, "UploadFile"));
		service.setDebug(mDebug);
		service.addParameter("fileName", fileName);
		service.addParameter("fileSize", fileLength);
		
		JSONObject object = service.call(mSession);
		
		// Parse result json
		String uploadUrl;
		try
		{
			// The reply key uses an underscore, unlike the camelCase keys elsewhere in this
			// client.
			uploadUrl = object.getString("upload_url");
		}
		catch (JSONException e)
		{
			Log.d(TAG, "Fail to fetch \"uploadUrl\" from result json.");
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE,
					OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
		
		// Upload file to the acquired upload url
		FileUploader uploader = new FileUploader(inputStream, uploadUrl);
		try
		{
			// A false result from upload becomes a server error, while an IOException is reported
			// as a network error, so callers can tell the two apart.
			if (!uploader.upload(listener))
				throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE);
		}
		catch (IOException e)
		{
			throw new OoPassException(OoPassErrors.NETWORK_ERROR_CODE, OoPassErrors.NETWORK_ERROR_MESSAGE, e);
		}
	}
	
	private boolean checkEmailFormat(String mail)
	{
		String regex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(mail);
		return matcher.matches();
	}
	
	private boolean checkPasswordFormat(String password)
	{
		// Length check
		if (password.length() < 6 || password.length() > 20)
			return false;
		
		// Only letters and digits, with at least one letter
		boolean letterCon = false;
		for (int i = 0; i < password.length(); ++i)
		{
			char c = password.charAt(i);
			// Letters and digits pass; any other character rejects at once. Character.isLetter
			// also accepts non-ASCII letters, so "passé1" passes while "abc-123" fails.
			if (false == letterCon && Character.isLetter(c))
				letterCon = true;
			else if (false == Character.isDigit(c)
					&& false == Character.isLetter(c))
				return false;
		}
		
		// A password of digits only, such as "123456", passes the loop but is rejected here for
		// having no letter.
		if (true == letterCon)
			return true;
		else
			return false;
	}
	
	/**
	 * The result is eight fields in fixed order, each Base64-encoded from UTF-8 and joined by ":";
	 * Base64 output never contains a colon, so the separator cannot clash with a field.
	 */
	private String buildDeviceInfo(Context context)
	{
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		String manufacturer = Build.MANUFACTURER;
		String platform = Build.VERSION.RELEASE;
		String model = Build.MODEL;
		String brand = Build.BRAND;
		int width, height;
		String LCD;
		String phoneType = null;
		String networkType = null;
		String networkCountryIso = null;

		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();
		// Screen size as width*height in pixels, e.g. "720*1280".
		LCD = String.valueOf(width) + "*" + String.valueOf(height);

		// Phone and network types are the numeric TelephonyManager constants written as decimal
		// strings.
		phoneType = String.valueOf(tm.getPhoneType());
		networkType = String.valueOf(tm.getNetworkType());

		networkCountryIso = tm.getNetworkCountryIso();

		String base64;
		List<String> parameters = new ArrayList<String>(10);

		// Nulls become empty strings, so the field count stays eight; an empty field encodes to
		// nothing and shows as "::" in the output.
		parameters.add((null == manufacturer) ? "" : manufacturer);
		parameters.add((null == platform) ? "" : platform);
		parameters.add((null == model) ? "" : model);
		parameters.add((null == brand) ? "" : brand);
		parameters.add((null == LCD) ? "" : LCD);
		parameters.add((null == phoneType) ? "" : phoneType);
		parameters.add((null == networkType) ? "" : networkType);
		parameters.add((null == networkCountryIso) ? "" : networkCountryIso);

		StringBuffer sb = new StringBuffer();
		boolean first = true;
		for (String parameter : parameters)
		{
			try
			{
				// NO_WRAP keeps each encoded field on one line, e.g. "ab" becomes "YWI=" with no
				// trailing newline.
				base64 = Base64.encodeToString(parameter.getBytes("UTF-8"),
						Base64.NO_WRAP);
			}
			catch (UnsupportedEncodingException e)
			{
				throw new RuntimeException(e);
			}
			// The separator goes before every field except the first, so eight fields give seven
			// colons.
			if (first == true)
			{
				sb.append(base64);
				first = false;
			}
			else
			{
				sb.append(":");
				sb.append(base64);
			}
		}

		return sb.toString();
	}
	
	private Bitmap scaleBitmap(Bitmap original)
	{
		// Check dimension and generate thumbnail
		int oriWidth = original.getWidth();
		int oriHeight = original.getHeight();
		int dstWidth, dstHeight;
		
		// The longer side becomes HEAD_SIDE and the other keeps the aspect ratio; square images
		// take the else branch. Smaller images are scaled up too.
		if (oriWidth > oriHeight)
		{
			// Fit the width to the side, keep aspect ratio
			dstWidth = HEAD_SIDE;
			// Landscape case: 1024x768 gives 128 by 768*128/1024 = 96. The float cast keeps the
			// division from truncating before the final (int) cast.
			dstHeight = (int) (oriHeight * (float) HEAD_SIDE / oriWidth);
		}
		else
		{
			// Fit the height to the side, keep aspect ratio
			dstHeight = HEAD_SIDE;
			// Portrait or square case: 600x800 gives 600*128/800 = 96 by 128, and 500x500 gives
			// 128 by 128.
			dstWidth = (int) (oriWidth * (float) HEAD_SIDE / oriHeight);
		}
		
		// Create scaled bitmap
		return Bitmap.createScaledBitmap(original, dstWidth, dstHeight, true);
	}
	
}
