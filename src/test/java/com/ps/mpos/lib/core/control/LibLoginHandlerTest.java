package com.ps.mpos.lib.core.control;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.ps.mpos.lib.core.R;
import com.ps.mpos.lib.core.model.LibError;
import com.ps.mpos.lib.core.model.PrefLibTV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibLoginHandlerTest {

	private StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start();
		System.setProperty(StubServer.PROPERTY, server.base());
	}

	@After
	public void stopServer() {
		System.clearProperty(StubServer.PROPERTY);
		server.stop();
	}

	@Test
	public void initGivesSessionKeyForLevel1LoginAndWrongPinComesBackAsAppError() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();

		assertEquals("logged in", login(ctx, "123456"));
		assertEquals(server.sessionKeyOf("merchant01"), PrefLibTV.getSessionKey(ctx));
		assertEquals("merchant01", PrefLibTV.getUserId(ctx));

		assertEquals(ctx.getString(R.string.error) + " 3012: " + LibError.getErrorMsg(3012, ctx), login(ctx, "654321"));
	}

	private String login(Context ctx, String pin) throws InterruptedException {
		final String[] result = {null};
		new LibLoginHandler(ctx, new LibLoginHandler.ItfHandlerResultLogin() {
			@Override
			public void onSuccessLogin(boolean wait) {
				result[0] = "logged in";
			}

			@Override
			public void onFailureLogin(String msg, int type) {
				result[0] = msg;
			}

			@Override
			public void showLoading(boolean is) {
			}
		}).init("QPOS0001", "merchant01", pin, 4, 1);
		// loopj answers on its own thread and posts the callbacks to the main looper
		for (int i = 0; i < 1000 && result[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return result[0];
	}
}
