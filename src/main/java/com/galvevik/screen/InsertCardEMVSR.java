/*
 * Reads a card through an audio-jack reader on a background thread and drives the payment requests
 * for it to the server. A magnetic-stripe swipe is unpacked by decryptDUKPTBlock into hex track
 * data and a key serial and sent as PAYMENT_MAGSTRIPE, possibly after a PIN-pad activity. A chip
 * card runs through EMVProcessor, whose online callback starts PAYMENT_EMV on the UI thread and
 * waits on emvWaitLock until the response handler notifies it. A kept, approved chip sale is then
 * confirmed with CONFIRM_EMV_TRANSACTION and handed to the signature screen, while a reversal or a
 * failed request leads to VOID_FAILED_TRANSACTION and the reversal dialog. Fields such as
 * mResponse, emv_script, mFlagSupport, reverseOnline and mFlagContinueTransaction are shared
 * between the reader thread, the UI thread and the HTTP callbacks, and each step appends to
 * logdata, which is saved on destroy and after a void.
 */
package com.galvevik.screen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mirivo.audioreader.AudioReader;
import com.mirivo.audioreader.AudioReaderException;
import com.mirivo.audioreader.AudioReaderManager;
import com.mirivo.audioreaderemv.backend.EMVProcessor;
import com.mirivo.audioreaderemv.backend.EMVProcessorCallback;
import com.mirivo.audioreaderemv.backend.EMVProcessorHelper;
import com.mirivo.audioreaderemv.tlv.BerTlv;
import com.mirivo.audioreaderemv.tlv.Tag;
import com.mirivo.audioreaderemv.util.HexUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galvevik.common.JsonParser;
import com.galvevik.common.NotifyPushController;
import com.galvevik.common.ReversalTransactionController;
import com.galvevik.common.SaveLogController;
import com.galvevik.common.obj.DataReversalTrans;
import com.galvevik.customview.MyDialog;
import com.galvevik.customview.ViewToolBar;
import com.galvevik.utils.MyDialogShow;
import com.ps.mpos.lib.core.control.EncodeDecode;
import com.ps.mpos.lib.core.control.MposRestClient;
import com.ps.mpos.lib.core.control.MyAudioException;
import com.ps.mpos.lib.core.control.UiHelper;
import com.ps.mpos.lib.core.model.DataPay;
import com.ps.mpos.lib.core.model.LibError;
import com.ps.mpos.lib.core.model.PrefLibTV;
import com.ps.mpos.lib.util.ConstantsPay;
import com.ps.mpos.lib.util.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import vn.mpos.pvcombank.R;

public class InsertCardEMVSR extends Activity {
	/**
	 * Preferences key of the counter that getTransactionSequence increments and that the EMV init
	 * TLVs carry as tag 9F41.
	 */
	private static final String PREF_TRANSACTION_SEQUENCE = "transaction_sequenceB";
	/**
	 * Passed to waitForCard as the limit for one wait; when it runs out, the resulting exception
	 * leads to the retry dialog.
	 */
	private static final int WAIT_CARD_TIME = 30000;
	/**
	 * These views are bound by ButterKnife.bind in onCreate, so they are null before that call.
	 */
	@BindView(R.id.tv_note)
	protected TextView tvNote;

	@BindView(R.id.imv_audio)
	protected ImageView imvAudio;
	@BindView(R.id.imv_pinpad)
	protected ImageView imvPinpad;
	@BindView(R.id.tv_battery)
	protected TextView tvBattery;
	@BindView(R.id.tv_percent)
	protected TextView tvPercent;

	ViewToolBar vToolBar;
	String tag = "InsertCardEMVSR";
	String amount, udid;
	/**
	 * mData holds the hex of the encrypted track block and mDataEmv the space-free hex of the TLVs
	 * the chip hands over for online processing; both are sent to the server as request fields.
	 */
	private String mData, mDataEmv;
	/**
	 * Transaction id from a PIN-pad response; onActivityResult sends it back with the second
	 * PAYMENT_MAGSTRIPE request.
	 */
	public String mTid;
	/**
	 * Hex of the 10 bytes that decryptDUKPTBlock finds after the two 20-byte track slots; sent as
	 * the KSN field.
	 */
	private String mKSN;
	/**
	 * pan, holderName and txId are filled by emvSales and confirmEmvTransaction and read by
	 * showDialogReversalTrans when a void has to be reported.
	 */
	private String pan = "", holderName = "", approvalCode = "", txId = "";
	private SharedPreferences mPrefs;
	/**
	 * Cleared by the back-button confirmation and by onDestroy; runnables posted from the reader
	 * thread check it so that no sale request starts after the user left.
	 */
	private boolean mFlagContinueTransaction = true;
	/**
	 * Registered only when power-on fails with ERROR_NOT_CONNECT_DEVICE, so onDestroy must
	 * tolerate it not being registered.
	 */
	private final HeadsetReceiver mHeadsetReceiver = new HeadsetReceiver();
	/**
	 * Only STAGE_START_PROCESSING changes the views in updateUIByStage; STAGE_START_DEFAULT leaves
	 * them as they are.
	 */
	private final int STAGE_START_PROCESSING = 1;
	private final int STAGE_START_DEFAULT = 2;

