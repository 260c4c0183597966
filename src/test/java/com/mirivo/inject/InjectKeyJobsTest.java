/*
 * Runs the InjectKey screen with both a firmware update and an EMV configuration requested, then
 * checks the plugged reader. The version the reader reports must equal the CRC32 of the firmware
 * file that was served. The configuration version from EMVProcessor must equal the CRC32 of the
 * TLV bytes that were sent. The reader is plugged before the screen starts and unplugged after
 * each test.
 */
package com.mirivo.inject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.mirivo.audioreader.AudioReader;
import com.mirivo.audioreader.AudioReaderManager;
import com.mirivo.audioreaderemv.backend.EMVProcessor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.CRC32;

import stubs.card.Card;
import vn.mpos.pvcombank.TestEnv;

/** Job 33: the audio reader's firmware, downloaded from the server, then its EMV configuration. */
@RunWith(RobolectricTestRunner.class)
public class InjectKeyJobsTest {

	/** Terminal country code, terminal type and capabilities, as TLV. */
	static final String EMV_CONFIG = "9F 1A 02 07 04 9F 35 01 22 9F 33 03 E0 F8 C8";

	@Rule
	public TestEnv env = new TestEnv();

	/**
	 * Leaves no reader plugged for the next test.
	 */
	@After
	public void unplug() {
		AudioReaderManager.plug(null);
	}

	@Test
	public void firmwareIsFlashedThenTheEmvConfigurationLoaded() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		AudioReaderManager.plug("QPOS0001");
		Intent update = new Intent(ctx, InjectKey.class).putExtra("fw_flag", true)
				.putExtra("fw_url", env.server.base() + "/firmware/EMSR_2.1.hex").putExtra("emv_flag", true).putExtra("emv_config", EMV_CONFIG);
		InjectKey screen = Robolectric.buildActivity(InjectKey.class, update).setup().get();
		// screen.dialog is the screen's own dialog; the wait ends when a different alert dialog,
		// the result, comes on top.
		TestEnv.until(() -> ShadowAlertDialog.getLatestAlertDialog() != screen.dialog);

		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cập nhật cấu hình thành công", shadowOf(done).getMessage().toString());
		AudioReader reader = AudioReaderManager.getReader(ctx);
		reader.powerOn();
		// The file read here is the one the fw_url path names under the server's data folder, so
		// its CRC32 must be the version the reader now reports.
		assertEquals(crc(Files.readAllBytes(Paths.get("stubs/server/data/firmware/EMSR_2.1.hex"))), reader.getIdent().version);
		// Spaces are stripped first, because unhex reads two characters per byte.
		assertEquals(crc(Card.unhex(EMV_CONFIG.replace(" ", ""))), new EMVProcessor(reader).getConfigrationParameters().version);
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping the positive button of the result dialog finishes the screen.
		assertTrue(screen.isFinishing());
	}

	/**
	 * CRC32 as eight upper-case hex digits, zero-padded: 0x1A2B becomes 00001A2B.
	 */
	private static String crc(byte[] b) {
		CRC32 crc = new CRC32();
		crc.update(b);
		return String.format("%08X", crc.getValue());
	}
}
