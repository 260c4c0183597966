package vn.mpos.pvcombank;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.dspread.xpos.QPOSService;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.card.Card;
import stubs.server.StubServer;

/**
 * Test rule: starts the payment-server stand-in and points the app at it; an exception on a
 * background thread is kept (so MyApplication's crash handler, which exits, is never reached)
 * and fails the test.
 */
public class TestEnv extends ExternalResource {

	public StubServer server;
	private final List<Throwable> uncaught = new ArrayList<>();

	@Override
	protected void before() throws Throwable {
		server = StubServer.start();
		System.setProperty(StubServer.PROPERTY, server.base());
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
	}

	@Override
	protected void after() {
		// runs what clicks posted (ButterKnife re-enables clicks through a posted runnable, in a static)
		shadowOf(Looper.getMainLooper()).idle();
		System.clearProperty(StubServer.PROPERTY);
		server.stop();
		Card.insert(null);
		QPOSService.declineAfterOnline = false;
		if (!uncaught.isEmpty()) throw new AssertionError("uncaught on a background thread", uncaught.get(0));
	}

	/** Runs the main looper until the condition holds (replies arrive on loopj's threads). */
	public static void until(BooleanSupplier done) {
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (!done.getAsBoolean()) throw new AssertionError("timed out");
	}

	/** Pairs (bonds) a Bluetooth reader whose name is its serial number. */
	public static BluetoothDevice pairReader(String address, String serial) {
		BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
		shadowOf(a).setEnabled(true);
		BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
		shadowOf(d).setName(serial);
		HashSet<BluetoothDevice> set = new HashSet<>();
		set.add(d);
		shadowOf(a).setBondedDevices(set);
		return d;
	}
}
