/*
 * Tests the pinpad picker and PinpadHelper against one Bluetooth device that is paired before each
 * test under the name PP20551837. Picking that device must connect it and return RESULT_OK. An
 * unpaired address given as btAddress must end in a toast and RESULT_CANCELED. Two helper calls
 * must not end early: PIN entry on an interrupted thread, and a tap-only check with a chip card
 * inserted. Each test ends by disconnecting and removing the card.
 */
package com.mirivo.samples.pinpaddemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.mirivo.pinpad.Pinpad;
import com.mirivo.pinpad.PinpadException;
import com.ps.mpos.lib.core.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import stubs.card.Card;
import vn.mpos.pvcombank.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {

	@Before
	public void pairPinpad() {
		TestEnv.pairReader("00:11:22:33:44:55", "PP20551837");
	}

	@After
	public void disconnect() {
		// Ends the connection the test made and clears the static card, so neither carries into
		// the next test.
		PinpadManager.getInstance(RuntimeEnvironment.getApplication()).disconnect();
		Card.insert(null);
	}

	@Test
	public void pinpadPickedFromThePairedListIsConnected() throws Exception {
		final DeviceActivity picker = Robolectric.setupActivity(DeviceActivity.class);
		// Row 0 is the only bonded device, the one paired in @Before.
		shadowOf((ListView) picker.findViewById(R.id.listView)).performItemClick(0);
		// Waits, pumping the main looper, until the picker finishes.
		TestEnv.until(() -> picker.isFinishing());

		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The serial is the Bluetooth name pairReader gave, read back through the connected
		// pinpad's identification.
		assertEquals("PP20551837", PinpadManager.getInstance(picker).getPinpad().getIdentification().getDeviceSerialNumber());
	}

	@Test
	public void unpairedPinpadIsNotConnected() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceActivity.class).putExtra("btAddress", "66:77:88:99:AA:BB");
		DeviceActivity picker = Robolectric.buildActivity(DeviceActivity.class, intent).setup().get();
		// The failure is shown as a toast; the test waits for it before reading the result code.
		TestEnv.until(() -> ShadowToast.getLatestToast() != null);

		// The toast joins the app's message with the exception text, which names the address.
		assertEquals(picker.getString(R.string.msg_failed_to_connect_to_pinpad) + ": Pinpad 66:77:88:99:AA:BB is not paired",
				ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
	}

	@Test
	public void interruptedPinEntryIsNotTakenAsEntered() throws Exception {
		PinpadManager manager = PinpadManager.getInstance(RuntimeEnvironment.getApplication());
		manager.connect("00:11:22:33:44:55");
		Pinpad.nextPinEntry(18, null);
		// Sets the thread's interrupt flag before enterPin starts, so its wait meets an
		// interruption.
		Thread.currentThread().interrupt();
		try {
			PinpadHelper.enterPin(manager.getPinpad(), "100000");
			// Reaching this line means the interrupted entry counted as entered; only a
			// PinpadException lets the test pass.
			fail("PIN entry ended as entered");
		} catch (PinpadException expected) {
		}
	}

	@Test
	public void tapOnlyCardCheckDoesNotTakeAChipCardInTheSlot() throws Exception {
		PinpadManager manager = PinpadManager.getInstance(RuntimeEnvironment.getApplication());
		manager.connect("00:11:22:33:44:55");
		// A chip card sits in the slot while the helper asks for taps only.
		Card.insert(new Card("4111111111111111", "2812", "NGUYEN VAN AN", true, "1234"));
		FutureTask<Integer> present = new FutureTask<>(
				() -> PinpadHelper.presentCardByTypeCheckCard(manager.getPinpad(), PinpadHelper.TYPE_TAP_CARD));
		// Runs on another thread so that the test can give up after 2 s.
		new Thread(present).start();
		try {
			// Any result within 2 s fails and reports the card type; the expected timeout means
			// the helper is still waiting for a tap.
			fail("card type " + present.get(2, TimeUnit.SECONDS));
		} catch (TimeoutException expected) {
		}
	}
}
