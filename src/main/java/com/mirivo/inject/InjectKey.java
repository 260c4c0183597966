/*
 * Drives a card reader on the audio jack through an optional firmware update and then an optional
 * EMV configuration load, choosing the stages from the launching intent's fw_flag and emv_flag
 * extras. updateFW is both the entry point and the retry target. It downloads and parses the
 * firmware file and hands it to an AudioReaderTask, whose onFinish clears mFlagUpdateFW and then
 * calls loadEmvConfig when mFlagEMV is set. loadEmvConfig runs on a worker thread through
 * runAudioReaderTaskAsync and clears mFlagEMV on success. Because each stage clears its own flag
 * only on success, every retry button that calls updateFW resumes at the first stage still
 * pending, and one ProgressDialog is shared by all stages.
 */
package com.mirivo.inject;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.mirivo.audioreader.AudioReader;
import com.mirivo.audioreader.AudioReaderException;
import com.mirivo.audioreader.AudioReaderManager;
import com.mirivo.audioreaderemsr.util.CryptoUtil;
import com.mirivo.audioreaderemsr.util.HexUtil;
import com.mirivo.audioreaderemv.backend.EMVProcessor;
import com.mirivo.audioreaderemv.backend.EMVProcessorHelper;
import com.mirivo.audioreaderemv.tlv.BerTlv;
import com.mirivo.audioreaderemv.tlv.Tag;
import com.ps.mpos.lib.core.R;
import com.ps.mpos.lib.util.Utils;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.List;

public class InjectKey extends Activity{

	private static final String PREF_ENC_KEY = "enc_key";
	
	private static final String TAG = "AudioReader";
	public static final int AES_KEY_SIZE = 32;
	public static final int DUKPT_KEY_SIZE = 16;
	public static final int KSN_KEY_SIZE = 10;

	private String ipek;
	/**
	 * Set by the progress dialog's cancel button and reset to false at the start of each
	 * runAudioReaderTaskAsync call; that button is only added when the call asks for it.
	 */
	private boolean mForceCancel;
	/**
	 * Stage flags read from the intent in onCreate; each is cleared only after its stage succeeds,
	 * which is how updateFW knows which stage a retry must redo.
	 */
	boolean mFlagUpdateFW = true;
	boolean mFlagEMV = true;
	/**
	 * Shared by the download, the firmware task and the EMV load; each stage sets its own message
	 * before showing it.
	 */
	ProgressDialog dialog = null;
	/**
	 * Created lazily in updateFW and kept, so retries reuse the same manager.
	 */
	private ThinDownloadManager downloadManager ;
	/**
	 * Starts at 0 and is passed to query before a new request is added.
	 */
	int mDownloadId;
	
