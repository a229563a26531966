package com.jaldetec.oopass.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jaldetec.oopass.core.OoPassException;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProductClientTest {

	@After
	public void clearSetting() {
		System.clearProperty("oopass.url");
	}

	@Test
	public void unreachableServiceIsANetworkError() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("oopass.url", "http://127.0.0.1:" + port + "/");
		try {
			new ProductClient(RuntimeEnvironment.getApplication()).getRemainTrial(30);
			fail("no service listens there");
		} catch (OoPassException e) {
			assertEquals(202, e.getCode());
			assertEquals("network error", e.getMessage());
		}
	}
}
