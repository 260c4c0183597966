package com.mirivo.samples.pinpaddemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.ps.mpos.lib.core.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {

	@Before
	public void pairPinpad() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice pinpad = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(pinpad).setName("PP20551837");
		shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(pinpad)));
	}

	@After
	public void disconnect() {
		PinpadManager.getInstance(RuntimeEnvironment.getApplication()).disconnect();
	}

	@Test
	public void pinpadPickedFromThePairedListIsConnected() throws Exception {
		final DeviceActivity picker = Robolectric.setupActivity(DeviceActivity.class);
		shadowOf((ListView) picker.findViewById(R.id.listView)).performItemClick(0);
		runUntil(() -> picker.isFinishing());

		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("PP20551837", PinpadManager.getInstance(picker).getPinpad().getIdentification().getDeviceSerialNumber());
	}

	@Test
	public void unpairedPinpadIsNotConnected() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceActivity.class).putExtra("btAddress", "66:77:88:99:AA:BB");
		DeviceActivity picker = Robolectric.buildActivity(DeviceActivity.class, intent).setup().get();
		runUntil(() -> ShadowToast.getLatestToast() != null);

		assertEquals(picker.getString(R.string.msg_failed_to_connect_to_pinpad) + ": Pinpad 66:77:88:99:AA:BB is not paired",
				ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
	}

	/** The connect runs on the picker's own thread and posts back to the main looper. */
	private static void runUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
