/*
 * Robolectric check that a reader picked in the device list reaches the login screen: login starts
 * the picker for a result, the test clicks the first row and lets the connection finish on the
 * main looper, then hands the picker's result back and reads the reader label.
 */
package com.dspread;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevik.screen.ActivityLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vn.mpos.pvcombank.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

	@Test
	public void readerChosenInThePickerShowsItsSerialOnLogin() {
		TestEnv.pairReader("00:11:22:AA:BB:CC", "QPOS20551837");

		ActivityLogin login = Robolectric.setupActivity(ActivityLogin.class);
		// Login starts the picker itself during setup; the picker is built from that same intent
		// so its extras match.
		Intent pick = shadowOf(login).getNextStartedActivityForResult().intent;
		DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		shadowOf((ListView) picker.findViewById(com.ps.mpos.lib.core.R.id.listView)).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();   // the reader answers the connect

		assertEquals(DeviceListActivity.RESULT_OK, shadowOf(picker).getResultCode());
		TestEnv.handBackResult(login, pick, picker);
		TextView shown = (TextView) login.findViewById(vn.mpos.pvcombank.R.id.tv_select_device);
		// The label is the serial prefix string followed directly by the serial, with no
		// separator.
		assertEquals(login.getString(vn.mpos.pvcombank.R.string.LOGIN_LBL_READER_SERIAL_NO) + "QPOS20551837", shown.getText().toString());
	}
}
