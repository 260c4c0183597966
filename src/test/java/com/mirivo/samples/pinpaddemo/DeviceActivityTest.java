package com.mirivo.samples.pinpaddemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.ps.mpos.lib.core.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import vn.mpos.pvcombank.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {

	@Before
	public void pairPinpad() {
		TestEnv.pairReader("00:11:22:33:44:55", "PP20551837");
	}

	@After
	public void disconnect() {
		PinpadManager.getInstance(RuntimeEnvironment.getApplication()).disconnect();
	}

	@Test
	public void pinpadPickedFromThePairedListIsConnected() throws Exception {
		final DeviceActivity picker = Robolectric.setupActivity(DeviceActivity.class);
		shadowOf((ListView) picker.findViewById(R.id.listView)).performItemClick(0);
		TestEnv.until(() -> picker.isFinishing());

		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("PP20551837", PinpadManager.getInstance(picker).getPinpad().getIdentification().getDeviceSerialNumber());
	}

	@Test
	public void unpairedPinpadIsNotConnected() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceActivity.class).putExtra("btAddress", "66:77:88:99:AA:BB");
		DeviceActivity picker = Robolectric.buildActivity(DeviceActivity.class, intent).setup().get();
		TestEnv.until(() -> ShadowToast.getLatestToast() != null);

		assertEquals(picker.getString(R.string.msg_failed_to_connect_to_pinpad) + ": Pinpad 66:77:88:99:AA:BB is not paired",
				ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
	}
}
