/*
 * A stand-in for the OoPass web service (the real one cannot be had here), on this machine's
 * loopback. It answers the calls of ProductClient, OoPassAccountClient and CuckooClient at
 * <base>/<module>/<Method> (POST, form field j or multipart with part j and file parts), checks
 * their MD5 signature against the same API secret and refuses with {errorCode, errorMessage}
 * (HTTP 500). Everything it answers comes from what callers sent, kept in memory: accounts and
 * sessions (a plain sign-in: register, then log in with the same e-mail and password digest),
 * user info, avatars, follows, articles with their files, votes, comments and tags, device info,
 * feedback, and the product versions published by publishVersion (never by the client).
 * The trial answer always refuses: nothing remains. Its own refusals: 203 signature invalid,
 * 204 session invalid. Friend groups are the three relationships (follow, fan, friend). An
 * article file is its abstract.html, or a zip holding abstract.html and the article's other
 * files; its title is the page's <title>. Files (package, avatar, article) are served by GET with
 * their length; a "Range: bytes=a-b" header gets that part (206).
 * Start by hand: java -cp <classes> com.jaldetec.oopass.stub.OoPassStandIn <port>
 *   [<packageName> <versionCode> <versionName> <desc> <package file>]
 */
package com.jaldetec.oopass.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class OoPassStandIn {

	/** The secret the clients sign with (OoPassContants.API_SECRET). */
	public static final String API_SECRET = "YOUR_API_SECRET";

	private static final List<String> MODULES = Arrays.asList("ProductWebService/Product",
			"OoPassWebService/Account", "CuckooWebService/Cuckoo");
	private static final List<String> PUBLIC_METHODS = Arrays.asList("Register", "Login",
			"ForgetPassword", "CommitDeviceInfo", "GetRemainTrial", "RetrieveNewVersion",
			"GetInfoByUserId", "GetDefaultAvatarList", "GetAvatarByUserId", "GetFriendListByUserId",
			"GetRecommendedUserList", "GetFriendCountByUserId", "GetPublicArticleById",
			"GetRandomPublicArticleList", "GetRandomPublicArticleListByTag",
			"GetRecommendedArticleList", "GetRecommendedArticleListByTag", "GetTagsByArticleId",
			"GetPublicTagList", "GetPublicArticleCountByUserId", "GetPublicArticleListByUserId");
	private static final String[] GROUP_NAMES = { null, "follow", "fan", "friend" };
	private static final int LIMIT = 1, PUBLIC = 2;
	private static final Pattern PAIR = Pattern.compile(
			"\"([^\"\\\\]*(?:\\\\.[^\"\\\\]*)*)\"\\s*:\\s*(?:\"([^\"\\\\]*(?:\\\\.[^\"\\\\]*)*)\"|([^,}\\s]+))");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final String mSecret;
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-M-d H:m:s");
	private HttpServer mServer;
	private int mNextId = 1;
	private final Map<String, User> mUsers = new LinkedHashMap<String, User>();
	private final Map<String, String[]> mSessions = new HashMap<String, String[]>(); // sid -> userId, skey
	private final Map<String, byte[]> mAvatars = new HashMap<String, byte[]>();
	private final List<String> mDefaultAvatars = new ArrayList<String>();
	private final Map<String, Article> mArticles = new LinkedHashMap<String, Article>();
	private final Map<String, Version> mVersions = new HashMap<String, Version>();
	private final Map<String, String> mDevices = new HashMap<String, String>(); // identifier -> device info
	private final List<String[]> mFeedback = new ArrayList<String[]>(); // packageName, userId, text
	private final Map<String, String[]> mUploads = new HashMap<String, String[]>(); // token -> userId, fileName
	private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>(); // userId/fileName -> data

	private static class User {
		String id, email, password, alias, birthday, gender, signature, avatarId;
		final Set<String> follows = new LinkedHashSet<String>();
		final LinkedList<String> tags = new LinkedList<String>(); // most recent first
		final Map<String, Integer> secondsUsed = new HashMap<String, Integer>();
		final Map<String, Long> lastUsed = new HashMap<String, Long>();
	}

	private static class Article {
		String id, userId, title, forwardId;
		int scope, forwardCount;
		boolean allowComment, updated;
		Date lastModified;
		List<String> tags = new ArrayList<String>();
		final Map<String, byte[]> files = new HashMap<String, byte[]>();
		final Set<String> votes = new HashSet<String>();
		final List<String[]> comments = new ArrayList<String[]>(); // commentId, userId, comment, date
	}

	private static class Version {
		String id, packageName, versionName, desc;
		int versionCode;
		byte[] file;
	}

	private static class Refusal extends Exception {
		private static final long serialVersionUID = 1L;
		final int mCode;

		Refusal(int code, String message) {
			super(message);
			mCode = code;
		}
	}

	public OoPassStandIn() {
		this(API_SECRET);
	}

	/** A stand-in that checks signatures against another secret. */
	public OoPassStandIn(String apiSecret) {
		mSecret = apiSecret;
	}

	/** Listens on the loopback; port 0 takes any free port (see getPort). */
	public void start(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Publishes a product version with its package file; RetrieveNewVersion offers the highest. */
	public synchronized void publishVersion(String packageName, int versionCode, String versionName,
			String desc, byte[] file) {
		Version version = new Version();
		version.id = next();
		version.packageName = packageName;
		version.versionCode = versionCode;
		version.versionName = versionName;
		version.desc = desc;
		version.file = file;
		mVersions.put(version.id, version);
	}

	/** Publishes an image to the default avatar list; returns its avatarId. */
	public synchronized String addDefaultAvatar(byte[] image) {
		String id = next();
		mAvatars.put(id, image);
		mDefaultAvatars.add(id);
		return id;
	}

	/** What CommitDeviceInfo last brought for a device identifier. */
	public synchronized String getDeviceInfo(String identifier) {
		return mDevices.get(identifier);
	}

	/** The feedback texts sent for a package. */
	public synchronized List<String> getFeedback(String packageName) {
		return mFeedback.stream().filter(f -> f[0].equals(packageName)).map(f -> f[2])
				.collect(Collectors.toList());
	}

	/** The bytes that arrived at an upload URL, by the uploader's e-mail and the file name. */
	public synchronized byte[] getUploadedFile(String email, String fileName) {
		User user = byEmail(email);
		return user == null ? null : mFiles.get(user.id + "/" + fileName);
	}

	public static void main(String[] args) throws IOException {
		OoPassStandIn standIn = new OoPassStandIn();
		if (args.length >= 6) {
			standIn.publishVersion(args[1], Integer.parseInt(args[2]), args[3], args[4],
					Files.readAllBytes(Paths.get(args[5])));
		}
		standIn.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("OoPass stand-in: -Doopass.url=http://127.0.0.1:" + standIn.getPort() + "/");
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
		byte[] body = exchange.getRequestBody().readAllBytes();
		try {
			if (path.length < 3 || !MODULES.contains(path[0] + "/" + path[1])) {
				send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
			} else if ("GET".equals(exchange.getRequestMethod())) {
				serve(exchange, path);
			} else if (path.length == 4 && "Upload".equals(path[2])) {
				String[] upload = mUploads.remove(path[3]);
				if (upload == null) {
					throw new Refusal(155, "upload file denied");
				}
				mFiles.put(upload[0] + "/" + upload[1], body);
				send(exchange, 200, new byte[0], "text/plain");
			} else {
				Map<String, byte[]> parts = new HashMap<String, byte[]>();
				String json = readJ(exchange.getRequestHeaders().getFirst("Content-Type"), body, parts);
				Map<String, Object> answer = call(path[2], parse(json), parts,
						exchange.getRequestHeaders().getFirst("Host"));
				if (answer == null) {
					send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
				} else {
					sendJson(exchange, 200, answer);
				}
			}
		} catch (Refusal r) {
			sendJson(exchange, 500, map("errorCode", r.mCode, "errorMessage", r.getMessage()));
		}
	}

	/** Answers one call, or null for a method it does not know. */
	private Map<String, Object> call(String method, Map<String, String> p, Map<String, byte[]> parts,
			String host) throws Refusal, IOException {
		String[] session = p.containsKey("sid") ? mSessions.get(p.get("sid")) : null;
		if (session == null && "CheckSessionAvailable".equals(method)) {
			return map("b", false);
		}
		if (session == null && (p.containsKey("sid") || !PUBLIC_METHODS.contains(method))) {
			throw new Refusal(204, "session invalid");
		}
		if (!signature(p, session == null ? null : session[1]).equals(p.get("signature"))) {
			throw new Refusal(203, "signature invalid");
		}
		User me = session == null ? null : mUsers.get(session[0]);
		String packageName = p.get("packageName");
		User user;
		Article article;
		switch (method) {
		// Product (and the two calls the account module shares)
		case "CommitDeviceInfo":
			mDevices.put(p.get("identifier"), p.get("deviceInfo"));
			return map();
		case "GetRemainTrial":
			return map("remained", 0);
		case "RetrieveNewVersion":
			Version newest = mVersions.values().stream().filter(v -> v.packageName.equals(packageName))
					.max(Comparator.comparingInt(v -> v.versionCode)).orElse(null);
			if (newest == null) {
				throw new Refusal(180, "package not found");
			}
			if (newest.versionCode <= Integer.parseInt(p.get("versionCode"))) {
				return map("upToDate", true);
			}
			return map("upToDate", false, "versionName", newest.versionName, "url", "Package/" + newest.id,
					"desc", newest.desc);
		case "CommitDuration":
			me.secondsUsed.merge(packageName, Integer.parseInt(p.get("secs")), Integer::sum);
			me.lastUsed.put(packageName, System.currentTimeMillis());
			return map();
		case "GetAwayHours":
			Long lastUsed = me.lastUsed.get(packageName);
			return map("hours", lastUsed == null ? 0 : (System.currentTimeMillis() - lastUsed) / 3600000);
		case "Feedback":
			mFeedback.add(new String[] { packageName, me.id, p.get("feedback") });
			return map();
		// Account
		case "Register":
			if (byEmail(p.get("email")) != null) {
				throw new Refusal(110, "email duplicated");
			}
			user = new User();
			user.id = next();
			user.email = p.get("email");
			user.password = p.get("password");
			mUsers.put(user.id, user);
			return map();
		case "Login":
			user = byEmail(p.get("email"));
			if (user == null || !user.password.equals(p.get("password"))) {
				throw new Refusal(100, "email or password is wrong");
			}
			String sid = UUID.randomUUID().toString(), skey = UUID.randomUUID().toString();
			mSessions.put(sid, new String[] { user.id, skey });
			return map("userId", user.id, "sid", sid, "skey", skey);
		case "Logout":
			mSessions.remove(p.get("sid"));
			return map();
		case "ChangePassword":
			if (!me.email.equals(p.get("email")) || !me.password.equals(p.get("oldPassword"))) {
				throw new Refusal(100, "email or password is wrong");
			}
			me.password = p.get("newPassword");
			return map();
		case "ForgetPassword":
			findUser(p);
			return map();
		case "CheckSessionAvailable":
			return map("b", true);
		case "GetInfoByUserId":
			user = findUser(p);
			Map<String, Object> info = userInfo(user);
			info.put("email", user.email);
			return info;
		case "GetUserInfo":
			return userInfo(me);
		case "UpdateUserInfo":
			me.alias = p.get("alias");
			me.birthday = p.get("birthday");
			me.gender = p.get("gender");
			me.signature = p.get("userSignature");
			return map();
		case "GetDefaultAvatarList":
			return map("avatarList", mDefaultAvatars.stream().map(id -> map("avatarId", id, "url", "Avatar/" + id))
					.collect(Collectors.toList()));
		case "GetAvatar":
		case "GetAvatarByUserId":
			user = "GetAvatar".equals(method) ? me : findUser(p);
			return user.avatarId == null ? map() : map("avatarId", user.avatarId, "url", "Avatar/" + user.avatarId);
		case "PickAvatar":
			if (!mDefaultAvatars.contains(p.get("avatarId"))) {
				throw new Refusal(120, "invalid default avatar ID");
			}
			me.avatarId = p.get("avatarId");
			return map();
		case "SetAvatar":
			me.avatarId = next();
			mAvatars.put(me.avatarId, parts.get("avatar"));
			return map("avatarId", me.avatarId);
		case "Follow":
			me.follows.add(findUser(p).id);
			return map();
		case "CancelFollow":
			me.follows.remove(findUser(p).id);
			return map();
		case "GetRelationship":
			return map("relationship", relationship(me, findUser(p)));
		case "GetFriendGroupList":
			List<Object> groups = new ArrayList<Object>();
			for (int r = 1; r < GROUP_NAMES.length; r++) {
				groups.add(map("groupId", me.id + "." + r, "name", GROUP_NAMES[r]));
			}
			return map("groupList", groups);
		case "GetFriendList":
			int relationship;
			if (p.containsKey("groupId")) {
				String groupId = String.valueOf(p.get("groupId"));
				relationship = groupId.matches(Pattern.quote(me.id) + "\\.[1-3]") ? groupId.charAt(groupId.length() - 1) - '0' : 0;
				if (relationship == 0) {
					throw new Refusal(122, "group ID not found");
				}
			} else {
				relationship = Integer.parseInt(p.get("relationship"));
			}
			return map("friendList", userList(related(me, relationship)));
		case "GetFriendListByUserId":
			return map("friendList", userList(related(findUser(p), Integer.parseInt(p.get("relationship")))));
		case "GetFriendCountByUserId":
			return map("count", related(findUser(p), Integer.parseInt(p.get("relationship"))).count());
		case "GetRecommendedUserList":
			return map("recommendedList", userList(mUsers.values().stream()
					.sorted(Comparator.comparingLong((User u) -> related(u, 2).count()).reversed())
					.limit(Integer.parseInt(p.get("number")))));
		case "UploadFile":
			String token = next();
			mUploads.put(token, new String[] { me.id, p.get("fileName") });
			return map("upload_url", "http://" + host + "/OoPassWebService/Account/Upload/" + token);
		// Cuckoo
		case "AddArticle":
		case "ForwardArticle":
			Article original = "ForwardArticle".equals(method) ? readable(p, me) : null;
			article = new Article();
			article.id = next();
			article.userId = me.id;
			article.scope = Integer.parseInt(p.get("scope"));
			article.allowComment = Boolean.parseBoolean(p.get("allowComment"));
			setContent(article, parts.get("article"));
			if (original != null) {
				article.forwardId = original.id;
				original.forwardCount++;
			} else if (p.get("tags") != null) {
				article.tags = Arrays.stream(p.get("tags").split("[,\uff0c\\s]+")).filter(t -> !t.isEmpty())
						.distinct().collect(Collectors.toList());
				for (String tag : article.tags) {
					me.tags.remove(tag);
					me.tags.addFirst(tag);
				}
			}
			mArticles.put(article.id, article);
			return map("articleId", article.id);
		case "DeleteArticle":
			mArticles.remove(own(p, me).id);
			return map();
		case "EditArticle":
			article = own(p, me);
			setContent(article, parts.get("article"));
			article.updated = true;
			return map();
		case "EditArticleScope":
		case "EditArticleAllowComment":
			article = own(p, me);
			if (p.containsKey("scope")) {
				article.scope = Integer.parseInt(p.get("scope"));
			} else {
				article.allowComment = Boolean.parseBoolean(p.get("allowComment"));
			}
			article.lastModified = new Date();
			article.updated = true;
			return map();
		case "GetArticleList":
			return articleList(a -> a.userId.equals(me.id), -1, false);
		case "GetArticleListByTag":
			return articleList(a -> a.userId.equals(me.id) && a.tags.contains(p.get("tag")), -1, false);
		case "GetUpdatedArticleList":
			return articleList(a -> a.userId.equals(me.id) && a.updated, -1, false);
		case "GetArticleListByUserId":
		case "GetPublicArticleListByUserId":
			return articleList(a -> a.userId.equals(p.get("userId")) && canRead(a, me), -1, false);
		case "GetArticleCountByUserId":
		case "GetPublicArticleCountByUserId":
			return map("count", mArticles.values().stream()
					.filter(a -> a.userId.equals(p.get("userId")) && canRead(a, me)).count());
		case "GetArticleById":
		case "GetPublicArticleById":
			return describe(readable(p, me));
		case "GetRandomPublicArticleList":
		case "GetRandomPublicArticleListByTag":
		case "GetRecommendedArticleList":
		case "GetRecommendedArticleListByTag":
			return articleList(a -> a.scope == PUBLIC && (!p.containsKey("tag") || a.tags.contains(p.get("tag"))),
					Integer.parseInt(p.get("number")), method.startsWith("GetRecommended"));
		case "VoteArticle":
			return map("result", readable(p, me).votes.add(me.id));
		case "CommentArticle":
			article = readable(p, me);
			if (!article.allowComment) {
				throw new Refusal(161, "No rights to comment the article");
			}
			article.comments.add(new String[] { next(), me.id, p.get("comment"), mDateFormat.format(new Date()) });
			return map();
		case "GetComments":
			return map("comments", readable(p, me).comments.stream()
					.map(c -> map("commentId", c[0], "userId", c[1], "comment", c[2], "date", c[3]))
					.collect(Collectors.toList()));
		case "GetTagHistoryList":
			return tagList(me.tags.stream(), p);
		case "GetPublicTagList":
			Map<String, Long> counts = mArticles.values().stream().filter(a -> a.scope == PUBLIC)
					.flatMap(a -> a.tags.stream())
					.collect(Collectors.groupingBy(t -> t, LinkedHashMap::new, Collectors.counting()));
			return tagList(counts.keySet().stream().sorted(Comparator.comparing(counts::get).reversed()), p);
		case "GetTagsByArticleId":
			return tagList(readable(p, null).tags.stream(), p);
		default:
			return null;
		}
	}

	private String signature(Map<String, String> parameters, String skey) {
		StringBuilder buffer = new StringBuilder(skey == null ? "" : skey).append(mSecret);
		for (String key : new TreeSet<String>(parameters.keySet())) {
			if (!"signature".equals(key)) {
				buffer.append(key).append(parameters.get(key));
			}
		}
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(buffer.toString().getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	private String next() {
		return String.valueOf(mNextId++);
	}

	private User byEmail(String email) {
		return mUsers.values().stream().filter(u -> u.email.equals(email)).findFirst().orElse(null);
	}

	/** The user a call names by userId or by email. */
	private User findUser(Map<String, String> p) throws Refusal {
		User user = p.containsKey("email") ? byEmail(p.get("email")) : mUsers.get(p.get("userId"));
		if (user == null) {
			throw new Refusal(121, "user ID not found");
		}
		return user;
	}

	private static Map<String, Object> userInfo(User user) {
		return map("alias", user.alias, "gender", user.gender, "birthday", user.birthday,
				"userSignature", user.signature);
	}

	/** 0 stranger, 1 follow (user follows other), 2 fan (other follows user), 3 friend. */
	private static int relationship(User user, User other) {
		return (user.follows.contains(other.id) ? 1 : 0) + (other.follows.contains(user.id) ? 2 : 0);
	}

	private Stream<User> related(User user, int relationship) {
		return mUsers.values().stream().filter(u -> u != user && relationship(user, u) == relationship);
	}

	private static List<Object> userList(Stream<User> users) {
		return users.map(u -> (Object) map("userId", u.id)).collect(Collectors.toList());
	}

	private Map<String, Object> tagList(Stream<String> tags, Map<String, String> p) {
		return map("tagList", tags.limit(p.containsKey("number") ? Integer.parseInt(p.get("number")) : Long.MAX_VALUE)
				.map(t -> map("name", t)).collect(Collectors.toList()));
	}

	/** Private: the owner; limited: the owner and the owner's friends; public: everyone. */
	private boolean canRead(Article article, User reader) {
		return article.scope == PUBLIC || reader != null && (reader.id.equals(article.userId)
				|| article.scope == LIMIT && relationship(reader, mUsers.get(article.userId)) == 3);
	}

	private Article readable(Map<String, String> p, User reader) throws Refusal {
		Article article = mArticles.get(p.get("articleId"));
		if (article == null) {
			throw new Refusal(160, "Article not found");
		}
		if (!canRead(article, reader)) {
			throw new Refusal(161, "No rights to read the article");
		}
		return article;
	}

	private Article own(Map<String, String> p, User me) throws Refusal {
		Article article = readable(p, me);
		if (!article.userId.equals(me.id)) {
			throw new Refusal(161, "No rights to read the article");
		}
		return article;
	}

	private static void setContent(Article article, byte[] data) throws IOException {
		article.files.clear();
		if (data.length > 3 && data[0] == 'P' && data[1] == 'K' && data[2] == 3 && data[3] == 4) {
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				if (!entry.isDirectory()) {
					article.files.put(entry.getName(), zip.readAllBytes());
				}
			}
		} else {
			article.files.put("abstract.html", data);
		}
		byte[] page = article.files.get("abstract.html");
		Matcher title = TITLE.matcher(page == null ? "" : new String(page, StandardCharsets.UTF_8));
		article.title = title.find() ? title.group(1).trim() : null;
		article.lastModified = new Date();
	}

	private Map<String, Object> describe(Article a) {
		return map("userId", a.userId, "articleId", a.id, "url", "Article/" + a.id + "/", "title", a.title,
				"lastModified", mDateFormat.format(a.lastModified), "forwardCount", a.forwardCount,
				"commentCount", a.comments.size(), "votes", a.votes.size(), "allowComment", a.allowComment,
				"forwardId", a.forwardId);
	}

	/** The articles that pass, in the order added, or shuffled / most voted first, at most limit. */
	private Map<String, Object> articleList(Predicate<Article> filter, int limit, boolean byVotes) {
		List<Article> articles = mArticles.values().stream().filter(filter).collect(Collectors.toList());
		if (limit >= 0) {
			Collections.shuffle(articles);
			if (byVotes) {
				articles.sort(Comparator.comparingInt((Article a) -> a.votes.size()).reversed());
			}
		}
		return map("articleList", articles.stream().limit(limit >= 0 ? limit : Long.MAX_VALUE)
				.map(this::describe).collect(Collectors.toList()));
	}

	private void serve(HttpExchange exchange, String[] path) throws IOException {
		byte[] data = null;
		if (path.length == 4 && "Package".equals(path[2]) && mVersions.containsKey(path[3])) {
			data = mVersions.get(path[3]).file;
		} else if (path.length == 4 && "Avatar".equals(path[2])) {
			data = mAvatars.get(path[3]);
		} else if (path.length > 4 && "Article".equals(path[2]) && mArticles.containsKey(path[3])) {
			data = mArticles.get(path[3]).files.get(String.join("/", Arrays.copyOfRange(path, 4, path.length)));
		}
		if (data == null) {
			send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
			return;
		}
		int from = 0, to = data.length - 1, status = 200;
		Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
		if (range.matches()) {
			from = Integer.parseInt(range.group(1));
			to = range.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(range.group(2)));
			status = from <= to ? 206 : 416;
			exchange.getResponseHeaders().set("Content-Range",
					status == 206 ? "bytes " + from + "-" + to + "/" + data.length : "bytes */" + data.length);
		}
		send(exchange, status, from <= to ? Arrays.copyOfRange(data, from, to + 1) : new byte[0],
				"application/octet-stream");
	}

	/** The JSON of field j, from a form or from a multipart body (whose parts go to parts). */
	private static String readJ(String contentType, byte[] body, Map<String, byte[]> parts) {
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			String boundary = contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
			byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			byte[] data = new byte[body.length + 2];
			data[0] = '\r';
			data[1] = '\n';
			System.arraycopy(body, 0, data, 2, body.length);
			byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
			for (int at = indexOf(data, delimiter, 0), next; at >= 0; at = next) {
				int headers = at + delimiter.length + 2;
				next = indexOf(data, delimiter, headers);
				int content = indexOf(data, headerEnd, headers) + headerEnd.length;
				Matcher name = Pattern.compile("name=\"([^\"]*)\"")
						.matcher(new String(data, headers, Math.max(0, content - headers), StandardCharsets.UTF_8));
				if (next >= 0 && name.find()) {
					parts.put(name.group(1), Arrays.copyOfRange(data, content, next));
				}
			}
			return new String(parts.remove("j"), StandardCharsets.UTF_8);
		}
		for (String field : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
			if (field.startsWith("j=")) {
				return URLDecoder.decode(field.substring(2), StandardCharsets.UTF_8);
			}
		}
		return "{}";
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** The flat JSON object the client sends: each value as text (numbers and booleans as written), null for null. */
	private static Map<String, String> parse(String json) {
		Map<String, String> values = new HashMap<String, String>();
		Matcher pair = PAIR.matcher(json);
		while (pair.find()) {
			String raw = pair.group(3);
			values.put(unescape(pair.group(1)), pair.group(2) != null ? unescape(pair.group(2))
					: "null".equals(raw) ? null : raw);
		}
		return values;
	}

	private static String unescape(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				c = s.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
					i += 4;
				} else {
					int escape = "btnfr".indexOf(c);
					c = escape < 0 ? c : "\b\t\n\f\r".charAt(escape);
				}
			}
			b.append(c);
		}
		return b.toString();
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private static void write(StringBuilder b, Object value) {
		if (value instanceof Map) {
			String separator = "{";
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				write(b.append(separator), entry.getKey());
				write(b.append(':'), entry.getValue());
				separator = ",";
			}
			b.append(separator.equals("{") ? "{}" : "}");
		} else if (value instanceof Collection) {
			String separator = "[";
			for (Object item : (Collection<?>) value) {
				write(b.append(separator), item);
				separator = ",";
			}
			b.append(separator.equals("[") ? "[]" : "]");
		} else if (value instanceof String) {
			b.append('"');
			for (char c : ((String) value).toCharArray()) {
				b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			}
			b.append('"');
		} else {
			b.append(value); // numbers, booleans, null
		}
	}

	private static void sendJson(HttpExchange exchange, int status, Map<String, Object> answer) throws IOException {
		StringBuilder json = new StringBuilder();
		write(json, answer);
		send(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
	}

	private static void send(HttpExchange exchange, int status, byte[] data, String contentType) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, data.length > 0 ? data.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}
}
