package com.jaldetec.oopass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.jaldetec.oopass.core.OoPassException;
import com.jaldetec.oopass.stub.OoPassStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library's tests: the clients pointed at the web-service stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

	protected OoPassStandIn mStandIn;
	protected Context mContext = RuntimeEnvironment.getApplication();

	@Before
	public void startStandIn() throws Exception {
		mStandIn = new OoPassStandIn();
		mStandIn.start(0);
		System.setProperty("oopass.url", "http://127.0.0.1:" + mStandIn.getPort() + "/");
	}

	@After
	public void stopStandIn() {
		mStandIn.stop();
		System.clearProperty("oopass.url");
	}

	protected interface Call {
		void run() throws Exception;
	}

	/**
	 * Passes only when the call throws an OoPassException carrying this code. A normal return
	 * reaches fail, whose AssertionError is not caught here, and so does any other exception.
	 */
	protected static void assertRefused(int code, Call call) throws Exception {
		try {
			call.run();
			fail("refusal " + code + " expected");
		} catch (OoPassException e) {
			assertEquals(code, e.getCode());
		}
	}
}