	/**
	 * Reads both stage flags and the input for each enabled stage only, so mEMVConfig or mFWURL
	 * stays null when its flag is false. setVolumeControlStream makes the hardware volume keys
	 * adjust the music stream while this activity is in front, and updateFW then starts the first
	 * pending stage.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_inject_key);
		
		dialog = new ProgressDialog(this);
		mFlagUpdateFW = getIntent().getBooleanExtra("fw_flag", false);
		mFlagEMV = getIntent().getBooleanExtra("emv_flag", false);
		if(mFlagEMV){
			mEMVConfig = getIntent().getStringExtra("emv_config");
		}
		if (mFlagUpdateFW) {
			mFWURL = getIntent().getStringExtra("fw_url");
		}
		AudioReader.setDebug(Utils.mDEBUG);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		updateFW();
	}

	/**
	 * Powers the reader on, queries and resets its parameters, then loads the bytes parsed from
	 * mEMVConfig, all on the worker thread from runAudioReaderTaskAsync. A non-zero result from
	 * the query or reset step is only logged and the sequence continues. Only the loadParameters
	 * result decides between the retry dialog and the success dialog. showProgress is false, so
	 * the dialog gets no cancel button.
	 */
	public void loadEmvConfig() {
		runAudioReaderTaskAsync(new AudioReaderRunnable() {

			@Override
			public void run(ProgressDialog dialog, AudioReader reader) throws IOException {
				reader.powerOn();

				logComment("# Load configuration\n");

				logText("» Power on reader\n", true);
				AudioReader.Identification ident = reader.getIdent();
				logText("  Ident: " + ident.name + ", v" + ident.version + "\n");

				// Create EMV Processor instance
				EMVProcessor emvProcessor = new EMVProcessor(reader);

				// Get Configuration Parameters
				logText("» Get configuration parameters\n", true);
				EMVProcessor.ConfigrationParametersResponse configurationParameters = emvProcessor.getConfigrationParameters();
				if (configurationParameters.result != 0) {
					logWarning("  Result: " + EMVProcessorHelper.getMessageResultDescription(configurationParameters.result)
							+ "\n");
				}else{
						logText("  Result: " + EMVProcessorHelper.getMessageResultDescription(configurationParameters.result)
							+ "\n");
					logText("  State: " + EMVProcessorHelper.getReaderStateDescription(configurationParameters.state) + "\n");
					logText("  Version: " + configurationParameters.version + "\n");
					logText("  MaxSize: " + configurationParameters.maxSize + "\n");
				}

				logText("» Reset parameters\n", true);
				EMVProcessor.ResetParametersResponse resetParameters = emvProcessor.resetParameters();
				if (resetParameters.result != 0) {
					logWarning("  Result: " + EMVProcessorHelper.getMessageResultDescription(resetParameters.result)
							+ "\n");
				} else {
					logText("  Result: " + EMVProcessorHelper.getMessageResultDescription(resetParameters.result)
							+ "\n");
					logText("  State: " + EMVProcessorHelper.getReaderStateDescription(resetParameters.state) + "\n");
					logText("  MaxSize: " + resetParameters.maxSize + "\n");
				}

				// mEMVConfig holds hex bytes separated by spaces, e.g. "01 A0 FF" yields the three
				// bytes 0x01, 0xA0, 0xFF.
				byte[] bTags = HexUtil.hexStringToByteArray(mEMVConfig, ' ');

				logText("» Load configuration\n", true);
				logText("  TotalSize: " + bTags.length + " bytes\n");
				logData("  Tag: ", BerTlv.createList(bTags));
				// The chunk size passed to loadParameters is the maxSize reported by
				// resetParameters minus 9, e.g. a reported 256 gives 247, so this step depends on
				// the reset having run first.
				EMVProcessor.LoadParametersResponse loadParameters = emvProcessor.loadParameters(bTags,
						resetParameters.maxSize - 9);
				if (loadParameters.result != 0) {
					// This code runs on the worker thread, so the dialog is built on the UI
					// thread. Yes calls updateFW, which lands in the EMV branch again because the
					// firmware flag is already false by the time this stage runs.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							AlertDialog.Builder builder = new AlertDialog.Builder(InjectKey.this);
							builder.setMessage("Cập nhật lỗi, vui lòng thử lại").setCancelable(false)
									.setNegativeButton(getString(R.string.ALERT_BTN_NO),
											new DialogInterface.OnClickListener() {
										public void onClick(final DialogInterface dialog, final int id) {
											InjectKey.this.finish();
										}
									}).setPositiveButton(getString(R.string.ALERT_BTN_YES),
											new DialogInterface.OnClickListener() {
										public void onClick(final DialogInterface dialog, final int id) {
											InjectKey.this.updateFW();
										}
									});
							final AlertDialog alert = builder.create();
							alert.show();
						}
					});
					logWarning("  Result: " + EMVProcessorHelper.getMessageResultDescription(loadParameters.result)
							+ "\n");
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Clearing mFlagEMV marks the stage done, so a later updateFW call
							// would finish the activity instead of loading again.
							mFlagEMV = false;
							AlertDialog.Builder builder = new AlertDialog.Builder(InjectKey.this);
							builder.setMessage("Cập nhật cấu hình thành công").setCancelable(false)
									.setPositiveButton(getString(R.string.ALERT_BTN_YES),
											new DialogInterface.OnClickListener() {
										public void onClick(final DialogInterface dialog, final int id) {
											InjectKey.this.finish();
										}
									});
							final AlertDialog alert = builder.create();
							alert.show();
						}
					});
					logText("  Result: " + EMVProcessorHelper.getMessageResultDescription(loadParameters.result) + "\n");
					logText("  State: " + EMVProcessorHelper.getReaderStateDescription(loadParameters.state) + "\n");
					logText("  Received: " + loadParameters.dataReceived + "\n");
				}
				// Reached only when no step above throws; an exception jumps to the catch blocks
				// of runAudioReaderTaskAsync, whose finally block still closes the reader.
				logText("» Power off reader\n", true);
				reader.powerOff();
			}
		}, false);
	}

	/**
	 * Shows the shared dialog, then runs the runnable on a new thread with a reader from
	 * AudioReaderManager. Each failure type shows its own toast plus the same insert-reader
	 * dialog, whose OK button retries through updateFW. The finally block closes the reader when
	 * it was opened and dismisses the dialog, whether the task succeeded or failed.
	 */
	private void runAudioReaderTaskAsync(final AudioReaderRunnable runnable, final boolean showProgress) {
		dialog.setMessage("- Cập nhật EMV Config...");
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		// Returning true consumes every key event, including Back; with the non-cancelable
		// settings, this keeps the dialog up until the finally block dismisses it.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Swallow all keys while the task is running
				return true;
			}
		});
		if (showProgress) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							mForceCancel = true;
						}
					});
		}

		// The same dialog may still be showing from an earlier stage, so show is only called when
		// it is hidden.
		if (!dialog.isShowing()) {
			dialog.show();
		}

		// Reset after the dialog is up, so a cancel from a previous run does not carry over into
		// this task.
		mForceCancel = false;

		// Running reader task in new thread
		new Thread(new Runnable() {

			@Override
			public void run() {
				AudioReader audioReader = null;
				Context context = getApplicationContext();
				// We must prevent many AudioReader instances working at the
				// same time
				synchronized (context) {
					try {
						// Open reader
						audioReader = AudioReaderManager.getReader(context);

						// Execute task
						runnable.run(dialog, audioReader);

					} catch (AudioReaderException e) {
						// AudioReaderException is caught before IOException and Exception, so each
						// failure type gets its own toast text while the follow-up dialog is the
						// same in all three.
						e.printStackTrace();
						showToast("AudioReader error: " + e.getMessage(), true);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(InjectKey.this);
								builder.setMessage(getString(R.string.DEVICE_INSTRUCTION_INSERT_READER))
										.setCancelable(false).setNegativeButton(getString(R.string.ALERT_BTN_NO),
												new DialogInterface.OnClickListener() {
											public void onClick(final DialogInterface dialog, final int id) {
												InjectKey.this.finish();
											}
										}).setPositiveButton(getString(R.string.ALERT_BTN_OK),
												new DialogInterface.OnClickListener() {
											public void onClick(final DialogInterface dialog, final int id) {

												InjectKey.this.updateFW();

											}
										});
								final AlertDialog alert = builder.create();
								alert.show();
							}
						});
					} catch (IOException e) {
						e.printStackTrace();
						showToast("Communication error: " + e.getMessage(), true);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(InjectKey.this);
								builder.setMessage(getString(R.string.DEVICE_INSTRUCTION_INSERT_READER))
										.setCancelable(false).setNegativeButton(getString(R.string.ALERT_BTN_NO),
												new DialogInterface.OnClickListener() {
											public void onClick(final DialogInterface dialog, final int id) {
												InjectKey.this.finish();
											}
										}).setPositiveButton(getString(R.string.ALERT_BTN_OK),
												new DialogInterface.OnClickListener() {
											public void onClick(final DialogInterface dialog, final int id) {

												InjectKey.this.updateFW();

											}
										});
								final AlertDialog alert = builder.create();
								alert.show();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						showToast("Critical error: " + e.getMessage(), true);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(InjectKey.this);
								builder.setMessage(getString(R.string.DEVICE_INSTRUCTION_INSERT_READER))
										.setCancelable(false).setNegativeButton(getString(R.string.ALERT_BTN_NO),
												new DialogInterface.OnClickListener() {
											public void onClick(final DialogInterface dialog, final int id) {
												InjectKey.this.finish();
											}
										}).setPositiveButton(getString(R.string.ALERT_BTN_OK),
												new DialogInterface.OnClickListener() {
											public void onClick(final DialogInterface dialog, final int id) {

												InjectKey.this.updateFW();

											}
										});
								final AlertDialog alert = builder.create();
								alert.show();
							}
						});
					} finally {
						// Close audio reader
						if (audioReader != null) {
							audioReader.close();
						}

						// Dismissing here means the dialog never outlives the worker, whichever
						// path the task took.
						dialog.dismiss();
					}
				}
			}
		}).start();
	}

	/**
	 * Can be called from any thread: the toast is always posted to the UI thread and built with
	 * the application context.
	 */
	private void showToast(final String text, final boolean longLength) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text,
						longLength ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Builds KEK data: header, key material padded to 32 bytes and its SHA-256
	 * checksum, optionally encrypted with AES-CBC.
	 * @param keyType Type of private key.
	 * @param aesPrivateKey AES encryption private key, or null to leave the data unencrypted.
	 * @param kcv Key check value.
	 * @param kek Plain-text key encryption key material.
	 * @param kekVersion Version of the new kek.
	 * @return KEK Data in protected form.
	 * @throws IOException
	 */
	private byte[] createKeyData(final int keyType, final byte[] aesPrivateKey, final int kcv, final byte[] kek,
			final int kekVersion) throws IOException {
		// The header is 7 bytes: 0x2B, keyType, kcv, then kekVersion big-endian.
		// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each shift selects one
		// byte; e.g. kekVersion 0x01020304 writes 01 02 03 04, and a keyType or kcv above 255 is
		// truncated.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		// '+' KEK Data Key Type (1)
		buffer.write(0x2B);
		// KEK Data Key Type (1)
		buffer.write(keyType);
		// KCV (1)
		buffer.write(kcv);
		// KEK Version (4)
		buffer.write(kekVersion >> 24);
		buffer.write(kekVersion >> 16);
		buffer.write(kekVersion >> 8);
		buffer.write(kekVersion);

		// KEK
		byte[] correctKek = kek;
		// A key shorter than 32 bytes is copied into a new zero-filled 32-byte array, e.g. a
		// 16-byte key gets 16 trailing zeros. A key longer than 32 bytes makes arraycopy throw
		// IndexOutOfBoundsException.
		if (kek.length != AES_KEY_SIZE) {
			correctKek = new byte[AES_KEY_SIZE];
			System.arraycopy(kek, 0, correctKek, 0, kek.length);
		}

		// KEK checksum (32)
		byte[] checksum;
		try {
			// The digest covers the 7 header bytes followed by the padded key, so any change to
			// the header fields or the padding changes the checksum.
			MessageDigest mdigest = MessageDigest.getInstance("SHA-256");
			mdigest.update(buffer.toByteArray());
			mdigest.update(correctKek);
			checksum = mdigest.digest();
		} catch (Exception e) {
			checksum = new byte[AES_KEY_SIZE];
		}

		// For a 32-byte key and 32-byte digest this is one 64-byte block, and only this block is
		// ever encrypted; the header stays in plain form. Unencrypted, the whole result is 7 + 64
		// = 71 bytes.
		byte[] keyAndChecksum = new byte[correctKek.length + checksum.length];
		System.arraycopy(correctKek, 0, keyAndChecksum, 0, correctKek.length);
		System.arraycopy(checksum, 0, keyAndChecksum, correctKek.length, checksum.length);

		// With a null aesPrivateKey, the block is appended in plain form.
		if (aesPrivateKey != null) {
			keyAndChecksum = CryptoUtil.encryptAESCBC(aesPrivateKey, keyAndChecksum);
		}

		buffer.write(keyAndChecksum);

		return buffer.toByteArray();
	}

	/**
	 * Runs the firmware write as a MyAudioReaderTask with progress shown in the shared dialog; the
	 * outcome arrives in that task's onFinish or onError.
	 */
	private void updateFirmware(final AudioReader.FirmwareInformation fwInfo) {
		new MyAudioReaderTask(InjectKey.this, true, dialog) {

			@Override
			public void onExecute() throws Exception {
				AudioReaderHelper.updateFirmware(InjectKey.this, this, fwInfo);
			}
		}.start();
	}

	/**
	 * Connects the AudioReaderTask callbacks to this activity's stage flow. Success advances to
	 * the EMV stage or to the final dialog, and failure offers a retry through updateFW.
	 */
	private abstract class MyAudioReaderTask extends AudioReaderTask {
		public MyAudioReaderTask(final InjectKey activity, final boolean showProgress, ProgressDialog progressDialog) {
			super(activity, showProgress, progressDialog);
		}

		@Override
		public void onFinish(final long elapsedTime) {
			// elapsedTime is divided by 1000.0 and printed as seconds, e.g. 12500 gives "12.5s".
			log("\nOperation completed in " + elapsedTime / 1000.0 + "s\n");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Cleared first, so any later retry from the EMV stage skips the firmware
					// download.
					mFlagUpdateFW = false;
					if(mFlagEMV){
						loadEmvConfig();
					}else{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(InjectKey.this);
								builder.setMessage("Cập nhật cấu hình thành công").setCancelable(false)
										.setPositiveButton(getString(R.string.ALERT_BTN_YES),
												new DialogInterface.OnClickListener() {
											public void onClick(final DialogInterface dialog, final int id) {
												InjectKey.this.finish();
											}
										});
								final AlertDialog alert = builder.create();
								alert.show();
							}
						});
					}
				}
			});
			
		}

		@Override
		public void onError(final Exception e) {
			logError("\nOperation failed: ", e);
			// mFlagUpdateFW is still true after a failure, so the Yes button's updateFW call
			// downloads and writes the firmware again.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(InjectKey.this);
					builder.setMessage("Cập nhật firmware lỗi, bạn có muốn thử lại?").setCancelable(false)
							.setNegativeButton(getString(R.string.ALERT_BTN_NO),
									new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									InjectKey.this.finish();
								}
							}).setPositiveButton(getString(R.string.ALERT_BTN_YES),
									new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {

									InjectKey.this.updateFW();

								}
							});
					final AlertDialog alert = builder.create();
					alert.show();
				}
			});
		}
	}

	/**
	 * Runs on the reader thread with the shared dialog and an opened reader. An IOException it
	 * throws is reported by runAudioReaderTaskAsync with the communication-error toast.
	 */
	private interface AudioReaderRunnable {
		public void run(ProgressDialog dialog, AudioReader reader) throws IOException;
	}

	public void log(final String text) {
		log(text, false);
	}

	/**
	 * Important messages go to Log.i and the rest to Log.d, all under TAG.
	 */
	public void log(final String text, final boolean important) {
		if (important) {
			Log.i(TAG, text);
		} else {
			Log.d(TAG, text);
		}
	}

	public void logError(final String text) {
		Log.e(TAG, text);
	}

	/**
	 * Writes two entries: one with the stack trace, then one with the exception message appended,
	 * e.g. text "Failed: " and message "timeout" give "Failed: timeout".
	 */
	public void logError(final String text, final Exception e) {
		Log.e(TAG, text, e);
		logError(text + e.getMessage() + "\n");
	}

	public void logWarning(final String text) {
		Log.w(TAG, text);
	}

	private void logText(final String value) {
		logText(value, false);
	}

	// Text output is disabled
	private void logText(final String value, final boolean important) {
	}

	// Comment output is disabled
	private void logComment(final String value) {
	}

	/**
	 * Walks the TLV list depth-first. A constructed tag has its value parsed again as a nested
	 * list and printed with the prefix indented by two more spaces; a primitive tag prints as hex
	 * tag, comma, hex value. If a constructed value does not parse as TLV, its raw bytes are
	 * printed in hex instead, so one malformed value does not stop the walk.
	 */
	private void logData(final String prefix, final List<BerTlv> tags) {
		for (BerTlv berTlv : tags) {
			Tag tag = berTlv.getTag();
			if (tag.isConstructed()) {
				final String header = Integer.toHexString(tag.toIntValue()) + "(C): ";
				try {
					List<BerTlv> subTags = BerTlv.createList(berTlv.getValue());
					logText(prefix + header + "\n");
					logData("  " + prefix, subTags);
				} catch (Exception e) {
					logText(prefix + header + HexUtil.byteArrayToHexString(berTlv.getValue()) + "\n");
				}
			} else {
				String value = Integer.toHexString(tag.toIntValue()) + ", " + berTlv.getValueAsHexString();
				logText(prefix + value + "\n");
			}
		}
	}
	/**
	 * Set in onCreate only when their stage flag is true; otherwise both stay null.
	 */
	private String mFWURL;
	private String mEMVConfig;

	/**
	 * Starts the firmware download if that stage is pending, otherwise the EMV load if that one is
	 * pending, otherwise finishes the activity. Every retry button in the activity re-enters here.
	 */
	public void updateFW() {
		if(mFlagUpdateFW){
			dialog.setMessage("- Cập nhật firmware...");
			dialog.show();
			if (downloadManager == null) {
				downloadManager = new ThinDownloadManager(1);
			}
			Uri downloadUri = Uri.parse(mFWURL);
			// The destination is a path under the external cache dir ending in "/mposvn/".
			// onDownloadComplete opens the same string as a file, so both places depend on this
			// value.
			Uri destinationUri = Uri.parse(getExternalCacheDir().toString() + "/mposvn/");
			DownloadRequest downloadRequest = new DownloadRequest(downloadUri).setDestinationURI(destinationUri)
					.setPriority(DownloadRequest.Priority.HIGH).setDownloadListener(new DownloadStatusListener() {
				@Override
				public void onDownloadComplete(int id) {
					// Any failure while reading or parsing the file is passed to onDownloadFailed
					// with error code 0, so the user gets the same retry prompt as for a failed
					// download; try-with-resources closes the stream.
					try (FileInputStream fwStream = new FileInputStream(new File(destinationUri.toString()))) {
						AudioReader.FirmwareInformation fwInfo = AudioReader.getFirmwareFileInformation(fwStream);
						Firmware fw = new Firmware(fwInfo, false);
						updateFirmware(fw.fwInfo);
					} catch (Exception e) {
						e.printStackTrace();
						onDownloadFailed(id, 0, e.getMessage());
					}

				}

				@Override
				public void onDownloadFailed(int id, int errorCode, String errorMessage) {
					// Dismisses the progress dialog before the retry prompt. Yes calls updateFW,
					// which builds a new request.
					dialog.dismiss();
					AlertDialog.Builder builder = new AlertDialog.Builder(InjectKey.this);
					builder.setMessage("Cập nhật lỗi, vui lòng thử lại").setCancelable(false)
							.setNegativeButton(getString(R.string.ALERT_BTN_NO),
									new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									InjectKey.this.finish();
								}
							}).setPositiveButton(getString(R.string.ALERT_BTN_YES),
									new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									InjectKey.this.updateFW();
								}
							});
					final AlertDialog alert = builder.create();
					alert.show();

				}

				@Override
				public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {
				}
			});
			// The request built above is added only when query on the previous id returns 32.
			if (downloadManager.query(mDownloadId) == 32) {
				mDownloadId = downloadManager.add(downloadRequest);
			}
		}else if(mFlagEMV){
			loadEmvConfig();
		}else{
			finish();
		}

	}
	/**
	 * Holds parsed firmware information with a test flag. updateFW builds it with isTest false and
	 * passes only fwInfo on.
	 */
	private class Firmware {
		public final AudioReader.FirmwareInformation fwInfo;
		public final boolean isTest;

		public Firmware(AudioReader.FirmwareInformation fwInfo, boolean isTest) {
			this.fwInfo = fwInfo;
			this.isTest = isTest;
		}
	}
}
