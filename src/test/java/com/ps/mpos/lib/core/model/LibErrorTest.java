package com.ps.mpos.lib.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.ps.mpos.lib.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LibErrorTest {

	@Test
	public void serverCodeGetsItsErrorTextAndUnknownCodeTheGeneralOne() {
		Context ctx = RuntimeEnvironment.getApplication();
		String general = ctx.getString(R.string.error_try_again);
		// one-digit codes are written with two digits in the string names
		assertEquals(ctx.getString(R.string.ERROR_01), LibError.getErrorMsg(1, ctx));
		assertEquals(ctx.getString(R.string.ERROR_2002), LibError.getErrorMsg(2002, ctx));
		assertNotEquals(general, LibError.getErrorMsg(2002, ctx));
		assertEquals(general, LibError.getErrorMsg(4242, ctx));
		assertEquals(general, LibError.getErrorMsg(-1, ctx));
	}
}