	/**
	 * Drive the percent counter started by setPercent; both are cancelled in onDestroy so the
	 * timer thread stops with the activity.
	 */
	TimerTask scanTask;
	Timer timer;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_insert_card);
		mFlagContinueTransaction = true;
		// Keeps the display on while the user holds the card and the server answers, which can
		// take longer than the screen timeout.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ButterKnife.bind(this);

		vToolBar = new ViewToolBar(this, findViewById(R.id.container));
		vToolBar.showTextTitle(getString(R.string.txt_swipe_card));
		vToolBar.showButtonBack(true);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		AudioReader.setDebug(Utils.mDEBUG);

		// Make control volume control media
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Start waiting for a card
		readEMSRCard();
		initVariable();
		initUI();

	}

	/**
	 * Reads amount, udid and trxType from the launching intent; a missing or empty trxType becomes
	 * "1", which addAmountTrxTypeToRequest and confirmEmvTransaction send and which the confirm
	 * failure handler tests.
	 */
	protected void initVariable() {

		Intent intent = getIntent();
		amount = intent.getStringExtra("amount");
		udid = intent.getStringExtra("udid");
		trxType = intent.getStringExtra("trxType");
		if (TextUtils.isEmpty(trxType))
			trxType = "1";
	}

	/**
	 * Start state: only the audio reader icon shows; the battery label appears once readCard reads
	 * the level and the percent label once processing starts.
	 */
	private void initUI() {
		imvAudio.setVisibility(View.VISIBLE);
		imvPinpad.setVisibility(View.GONE);
		tvBattery.setVisibility(View.GONE);
		tvPercent.setVisibility(View.GONE);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// The log is saved first so that entries appended up to destruction are kept; a
			// failure here is only logged and the remaining cleanup still runs.
			SaveLogController saveLog = new SaveLogController(this);
			saveLog.saveLog(logdata);
		} catch (Exception e) {
			Utils.LOGE("Exception", e.getMessage());
		}
		// Runnables already queued by the reader thread see this flag and return instead of
		// starting a sale request.
		mFlagContinueTransaction = false;
		// The receiver is registered only after a connect failure, so unregistering may throw; the
		// exception is ignored on purpose.
		try {
			unregisterReceiver(mHeadsetReceiver);
		} catch (Exception e) {
			// ignore
		}
		// Stops the percent counter so its timer thread does not keep posting to a destroyed
		// activity.
		try {
			if (scanTask != null) {
				scanTask.cancel();
			}
			if (timer != null) {
				timer.cancel();
			}
		} catch (Exception e) {
			Utils.LOGE("Exception", e.getMessage());
		}
	}

	/**
	 * Called from the reader thread, so the view changes are posted to the UI thread. For
	 * STAGE_START_PROCESSING it hides the battery label and shows the percent label; any other
	 * stage does nothing.
	 */
	private void updateUIByStage(final int stage) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (stage == STAGE_START_PROCESSING) {

					tvBattery.setVisibility(View.GONE);
					tvPercent.setVisibility(View.VISIBLE);

				}
			}
		});
	}

	/**
	 * Shows a time-based progress figure, not real progress: it starts at 0% and adds 5 on each
	 * timer tick, stopping at 95. The task runs first with no delay and then every 3000 ms, so it
	 * shows 5% at once and reaches 95% after 19 ticks, 54 seconds in.
	 */
	public void setPercent() {
		try {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// A one-element array lets the nested runnables change the count, since
					// captured locals must be final.
					final int[] per = { 0 };

					tvPercent.setText(per[0] + "%");
					// The Handler is created inside the UI-thread runnable, so it is bound to that
					// thread and the timer thread's posts update the TextView there.
					final Handler handler = new Handler();
					scanTask = new TimerTask() {

						@Override
						public void run() {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (per[0] < 95) {
										per[0] = per[0] + 5;
										tvPercent.setText(per[0] + "%");
									}
								}
							});
						}
					};
					// Cancels a counter left from an earlier call so that two timers never advance
					// the same label.
					if (timer != null)
						timer.cancel();
					timer = new Timer();
					timer.schedule(scanTask, 0L, 3000L);
				}
			});
		} catch (Exception e) {
			Utils.LOGE("Exception", e.getMessage());
			updateUIByStage(STAGE_START_DEFAULT);
		}
	}

	@Override
	public void onBackPressed() {
		// Confirmation dialog: OK stops the card read and closes the screen, the other button only
		// dismisses the dialog.
		final MyDialog dialog = new MyDialog(this, R.style.SpecialDialog);
		dialog.setCancelable(false);
		dialog.setTitle(getString(R.string.txt_notice));
		dialog.setBodyText(getString(R.string.ALERT_PAYMENT_CANCEL_TRANSACTION_MSG));
		dialog.setTextOk(getString(R.string.ALERT_BTN_OK));
		dialog.setOnClickListenerOk(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					mFlagContinueTransaction = false;
					// reader is the field set by runAudioReaderTaskAsync; cancel interrupts a
					// pending wait before the device is powered off.
					reader.cancel();
					reader.powerOff();
					finish();
				} catch (IOException e) {
					Utils.LOGE("Exception", e.getMessage());
					finish();
				}
				dialog.dismiss();
			}
		});
		dialog.setTextCancel(getString(R.string.ALERT_BTN_NO));
		dialog.setOnClickListenerCancel(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		// This call replaces the label set above, so the second button shows the ALERT_BTN_CANCEL
		// text while its listener still only dismisses.
		dialog.setTextCancel(getString(R.string.ALERT_BTN_CANCEL));
		dialog.show();
	}

	/**
	 * Returns the next value of a persistent counter that wraps below one million: a missing entry
	 * gives 1, and a stored 999999 gives (999999 + 1) % 1000000 = 0.
	 */
	private int getTransactionSequence() {
		int sequence = mPrefs.getInt(PREF_TRANSACTION_SEQUENCE, 0);
		sequence = (sequence + 1) % 1000000;

		// commit writes synchronously, so the new value is stored before the sequence goes into
		// the EMV request and survives a restart.
		mPrefs.edit().putInt(PREF_TRANSACTION_SEQUENCE, sequence).commit();

		return sequence;
	}

	/**
	 * Runs one full card session on the reader thread. type selects the magnetic-stripe format: 2
	 * sends the raw block unchanged and 3 unpacks it with decryptDUKPTBlock; readEMSRCard always
	 * passes 3. Errors are thrown as MyAudioException types that runAudioReaderTaskAsync maps to
	 * dialogs.
	 */
	public void readCard(final int type) {
		runAudioReaderTaskAsync(new AudioReaderRunnable() {

			@Override
			public void run(ProgressDialog dialog, final AudioReader reader) throws MyAudioException, AudioReaderException {
				// Any power-on failure is reported as ERROR_NOT_CONNECT_DEVICE, which makes
				// handlerErrorReadCard wait for a headset plug event.
				try {
					reader.powerOn();
				} catch (Exception e) {
					throw new MyAudioException(MyAudioException.ERROR_NOT_CONNECT_DEVICE);
				}

				reader.setMagneticCardMaskMode(true, 4, 4);
				reader.setMagneticCardMode(type, 1, 1, 1);

				try {
					// A failed battery read maps to ERROR_BATTERY_DEVICE, which only hides the
					// label, but it still ends this session because the exception leaves run.
					final AudioReader.Battery battery = reader.getBattery();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							tvBattery.setVisibility(View.VISIBLE);
							tvBattery.setText(battery.level + "%");
						}
					});
				} catch (Exception e) {
					throw new MyAudioException(MyAudioException.ERROR_BATTERY_DEVICE);
				}

				// The log records amount and trxType, which initVariable reads from the intent.
				appendLog("___AR___start wait card udid:" + udid + " amount:" + amount + " trxType:" + trxType);
				final AudioReader.CardInfo cardInfo;
				try {
					cardInfo = reader.waitForCard(WAIT_CARD_TIME);
				} catch (AudioReaderException e) {
					e.printStackTrace();
					throw new AudioReaderException(e.getStatusCode());
				} catch (IOException e) {
					e.printStackTrace();
					throw new MyAudioException(MyAudioException.ERROR_WAIT_CARD);
				}
				// A null result maps to ERROR_CARD_INFO, which shows the retry dialog.
				if (cardInfo == null)
					throw new MyAudioException(MyAudioException.ERROR_CARD_INFO);

				appendLog("cardType=" + cardInfo.cardType);
				// Card type 2 is rejected as contactless, 0 takes the magnetic-stripe branch and
				// any other value takes the EMV branch below.
				if (cardInfo.cardType == 2)
					throw new MyAudioException(MyAudioException.ERROR_NOT_SUPPORT_CARD_RFID);

				if (cardInfo.cardType == 0) {
					// MSR format
					updateUIByStage(STAGE_START_PROCESSING);

					byte[] card_data;
					try {
						card_data = reader.getCardData();
					} catch (IOException e) {
						Utils.LOGE("Exception", e.getMessage());
						throw new MyAudioException(MyAudioException.ERROR_CARD_DATA);
					}

					if (card_data == null) {
						appendLog("get card_data error");
						throw new MyAudioException(MyAudioException.ERROR_CARD_DATA);
					}

					// The first byte of card_data is dropped, so offset 0 seen by
					// decryptDUKPTBlock is card_data[1].
					byte[] push_data = new byte[card_data.length - 1];
					System.arraycopy(card_data, 1, push_data, 0, push_data.length);

					// For type 3, decryptDUKPTBlock fills mData and mKSN for magstripeSales. An
					// unknown type throws a RuntimeException, which runAudioReaderTaskAsync
					// reports through the retry dialog.
					switch (type) {
					case 2:
						break;
					case 3: {
						decryptDUKPTBlock(push_data);
					}
						break;
					default:
						throw new RuntimeException("Unsupported format type");
					}

					// The sale starts on the UI thread; the empty tid means the first
					// PAYMENT_MAGSTRIPE request carries no transactionID.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!mFlagContinueTransaction)
								return;
							setPercent();
							magstripeSales("");
						}
					});
				} else {
					// EMV format
					reader.setMagneticCardMode(3, 1, 1, 1);
					// From here the reader is switched to mode 3 for the chip transaction,
					// whatever type this call was started with.
					reader.setMagneticCardMaskMode(true, 6, 4);

					updateUIByStage(STAGE_START_PROCESSING);
					setPercent();
					appendLog("- Init EMV processing");

					final EMVProcessor emvProcessor;
					EMVProcessor.TransactionResponse transactionResponse;

					// Initial terminal data for the chip: the transaction sequence counter 9F41
					// from getTransactionSequence, amount 81 from the intent amount, and date 9A
					// and time 9F21 from the device clock; the other tags are sent with the fixed
					// values shown.
					List<BerTlv> initTlvs = new ArrayList<BerTlv>();
					initTlvs.add(EMVProcessorHelper.createTlv(0xC4, "40000000"));
					initTlvs.add(EMVProcessorHelper.createTlv(0x9c, "00"));
					initTlvs.add(EMVProcessorHelper.createTlv(0x9F1C, "00000001"));
					// Each EMV attempt takes a new sequence number, even when it later fails.
					initTlvs.add(EMVProcessorHelper.createTlv(0x9F41, EMVProcessorHelper.encodeTransactionSequence(getTransactionSequence())));

					initTlvs.add(EMVProcessorHelper.createTlv(0x81, EMVProcessorHelper.encodeAmount(amount)));

					initTlvs.add(EMVProcessorHelper.createTlv(0x9A, EMVProcessorHelper.encodeTransactionDate(Calendar.getInstance())));
					initTlvs.add(EMVProcessorHelper.createTlv(0x9F21, EMVProcessorHelper.encodeTransactionTime(Calendar.getInstance())));

					EMVProcessorCallback emvProcessorCallback = new EMVProcessorCallback() {

						@Override
						public byte[] onCardHolderSelectionRequest(byte[] bytes) {
							appendLog("- Process card holder selection");

							List<BerTlv> listOfTlvInput = BerTlv.createList(bytes);

							List<BerTlv> listOfCandidates = null;
							// If E1 occurs more than once, the last one wins; without E1
							// listOfCandidates stays null and the reply is C5 FF.
							for (BerTlv tlvInput : listOfTlvInput) {
								switch (tlvInput.getTag().toIntValue()) {
								case 0xE1:
									listOfCandidates = BerTlv.createList(tlvInput.getValue());
									break;
								}
							}

							List<BerTlv> listTlvResponse = new ArrayList<BerTlv>();

							int selectionIndex = -1;

							if (listOfCandidates != null) {
								appendLog("listOfCandidates!=null");
								List<String> listOfAppLabels = new ArrayList<String>();
								List<Integer> listOfIndexes = new ArrayList<Integer>();

								// index counts every E4 candidate, labelled or not, so dialog
								// positions map back to candidate positions: with candidates A (no
								// label) and B, the dialog shows only B, listOfIndexes holds 1,
								// and choosing it sends C5 = 1.
								int index = 0;
								for (BerTlv tlvCandidate : listOfCandidates) {
									if (tlvCandidate.getTag().toIntValue() == 0xE4) {
										Map<Tag, byte[]> candidate = BerTlv.createMap(tlvCandidate.getValue());
										String label = null;

										Tag TAG_9F12_PREFERRED_NAME = new Tag(0x9F12);
										Tag TAG_9F11_CODE_TABLE_INDEX = new Tag(0x9F11);
										// Label priority: preferred name 9F12 only when code table
										// index 9F11 equals 1, then application label 50 as ASCII,
										// then DF name 84 as hex, then C2 as hex; a candidate with
										// none of these is left out of the dialog.
										if (candidate.containsKey(TAG_9F12_PREFERRED_NAME) && candidate.containsKey(TAG_9F11_CODE_TABLE_INDEX)) {
											int codeTableIndex = EMVProcessorHelper.decodeInt(candidate.get(TAG_9F11_CODE_TABLE_INDEX));
											if (codeTableIndex == 1)
												label = EMVProcessorHelper.decodeAscii(candidate.get(TAG_9F12_PREFERRED_NAME));
										}

										if (label == null && candidate.containsKey(new Tag(0x50))) {
											appendLog(" TAG_50_APP_LABEL");
											label = EMVProcessorHelper.decodeAscii(candidate.get(new Tag(0x50)));
										}

										if (label == null && candidate.containsKey(new Tag(0x84))) {
											appendLog(" TAG_84_DF_NAME");
											label = EMVProcessorHelper.decodeHex(candidate.get(new Tag(0x84)));
										}

										if (label == null && candidate.containsKey(new Tag(0xC2))) {
											appendLog(" TAG_C2_APPLICATION_LABEL_DEFAULT");
											label = EMVProcessorHelper.decodeHex(candidate.get(new Tag(0xC2)));
										}

										if (label != null) {
											listOfAppLabels.add(label);
											listOfIndexes.add(index);
										}

										index++;
									}
								}

								if (listOfAppLabels != null && listOfAppLabels.size() > 0) {
									appendLog("listOfAppLabels != null && listOfAppLabels.size() > 0");
									// Blocks this thread until the user picks an entry; a negative
									// result means the chooser was cancelled.
									selectionIndex = UiHelper.selectDialogItemOnThread(InsertCardEMVSR.this, R.string.select_application,
											listOfAppLabels.toArray(new String[listOfAppLabels.size()]));

									if (selectionIndex < 0) {
										appendLog(" Selection is cancelled");
									} else {
										int candidateIndex = listOfIndexes.get(selectionIndex);
										appendLog(" Application selectionIndex=" + selectionIndex);

										// The index goes out as a single byte.
										listTlvResponse.add(new BerTlv(0xC5, new byte[] { (byte) candidateIndex }));
									}
								}
							}

							// Covers a missing E1 list, no labelled candidate and a cancelled
							// chooser alike.
							if (selectionIndex < 0) {
								appendLog("selectionIndex < 0");

								listTlvResponse.add(new BerTlv(0xC5, new byte[] { (byte) 0xFF }));
							}

							return BerTlv.listToByteArray(listTlvResponse);
						}

						@Override
						public byte[] onPanCheckingRequest(byte[] pan) {
							appendLog("  - Process PAN checking");

							List<BerTlv> listTlvResponse = new ArrayList<BerTlv>();
							listTlvResponse.add(EMVProcessorHelper.createTlv(0xCC, "00"));

							return BerTlv.listToByteArray(listTlvResponse);
						}

						@Override
						public byte[] onOnlineProcessingRequest(byte[] bytes) {
							// Marks that the online step was reached; readCard reads this flag
							// after initEMVProcessing returns to tell an unsupported card from a
							// finished one.
							mFlagSupport = true;
							appendLog("  - Process online");
							// The hex is sent as emvTags by emvSales and later passed to
							// confirmEmvTransaction.
							mDataEmv = HexUtil.byteArrayToHexString(bytes);
							mDataEmv = mDataEmv.replace(" ", "");

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// The flag is cleared by the back-button confirmation or
									// onDestroy; no request is sent then, so this runnable has to
									// release the wait below itself.
									if (!mFlagContinueTransaction) {
										// release the waiting EMV callback
										synchronized (emvWaitLock) {
											emvWaitLock.notify();
										}
										return;
									}
									// Reports offline result 1 with empty TVR and TSI values; the
									// chip's own data travels in mDataEmv.
									emvSales(1, "", "");

								}
							});
							// Wait until the server has answered PAYMENT_EMV
							synchronized (emvWaitLock) {
								try {
									// Blocks the reader thread until the PAYMENT_EMV response
									// handler calls notify, or the runnable above does when the
									// sale was cancelled before it ran. Every onSuccess path
									// reaches the final notify, and onFailure notifies before
									// anything else.
									// mResponse and emv_script are read only after this wait, so
									// the handler must assign them before it notifies.
									emvWaitLock.wait();
								} catch (Exception e) {
								}
							}
							// Past the wait, mResponse is non-null only if the server approved,
							// and emv_script holds any issuer scripts from that answer.
							appendLog(" Simulate host answer");
							List<BerTlv> listTlvResponse = new ArrayList<BerTlv>();

							// 8A is "00" when the server approved, else "05". Any script tags are
							// appended after these two TLVs.
							listTlvResponse.add(EMVProcessorHelper.createTlv(0xC7, "0000"));
							listTlvResponse.add(EMVProcessorHelper.createTlv(0x8A, mResponse != null ? "3030" : "3035"));
							try {
								appendLog(" check emv_script");
								// emv_script looks like "{91=1122}": the braces are cut off,
								// entries are split on commas and each at "="; that example yields
								// key "91" and value "1122", sent as tag 91 with bytes 11 22.
								if (!emv_script.equals("")) {
									emv_script = emv_script.substring(1, emv_script.length() - 1);
									String[] temp = emv_script.split(",");
									String key, value;
									for (String entry : temp) {
										key = entry.split("=")[0];
										value = entry.split("=")[1];
										if (key.trim().equals("KEY_RAW_ARRAY_71") || key.trim().equals("KEY_RAW_ARRAY_72")) {
											// Entries with these keys carry a bracketed hex value;
											// the brackets are cut off and the bytes are sent
											// inside an E3 TLV.
											listTlvResponse.add(EMVProcessorHelper.createTlv(0xE3, HexUtil.hexStringToByteArray(value.substring(1, value.length() - 1))));
										}
										if (key.trim().equals("91")) {
											listTlvResponse.add(EMVProcessorHelper.createTlv(0x91, HexUtil.hexStringToByteArray(value)));
										}
									}
								}
							} catch (Exception e) {
								// A parse failure only logs; the TLVs added before it, including
								// C7 and 8A, are still returned.
								appendLog("exeption parse script:" + e.getMessage());
								Utils.LOGE("Exception", e.getMessage());
							}

							return BerTlv.listToByteArray(listTlvResponse);
						}

						@Override
						public void onConfirmOrReverseOnlineRequest(byte[] tlvs) {
							BerTlv tlv = BerTlv.find(tlvs, 0xCB);
							int result = EMVProcessorHelper.decodeInt(tlv.getValue());

							reverseOnline = true;
							// Only result 1 or 129 keeps the transaction. Any other value of CB
							// starts a void on the UI thread for a sale the server approved, and the
							// confirm step further down is skipped because reverseOnline stays true.
							if ((result == 1) || (result == 129)) {
								reverseOnline = false;
							}

							appendLog("reverseOnline:" + reverseOnline);
							Utils.LOGE("InsertCardEmvsr", "reverseOnline:" + reverseOnline);
							// Without an approval from the server there is nothing to void, so a
							// reversal then only skips the confirm step.
							if (reverseOnline && mResponse != null) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										runVoidFailedTransaction(false);

									}
								});
							}
						}
					};

					try {
						appendLog("init Processr + set emvProcessorCallback");
						emvProcessor = new EMVProcessor(reader);
						// initEMVProcessing is given the init TLVs and the callbacks above;
						// transactionResponse is read after it returns.
						transactionResponse = emvProcessor.initEMVProcessing(BerTlv.listToByteArray(initTlvs), emvProcessorCallback);
					} catch (IOException e) {
						e.printStackTrace();
						throw new MyAudioException(MyAudioException.ERROR_EMV_PROCESS);
					}

					if (emvProcessor == null || transactionResponse == null) {
						appendLog("error emvProcessor== null || transactionResponse == null");
						throw new MyAudioException(MyAudioException.ERROR_EMV_PROCESS);
					}

					int processingResult = transactionResponse.getProcessingResult();
					appendLog("processingResult:" + processingResult + " mFlagSuppport:" + mFlagSupport);
					// Result 0 counts as finished only if the online step ran; then the sale is
					// confirmed when the server approved, the user has not left and the chip kept
					// the result.
					if (processingResult == 0) {
						// mFlagSupport is set only when the reader asked for online processing. A
						// zero result without that step counts as an unsupported card, not an
						// approval.
						if (mFlagSupport == false) {
							appendLog("showDialog card_not_support(mFlagSuppport == false)");
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									showDialogError(getString(R.string.card_not_support));
								}
							});
						} else {
							appendLog("mResponse:" + ((mResponse != null && !TextUtils.isEmpty(mResponse.toString())) ? "not null" : "null") + " mFlagContinueTransaction:" + mFlagContinueTransaction
									+ " reverseOnline:" + reverseOnline);
							if (mResponse != null && mFlagContinueTransaction && !reverseOnline) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										try {
											// The confirm request uses the amount, ids and card
											// details from the PAYMENT_EMV approval; a missing
											// field is only logged and no dialog is shown.
											JSONObject approval = mResponse.getJSONObject("approval");
											confirmEmvTransaction(mResponse.getInt("transactionRequestID"), mResponse.getInt("amount"), approval.getString("applicationLabel"),
													approval.getString("cardHolderName"), approval.getString("pan"), mDataEmv, mResponse.getString("transactionID"));
										} catch (JSONException e) {
											Utils.LOGE("Exception", e.getMessage());
										}
									}
								});
							}
						}
					} else if (!mFlagSupport || mResponse != null) {
						// a server decline or error was already shown by emvSales
						appendLog("showDialog card_not_support(processingResult not ok)");
						// With a non-zero result, this dialog appears if the online step never ran
						// or the server had approved; an approved sale is then not confirmed here,
						// and a reversal started by onConfirmOrReverseOnlineRequest may also be
						// running.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								showDialogError(getString(R.string.card_not_support));
							}
						});
					}

				}
				try {

					// Reached only when no exception left the branches above; a power-off failure
					// maps to ERROR_POWER_OF_DEVICE and the retry dialog.
					reader.powerOff();
				} catch (Exception e) {
					throw new MyAudioException(MyAudioException.ERROR_POWER_OF_DEVICE);
				}
			}
		}, false);
	}

	/**
	 * Runs the task on a new thread, whatever runOnMainThread says; that flag only adds a Cancel
	 * button with an empty handler to the progress dialog. Exceptions from the task are turned
	 * into UI dialogs here.
	 */
	private void runAudioReaderTaskAsync(final AudioReaderRunnable task, boolean runOnMainThread) {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.msg_please_wait));
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		// Consumes every key, including Back, while the dialog has focus.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return true;
			}
		});
		if (runOnMainThread) {
			// Show default button to allow task interruption
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}

		final Thread readerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Locks on the activity so that two card sessions, for example one from the retry
				// dialog and one from the headset receiver, run one after the other on the shared
				// reader field.
				synchronized (InsertCardEMVSR.this) {
					try {
						// Stored in the field so that onBackPressed can cancel and power off the
						// reader in use.
						reader = AudioReaderManager.getReader(InsertCardEMVSR.this);

						task.run(dialog, reader);

					} catch (final MyAudioException e) {
						Utils.LOGE("Exception", e.getMessage());
						Utils.LOGE("MyAudioException error: ", e.getMessage());
						// The error type is handled on the UI thread because handlerErrorReadCard
						// changes views and shows dialogs.
						InsertCardEMVSR.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Utils.LOGD(tag, "error type=" + e.getType());
								handlerErrorReadCard(e.getType());
							}
						});
					} catch (AudioReaderException e) {
						Utils.LOGE("Exception", e.getMessage());
						Utils.LOGE("EMSR AudioReader error: ", e.getMessage());
						// Reader, communication and any other exception, including the
						// RuntimeException for an unknown format, end in the same retry dialog.
						showDialogErrorActionWithCardOnUi();
					} catch (IOException e) {
						Utils.LOGE("Exception", e.getMessage());
						Utils.LOGE("Communication error: ", e.getMessage());
						showDialogErrorActionWithCardOnUi();
					} catch (Exception e) {
						Utils.LOGE("Exception", e.getMessage());
						Utils.LOGE("Critical error: ", e.getMessage());
						showDialogErrorActionWithCardOnUi();
					} finally {
						if (reader != null) {
							// Closing here runs on every outcome, after the task returned or
							// failed.
							reader.close();
						}
					}
				}
			}
		});
		readerThread.start();
	}

	/**
	 * Unpacks the block from a type-3 swipe. Layout from offset 0: card type, an unused byte, the
	 * lengths of tracks 1, 2 and 3, the readable track texts, the encrypted block, two 20-byte
	 * track slots and a 10-byte KSN. It stores hex of the encrypted block in mData and of the KSN
	 * in mKSN and returns a readable summary of the plain parts.
	 */
	public String decryptDUKPTBlock(byte[] data) {
		int dstIndex = 0;

		int cardType = data[dstIndex++] & 0x0FF; // 0=payment
		dstIndex++; // byte 1 is not used
		int track1Len = data[dstIndex++] & 0x0FF;
		int track2Len = data[dstIndex++] & 0x0FF;
		int track3Len = data[dstIndex++] & 0x0FF;

		StringBuffer sbf = new StringBuffer();

		sbf.append("Card type: " + (cardType == 0 ? "PAYMENT" : "UNKNOWN") + "\n");
		appendLog("Card type: " + (cardType == 0 ? "PAYMENT" : "UNKNOWN") + "\n");

		// Plain track texts follow the five header bytes in order 1, 2, 3, each present only when
		// its length is above zero.
		if (track1Len > 0) {
			sbf.append("Track1(M): " + new String(data, dstIndex, track1Len) + "\n");
			dstIndex += track1Len;
		}

		if (track2Len > 0) {
			sbf.append("Track2(M): " + new String(data, dstIndex, track2Len) + "\n");
			dstIndex += track2Len;
		}

		if (track3Len > 0) {
			sbf.append("Track3: " + new String(data, dstIndex, track3Len) + "\n");
			dstIndex += track3Len;
		}

		// With neither track 1 nor track 2 present, mData and mKSN keep whatever values they had
		// before.
		if (track1Len > 0 || track2Len > 0) {

			// encrypted tracks are padded to a multiple of 8 bytes
			int encryptedSize = (track1Len + track2Len + 0x07) & 0xFFFFFF8;

			byte[] encryptedData = new byte[encryptedSize];
			System.arraycopy(data, dstIndex, encryptedData, 0, encryptedData.length);
			dstIndex += encryptedSize;

			// Each slot is skipped by its full 20 bytes even when its track is absent, so the KSN
			// offset depends only on the encrypted size.
			byte[] dataTrack1 = new byte[20];
			byte[] dataTrack2 = new byte[20];

			if (track1Len > 0) {
				System.arraycopy(data, dstIndex, dataTrack1, 0, dataTrack1.length);
			}
			dstIndex += dataTrack1.length;

			if (track2Len > 0) {
				System.arraycopy(data, dstIndex, dataTrack2, 0, dataTrack2.length);
			}
			dstIndex += dataTrack2.length;
			byte[] ksn = new byte[10];
			System.arraycopy(data, dstIndex, ksn, 0, ksn.length);
			mKSN = HexUtil.byteArrayToHexString(ksn);
			mData = HexUtil.byteArrayToHexString(encryptedData);
		}

		return sbf.toString();
	}

	/**
	 * Set by runAudioReaderTaskAsync for each session and closed in its finally block;
	 * onBackPressed uses it to cancel a wait.
	 */
	AudioReader reader = null;

	/**
	 * Starts a session in mode 3; called from onCreate, the headset receiver and the retry dialog.
	 */
	public void readEMSRCard() {
		readCard(3);
	}

	/**
	 * Body of one card session; a MyAudioException carries the type that handlerErrorReadCard maps
	 * to a dialog or action.
	 */
	private interface AudioReaderRunnable {
		public void run(ProgressDialog dialog, AudioReader reader) throws MyAudioException, AudioReaderException;
	}

	/**
	 * Restarts the card read when a headset with a microphone is plugged in; it is registered only
	 * after power-on failed.
	 */
	private class HeadsetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// ACTION_HEADSET_PLUG reports state 1 for plugged and microphone 1 when the plug has
			// one; a missing extra counts as 0.
			boolean plugged = intent.getIntExtra("state", 0) == 1;
			boolean hasMicrophone = intent.getIntExtra("microphone", 0) == 1;

			// Stop further processing if headset not connected
			if (!plugged || !hasMicrophone) {
				return;
			}
			readEMSRCard();
		}
	}

	/**
	 * Request code 3 is the EnterPinPad screen: a successful result resends PAYMENT_MAGSTRIPE with
	 * the stored transaction id, and any non-OK result closes this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 3) {
				magstripeSales(mTid);
			}
		} else {
			finish();
		}
	}

	/**
	 * Sends the swiped card for authorisation. tid is empty on the first try and holds the
	 * server's transaction id when resent after PIN entry. The answer either asks for a PIN,
	 * approves (status code 100, then the signature screen) or declines with an error dialog.
	 */
	public void magstripeSales(String tid) {
		appendLog(" | PAYMENT_MAGSTRIPE tid=" + tid + " udid:" + udid);
		StringEntity entity = null;
		try {

			JSONObject data = new JSONObject();
			data.put("serviceName", "PAYMENT_MAGSTRIPE");
			data.put("readerSerialNo", PrefLibTV.getSerialNumber(this));
			data.put("udid", udid);
			data.put("versionNo", Build.VERSION.RELEASE);
			data.put("platform", "ANDROID");
			data.put("userID", PrefLibTV.getUserId(this));
			data.put("sessionKey", PrefLibTV.getSessionKey(this));
			data.put("amount", amount);
			addAmountTrxTypeToRequest(data);
			// mData and mKSN come from decryptDUKPTBlock; spaces are removed from the hex before
			// sending.
			data.put("magstripeData", mData.trim().replace(" ", ""));
			data.put("readerType", 1);
			data.put("KSN", mKSN.trim().replace(" ", ""));
			data.put("isFallback", false);
			data.put("longitude", PrefLibTV.getLongtitude(this));
			data.put("latitude", PrefLibTV.getLatitude(this));
			data.put("restrictInternationCard", PrefLibTV.getRestrictInternaltionCard(this));

			if (!tid.equals("")) {
				data.put("transactionID", tid);
			}
			Utils.LOGD("Data: ", toLogString(data));

			// The body is AES-encrypted with the current session key; a failure while building or
			// encrypting shows an error and sends nothing.
			entity = new StringEntity(EncodeDecode.doAESEncrypt(data.toString(), PrefLibTV.getSessionKey(this)));
		} catch (Exception e) {
			e.printStackTrace();
			showDialogError(getString(R.string.error_try_again));
			return;
		}

		MposRestClient.getInstance(this).setPaymentTimeout().post(this, ConstantsPay.getUrlServer(this), entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] payload) {

				try {

					// The reply is decrypted with the stored session key, and the new key is
					// stored at once so the next request uses it.
					JSONObject response = new JSONObject(EncodeDecode.doAESDecrypt(new String(payload), PrefLibTV.getSessionKey(InsertCardEMVSR.this)));
					PrefLibTV.setSessionKey(InsertCardEMVSR.this, response.getString("sessionKey"));

					Utils.LOGD("Magstripe sales: ", toLogString(response));
					if (response.has("error")) {
						appendLog(" | PAYMENT_MAGSTRIPE error server");
						try {
							JSONObject error = response.getJSONObject("error");
							checkCodeError(error, true);
						} catch (JSONException e) {
							Utils.LOGE("Exception", e.getMessage());
							showDialogError(getString(R.string.error_try_again));
						}
					} else {
						try {
							// pinPadUrl means the server wants a PIN; request code 3 matches the
							// check in onActivityResult.
							if (response.has("pinPadUrl")) {
								appendLog(" | PAYMENT_MAGSTRIPE request input pin");
								mTid = response.getString("transactionID");

								Intent intent = new Intent(InsertCardEMVSR.this, EnterPinPad.class);
								intent.putExtra("holder_name", "");
								intent.putExtra("pan", "");
								intent.putExtra("mTrack_2", "");
								intent.putExtra("url", response.getString("pinPadUrl"));
								startActivityForResult(intent, 3);

							} else {
								JSONObject approval = response.getJSONObject("approval");
								if (approval.getJSONObject("status").getInt("code") == 100) {
									appendLog(" | PAYMENT_MAGSTRIPE approval");
									gotoSignature(response.getInt("amount"), response.getInt("transactionRequestID"), approval.getString("pan"), approval.getString("applicationLabel"),
											approval.has("cardHolderName") ? approval.getString("cardHolderName") : "", response.getString("transactionID"));
								} else {
									appendLog(" | PAYMENT_MAGSTRIPE fail");
									JSONObject status = approval.getJSONObject("status");
									// The code is printed with two digits, so status 5 reads "05"
									// before the library message for it.
									String msgError = getString(R.string.error) + " " + String.format("%02d", status.getInt("code")) + ": "
											+ LibError.getErrorMsg(status.getInt("code"), InsertCardEMVSR.this);

									appendLog(" | >>fail:" + msgError);
									showDialogError(msgError);
								}
							}
						} catch (JSONException e) {
							Utils.LOGE("Exception", e.getMessage());
							appendLog(" | PAYMENT_MAGSTRIPE JSONException");
							showDialogError(getString(R.string.error_try_again));
						}
					}
				} catch (Exception e) {
					Utils.LOGE("Exception", e.getMessage());
					appendLog(" | PAYMENT_MAGSTRIPE Exception(Timeout)");
					// Any other failure in handling the reply, such as a decryption or parse
					// error, is shown as a session timeout with the re-login dialog.
					showDialogError(getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2), ConstantsPay.CODE_REQUEST_TIMEOUT);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] payload, Throwable error) {
				appendLog(" | PAYMENT_MAGSTRIPE onFailure>>" + ((payload != null) ? new String(payload) : ""));
				Utils.LOGE("Magstripe sales Error: ", (error != null) ? error.getMessage() : "null msg");
				// A failed request is treated as a timeout: the void goes to the timeout endpoint
				// with the fixed session key.
				runVoidFailedTransaction(true);
			}
		});

	}

	/**
	 * Issuer script text from an approved PAYMENT_EMV answer; onOnlineProcessingRequest parses it
	 * after the wait ends.
	 */
	String emv_script = "";
	/**
	 * Set only when PAYMENT_EMV returns approval code 100; a null value means declined or failed
	 * at each later check.
	 */
	JSONObject mResponse = null;
	String trxType;

	/**
	 * trxType "2" adds the domestic and international amounts from the intent; every request gets
	 * the trxType field.
	 */
	private void addAmountTrxTypeToRequest(JSONObject jsonObject) throws JSONException {
		Intent intent = getIntent();
		if (trxType.equals("2")) {
			jsonObject.put("amountDomestic", intent.getStringExtra("amountDomestic"));
			jsonObject.put("amountInternational", intent.getStringExtra("amountInternational"));
		}
		jsonObject.put("trxType", trxType);
	}

	/**
	 * mFlagSupport is set by the online callback. reverseOnline starts true and is cleared only
	 * when onConfirmOrReverseOnlineRequest sees result 1 or 129, so without that callback readCard
	 * never confirms.
	 */
	boolean mFlagSupport = false;
	boolean reverseOnline = true;

	/**
	 * Sends the chip data for authorisation from the UI thread while the EMV callback thread waits
	 * on emvWaitLock. Each response path must end in a notify on that lock, and anything the
	 * waiting thread reads (mResponse, emv_script) must be set before it.
	 */
	public void emvSales(int emvProcessOfflineResult, String terminalVerificationResults, String transactionStatusInfo) {
		appendLog(" | PAYMENT_EMV  udid:" + udid);
		numRunTest++;
		StringEntity entity = null;
		try {

			JSONObject data = new JSONObject();
			data.put("serviceName", "PAYMENT_EMV");
			data.put("readerSerialNo", PrefLibTV.getSerialNumber(this));
			data.put("udid", udid);
			data.put("versionNo", Build.VERSION.RELEASE);
			data.put("platform", "ANDROID");
			data.put("userID", PrefLibTV.getUserId(this));
			data.put("sessionKey", PrefLibTV.getSessionKey(this));
			data.put("amount", amount);
			addAmountTrxTypeToRequest(data);
			data.put("emvProcessOfflineResult", emvProcessOfflineResult);
			data.put("terminalVerificationResults", terminalVerificationResults);
			data.put("transactionStatusInfo", transactionStatusInfo);
			data.put("emvTags", mDataEmv);
			data.put("longitude", PrefLibTV.getLongtitude(this));
			data.put("latitude", PrefLibTV.getLatitude(this));

			Utils.LOGD("Data: ", toLogString(data));

			entity = new StringEntity(EncodeDecode.doAESEncrypt(data.toString(), PrefLibTV.getSessionKey(this)));
		} catch (Exception e) {
			e.printStackTrace();
		}

		MposRestClient.getInstance(this).setPaymentTimeout().post(this, ConstantsPay.getUrlServer(this), entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] payload) {

				try {

					// The reply is decrypted with the stored session key, and the new key is
					// stored straight away.
					JSONObject response = new JSONObject(EncodeDecode.doAESDecrypt(new String(payload), PrefLibTV.getSessionKey(InsertCardEMVSR.this)));
					PrefLibTV.setSessionKey(InsertCardEMVSR.this, response.getString("sessionKey"));

					Utils.LOGD("EMV sales: ", toLogString(response));

					if (response.has("error")) {
						appendLog(" | PAYMENT_EMV error server");
						try {
							JSONObject error = response.getJSONObject("error");
							// checkCodeError shows the server error; the notify at the end of
							// onSuccess then releases the waiting callback with mResponse still
							// null.
							checkCodeError(error, true);
						} catch (JSONException e) {
							emvWaitLock[0] = "LL";
							// release the waiting EMV callback
							synchronized (emvWaitLock) {
								emvWaitLock.notify();
							}
							showDialogError(getString(R.string.error_try_again));
							Utils.LOGE("Exception", e.getMessage());
						}
					} else {
						try {
							JSONObject approval = response.getJSONObject("approval");
							if (approval.getJSONObject("status").getInt("code") == 100) {
								appendLog(" | PAYMENT_EMV approval");
								// mResponse, txId and emv_script are set before the final notify,
								// so the waiting callback answers the chip as approved and with
								// any scripts.
								mResponse = response;
								txId = JsonParser.getDataJson(response, "transactionID");
								if (response.has("emvTags")) {
									emv_script = response.getString("emvTags");
								}
							} else {
								// A decline leaves mResponse null, so the chip is answered as
								// declined after the notify.
								appendLog(" | PAYMENT_EMV fail");
								JSONObject status = approval.getJSONObject("status");
								String msgError = getString(R.string.error) + " " + String.format("%02d", status.getInt("code")) + ": "
										+ LibError.getErrorMsg(status.getInt("code"), InsertCardEMVSR.this);

								appendLog(" | >>fail:" + msgError);
								showDialogError(msgError);
							}
						} catch (JSONException e) {
							appendLog(" | PAYMENT_EMV JSONException");
							emvWaitLock[0] = "LL";
							// release the waiting EMV callback
							synchronized (emvWaitLock) {
								emvWaitLock.notify();
							}
							Utils.LOGE("Exception", e.getMessage());
							showDialogError(getString(R.string.error_try_again));
						}
					}
				} catch (Exception e) {
					appendLog(" | PAYMENT_EMV Exception(timeout)");
					// This path notifies here and again at the end of onSuccess; the second notify
					// finds no waiting thread and has no effect.
					emvWaitLock[0] = "LL";
					// release the waiting EMV callback
					synchronized (emvWaitLock) {
						emvWaitLock.notify();
					}
					Utils.LOGE("Exception", e.getMessage());
					showDialogError(getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2), ConstantsPay.CODE_REQUEST_TIMEOUT);
				}

				emvWaitLock[0] = "LL";
				// release the waiting EMV callback
				synchronized (emvWaitLock) {
					emvWaitLock.notify();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] payload, Throwable error) {
				// Released first so that the EMV callback can answer the chip while the void runs.
				synchronized (emvWaitLock) {
					emvWaitLock.notify();
				}
				appendLog(" | PAYMENT_EMV onFailure>>" + ((payload != null) ? new String(payload) : ""));
				Utils.LOGE("EMV sales Error: ", error.getMessage());
				runVoidFailedTransaction(true);
			}
		});

	}

	/**
	 * Confirms a sale the chip kept. The card details are stored in fields first so that a later
	 * reversal dialog can show them. Success goes to the signature screen with the values passed
	 * in, not ones from the confirm reply.
	 */
	public void confirmEmvTransaction(final int transactionRequestID, final int amount, final String applicationLabel, final String cardHolderName, final String pan, String emvTags, final String txID) {
		appendLog(" | CONFIRM_EMV_TRANSACTION  udid:" + udid);
		StringEntity entity = null;
		try {
			this.pan = pan;
			this.holderName = cardHolderName;
			this.txId = txID;

			JSONObject data = new JSONObject();
			data.put("serviceName", "CONFIRM_EMV_TRANSACTION");
			data.put("readerSerialNo", PrefLibTV.getSerialNumber(this));
			// Unlike the sale requests, the confirm request sends the fixed udid "0".
			data.put("udid", "0");
			data.put("versionNo", Build.VERSION.RELEASE);
			data.put("platform", "ANDROID");
			data.put("userID", PrefLibTV.getUserId(this));
			data.put("sessionKey", PrefLibTV.getSessionKey(this));
			data.put("transactionRequestID", transactionRequestID);
			data.put("longitude", PrefLibTV.getLongtitude(this));
			data.put("latitude", PrefLibTV.getLatitude(this));
			data.put("emvTags", emvTags);
			data.put("trxType", trxType);

			Utils.LOGD("Data: ", toLogString(data));

			entity = new StringEntity(EncodeDecode.doAESEncrypt(data.toString(), PrefLibTV.getSessionKey(this)));
		} catch (Exception e) {
			e.printStackTrace();
		}

		MposRestClient.getInstance(this).setPaymentTimeout().post(this, ConstantsPay.getUrlServer(this), entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] payload) {

				try {

					JSONObject response = new JSONObject(EncodeDecode.doAESDecrypt(new String(payload), PrefLibTV.getSessionKey(InsertCardEMVSR.this)));
					PrefLibTV.setSessionKey(InsertCardEMVSR.this, response.getString("sessionKey"));

					Utils.LOGD("confirm payment sales: ", toLogString(response));

					if (response.has("error")) {
						appendLog(" | CONFIRM_EMV_TRANSACTION error server");
						try {
							JSONObject error = response.getJSONObject("error");
							// The server error is shown and the screen closes through the dialog;
							// no void is started here.
							checkCodeError(error, false);
						} catch (JSONException e) {
							Utils.LOGE("Exception", e.getMessage());
							showDialogError(getString(R.string.error_try_again));
						}
					} else {
						appendLog(" | CONFIRM_EMV_TRANSACTION success");
						gotoSignature(amount, transactionRequestID, pan, applicationLabel, cardHolderName, txID);
					}
				} catch (Exception e) {

					appendLog(" | CONFIRM_EMV_TRANSACTION Exception(timeout)");
					Utils.LOGE("Exception", e.getMessage());
					showDialogError(getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2), ConstantsPay.CODE_REQUEST_TIMEOUT);
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] payload, Throwable error) {
				appendLog(" | CONFIRM_EMV_TRANSACTION  onFailure>>" + ((payload != null) ? new String(payload) : ""));
				Utils.LOGE("confirm payment Error: ", (error != null) ? error.getMessage() : "null msg");
				// For trxType "1" the user only sees the re-login dialog; other types start a
				// timeout void.
				if ("1".equals(trxType)) {
					MyDialogShow.showDialogErrorReLogin(getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT), InsertCardEMVSR.this);
				} else {
					runVoidFailedTransaction(true);
				}

			}
		});

	}

	/**
	 * Opens the signature screen with the sale details, passes on the description, email and
	 * partner extras from this screen's intent, and finishes this screen so Back does not return
	 * to card reading.
	 */
	private void gotoSignature(int amount, int transactionRequestID, String pan, String applicationLabel, String holderName, String txId) {
		Intent intent = new Intent(InsertCardEMVSR.this, Signature.class);
		intent.putExtra("description", getIntent().getStringExtra("description"));
		intent.putExtra("amount", amount);
		intent.putExtra("tid", transactionRequestID);
		intent.putExtra("txid", txId);
		intent.putExtra("pan", pan);
		intent.putExtra("label", applicationLabel);
		intent.putExtra("name", holderName);
		intent.putExtra("udid", udid);
		intent.putExtra("email", getIntent().getStringExtra("email"));
		intent.putExtra("trxType", trxType);
		intent.putExtra("mp.it.DATA_CARD", getIntent().getSerializableExtra("mp.it.DATA_CARD"));
		intent.putExtra("mp.it.DATA_PARTNER", getIntent().getSerializableExtra("mp.it.DATA_PARTNER"));
		intent.putExtra("mp.it.DATA_PAY_TRUSTWORLD", getIntent().getSerializableExtra("mp.it.DATA_PAY_TRUSTWORLD"));
		intent.putExtra("mp.it.DATA_PAY_MP", new DataPay(String.valueOf(transactionRequestID), txId, String.valueOf(amount), pan, applicationLabel,
				holderName, getIntent().getStringExtra("email"), getIntent().getStringExtra("description"), udid, trxType));
		startActivity(intent);
		finish();
	}

	/**
	 * Builds "error NN: message" from the server code, for example code 7 gives "07" and its
	 * library text, and passes the code as the dialog type, so a code equal to
	 * CODE_REQUEST_TIMEOUT opens the re-login dialog instead of the finishing one. The boolean
	 * argument is not read.
	 */
	private void checkCodeError(JSONObject error, boolean reverseOnline) throws JSONException {
		String msgError = getString(R.string.error) + " " + String.format("%02d", error.getInt("code")) + ": "
				+ LibError.getErrorMsg(error.getInt("code"), this);

		appendLog(" | >>checkCodeEror:" + msgError);
		try {
			showDialogError(msgError, error.getInt("code"));
		} catch (Exception e) {
			showDialogError(msgError);
			Utils.LOGE("Exception", e.getMessage());
		}

	}

	/**
	 * Sends the void with no parent error text.
	 */
	private void runVoidFailedTransaction(final boolean timeout) {
		runVoidFailedTransaction(timeout, "");
	}

	private void runVoidFailedTransaction(final boolean timeout, final String errorParent) {
		Utils.LOGD("Data: ", " call runVoidFailedTransaction:isTimeOut=" + timeout + " errorParent=" + errorParent);
		appendLog(" | VOID_FAILED_TRANSACTION");
		String serviceName = "VOID_FAILED_TRANSACTION";
		String uri = "";
		String sessionKey = PrefLibTV.getSessionKey(this);
		// A timeout void goes to the extra path and uses the fixed key string both in the body and
		// to encrypt it, instead of the user's session key.
		if (timeout) {
			uri = "/void-failed-trx";
			sessionKey = "VOID_SESSION_KEY";
		}

		StringEntity entity = null;
		try {
			JSONObject data = new JSONObject();
			data.put("serviceName", serviceName);
			data.put("readerSerialNo", PrefLibTV.getSerialNumber(this));
			data.put("versionNo", Build.VERSION.RELEASE);
			data.put("platform", "ANDROID");
			data.put("userID", PrefLibTV.getUserId(this));
			data.put("sessionKey", sessionKey);
			data.put("udid", udid);
			data.put("amount", amount);

			Utils.LOGD("Data: ", toLogString(data));

			entity = new StringEntity(EncodeDecode.doAESEncrypt(data.toString(), sessionKey));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// uri is empty unless the void was started by a timeout.
		MposRestClient.getInstance(this).setPaymentTimeout().post(this, ConstantsPay.getUrlServer(this) + uri, entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] payload) {
				appendLog(" | VOID_FAILED_TRANSACTION onSuccess");
				// Only a successful void pushes the void-fail notification; both outcomes end in
				// the reversal dialog.
				pushNotify("", "");

				showDialogReversalTrans();

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] payload, Throwable error) {
				appendLog(" | VOID_FAILED_TRANSACTION onFailure");
				Utils.LOGE("runVoidFailedTransaction Error: ", error.getMessage());
				showDialogReversalTrans();
			}
		});

	}

	// Request and response bodies carry the session key, which must not reach the log
	private static String toLogString(JSONObject json) {
		// Works on a parsed copy so the caller's object keeps its key; only the top-level
		// sessionKey is removed, and a parse failure logs an empty string.
		try {
			JSONObject copy = new JSONObject(json.toString());
			copy.remove("sessionKey");
			return copy.toString();
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * Pushes a void-fail notification for the current amount with the given card number and type.
	 */
	private void pushNotify(String pan, String type) {
		NotifyPushController notifyPush = new NotifyPushController(this);
		notifyPush.pushNotify(NotifyPushController.NOTIFY_PAY_VOID_FAIL, amount, pan, type);

	}

	/**
	 * Saves the log with a void marker and pushes it, then lets the user report the reversed sale
	 * with the stored transaction and card fields.
	 */
	private void showDialogReversalTrans() {
		SaveLogController saveLog = new SaveLogController(this);
		saveLog.saveLog(logdata);
		saveLog.saveLog("____LOG_VOID_FAIL_TRANS____\n");
		saveLog.pushLog();

		ReversalTransactionController reversalControl = new ReversalTransactionController(this);

		DataReversalTrans dataReversal = new DataReversalTrans(txId, amount, approvalCode, pan, holderName, udid, "", "");
		reversalControl.showDialogErrorAndInputMobile(dataReversal);
	}

	/**
	 * Shows the error with type 0, which always takes the finishing dialog.
	 */
	private void showDialogError(String msg) {
		showDialogError(msg, 0);
	}

	/**
	 * An empty message becomes the generic retry text, and every message gets the
	 * invalid-transaction line in front. CODE_REQUEST_TIMEOUT opens the re-login dialog; any other
	 * type opens a dialog that closes this screen.
	 */
	private void showDialogError(String msg, int type) {
		if (TextUtils.isEmpty(msg)) {
			msg = getString(R.string.error_try_again);
		}

		msg = getString(R.string.invalid_transaction) + "\n" + msg;
		switch (type) {
		case ConstantsPay.CODE_REQUEST_TIMEOUT:
			MyDialogShow.showDialogErrorReLogin(msg, this);
			break;
		default:
			MyDialogShow.showDialogErrorFinish(msg, this);
			break;
		}

	}

	/**
	 * Lets the reader thread show the retry dialog on the UI thread.
	 */
	private void showDialogErrorActionWithCardOnUi() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showDialogErrorActionWithCard();
			}
		});
	}

	/**
	 * Retry dialog: OK starts a new read session, the other button closes this screen.
	 */
	private void showDialogErrorActionWithCard() {
		final MyDialog dialog = new MyDialog(this, R.style.SpecialDialog);
		dialog.setCancelable(false);
		dialog.setTitle(getString(R.string.txt_notice));
		dialog.setBodyText(getString(R.string.DEVICE_INSTRUCTION_INSERT_OR_SWIPE_CARD_CHARGE));
		dialog.setOnClickListenerOk(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				readEMSRCard();
			}
		});
		dialog.setOnClickListenerCancel(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();

			}
		});
		dialog.show();
	}

	/**
	 * Maps a reader error to a UI reaction on the UI thread; a type not listed here shows nothing.
	 */
	private void handlerErrorReadCard(int type) {
		switch (type) {
		case MyAudioException.ERROR_NOT_CONNECT_DEVICE:
			tvBattery.setVisibility(View.GONE);
			// The read restarts when the headset receiver sees a plug with a microphone; onDestroy
			// unregisters it.
			registerReceiver(mHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
			break;
		case MyAudioException.ERROR_BATTERY_DEVICE:
			tvBattery.setVisibility(View.GONE);
			break;
		case MyAudioException.ERROR_WAIT_CARD:
			showDialogErrorActionWithCard();
			break;
		case MyAudioException.ERROR_CARD_INFO:
			showDialogErrorActionWithCard();
			break;
		case MyAudioException.ERROR_CARD_DATA:
			showDialogErrorActionWithCard();
			break;
		case MyAudioException.ERROR_EMV_PROCESS:
			showDialogErrorActionWithCard();
			break;
		case MyAudioException.ERROR_POWER_OF_DEVICE:
			showDialogErrorActionWithCard();
			break;
		case MyAudioException.ERROR_NOT_SUPPORT_CARD_RFID:
			showDialogError(getString(R.string.card_not_support));
			break;
		}
	}

	/**
	 * Each entry is prefixed with the current time in the format Utils.convertTimestamp uses for
	 * style 3.
	 */
	private void appendLog(String log) {
		if (logdata != null) {
			logdata.append(Utils.convertTimestamp(System.currentTimeMillis(), 3) + ": " + log + "\n");
		}
	}

	/**
	 * Monitor between the EMV online callback, which waits on it, and the PAYMENT_EMV response
	 * handlers and cancel path, which notify it.
	 */
	final String emvWaitLock[] = { null };
	/**
	 * Collects the trace that onDestroy and showDialogReversalTrans save; it exists before
	 * onCreate, so early appends are kept.
	 */
	StringBuilder logdata = new StringBuilder();
	int numRunTest = 0;
}
