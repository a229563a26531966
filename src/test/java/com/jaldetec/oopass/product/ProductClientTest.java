package com.jaldetec.oopass.product;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.jaldetec.oopass.StandInTest;
import com.jaldetec.oopass.account.OoPassAccountClient;
import com.jaldetec.oopass.core.OoPassException;
import com.jaldetec.oopass.core.OoPassSession;
import com.jaldetec.oopass.core.utilities.Utils;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class ProductClientTest extends StandInTest {

	@Test
	public void unreachableServiceIsANetworkError() throws Exception {
		// Opening and closing a server socket on port 0 yields a port that was free and now has no
		// listener, so the connection fails.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("oopass.url", "http://127.0.0.1:" + port + "/");
		try {
			new ProductClient(mContext).getRemainTrial(30);
			fail("no service listens there");
		} catch (OoPassException e) {
			assertEquals(202, e.getCode());
			assertEquals("network error", e.getMessage());
		}
	}

	@Test
	public void productCalls() throws Exception {
		Context context = mContext;
		ProductClient client = new ProductClient(context);
		client.commitDeviceInfo();
		String[] deviceInfo = mStandIn.getDeviceInfo(Utils.getDeviceIdentifier(context)).split(":");
		assertEquals(Build.MODEL, new String(Base64.decode(deviceInfo[2], Base64.NO_WRAP), StandardCharsets.UTF_8));

		// The installed versionCode is 1: a version 1 is no upgrade, a version 2 is.
		mStandIn.publishVersion(context.getPackageName(), 1, "1.0", "First", new byte[] { 1 });
		assertNull(client.getNewVersion());
		byte[] apk = "the package of version 2.0".getBytes(StandardCharsets.UTF_8);
		mStandIn.publishVersion(context.getPackageName(), 2, "2.0", "Faster pages", apk);
		// Only after a version above the installed one is published does the client return an
		// upgrade, whose stream delivers the published package bytes.
		UpgradeApk upgrade = client.getNewVersion();
		assertEquals("2.0", upgrade.getVersionName());
		assertEquals("Faster pages", upgrade.getDescription());
		try (InputStream in = upgrade.getUpgradeApk()) {
			assertArrayEquals(apk, in.readAllBytes());
		}

		assertEquals(0, client.getRemainTrial(30)); // the trial stand-in always refuses

		OoPassAccountClient account = new OoPassAccountClient(context);
		account.register("mum@example.com", "secret1");
		OoPassSession session = account.login("mum@example.com", "secret1");
		// A product client built with a session makes the signed-in calls: duration, away hours
		// and feedback.
		ProductClient signedIn = new ProductClient(context, session);
		signedIn.commitDuration(90);
		assertEquals(0, signedIn.getAwayHours());
		signedIn.feedback("Lovely diary, 谢谢");
		// Feedback is stored under the app's package name with its text unchanged, multi-byte
		// characters included.
		assertEquals(Arrays.asList("Lovely diary, 谢谢"), mStandIn.getFeedback(context.getPackageName()));
	}

	@Test
	public void unknownPackageIsRefused() throws Exception {
		// With no version published for this package, the version check is refused with
		// PACKAGE_NOT_FOUND_CODE.
		try {
			new ProductClient(mContext).getNewVersion();
			fail("nothing published");
		} catch (OoPassException e) {
			assertEquals(ProductErrors.PACKAGE_NOT_FOUND_CODE, e.getCode());
		}
	}
}
