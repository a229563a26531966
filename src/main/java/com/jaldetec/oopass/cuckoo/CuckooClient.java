package com.jaldetec.oopass.cuckoo;

import android.content.Context;

import com.jaldetec.oopass.core.OoPassClient;
import com.jaldetec.oopass.core.OoPassErrors;
import com.jaldetec.oopass.core.OoPassException;
import com.jaldetec.oopass.core.OoPassService;
import com.jaldetec.oopass.core.OoPassSession;
import com.jaldetec.oopass.core.utilities.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the Cuckoo article web service. Every call builds its own OoPassService for one
 * endpoint under the service prefix, so no request state is shared between calls.
 */
public class CuckooClient extends OoPassClient {
	private static final String TAG = CuckooClient.class.getSimpleName();
	private static final String SERVICE_NAME = "CuckooWebService/Cuckoo";

	/**
	 * Constructors only pass the fixed service name to the base client along with the optional
	 * session and debug flag.
	 */
	public CuckooClient(Context context) {
		super(context, SERVICE_NAME);
	}

	public CuckooClient(Context context, OoPassSession session) {
		super(context, session, SERVICE_NAME);
	}

	public CuckooClient(Context context, boolean debug) {
		super(context, debug, SERVICE_NAME);
	}

	public CuckooClient(Context context, OoPassSession session, boolean debug) {
		super(context, session, debug, SERVICE_NAME);
	}

