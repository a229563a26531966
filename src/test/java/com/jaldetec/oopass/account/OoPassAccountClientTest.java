package com.jaldetec.oopass.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.jaldetec.oopass.StandInTest;
import com.jaldetec.oopass.account.model.FriendGroup;
import com.jaldetec.oopass.account.model.Gender;
import com.jaldetec.oopass.account.model.UserInfo;
import com.jaldetec.oopass.account.model.UserRelationship;
import com.jaldetec.oopass.core.OoPassException;
import com.jaldetec.oopass.core.OoPassSession;
import com.jaldetec.oopass.stub.OoPassStandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

import org.junit.Test;

public class OoPassAccountClientTest extends StandInTest {

	/**
	 * Registers and logs in with one fixed password; later calls rely on the session the client
	 * holds after login.
	 */
	private OoPassAccountClient signIn(String email) throws OoPassException {
		OoPassAccountClient client = new OoPassAccountClient(mContext);
		client.register(email, "secret1");
		client.login(email, "secret1");
		return client;
	}

	@Test
	public void signInCalls() throws Exception {
		OoPassAccountClient client = signIn("mum@example.com");
		OoPassSession first = client.getSession();
		assertEquals("mum@example.com", first.getEmail());
		assertTrue(client.checkSessionAvailable());
		client.changePassword("mum@example.com", "secret1", "secret2");
		client.logout();
		assertNull(client.getSession());
		// The logged-out session stays unusable even when handed to a newly built client.
		assertFalse(new OoPassAccountClient(mContext, first).checkSessionAvailable());
		OoPassSession second = client.login("mum@example.com", "secret2");
		// Logging in again with the changed password yields a new session for the same user id.
		assertEquals(first.getUserId(), second.getUserId());
		client.forgetPassword("mum@example.com");
	}

	@Test
	public void profileAndAvatarCalls() throws Exception {
		OoPassAccountClient client = signIn("mum@example.com");
		// The pattern "yyyy-M-d" parses months and days without leading zeros, and the same parser
		// builds the expected date, so the comparison is exact.
		SimpleDateFormat day = new SimpleDateFormat("yyyy-M-d");
		client.updateUserInfo(new UserInfo("Mum", day.parse("1985-4-12"), Gender.Female, "Tired, happy"));
		UserInfo mine = client.getUserInfo();
		assertEquals("Mum", mine.getAlias());
		assertEquals(day.parse("1985-4-12"), mine.getBirthday());
		assertEquals(Gender.Female, mine.getGender());
		// A client with no session reads another user's profile by id, and that profile carries
		// the email and the signature.
		UserInfo seen = new OoPassAccountClient(mContext).getUserInfo(client.getSession().getUserId());
		assertEquals("mum@example.com", seen.getEmail());
		assertEquals("Tired, happy", seen.getUserSignature());

		// Before any avatar is set, the client returns null rather than an empty avatar.
		assertNull(client.getAvatar());
		String teddy = mStandIn.addDefaultAvatar(png(64, 64));
		OoPassAccountAvatar[] defaults = client.getDefaultAvatarList();
		assertEquals(1, defaults.length);
		client.setAvatar(defaults[0].getId());
		assertEquals(teddy, client.getAvatar().getId());
		assertEquals(64, client.getAvatar().getBitmap().getWidth());

		// Setting a bitmap uploads it and returns the new avatar's id, which a session-less client
		// then finds for this user.
		String photo = client.setAvatar(Bitmap.createBitmap(256, 128, Bitmap.Config.ARGB_8888));
		OoPassAccountAvatar avatar = new OoPassAccountClient(mContext).getAvatar(client.getSession().getUserId());
		assertEquals(photo, avatar.getId());
		assertEquals(128, avatar.getBitmap().getWidth()); // scaled to the 128 side
	}

	@Test
	public void followCalls() throws Exception {
		OoPassAccountClient mum = signIn("mum@example.com");
		OoPassAccountClient dad = signIn("dad@example.com");
		String mumId = mum.getSession().getUserId(), dadId = dad.getSession().getUserId();
		mum.follow(dadId);
		// After a one-way follow, the follower sees FOLLOW and the followed user sees FAN. Once
		// the follow is returned, both sides see FRIEND.
		assertEquals(UserRelationship.FOLLOW, mum.getRelationship(dadId));
		assertEquals(UserRelationship.FAN, dad.getRelationshipByEmail("mum@example.com"));
		dad.followByEmail("mum@example.com");
		assertEquals(UserRelationship.FRIEND, mum.getRelationship(dadId));

		FriendGroup[] groups = mum.getFriendGroupList();
		// The group list is indexed by relationship value minus one, so the FRIEND group sits at
		// FRIEND - 1. Its group id and the FRIEND constant select the same list.
		assertEquals("friend", groups[UserRelationship.FRIEND - 1].getGroupName());
		assertArrayEquals(new String[] { dadId }, mum.getFriendList(groups[UserRelationship.FRIEND - 1].getGroupId()));
		assertArrayEquals(new String[] { dadId }, mum.getFriendList(UserRelationship.FRIEND));
		// With a user id first, the list is that user's friends, here dad's, which holds mum.
		assertArrayEquals(new String[] { mumId }, mum.getFriendList(dadId, UserRelationship.FRIEND));
		assertEquals(1, mum.getFriendCountByUserId(dadId, UserRelationship.FRIEND));

		// A third user follows dad, giving him two fans against mum's one, so a recommended list
		// of size one holds dad.
		signIn("aunt@example.com").follow(dadId);
		assertEquals(dadId, mum.getRecommendedUserList(1)[0]); // the most fans
		mum.cancelFollow(dadId);
		dad.cancelFollowByEmail("mum@example.com");
		assertEquals(UserRelationship.STRANGER, mum.getRelationship(dadId));
		// With both follows cancelled, the users are strangers and the friend list is null, not
		// empty.
		assertNull(mum.getFriendList(UserRelationship.FRIEND));
	}

	@Test
	public void uploadedStreamArrivesWhole() throws Exception {
		OoPassAccountClient client = signIn("mum@example.com");
		// Mixed ASCII and multi-byte UTF-8 text shows that the stream arrives byte for byte.
		byte[] data = "first steps, 第一步".getBytes(StandardCharsets.UTF_8);
		client.uploadFile("steps.txt", new ByteArrayInputStream(data), null);
		assertArrayEquals(data, mStandIn.getUploadedFile("mum@example.com", "steps.txt"));
	}

	@Test
	public void refusals() throws Exception {
		OoPassAccountClient client = signIn("mum@example.com");
		// Expected codes: a wrong password gets 100, registering an email already taken gets 110,
		// and an unknown avatar id gets 120.
		assertRefused(100, () -> client.login("mum@example.com", "wrong1"));
		assertRefused(110, () -> client.register("mum@example.com", "secret1"));
		assertRefused(120, () -> client.setAvatar("no-such-avatar"));
		OoPassSession old = client.getSession();
		client.logout();
		// A client without a session throws IllegalStateException, not an OoPassException.
		try {
			client.getUserInfo();
			fail("no session");
		} catch (IllegalStateException expected) {
		}
		// The stale session, held by a new client, is refused with code 204.
		assertRefused(204, () -> new OoPassAccountClient(mContext, old).getUserInfo());

		mStandIn.stop();
		mStandIn = new OoPassStandIn("ANOTHER_SECRET");
		mStandIn.start(0);
		System.setProperty("oopass.url", "http://127.0.0.1:" + mStandIn.getPort() + "/");
		assertRefused(203, () -> new OoPassAccountClient(mContext).register("dad@example.com", "secret1"));
	}

	private static byte[] png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
