package com.ps.mpos.lib.core.control;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.ps.mpos.lib.core.R;
import com.ps.mpos.lib.core.model.LibError;
import com.ps.mpos.lib.core.model.PrefLibTV;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import vn.mpos.pvcombank.TestEnv;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibLoginHandlerTest {

	@Rule
	public TestEnv env = new TestEnv();

	@Test
	public void initGivesSessionKeyForLevel1LoginAndWrongPinComesBackAsAppError() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();

		assertEquals("", login(ctx, "123456"));
		assertEquals(env.server.sessionKeyOf("merchant01"), PrefLibTV.getSessionKey(ctx));
		assertEquals("merchant01", PrefLibTV.getUserId(ctx));

		assertEquals(ctx.getString(R.string.error) + " 3012: " + LibError.getErrorMsg(3012, ctx), login(ctx, "654321"));
	}

	private static String login(Context ctx, String pin) {
		return TestEnv.loginThroughLibLoginHandler(ctx, "QPOS0001", "merchant01", pin, 4, 1);
	}
}