	/**
	 * Get this user's all articles. Use your own OoPassSession.
	 * 
	 * @return An array of CuckooArticle class instance, which contains articles information. If
	 *         there is no item user can retrieve, will return null.
	 * @throws IllegalStateException
	 *             If there is not session for the user.
	 * @throws OoPassException
	 *             If hit any errors while communicating with server.
	 */
	public CuckooArticle[] getArticleList() throws OoPassException, IllegalStateException {
		// Calls that act on the user's own data require a session and fail before any network
		// request is made.
		if (mSession == null) {
			throw new IllegalStateException("Session is NULL");
		}
		String endPoint = Utils.getEndPoint(WEB_SERVICE_URL_PREFIX, "GetArticleList");
		OoPassService service = new OoPassService(endPoint);
		service.setDebug(mDebug);
		// The request is sent with the session, so the server returns only this user's articles.
		JSONObject object = service.call(mSession);
		JSONArray articleList;
		try {
			articleList = object.getJSONArray("articleList");
			// An empty list returns null rather than an empty array, so callers must check for
			// null before iterating.
			if (articleList.length() <= 0) {
				return null;
			} else {
				CuckooArticle[] articles = null;
				articles = new CuckooArticle[articleList.length()];
				for (int i = 0; i < articleList.length(); i++) {
					JSONObject json = articleList.getJSONObject(i);
					// Each string field becomes Java null when the key is absent or JSON null,
					// because isNull is true in both cases.
					String userId = json.isNull("userId") ? null : json.getString("userId");
					String articleId = json.isNull("articleId") ? null : json.getString("articleId");
					// A relative url from the server is made absolute by prefixing the web service
					// URL prefix, so callers receive a full address.
					String url = json.isNull("url") ? null : WEB_SERVICE_URL_PREFIX + json.getString("url");
					String title = json.isNull("title") ? null : json.getString("title");
					String lastModified = json.isNull("lastModified") ? null : json.getString("lastModified");
					// Missing or JSON-null counts default to 0, and a missing allowComment
					// defaults to false, so absent fields never throw.
					int forwardCount = json.isNull("forwardCount") ? 0 : json.getInt("forwardCount");
					int commentCount = json.isNull("commentCount") ? 0 : json.getInt("commentCount");
					int votes = json.isNull("votes") ? 0 : json.getInt("votes");
					boolean allowComment = json.isNull("allowComment") ? false : json.getBoolean("allowComment");
					String forwardId = json.isNull("forwardId") ? null : json.getString("forwardId");
					articles[i] = new CuckooArticle(userId, articleId, url,
							title, lastModified, forwardCount, commentCount, votes,
							allowComment, forwardId);
				}
				return articles;
			}
		} catch (JSONException e) {
			// Any malformed or missing field in the response, including a missing articleList, is
			// reported as an OoPassException with code 300.
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
	}
	
	/**
	 * Get this user's articles by the tag. Use your own OoPassSession.
	 * @param tag The tag as main retrieving parameter.
	 * @return An array of CuckooArticle class instance, which contains articles information. If
	 *         there is no item user can retrieve, will return null.
	 * @throws IllegalStateException
	 *             If there is not session for the user.
	 * @throws OoPassException
	 *             If hit any errors while communicating with server.
	 */
	public CuckooArticle[] getArticleListByTag(String tag) throws OoPassException, IllegalStateException {
		if (mSession == null) {
			throw new IllegalStateException("Session is NULL");
		}
		// Same parsing as getArticleList, but the server filters by the given tag.
		String endPoint = Utils.getEndPoint(WEB_SERVICE_URL_PREFIX, "GetArticleListByTag");
		OoPassService service = new OoPassService(endPoint);
		service.setDebug(mDebug);
		service.addParameter("tag", tag);
		JSONObject object = service.call(mSession);
		JSONArray articleList;
		try {
			articleList = object.getJSONArray("articleList");
			if (articleList.length() <= 0) {
				return null;
			} else {
				CuckooArticle[] articles = null;
				articles = new CuckooArticle[articleList.length()];
				for (int i = 0; i < articleList.length(); i++) {
					JSONObject json = articleList.getJSONObject(i);
					String userId = json.isNull("userId") ? null : json.getString("userId");
					String articleId = json.isNull("articleId") ? null : json.getString("articleId");
					String url = json.isNull("url") ? null : WEB_SERVICE_URL_PREFIX + json.getString("url");
					String title = json.isNull("title") ? null : json.getString("title");
					String lastModified = json.isNull("lastModified") ? null : json.getString("lastModified");
					int forwardCount = json.isNull("forwardCount") ? 0 : json.getInt("forwardCount");
					int commentCount = json.isNull("commentCount") ? 0 : json.getInt("commentCount");
					int votes = json.isNull("votes") ? 0 : json.getInt("votes");
					boolean allowComment = json.isNull("allowComment") ? false : json.getBoolean("allowComment");
					String forwardId = json.isNull("forwardId") ? null : json.getString("forwardId");
					articles[i] = new CuckooArticle(userId, articleId, url,
							title, lastModified, forwardCount, commentCount, votes,
							allowComment, forwardId);
				}
				return articles;
			}
		} catch (JSONException e) {
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
	}

	/**
	 * Get an article by its' articleId. When call this method in a login
	 * status(use own OoPassSession), user can get own and public articles, while
	 * call this method in a non-login status, user can only get public articles.
	 * 
	 * @param articleId
	 *            The article's unique id field.
	 * @return A CuckooArticle instance contains this articles information.
	 * @throws OoPassException
	 *             If there are any errors while communicating with server.
	 */
	public CuckooArticle getArticleById(String articleId) throws OoPassException {
		// Without a session only public articles can be read through the public endpoint; with a
		// session the user's own articles are also visible.
		JSONObject object = null;
		// The session decides which endpoint is used, so the same call gives different results
		// depending on whether the user is logged in.
		if (mSession == null) {
			object = requestArticleById(articleId);
		} else {
			object = requestArticleById(articleId, mSession);
		}
		try {
			String userId = object.isNull("userId") ? null : object.getString("userId");
			// The url from the server is relative, so it gets the same web service prefix as the
			// article lists.
			String url = object.isNull("url") ? null : WEB_SERVICE_URL_PREFIX + object.getString("url");
			String title = object.isNull("title") ? null : object.getString("title");
			String lastModified = object.isNull("lastModified") ? null : object.getString("lastModified");
			int forwardCount = object.isNull("forwardCount") ? 0 : object.getInt("forwardCount");
			int commentCount = object.isNull("commentCount") ? 0 : object.getInt("commentCount");
			int votes = object.isNull("votes") ? 0 : object.getInt("votes");
			boolean allowComment = object.isNull("allowComment") ? false
					: object.getBoolean("allowComment");
			String forwardId = object.isNull("forwardId") ? null : object.getString("forwardId");
			return new CuckooArticle(userId, articleId, url, title, lastModified,
					forwardCount, commentCount, votes, allowComment, forwardId);
		} catch (JSONException e) {
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
	}

	/**
	 * Public lookup: no session is sent, so only public articles can be returned.
	 */
	private JSONObject requestArticleById(String articleId) throws OoPassException {
		String endPoint = Utils.getEndPoint(WEB_SERVICE_URL_PREFIX, "GetPublicArticleById");
		OoPassService service = new OoPassService(endPoint);
		service.setDebug(mDebug);
		service.addParameter("articleId", articleId);
		return service.call();
	}

	/**
	 * Logged-in lookup: the session is sent so the user's own articles can be returned too.
	 */
	private JSONObject requestArticleById(String articleId, OoPassSession session)
			throws OoPassException {
		String endPoint = Utils.getEndPoint(WEB_SERVICE_URL_PREFIX, "GetArticleById");
		OoPassService service = new OoPassService(endPoint);
		service.setDebug(mDebug);
		service.addParameter("articleId", articleId);
		return service.call(session);
	}

	/**
	 * Get random public articles from server. The user doesn't need to login.
	 * @param number
	 *            The number request.
	 * @return An array of CuckooArticle. If there is no article, will return null.
	 * @throws OoPassException
	 *             When facing communication problems.
	 */
	public CuckooArticle[] getRandomPublicArticleList(int number) throws OoPassException {
		// Starts as null so an empty server list returns null.
		CuckooArticle[] ret = null;
		String endPoint = Utils.getEndPoint(WEB_SERVICE_URL_PREFIX, "GetRandomPublicArticleList");
		OoPassService service = new OoPassService(endPoint);
		service.setDebug(mDebug);
		service.addParameter("number", number);
		// Called without a session, so this works for users who are not logged in.
		JSONObject object = service.call();
		JSONArray articleList;
		try {
			articleList = object.getJSONArray("articleList");
			if (articleList.length() <= 0) {
				return ret;
			} else {
				ret = new CuckooArticle[Math.min(articleList.length(), number)];
				JSONObject tmp = null;
				// The loop stops at whichever is smaller, the server's list length or the
				// requested number, so no more than number entries are filled.
				for (int i = 0; i < articleList.length() && i < number; i++) {
					tmp = articleList.getJSONObject(i);
					String userId = tmp.isNull("userId") ? null : tmp.getString("userId");
					String articleId = tmp.isNull("articleId") ? null : tmp.getString("articleId");
					String url = tmp.isNull("url") ? null : WEB_SERVICE_URL_PREFIX + tmp.getString("url");
					String title = tmp.isNull("title") ? null : tmp.getString("title");
					String lastModified = tmp.isNull("lastModified") ? null : tmp.getString("lastModified");
					int forwardCount = tmp.isNull("forwardCount") ? 0 : tmp.getInt("forwardCount");
					int commentCount = tmp.isNull("commentCount") ? 0 : tmp.getInt("commentCount");
					int votes = tmp.isNull("votes") ? 0 : tmp.getInt("votes");
					boolean allowComment = tmp.isNull("allowComment") ? false : tmp.getBoolean("allowComment");
					String forwardId = tmp.isNull("forwardId") ? null : tmp.getString("forwardId");
					ret[i] = new CuckooArticle(userId, articleId, url,
							title, lastModified, forwardCount, commentCount, votes,
							allowComment, forwardId);
				}
			}
		} catch (JSONException e) {
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
		return ret;
	}
	
	/**
	 * Get random public articles from server by the tag. The user doesn't need to login.
	 * @param tag
	 *            The tag as main parameter.
	 * @param number
	 *            The number request.
	 * @return An array of CuckooArticle. If there is no article, will return null.
	 * @throws OoPassException
	 *             When facing communication problems.
	 */
	public CuckooArticle[] getRandomPublicArticleListByTag(int number, String tag) throws OoPassException {
		// Same as getRandomPublicArticleList, with the tag sent as an extra filter.
		CuckooArticle[] ret = null;
		String endPoint = Utils.getEndPoint(WEB_SERVICE_URL_PREFIX, "GetRandomPublicArticleListByTag");
		OoPassService service = new OoPassService(endPoint);
		service.setDebug(mDebug);
		service.addParameter("tag", tag);
		service.addParameter("number", number);
		JSONObject object = service.call();
		JSONArray articleList;
		try {
			articleList = object.getJSONArray("articleList");
			if (articleList.length() <= 0) {
				return ret;
			} else {
				ret = new CuckooArticle[Math.min(articleList.length(), number)];
				JSONObject tmp = null;
				// At most number entries are filled, the same cap as the untagged variant.
				for (int i = 0; i < articleList.length() && i < number; i++) {
					tmp = articleList.getJSONObject(i);
					String userId = tmp.isNull("userId") ? null : tmp.getString("userId");
					String articleId = tmp.isNull("articleId") ? null : tmp.getString("articleId");
					String url = tmp.isNull("url") ? null : WEB_SERVICE_URL_PREFIX + tmp.getString("url");
					String title = tmp.isNull("title") ? null : tmp.getString("title");
					String lastModified = tmp.isNull("lastModified") ? null : tmp.getString("lastModified");
					int forwardCount = tmp.isNull("forwardCount") ? 0 : tmp.getInt("forwardCount");
					int commentCount = tmp.isNull("commentCount") ? 0 : tmp.getInt("commentCount");
					int votes = tmp.isNull("votes") ? 0 : tmp.getInt("votes");
					boolean allowComment = tmp.isNull("allowComment") ? false : tmp.getBoolean("allowComment");
					String forwardId = tmp.isNull("forwardId") ? null : tmp.getString("forwardId");
					ret[i] = new CuckooArticle(userId, articleId, url,
							title, lastModified, forwardCount, commentCount, votes,
							allowComment, forwardId);
				}
			}
		} catch (JSONException e) {
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
		return ret;
	}
	

	/**
	 * Get recommended articles from server. User can get these articles
	 * even user don't login.
	 * @param number
	 *            The number request.
	 * @return An array of CuckooArticle. If there is no article, will return null.
	 * @throws OoPassException
	 *             When facing communication problems.
	 */
	public CuckooArticle[] getRecommendedArticleList(int number) throws OoPassException {
		// Recommended articles need no session; number caps how many entries are filled.
		CuckooArticle[] ret = null;
		String endPoint = Utils.getEndPoint(WEB_SERVICE_URL_PREFIX, "GetRecommendedArticleList");
		OoPassService service = new OoPassService(endPoint);
		service.setDebug(mDebug);
		service.addParameter("number", number);
		JSONObject object = service.call();
		JSONArray articleList;
		try {
			articleList = object.getJSONArray("articleList");
			if (articleList.length() <= 0) {
				return ret;
			} else {
				ret = new CuckooArticle[Math.min(articleList.length(), number)];
				JSONObject tmp = null;
				for (int i = 0; i < articleList.length() && i < number; i++) {
					tmp = articleList.getJSONObject(i);
					String userId = tmp.isNull("userId") ? null : tmp.getString("userId");
					String articleId = tmp.isNull("articleId") ? null : tmp.getString("articleId");
					String url = tmp.isNull("url") ? null : WEB_SERVICE_URL_PREFIX + tmp.getString("url");
					String title = tmp.isNull("title") ? null : tmp.getString("title");
					String lastModified = tmp.isNull("lastModified") ? null : tmp.getString("lastModified");
					int forwardCount = tmp.isNull("forwardCount") ? 0 : tmp.getInt("forwardCount");
					int commentCount = tmp.isNull("commentCount") ? 0 : tmp.getInt("commentCount");
					int votes = tmp.isNull("votes") ? 0 : tmp.getInt("votes");
					boolean allowComment = tmp.isNull("allowComment") ? false : tmp.getBoolean("allowComment");
					String forwardId = tmp.isNull("forwardId") ? null : tmp.getString("forwardId");
					ret[i] = new CuckooArticle(userId, articleId, url,
							title, lastModified, forwardCount, commentCount, votes,
							allowComment, forwardId);
				}
			}
		} catch (JSONException e) {
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
		return ret;
	}
	
	/**
	 * Get recommended articles from server by the tag. User can get these articles
	 * even user don't login.
	 * @param number
	 *            The number request.
	 * @param tag
	 *            The tag as main parameter.
	 * @return An array of CuckooArticle. If there is no article, will return null.
	 * @throws OoPassException
	 *             When facing communication problems.
	 */
	public CuckooArticle[] getRecommendedArticleListByTag(int number, String tag) throws OoPassException {
		// Same as getRecommendedArticleList, with the tag sent as an extra filter.
		CuckooArticle[] ret = null;
		String endPoint = Utils.getEndPoint(WEB_SERVICE_URL_PREFIX, "GetRecommendedArticleListByTag");
		OoPassService service = new OoPassService(endPoint);
		service.setDebug(mDebug);
		service.addParameter("tag", tag);
		service.addParameter("number", number);
		JSONObject object = service.call();
		JSONArray articleList;
		try {
			articleList = object.getJSONArray("articleList");
			if (articleList.length() <= 0) {
				return ret;
			} else {
				ret = new CuckooArticle[Math.min(articleList.length(), number)];
				JSONObject tmp = null;
				for (int i = 0; i < articleList.length() && i < number; i++) {
					tmp = articleList.getJSONObject(i);
					String userId = tmp.isNull("userId") ? null : tmp.getString("userId");
					String articleId = tmp.isNull("articleId") ? null : tmp.getString("articleId");
					String url = tmp.isNull("url") ? null : WEB_SERVICE_URL_PREFIX + tmp.getString("url");
					String title = tmp.isNull("title") ? null : tmp.getString("title");
					String lastModified = tmp.isNull("lastModified") ? null : tmp.getString("lastModified");
					int forwardCount = tmp.isNull("forwardCount") ? 0 : tmp.getInt("forwardCount");
					int commentCount = tmp.isNull("commentCount") ? 0 : tmp.getInt("commentCount");
					int votes = tmp.isNull("votes") ? 0 : tmp.getInt("votes");
					boolean allowComment = tmp.isNull("allowComment") ? false : tmp.getBoolean("allowComment");
					String forwardId = tmp.isNull("forwardId") ? null : tmp.getString("forwardId");
					ret[i] = new CuckooArticle(userId, articleId, url,
							title, lastModified, forwardCount, commentCount, votes,
							allowComment, forwardId);
				}
			}
		} catch (JSONException e) {
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
		return ret;
	}
	
	/**
	 * Vote to an article by the articleId.
	 * @param articleId
	 *            Information for the article.
	 * @return a boolean result represents whether vote action is success.
	 * @throws IllegalStateException
	 *            If there is not session for the user. 
	 */
	public boolean voteArticle(String articleId) throws OoPassException, IllegalStateException {
		// Voting needs a session so the server can tie the vote to a user.
		if (mSession == null) {
			throw new IllegalStateException("Session is NULL");
		}
		String endPoint = Utils.getEndPoint(WEB_SERVICE_URL_PREFIX, "VoteArticle");
		OoPassService service = new OoPassService(endPoint);
		service.setDebug(mDebug);
		service.addParameter("articleId", articleId);
		JSONObject object = service.call(mSession);
		try {
			// The server's boolean result field tells whether the vote was accepted; a missing
			// field becomes an OoPassException.
			return object.getBoolean("result");
		} catch (JSONException e) {
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
	}

	/**
	 * Comment to an article
	 * @param articleId The article's Id to comment.
	 * @param comment
	 *            String which the user wants to reply.
	 * @throws IllegalStateException
	 *             If there is not session for the user.
	 * @throws IllegalArgumentException
	 *             If the comment param is null.
	 * @throws OoPassException
	 *             If hit any errors while communicating with server.
	 */
	public void commentArticle(String articleId, String comment) throws OoPassException,
			IllegalStateException, IllegalArgumentException {
		if (mSession == null) {
			throw new IllegalStateException("Session is NULL");
		}
		// A null comment is rejected before any request; an empty string is still sent.
		if (comment == null) {
			throw new IllegalArgumentException("Comment can not be null");
		}
		String endPoint = Utils.getEndPoint(WEB_SERVICE_URL_PREFIX, "CommentArticle");
		OoPassService service = new OoPassService(endPoint);
		service.setDebug(mDebug);
		service.addParameter("articleId", articleId);
		service.addParameter("comment", comment);
		// The response body is ignored; failures surface only as an OoPassException from call.
		service.call(mSession);
	}

	/**
	 * Get the comments for an article.
	 * @param articleId The article's Id whose comments to get.
	 * @return An array of comments
	 * @throws IllegalStateException
	 *             If there is not session for the user.
	 */
	public CuckooComment[] getComments(String articleId) throws OoPassException, IllegalStateException {
		// Reading comments needs a session even though reading public articles does not.
		if (mSession == null) {
			throw new IllegalStateException("Session is NULL");
		}
		String endPoint = Utils.getEndPoint(WEB_SERVICE_URL_PREFIX, "GetComments");
		OoPassService service = new OoPassService(endPoint);
		service.setDebug(mDebug);
		service.addParameter("articleId", articleId);
		JSONObject object = service.call(mSession);
		try {
			JSONArray list = object.getJSONArray("comments");
			CuckooComment[] comments = null;
			// An empty comments array gives an empty result array, not null, unlike the article
			// and tag lists.
			comments = new CuckooComment[list.length()];
			for (int i = 0; i < list.length(); i++) {
				JSONObject json = list.getJSONObject(i);
				String userId = json.isNull("userId") ? null : json.getString("userId");
				String commentId = json.isNull("commentId") ? null : json.getString("commentId");
				String comment = json.isNull("comment") ? null : json.getString("comment");
				String date = json.isNull("date") ? null : json.getString("date");
				// The articleId argument is stored in each comment, since the entries do not carry
				// it.
				comments[i] = new CuckooComment(commentId, userId, articleId, comment, date);
			}
			return comments;
		} catch (JSONException e) {
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
	}

	/**
	 * Get the user's all public articles when there is no session.
	 * When call this method in a login status(use own OoPassSession) can get all own and public
	 * articles.
	 * 
	 * @param userId The owner property of the article.
	 * @return An array of CuckooArticle after parsing the whole json result. If
	 *         there is no article item can be returned, the method will return null.
	 * @throws OoPassException If there exist internet errors.
	 */
	public CuckooArticle[] getArticleListByUserId(String userId) throws OoPassException {
		// As with getArticleById, the presence of a session chooses between the public and the
		// full user article list.
		JSONObject object = null;
		if (mSession == null) {
			object = requestArticleListByUserId(userId);
		} else {
			object = requestArticleListByUserId(userId, mSession);
		}
		JSONArray articleList;
		try {
			articleList = object.getJSONArray("articleList");
			if (articleList.length() <= 0) {
				return null;
			} else {
				CuckooArticle[] articles = null;
				articles = new CuckooArticle[articleList.length()];
				for (int i = 0; i < articleList.length(); i++) {
					JSONObject json = articleList.getJSONObject(i);
					// No userId is read here; the owner is taken from the method argument.
					String articleId = json.isNull("articleId") ? null : json.getString("articleId");
					String url = json.isNull("url") ? null : WEB_SERVICE_URL_PREFIX + json.getString("url");
					String title = json.isNull("title") ? null : json.getString("title");
					String lastModified = json.isNull("lastModified") ? null : json.getString("lastModified");
					int forwardCount = json.isNull("forwardCount") ? 0 : json.getInt("forwardCount");
					int commentCount = json.isNull("commentCount") ? 0 : json.getInt("commentCount");
					int votes = json.isNull("votes") ? 0 : json.getInt("votes");
					boolean allowComment = json.isNull("allowComment") ? false
							: json.getBoolean("allowComment");
					String forwardId = json.isNull("forwardId") ? null : json.getString("forwardId");
					// The userId argument is used for every article rather than a userId read from
					// each JSON entry, so all results carry the requested owner.
					articles[i] = new CuckooArticle(userId, articleId, url, title, lastModified,
							forwardCount, commentCount, votes, allowComment, forwardId);
				}
				return articles;
			}
		} catch (JSONException e) {
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
	}

	/**
	 * Public variant used when there is no session.
	 */
	private JSONObject requestArticleListByUserId(String userId) throws OoPassException {
		String endPoint = Utils.getEndPoint(WEB_SERVICE_URL_PREFIX, "GetPublicArticleListByUserId");
		OoPassService service = new OoPassService(endPoint);
		service.setDebug(mDebug);
		service.addParameter("userId", userId);
		return service.call();
	}

	/**
	 * Session variant, which can include the owner's non-public articles.
	 */
	private JSONObject requestArticleListByUserId(String userId, OoPassSession session)
			throws OoPassException {
		String endPoint = Utils.getEndPoint(WEB_SERVICE_URL_PREFIX, "GetArticleListByUserId");
		OoPassService service = new OoPassService(endPoint);
		service.setDebug(mDebug);
		service.addParameter("userId", userId);
		return service.call(session);
	}

	/**
	 * Get this user's all articles that has been updated. Use your own OoPassSession.
	 * @return An array of CuckooArticle class instance, which contains articles information. If
	 *         there is no item user can retrieve, will return null.
	 * @throws IllegalStateException
	 *             If there is not session for the user.
	 * @throws OoPassException
	 *             If hit any errors while communicating with server.
	 */
	public CuckooArticle[] getUpdatedArticleList() throws OoPassException, IllegalStateException {
		// Requires a session; the server decides which of the user's articles count as updated.
		if (mSession == null) {
			throw new IllegalStateException("Session is NULL");
		}

		String endPoint = Utils
				.getEndPoint(WEB_SERVICE_URL_PREFIX, "GetUpdatedArticleList");
		OoPassService service = new OoPassService(endPoint);
		service.setDebug(mDebug);
		JSONObject object = service.call(mSession);
		JSONArray articleList;
		try {
			articleList = object.getJSONArray("articleList");
			if (articleList.length() <= 0) {
				return null;
			} else {
				CuckooArticle[] articles = null;
				articles = new CuckooArticle[articleList.length()];
				for (int i = 0; i < articleList.length(); i++) {
					JSONObject json = articleList.getJSONObject(i);
					String userId = json.isNull("userId") ? null : json.getString("userId");
					String articleId = json.isNull("articleId") ? null : json.getString("articleId");
					String url = json.isNull("url") ? null : WEB_SERVICE_URL_PREFIX + json.getString("url");
					String title = json.isNull("title") ? null : json.getString("title");
					String lastModified = json.isNull("lastModified") ? null : json.getString("lastModified");
					int forwardCount = json.isNull("forwardCount") ? 0 : json.getInt("forwardCount");
					int commentCount = json.isNull("commentCount") ? 0 : json.getInt("commentCount");
					int votes = json.isNull("votes") ? 0 : json.getInt("votes");
					boolean allowComment = json.isNull("allowComment") ? false : json.getBoolean("allowComment");
					String forwardId = json.isNull("forwardId") ? null : json.getString("forwardId");
					articles[i] = new CuckooArticle(userId, articleId, url, title,lastModified,
							forwardCount, commentCount, votes, allowComment, forwardId);
				}
				return articles;
			}
		} catch (JSONException e) {
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
	}

	/**
	 * Add a new article. Use your own OoPassSession.
	 * @param article Article file to add.
	 * @param scope  The scope of the article, from 0 to 2.
	 * @param allowComment  Whether this article can be comment or not. true means allow
	 * @param tags  The tag field string contains the tags user described about this article.
	 * @return The id of the new article.
	 * @throws IllegalStateException If there is not session for the user.
	 * @throws IllegalArgumentException If the article param is null, can not be read, or the scope is invalid.
	 * @throws OoPassException If hit any errors while communicating with server.
	 */
	public String addArticle(File article, int scope, boolean allowComment, String tags) 
			throws OoPassException, IllegalStateException, IllegalArgumentException {
		if (mSession == null) {
			throw new IllegalStateException("Session is NULL");
		}
		// The file checks run before any request is built, so a bad file never reaches the server.
		if (article == null) {
			throw new IllegalArgumentException("Article can not be null");
		}
		// A path that does not exist, is unreadable, or is a directory is rejected as an argument
		// error.
		if (!article.exists() || !article.canRead() || article.isDirectory()) {
			throw new IllegalArgumentException("Article can not be read");
		}
		// Scope must be in the range 0 to 2 inclusive; any other value is rejected locally.
		if (scope < 0 || scope > CuckooScope.MAX) {
			throw new IllegalArgumentException("Scope invalid");
		}
		String endPoint = Utils.getEndPoint(WEB_SERVICE_URL_PREFIX, "AddArticle");
		OoPassService service = new OoPassService(endPoint);
		service.setDebug(mDebug);
		service.addParameter("scope", scope);
		service.addParameter("allowComment", allowComment);
		service.addParameter("tags", tags);
		InputStream is = null;
		// The file can still vanish between the checks above and this open, so a
		// FileNotFoundException here is also reported as an argument error.
		try {
			is = new FileInputStream(article);
		} catch (FileNotFoundException e) {
			throw new IllegalArgumentException("Article can not be null");
		}
		// The file stream is sent as the multipart part named article.
		service.addFile("article", is);
		JSONObject object = service.call(mSession);
		try {
			// The new article's id is returned as a string; a response without it becomes an
			// OoPassException.
			return object.getString("articleId");
		} catch (JSONException e) {
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
	}

	/**
	 * Forward this article.
	 * @param articleId Indicates which to forward
	 * @param article  Article file with the content. 
	 * @param scope  The scope of the article, from 0 to 2.
	 * @param allowComment  Whether this article can be comment or not. true means allow.
	 * @return The new article id of forwarded one.
	 * @throws IllegalStateException If there is not session for the user.
	 * @throws IllegalArgumentException If the article param is null, can not be read, or the scope is invalid.
	 * @throws OoPassException If hit any errors while communicating with server.
	 */
	public String forwardArticle(String articleId, File article, int scope, boolean allowComment) 
			throws OoPassException, IllegalStateException, IllegalArgumentException {
		if (mSession == null) {
			throw new IllegalStateException("Session is NULL");
		}
		if (article == null) {
			throw new IllegalArgumentException("Article can not be null");
		}
		if (!article.exists() || !article.canRead() || article.isDirectory()) {
			throw new IllegalArgumentException("Article can not be read");
		}
		if (scope < 0 || scope > CuckooScope.MAX) {
			throw new IllegalArgumentException("Scope invalid");
		}
		String endPoint = Utils.getEndPoint(WEB_SERVICE_URL_PREFIX, "ForwardArticle");
		OoPassService service = new OoPassService(endPoint);
		service.setDebug(mDebug);
		// The id of the article being forwarded goes with the new content, scope and comment flag.
		service.addParameter("articleId", articleId);
		service.addParameter("scope", scope);
		service.addParameter("allowComment", allowComment);
		InputStream is = null;
		try {
			is = new FileInputStream(article);
		} catch (FileNotFoundException e) {
			throw new IllegalArgumentException("Article can not be null");
		}
		service.addFile("article", is);
		JSONObject object = service.call(mSession);
		try {
			// Returns the id of the new forwarded article, not the original one.
			return object.getString("articleId");
		} catch (JSONException e) {
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
	}

	/**
	 * Delete this article.
	 * @param articleId Indicates which to delete.
	 * @throws IllegalStateException If there is not session for the user.
	 * @throws OoPassException If hit any errors while communicating with server.
	 */
	public void deleteArticle(String articleId) throws OoPassException, IllegalStateException {
		if (mSession == null) {
			throw new IllegalStateException("Session is NULL");
		}
		String endPoint = Utils.getEndPoint(WEB_SERVICE_URL_PREFIX, "DeleteArticle");
		OoPassService service = new OoPassService(endPoint);
		service.setDebug(mDebug);
		service.addParameter("articleId", articleId);
		// The response is ignored; only call failures are reported.
		service.call(mSession);
	}
	
	/**
	 * Edit the existed article.
	 * @param articleId Indicates which to edit.
	 * @param article The new article file.
	 * @throws IllegalStateException If there is not session for the user.
	 * @throws OoPassException If hit any errors while communicating with server.
	 * @throws IllegalArgumentException If the article param is null or can not be read.
	 */
	public void editArticle(String articleId, File article) throws OoPassException, IllegalStateException, IllegalArgumentException {
		if (mSession == null) {
			throw new IllegalStateException("Session is NULL");
		}
		if (article == null) {
			throw new IllegalArgumentException("Article can not be null");
		}
		// Same file checks as addArticle, but no scope is checked because only content changes.
		if (!article.exists() || !article.canRead() || article.isDirectory()) {
			throw new IllegalArgumentException("Article can not be read");
		}
		String endPoint = Utils.getEndPoint(WEB_SERVICE_URL_PREFIX, "EditArticle");
		OoPassService service = new OoPassService(endPoint);
		service.setDebug(mDebug);
		service.addParameter("articleId", articleId);
		InputStream is = null;
		try {
			is = new FileInputStream(article);
		} catch (FileNotFoundException e) {
			throw new IllegalArgumentException("Article can not be null");
		}
		service.addFile("article", is);
		service.call(mSession);
	}
	
	/**
	 * Edit the scope of the existed article.
	 * @param articleId Indicates which to edit.
	 * @param scope The scope of the article, from 0 to 2.
	 * @throws IllegalStateException If there is not session for the user.
	 * @throws OoPassException If hit any errors while communicating with server.
	 */
	public void editArticleScope(String articleId, int scope) throws OoPassException, IllegalStateException {
		if (mSession == null) {
			throw new IllegalStateException("Session is NULL");
		}
		// Same 0 to 2 scope range as addArticle and forwardArticle.
		if (scope < 0 || scope > CuckooScope.MAX) {
			throw new IllegalArgumentException("Scope invalid");
		}
		String endPoint = Utils.getEndPoint(WEB_SERVICE_URL_PREFIX, "EditArticleScope");
		OoPassService service = new OoPassService(endPoint);
		service.setDebug(mDebug);
		service.addParameter("articleId", articleId);
		service.addParameter("scope", scope);
		service.call(mSession);
	}

	/**
	 * Edit the allowComment field of the existed article.
	 * @param articleId Indicates which to edit.
	 * @param allowComment  Whether this article can be comment or not. true means allow.
	 * @throws IllegalStateException If there is not session for the user.
	 * @throws OoPassException If hit any errors while communicating with server.
	 */
	public void editArticleAllowComment(String articleId, boolean allowComment) 
			throws OoPassException, IllegalStateException {
		if (mSession == null) {
			throw new IllegalStateException("Session is NULL");
		}
		String endPoint = Utils.getEndPoint(WEB_SERVICE_URL_PREFIX, "EditArticleAllowComment");
		OoPassService service = new OoPassService(endPoint);
		service.setDebug(mDebug);
		service.addParameter("articleId", articleId);
		// Only the comment flag is sent; content and scope stay as they are.
		service.addParameter("allowComment", allowComment);
		service.call(mSession);
	} 
	
	/**
	 * obtain user's tag history on server.
	 * @param number The retrieving number of tags
	 * @return String array of tags.
	 * @throws IllegalStateException If there is not session for the user.
	 */
	public String[] getTagHistoryList(int number) throws OoPassException, IllegalStateException {
		if (mSession == null) {
			throw new IllegalStateException("Session is NULL");
		}
		String endPoint = Utils.getEndPoint(WEB_SERVICE_URL_PREFIX, "GetTagHistoryList");
		OoPassService service = new OoPassService(endPoint);
		service.setDebug(mDebug);
		// number is passed to the server, which decides how many tags to return; the whole
		// returned list is copied.
		service.addParameter("number", number);
		JSONObject object = service.call(mSession);
		JSONArray tagList;
		try {
			tagList = object.getJSONArray("tagList");
			// An empty tag list returns null, not an empty array.
			if (tagList.length() <= 0) {
				return null;
			} else {
				String[] tags = null;
				tags = new String[tagList.length()];
				for (int i = 0; i < tagList.length(); i++) {
					JSONObject json = tagList.getJSONObject(i);
					// Each tag entry is an object whose name field is the tag; a null name gives a
					// null array slot.
					tags[i] = json.isNull("name") ? null : json.getString("name");
				}
				return tags;
			}
		} catch (JSONException e) {
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
	} 
	
	/**
	 * obtain public tags on server.
	 * @param number The retrieving number of tags
	 * @return String array of tags.
	 */
	public String[] getPublicTagList(int number) throws OoPassException {
		String endPoint = Utils.getEndPoint(WEB_SERVICE_URL_PREFIX, "GetPublicTagList");
		OoPassService service = new OoPassService(endPoint);
		service.setDebug(mDebug);
		service.addParameter("number", number);
		// Public tags need no session.
		JSONObject object = service.call();
		JSONArray tagList;
		try {
			tagList = object.getJSONArray("tagList");
			if (tagList.length() <= 0) {
				return null;
			} else {
				String[] tags = null;
				tags = new String[tagList.length()];
				for (int i = 0; i < tagList.length(); i++) {
					JSONObject json = tagList.getJSONObject(i);
					tags[i] = json.isNull("name") ? null : json.getString("name");
				}
				return tags;
			}
		} catch (JSONException e) {
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
	} 
	
	/**
	 * obtain the tags list for the articleId
	 * @param articleId The article whose tags to get.
	 * @return String array of tags.
	 */
	public String[] getTagsByArticleId(String articleId) throws OoPassException {
		String endPoint = Utils.getEndPoint(WEB_SERVICE_URL_PREFIX, "GetTagsByArticleId");
		OoPassService service = new OoPassService(endPoint);
		service.setDebug(mDebug);
		service.addParameter("articleId", articleId);
		// Sent without a session even when one exists, so the server answers as for a public
		// request.
		JSONObject object = service.call();
		JSONArray tagList;
		try {
			tagList = object.getJSONArray("tagList");
			if (tagList.length() <= 0) {
				return null;
			} else {
				String[] tags = null;
				tags = new String[tagList.length()];
				for (int i = 0; i < tagList.length(); i++) {
					JSONObject json = tagList.getJSONObject(i);
					tags[i] = json.isNull("name") ? null : json.getString("name");
				}
				return tags;
			}
		} catch (JSONException e) {
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
	}
	
	/**
	 * To obtain the count of article for the userId.
	 * @param userId Which user's articles to count.
	 */
	public int getArticleCountByUserId(String userId) throws OoPassException {
		// With a session the count can include non-public articles; without one only public
		// articles are counted.
		JSONObject object = null;
		if (mSession == null) {
			object = requestArticleCountByUserId(userId);
		} else {
			object = requestArticleCountByUserId(userId, mSession);
		}

		try {
			// A missing or non-integer count becomes an OoPassException with code 300.
			return object.getInt("count");
		} catch (JSONException e) {
			throw new OoPassException(OoPassErrors.SERVER_INTERNAL_ERROR_CODE, OoPassErrors.SERVER_INTERNAL_ERROR_MESSAGE, e);
		}
	}
	
	/**
	 * Counts only public articles; no session is sent.
	 */
	private JSONObject requestArticleCountByUserId(String userId) throws OoPassException {
		String endPoint = Utils.getEndPoint(WEB_SERVICE_URL_PREFIX, "GetPublicArticleCountByUserId");
		OoPassService service = new OoPassService(endPoint);
		service.setDebug(mDebug);
		service.addParameter("userId", userId);
		return service.call();
	}
	
	/**
	 * Counts through the session, so private articles can be included.
	 */
	private JSONObject requestArticleCountByUserId(String userId, OoPassSession session)
			throws OoPassException {
		String endPoint = Utils.getEndPoint(WEB_SERVICE_URL_PREFIX, "GetArticleCountByUserId");
		OoPassService service = new OoPassService(endPoint);
		service.setDebug(mDebug);
		service.addParameter("userId", userId);
		return service.call(session);
	}
}
