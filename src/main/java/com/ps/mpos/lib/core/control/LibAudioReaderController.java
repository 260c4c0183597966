/*
 * Drives an audio-jack card reader through one card read and the matching encrypted payment
 * requests to the server. A headset-plug broadcast or a direct call starts readCard on a
 * background thread. That thread powers the reader, reports battery and serial number, and waits
 * for a card. A magnetic stripe is parsed and posted as PAYMENT_MAGSTRIPE, with an optional PIN
 * dialog and a second post. A chip card goes through library-driven EMV processing: its online
 * callback posts PAYMENT_EMV and blocks on emvWait until the HTTP handler notifies it. Fields such
 * as mResponse, mDataEmv, emv_script, mFlagSupport and reverseOnline carry state between the
 * reader thread and the UI-thread HTTP callbacks.
 */
package com.ps.mpos.lib.core.control;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galvevik.common.JsonParser;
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
import com.ps.mpos.lib.core.R;
import com.ps.mpos.lib.core.model.LibError;
import com.ps.mpos.lib.core.model.PrefLibTV;
import com.ps.mpos.lib.util.ConstantsPay;
import com.ps.mpos.lib.util.Utils;
import com.ps.mpos.lib.view.DialogEnterPin;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class LibAudioReaderController extends LibReaderController {
	/**
	 * Uses the parent class's simple name, so log lines written here appear under
	 * LibReaderController's tag.
	 */
	String tag = LibReaderController.class.getSimpleName();
	/**
	 * Assigned by runAudioReaderTaskAync at the start of each task and closed in its finally
	 * block. It is not cleared afterwards, so cancelAR acts on the reader of the most recent task.
	 */
	private AudioReader reader = null;
	public static final int STAGE_WAIT_SWIPE_CARD = 0;
	public static final int STAGE_START_PROCESSING = 1;
	public static final int STAGE_START_DEFAULT = 2;
	/**
	 * Milliseconds passed to waitForCard: 30 * 1000 = 30000.
	 */
	private static final int WAIT_CARD_TIME = 30 * 1000; // 30 seconds
	public static final int TYPE_ERROR_NORMAL = 1;
	public static final int TYPE_ERROR_ACTION_CARD = 2;
	public static final int TYPE_ERROR_TIMEOUT = 3;
	/**
	 * mKSN and mData are hex strings written by decryptDUKPTBlock and read by magstripeSales as
	 * the KSN and magstripeData request fields.
	 */
	private String mKSN;
	private String mData;
	/**
	 * Hex of the data handed to onOnlineProcessingRequest, with spaces removed. It is sent as
	 * emvTags in PAYMENT_EMV and again in CONFIRM_EMV_TRANSACTION.
	 */
	private String mDataEmv;
	/**
	 * Transaction id returned together with a pinPadUrl. It is sent back by magstripeSales after
	 * the PIN has been entered.
	 */
	private String mTid;
	public static final int TYPE_CONTROLLER_GET_SERIAL_NUMBER = 1;
	public static final int TYPE_CONTROLLER_SWIPE_CARD = 2;
	private SharedPreferences mPrefs;
	/**
	 * Preference key under which getTransactionSequence persists the EMV sequence counter across
	 * runs.
	 */
	private static final String PREF_TRANSACTION_SEQUENCE = "transaction_sequenceB";
	/**
	 * With TYPE_CONTROLLER_GET_SERIAL_NUMBER, readCard only reports battery and serial number and
	 * then powers off without waiting for a card.
	 */
	private int typeController = TYPE_CONTROLLER_SWIPE_CARD;
	/**
	 * One-element array used both as the monitor and as a mailbox between the reader thread, which
	 * waits in onOnlineProcessingRequest, and responseEMV, which notifies. Slot 0 receives
	 * non-empty response codes.
	 */
	private final String[] emvWait = new String[] { null };
	/**
	 * Raw emvTags string from an approved PAYMENT_EMV response. onOnlineProcessingRequest parses
	 * it into extra TLVs; while it is empty, nothing is added.
	 */
	private String emv_script = "";
	private ItfUpdateViewAR cbUpdateUI;

	/**
	 * Becomes true only when the library requests online processing. processEMVTransaction treats
	 * false as the card not being supported.
	 */
	boolean mFlagSupport = false;
	/**
	 * Starts true and is recomputed by onConfirmOrReverseOnlineRequest. Only a false value lets
	 * processEMVTransaction send the confirm request.
	 */
	boolean reverseOnline = true;
	
	public void setTypeController(int typeController){
		this.typeController = typeController;
	}
	/**
	 * Holds the approved PAYMENT_EMV response. A non-null value selects the approval code in the
	 * host answer and allows confirm or reversal.
	 */
	private JSONObject mResponse = null;
	/**
	 * Cleared only by destroyAR. It is checked before posting sales, before waiting on emvWait and
	 * before confirming, so a torn-down screen stops further steps.
	 */
	private boolean mFlagContinueTransaction = true;
	
	/**
	 * Stores the intent in the inherited field and opens the default shared preferences, which
	 * hold the sequence counter. The result callback is passed on to initVariable.
	 */
	public LibAudioReaderController(Context context,Intent intent, ItfUpdateViewAR cb,ItfResultPay callback) {
		super(context);
		this.intent = intent;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		cbUpdateUI = cb;
		initVariable(callback);
		
	}
	

	public String getmTid(){
		return this.mTid;
	}
	
	/**
	 * UI hooks. This class posts them through runOnUiThread, except showInfoBattery, which
	 * readCard calls directly on the reader thread.
	 */
	public interface ItfUpdateViewAR {
		void showViewByStage(int stage);
		
		void showInfoBattery(String percent);
		
		void handlerErrorReadCard(int type);
		
		/**
		 * This class calls it only with an empty message, 0 and TYPE_ERROR_ACTION_CARD.
		 */
		void showDialogError(String message,int resCode_type_request, int type_error);
		
		void updateSerialNumberDevice(String serialNumber);
	}

	/**
	 * One unit of reader work run by runAudioReaderTaskAync. Exceptions it throws are turned into
	 * UI errors there.
	 */
	private interface AudioReaderRunnable {
		void run(AudioReader reader) throws MyAudioException,
				AudioReaderException;
	}

	/**
	 * Registered by registerHeadsetReceiver and unregistered by destroyAR.
	 */
	private final HeadsetReceiver mHeadsetReceiver = new HeadsetReceiver();

	/**
	 * After registration, every plug event that reports a microphone starts a new read.
	 */
	public void registerHeadsetReceiver() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		context.registerReceiver(mHeadsetReceiver, filter);
	}
	
	/**
	 * Encryption type 3 is the only value processMagneticCard accepts.
	 */
	public void readEMSRCard() {
		readCard(3);
	}

	/**
	 * Runs power on, then battery and serial, then the wait for a card, then the branch to the
	 * stripe or EMV path, then power off, all on one background thread. An exception at any step
	 * skips the remaining steps, including powerOff, and leaves only the close in
	 * runAudioReaderTaskAync.
	 */
	private void readCard(final int encryptionType) {
		runAudioReaderTaskAync(new AudioReaderRunnable() {
			@Override
			public void run(AudioReader reader) throws MyAudioException,
					AudioReaderException {
				
				// Any power-on failure becomes ERROR_NOT_CONNECT_DEVICE, which reaches the UI
				// through handlerErrorReadCard.
				try {
					reader.powerOn();


				} catch (Exception e) {
					
					// power on failed
					throw new MyAudioException(MyAudioException.ERROR_NOT_CONNECT_DEVICE);

				}
				// Set before the card mode for the stripe path; processEMVTransaction later
				// switches the mask to 6, 4.
				reader.setMagneticCardMaskMode(true, 4, 4);
				// In this mode, initial sensor mode is set based on last mode
				// state.
				reader.setMagneticCardMode(encryptionType, 1, 1, 1);
				// Any exception in this block becomes ERROR_BATTERY_DEVICE, including a failure in
				// the battery callback or the serial number read.
				try {
					AudioReader.Battery battery = reader.getBattery();
					cbUpdateUI.showInfoBattery(String.valueOf(battery.level));
					updateUIByStage(STAGE_WAIT_SWIPE_CARD);
					// Held in a final local so the UI runnable can capture it.
					final String serialNumber = reader.getSerialNumber();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							cbUpdateUI.updateSerialNumberDevice(serialNumber);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// reading battery / serial number failed
					throw new MyAudioException(MyAudioException.ERROR_BATTERY_DEVICE);

				}

				appendLogAction("___AR___start wait card udid:" + udid
						+ " amount:" + amount + " trxType:" + trxType);

				// In serial-number mode the flow falls straight through to powerOff.
				if (typeController == TYPE_CONTROLLER_SWIPE_CARD) {
					final AudioReader.CardInfo cardInfo;
					try {
						// An AudioReaderException is rethrown with its status code, so
						// runAudioReaderTaskAync shows the action-with-card dialog. An IOException
						// maps to ERROR_WAIT_CARD instead.
						cardInfo = reader.waitForCard(WAIT_CARD_TIME);

					} catch (AudioReaderException error) {
						error.printStackTrace();
						throw new AudioReaderException(
								error.getStatusCode());
					} catch (IOException error) {
						error.printStackTrace();
						throw new MyAudioException(MyAudioException.ERROR_WAIT_CARD);

					}

					if (cardInfo == null) {

						// no card within the wait time
						throw new MyAudioException(MyAudioException.ERROR_CARD_INFO);
					}

					appendLogAction("cardType=" + cardInfo.cardType);

					if (cardInfo.cardType == 2) {
						// Detecting NFC cards is not supported.
						throw new MyAudioException(MyAudioException.ERROR_NOT_SUPPORT_CARD_RFID);
					}

					// Set before branching so the UI leaves the swipe prompt whichever path runs.
					updateUIByStage(STAGE_START_PROCESSING);
					currStageProcess = STAGE_PROCESS_START;

					// card type 0 is a magnetic stripe card
					if (cardInfo.cardType == 0) {
						// Any card type other than 0 or 2 is handled as a chip card by the EMV
						// branch.
						processMagneticCard(encryptionType);
					} else {
						processEMVTransaction();
					}
					
				}
				
				// Power off reader
				try {
					reader.powerOff();
				} catch (Exception error) {
					throw new MyAudioException(MyAudioException.ERROR_POWER_OF_DEVICE);

				}
			}

		});
	}

	/**
	 * Reads the raw card data, drops its first byte and parses the rest as a DUKPT block that
	 * fills mKSN and mData. It then posts the sale on the UI thread. Empty or missing data raises
	 * ERROR_CARD_DATA.
	 */
	private void processMagneticCard(int encryptionType) throws MyAudioException {

		byte[] cardData = null;
		try {
			cardData = reader.getCardData();
		} catch (IOException e) {
			e.printStackTrace();
			throw new MyAudioException(MyAudioException.ERROR_CARD_DATA);

		}
		if (cardData == null || cardData.length < 1) {
			appendLogAction("get card_data error");
			
			throw new MyAudioException(MyAudioException.ERROR_CARD_DATA);
		}

		// For example, 60 bytes of card data give a 59-byte block starting at index 1.
		byte[] dukptBlock = new byte[cardData.length - 1];
		System.arraycopy(cardData, 1, dukptBlock, 0, dukptBlock.length);

		// only the EMSR (DUKPT block) format is supported
		if (encryptionType != 3) {
			throw new RuntimeException("Unsupported format type");
		}
		// The returned summary text is not used; only the fields it sets matter here.
		decryptDUKPTBlock(dukptBlock);

		
		// Posted to the UI thread because magstripeSales issues an async HTTP request and can show
		// dialogs. Skipped after destroyAR.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(mFlagContinueTransaction)
				magstripeSales("");
			}
		});

	}

	/**
	 * Builds the initial TLV list and runs initEMVProcessing synchronously on the reader thread.
	 * The library calls the callbacks during that call, including the blocking online step.
	 * Approval and host outcome are then combined to pick confirm, an error dialog, or nothing.
	 */
	private void processEMVTransaction() throws MyAudioException {
		// In this mode, initial sensor mode is set based on last mode state.
		reader.setMagneticCardMode(3, 1, 1, 1);
		reader.setMagneticCardMaskMode(true, 6, 4);

		appendLogAction("- Init EMV processing");

		// Serialized with BerTlv.listToByteArray as the initial data. getTransactionSequence
		// advances and persists the counter, so every EMV attempt uses up one sequence number.
		List<BerTlv> list = new ArrayList<BerTlv>();
		list.add(EMVProcessorHelper.createTlv(0xC4, "40000000")); 
		// Transaction Type: purchase
		list.add(EMVProcessorHelper.createTlv(0x9C, "00")); 
		list.add(EMVProcessorHelper.createTlv(0x9F1C, "00000001")); 
		/* Transaction Sequence Counter */
		list.add(EMVProcessorHelper.createTlv(0x9F41, EMVProcessorHelper.encodeTransactionSequence(getTransactionSequence()))); 
		/* Amount, Authorised */
		list.add(EMVProcessorHelper.createTlv(0x81, EMVProcessorHelper.encodeAmount(amount)));
		/* Transaction Date */
		list.add(EMVProcessorHelper.createTlv(0x9A, EMVProcessorHelper.encodeTransactionDate(Calendar.getInstance())));
		/* Transaction Time */
		list.add(EMVProcessorHelper.createTlv(0x9F21, EMVProcessorHelper.encodeTransactionTime(Calendar.getInstance())));
		
		// Must exist before initEMVProcessing, since the library calls it during processing.
		EMVProcessorCallback emvProcessorCallback = initEMVProcessorCallback();
		EMVProcessor.TransactionResponse transactionResponse;
		try {
			appendLogAction("init Processr + set emvProcessorCallback");
			EMVProcessor processor = new EMVProcessor(reader);
			transactionResponse = processor.initEMVProcessing(BerTlv.listToByteArray(list), emvProcessorCallback);

		} catch (IOException error) {
			error.printStackTrace();
			throw new MyAudioException(MyAudioException.ERROR_EMV_PROCESS);
		}

		// processing result 0 means approved
		boolean isApproved = transactionResponse.getProcessingResult() == 0;

		// If approved online, confirm runs only when the host approved, the transaction is still
		// continuing and no reversal was requested. Otherwise the dialog appears when no online
		// step happened, or when the host approved but the card did not. A host decline with a
		// failed card shows nothing here.
		if (isApproved && mFlagSupport) {
			if (mResponse != null && mFlagContinueTransaction && !reverseOnline) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// A missing approval object is only logged; neither confirm nor a dialog
						// follows.
						try {
							JSONObject approval = mResponse.getJSONObject("approval");
							confirmEmvTransaction(mDataEmv, mResponse, approval);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
				});

			}

		} else if (!mFlagSupport || mResponse != null) {
			// a host decline or error was already reported by emvSales
			showDialogError(getString(R.string.card_not_support));
			
			
		}

	}

	/**
	 * The four callbacks run on the reader thread inside initEMVProcessing. Each returns TLV bytes
	 * to the library, except the last, which only records reverseOnline.
	 */
	private EMVProcessorCallback initEMVProcessorCallback() {
		return new EMVProcessorCallback() {
			

			@Override
			public byte[] onCardHolderSelectionRequest(byte[] data) {
				appendLogAction("- Process card holder selection");

				// The 0xE1 list holds 0xE4 candidates. If several 0xE1 entries appear, the last
				// one wins.
				List<BerTlv> listOfCandidates = null;

				// 0xE1: list of candidates
				for (BerTlv tlv : BerTlv.createList(data)) {
					if (tlv.getTag().toIntValue() == 0xE1) {
						listOfCandidates = BerTlv.createList(tlv.getValue());
					}
				}

				int selectionIndex = -1;

				List<BerTlv> responseList = new ArrayList<BerTlv>();
				
				if (listOfCandidates != null) {
					appendLogAction("listOfCandidates!=null");
					

					List<String> listOfAppLabels = new ArrayList<String>();
					List<Integer> listOfIndexes = new ArrayList<Integer>();
					// Counts every 0xE4 candidate, named or not, so listOfIndexes maps a dialog
					// row back to the candidate position. Example: candidates A (named), B
					// (unnamed), C (named) give labels [A, C] and indexes [0, 2]; picking the
					// second row sends 2.
					int index = 0;
					for (BerTlv tlv : listOfCandidates) {
						// 0xE4: candidate
						if (tlv.getTag().toIntValue() == 0xE4) {
							Map<Tag, byte[]> map = BerTlv.createMap(tlv.getValue());

							String appName = null;

							// 0x9F12: application preferred name, 0x9F11: issuer code table index
							if (map.containsKey(new Tag(0x9F12))
									&& map.containsKey(new Tag(0x9F11))) {

								int codeTableIndex = EMVProcessorHelper.decodeInt(map.get(new Tag(0x9F11)));
								// The preferred name is used only when the code table index is 1.
								// Otherwise the label falls back to 0x50, then hex of 0x84, then
								// hex of 0xC2.
								if (codeTableIndex == 0x01) {
									appName = EMVProcessorHelper.decodeAscii(map.get(new Tag(0x9F12)));
								}
							}

							if (appName == null) {
								// TAG_50_APP_LABEL
								if (map.containsKey(new Tag(0x50))) {
									appendLogAction(" TAG_50_APP_LABEL");
									appName =EMVProcessorHelper.decodeAscii(map.get(new Tag(0x50)));
								}
							}

							if (appName == null) {
								// TAG_84_DF_NAME
								if (map.containsKey(new Tag(0x84))) {
									appendLogAction(" TAG_84_DF_NAME");
									appName = EMVProcessorHelper.decodeHex(map.get(new Tag(0x84)));
								}
							}

							if (appName == null) {
								// TAG_C2_APPLICATION_LABEL_DEFAULT
								if (map.containsKey(new Tag(0xC2))) {
									appendLogAction(" TAG_C2_APPLICATION_LABEL_DEFAULT");
									appName = EMVProcessorHelper.decodeHex(map.get(new Tag(0xC2)));
								}
							}

							if (appName != null) {
								listOfAppLabels.add(appName);
								listOfIndexes.add(index);
							}

							index++;
						}
					}
					
					if (listOfAppLabels != null && listOfAppLabels.size() > 0) {
						appendLogAction("listOfAppLabels != null && listOfAppLabels.size() > 0");
						String[] labelList = listOfAppLabels.toArray(new String[listOfAppLabels.size()]);
						// Casts context to Activity, so the controller must have been built with
						// an Activity. A negative returned index means no choice was made.
						selectionIndex = UiHelper.selectDialogItemOnThread((Activity) context, R.string.select_application,labelList);
						if(selectionIndex >= 0){
							int realSelectionIndex = listOfIndexes.get(selectionIndex);
							appendLogAction(" Application selectionIndex="+selectionIndex);
							// 0xC5: application selection indicator
							responseList.add(new BerTlv(0xC5, new byte[] { (byte) realSelectionIndex }));
							
						}
						
					}
				}

				// Reached when there is no candidate list, no named candidate or no selection; the
				// response then carries 255 in 0xC5.
				if (selectionIndex < 0) {
					appendLogAction("selectionIndex < 0");
					responseList.add(new BerTlv(0xC5, new byte[] { (byte) 255 }));
				}

				return BerTlv.listToByteArray(responseList);
			}

			@Override
			public byte[] onPanCheckingRequest(byte[] data) {
				appendLogAction(   "  - Process PAN checking");

				List<BerTlv> list = new ArrayList<BerTlv>();
				// 0xCC: PAN accepted
				list.add(EMVProcessorHelper.createTlv(0xCC, "00"));

				return BerTlv.listToByteArray(list);
			}

			@Override
			public byte[] onOnlineProcessingRequest(byte[] data) {
				// Marks that the online step was reached, which processEMVTransaction checks
				// later.
				mFlagSupport = true;
				appendLogAction(   "  - Process online");
				

				
				mDataEmv = HexUtil.byteArrayToHexString(data);
				mDataEmv = mDataEmv.replace(" ", "");

				
				// The sale is posted on the UI thread. After destroyAR, responseEMV("") only
				// notifies and no request is sent.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(mFlagContinueTransaction)
						emvSales(1,"","");
						else responseEMV("");
					}
				});
				

				

				// wait until the sale request has answered
				synchronized (emvWait) {
					try {
						if(mFlagContinueTransaction)
						emvWait.wait();
						
						
						
					} catch (Exception error) {
						error.printStackTrace();
					}
				}

				currStageProcess = STAGE_PROCESS_EMV_RUN_SCRIPT;

				appendLogAction(   " Simulate host answer");

				List<BerTlv> list = new ArrayList<BerTlv>();
				list.add(EMVProcessorHelper.createTlv(0xC7, "0000"));
				// 0x8A: authorisation response code "00" when the host approved, else "05"
				list.add(EMVProcessorHelper.createTlv(0x8A, mResponse != null ? "3030" : "3035"));
				

				try {
					appendLogAction(   " check emv_script");
					// Expects one wrapping character at each end, then comma-separated key=value
					// pairs. Example "{KEY_RAW_ARRAY_71=[AB12], 91=CDEF}" gives 0xE3 with bytes
					// AB12 (brackets stripped) and 0x91 with bytes CDEF. A parse error is logged;
					// TLVs added before it stay in the answer.
					if(!emv_script.equals("")){
						emv_script = emv_script.substring(1,emv_script.length()-1);
						String[] entries = emv_script.split(",");
						for(String entry : entries){
							String keyTag = entry.split("=")[0];
							String valueTag = entry.split("=")[1];
							if(keyTag.trim().equals("KEY_RAW_ARRAY_71") || keyTag.trim().equals("KEY_RAW_ARRAY_72")){
								list.add(EMVProcessorHelper.createTlv(0xE3, HexUtil.hexStringToByteArray(valueTag.substring(1,valueTag.length() - 1))));
								
							}
							if(keyTag.trim().equals("91")){
								// 0x91: issuer authentication data
								list.add(EMVProcessorHelper.createTlv(0x91, HexUtil.hexStringToByteArray(valueTag)));
							}
						}
						
					}
				} catch (Exception e) {
					appendLogAction(   "exeption parse script:"+e.getMessage());
					e.printStackTrace();
				}
				

				// The answer goes back to the library, which continues and later calls
				// onConfirmOrReverseOnlineRequest.
				return BerTlv.listToByteArray(list);
			}

			@Override
			public void onConfirmOrReverseOnlineRequest(byte[] data) {
				// 0xCB: online processing result
				BerTlv tlv = BerTlv.find(data, 0xCB);
				int reason = EMVProcessorHelper.decodeInt(tlv.getValue());
				reverseOnline = true;
				switch (reason) {
				case 1:
					reverseOnline = false;
					
					break;
				
				case 129:
					reverseOnline = false;
					break;

				}
				appendLogAction("reverseOnline:"+reverseOnline);
				Utils.LOGE("InsertCardEmvsr", "reverseOnline:"+reverseOnline);
				if(reverseOnline && mResponse != null){
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							runVoidFailedTransaction(false,"Reverse online", 6);
						}
					});
					
				}

			}

		};

	}
	
	
	/* ------- HELPER ---- */

	private void runAudioReaderTaskAync(final AudioReaderRunnable task) {
		// Starts a new thread per call. Synchronizing on context serializes reader tasks: a second
		// plug event waits until the running read finishes. MyAudioException reaches the UI as its
		// error type; every other exception sets STAGE_PROCESS_END and shows the action-with-card
		// dialog. The finally block always closes the reader.
		new Thread(new Runnable() {
			public void run() {
				synchronized (context) {
					
					try {
						reader = AudioReaderManager.getReader(context);
						task.run(reader);
						

					} catch (MyAudioException error) {
						error.printStackTrace();
						Utils.LOGE("MyAudioException error: ",  error.getMessage());
						Utils.LOGD(tag, "error type="+error.getType());
						handlerErrorReadCard(error.getType());
						
					} catch (AudioReaderException error) {
						error.printStackTrace();
						Utils.LOGE("EMSR AudioReader error: ",  error.getMessage());
						showDialogErrorActionWithCard();
						
					} catch (IOException error) {
						error.printStackTrace();
						Utils.LOGE("Communication error: ",  error.getMessage());
						showDialogErrorActionWithCard();
						
					} catch (Exception error) {
						error.printStackTrace();
						Utils.LOGE("Critical error: ",  error.getMessage());
						showDialogErrorActionWithCard();
						
					} finally {
						if (reader != null) {
							reader.close();
						}
						
					}
				}
			}
		}).start();
	}
	

	/**
	 * Layout: byte 0 is the card type, bytes 2 to 4 are the track 1, 2 and 3 lengths, then the
	 * track bytes. After them come tracks 1 and 2 in encrypted form padded to 8 bytes, two 20-byte
	 * HMAC slots and a 10-byte KSN.
	 */
	private String decryptDUKPTBlock(final byte[] block) {
		// tag: MAGNETIC_CARD_DUKPT_BLOCK
		if (block == null || block.length < 5) {
			throw new IllegalArgumentException("Invalid card data block");
		}
		int cardType = block[0] & 0xFF;
		int tr1Len = block[2] & 0xFF;
		int tr2Len = block[3] & 0xFF;
		int tr3Len = block[4] & 0xFF;
		int offset = 5;
		int requiredLen = offset + tr1Len + tr2Len + tr3Len;
		if (tr1Len + tr2Len > 0) {
			// Example: tr1=30, tr2=20, tr3=0 gives 5+50=55, plus (57 & ~7)=56 and 20+20+10. The
			// required length is 161. Both 20-byte slots count even if one track is empty,
			// matching the offset advances below.
			requiredLen += ((tr1Len + tr2Len + 7) & 0xFFFFFFF8) + 20 + 20 + 10;
		}
		if (requiredLen > block.length) {
			throw new IllegalArgumentException("Invalid card data block");
		}
		StringBuffer info = new StringBuffer();
		info.append("Card type: "+ (cardType == 0 ? "PAYMENT" : "UNKNOWN") + "\n");
		appendLogAction("Card type: "+ (cardType == 0 ? "PAYMENT" : "UNKNOWN") + "\n");
		

		// Tracks
		if (tr1Len > 0) {
			info.append("Track1(M): " + new String(block, offset, tr1Len)
					+ "\n");
			offset += tr1Len;
		}
		if (tr2Len > 0) {
			info.append("Track2(M): " + new String(block, offset, tr2Len)
					+ "\n");
			offset += tr2Len;
		}
		if (tr3Len > 0) {
			info.append("Track3: " + new String(block, offset, tr3Len) + "\n");
			offset += tr3Len;
		}

		int tracksCrcLen = (tr1Len + tr2Len);
		if (tracksCrcLen > 0) {
			tracksCrcLen += 7;
			tracksCrcLen &= 0xFFFFFFF8;

			// Encrypted track data, padded to a multiple of 8 bytes
			byte[] tracksCrc = new byte[tracksCrcLen];
			System.arraycopy(block, offset, tracksCrc, 0, tracksCrc.length);
			offset += tracksCrcLen;
			if (tr1Len > 0) {
				// Track 1 HMAC SHA-1
				byte[] tr1Sha = new byte[20];
				System.arraycopy(block, offset, tr1Sha, 0, tr1Sha.length);
			}
			offset += 20;

			if (tr2Len > 0) {
				// Track 2 HMAC SHA-1
				byte[] tr2Sha = new byte[20];
				System.arraycopy(block, offset, tr2Sha, 0, tr2Sha.length);
			}
			offset += 20;

			// KSN ( Key Serial Number )
			byte[] dukptKsn = new byte[10];
			System.arraycopy(block, offset, dukptKsn, 0, dukptKsn.length);

			// When tracks 1 and 2 are both empty these fields are left unchanged.
			mKSN = HexUtil.byteArrayToHexString(dukptKsn);
			mData = HexUtil.byteArrayToHexString(tracksCrc);

		}

		return info.toString();
	}

	/**
	 * Reads, adds 1, wraps modulo 1000000 and commits synchronously. The first call returns 1; a
	 * stored 999999 becomes 0.
	 */
	private int getTransactionSequence() {
		int transactionSequence = (mPrefs.getInt(PREF_TRANSACTION_SEQUENCE, 0) + 1) % 1000000;

		mPrefs.edit().putInt(PREF_TRANSACTION_SEQUENCE, transactionSequence).commit();

		return transactionSequence;
	}
	
	/**
	 * Only non-empty codes are stored. notify wakes the reader thread if it is waiting; with no
	 * waiter it does nothing, so the repeated calls from emvSales are harmless.
	 */
	private void responseEMV(String responseCode){
		if(!TextUtils.isEmpty(responseCode)){
			emvWait[0] = responseCode;
		}
		
		synchronized (emvWait) {
			emvWait.notify();
		}
	}
	
	/**
	 * An empty transactionID sends the first sale; a non-empty one resends it after PIN entry with
	 * transactionID attached. The request is AES-encrypted with the current session key. Every
	 * reply's sessionKey is stored for the next request.
	 */
	private void magstripeSales(final String transactionID) {
		appendLogRequest(" PAYMENT_MAGSTRIPE tid="+transactionID+" udid:" + udid);
		StringEntity entity = null;
		String sessionKey = "";
		try {
			JSONObject json = new JSONObject();
			json.put("serviceName", "PAYMENT_MAGSTRIPE");
			json.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
			json.put("udid", udid);
			json.put("versionNo", Build.VERSION.RELEASE);
			json.put("platform", "ANDROID");
			json.put("userID", PrefLibTV.getUserId(context));
			sessionKey = PrefLibTV.getSessionKey(context);
			json.put("sessionKey", sessionKey);
			json.put("amount", amount);
			addAmountTrxTypeToRequest(json);
			json.put("magstripeData", mData.trim().replace(" ", ""));
			json.put("readerType", 1);
			json.put("KSN", mKSN.trim().replace(" ", ""));
			json.put("isFallback", false);
			json.put("longitude", PrefLibTV.getLongtitude(context));
			json.put("latitude", PrefLibTV.getLatitude(context));
			json.put("restrictInternationCard", PrefLibTV.getRestrictInternaltionCard(context));
			if("".equals(transactionID)){
				currStageProcess = STAGE_PROCESS_MAGSTRIPE_SALE;
			} else {
				currStageProcess = STAGE_PROCESS_MAGSTRIPE_PIN;
				json.put("transactionID", transactionID);
			}

			
			Utils.LOGD("Data: ", "PAYMENT_MAGSTRIPE");
			// If building or encrypting fails, an error dialog is shown and no request is sent.
			entity = new StringEntity(EncodeDecode.doAESEncrypt(json.toString(), sessionKey));
		} catch (Exception e) {
			e.printStackTrace();
			showDialogErrorAR(getString(R.string.error_try_again));
			return;
		}

		MposRestClient.getInstance(context).setPaymentTimeout().post(context, ConstantsPay.getUrlServer(context), entity, "application/json; charset=utf-8",  new AsyncHttpResponseHandler() {
		    

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				JSONObject response = null;
				JSONObject result = null;
				JSONObject approval = null;
				try {
					response = new JSONObject(EncodeDecode.doAESDecrypt(new String(responseBody), PrefLibTV.getSessionKey(context)));
					PrefLibTV.setSessionKey(context, response.getString("sessionKey"));
					Utils.LOGD("Magstripe sales: ", "error=" + response.has("error"));
					if (response.has("error")) {
						appendLogRequest(" PAYMENT_MAGSTRIPE error server");
						handlerErrorSaleRequest(response);
					} else {
						 
						try {
							if (response.has("pinPadUrl")) {
								appendLogRequest(" PAYMENT_MAGSTRIPE request input pin");
								mTid = response.getString("transactionID");
								currStageProcess = STAGE_PROCESS_WAIT_INPUT_PIN;
								showDialogInputPin(response.getString("pinPadUrl"));
							} else {
								
								approval = response.getJSONObject("approval");
								result = approval.getJSONObject("status");
								// Code 100 counts as approval. Any other code is shown as a
								// two-digit number, e.g. 5 becomes "05", followed by its LibError
								// text.
								if (result.getInt("code") == 100) {
									
									appendLogRequest(" PAYMENT_MAGSTRIPE approval");
									onSuccessSaleByMagstripe(response,approval);
								} else {
									appendLogRequest(" PAYMENT_MAGSTRIPE fail");
									result = approval.getJSONObject("status");
									String msg = getString(R.string.error) + " " + String.format("%02d", result.getInt("code")) + ": " + LibError.getErrorMsg(result.getInt("code"), context);
									appendLogRequest(   " >>fail:"+msg);
									showDialogErrorAR(msg);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							appendLogRequest(" PAYMENT_MAGSTRIPE JSONException");
							
							showDialogErrorAR(getString(R.string.error_try_again));

						}
					}
				} catch (Exception e) {
					// Any decrypt or outer parse failure, including a missing sessionKey, is
					// reported as a session timeout.
					e.printStackTrace();
					appendLogRequest(" PAYMENT_MAGSTRIPE Exception(Timeout)");
					
					showDialogErrorTimeOutAR(getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2));
					
				}
			}

			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
				appendLogRequest(" PAYMENT_MAGSTRIPE onFailure>>"+((responseBody != null) ? new String(responseBody):"")+" -->"+throwable.getMessage());
				Utils.LOGE("Magstripe sales Error: ", "" + throwable.getMessage());
				// A network failure queues a reversal with type 0.
				runVoidFailedTransaction(true,getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT),0);
				
			}
		});
	}

	

	/**
	 * The arguments are passed straight into the request; this class only calls it with 1, "", "".
	 * Approval stores mResponse, txId and emv_script for the reader thread. A decline shows a
	 * dialog and leaves mResponse as it was.
	 */
	private void emvSales(int isEmvProcessOfflineResult,String terminalVerificationResults,String transactionStatusInfo) {
		appendLogRequest(" PAYMENT_EMV  udid:"+udid);
		currStageProcess = STAGE_PROCESS_EMV_SALE;
		
		StringEntity entity = null;
		String sessionKey = "";
		try {
			JSONObject json = new JSONObject();
			json.put("serviceName", "PAYMENT_EMV");
			json.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
			json.put("udid", udid);
			json.put("versionNo", Build.VERSION.RELEASE);
			json.put("platform", "ANDROID");
			json.put("userID", PrefLibTV.getUserId(context));
			sessionKey = PrefLibTV.getSessionKey(context);
			json.put("sessionKey", sessionKey);
			json.put("amount", amount);
			addAmountTrxTypeToRequest(json);
			json.put("emvProcessOfflineResult", isEmvProcessOfflineResult);
			json.put("terminalVerificationResults", terminalVerificationResults);
			json.put("transactionStatusInfo", transactionStatusInfo);
			json.put("emvTags", mDataEmv);
			json.put("longitude", PrefLibTV.getLongtitude(context));
			json.put("latitude", PrefLibTV.getLatitude(context));
			
			Utils.LOGD("Data: ", "PAYMENT_EMV");
			entity = new StringEntity(EncodeDecode.doAESEncrypt(json.toString(), sessionKey));
		} catch (Exception e) {
			e.printStackTrace();
		}
		MposRestClient.getInstance(context).setPaymentTimeout().post(context, ConstantsPay.getUrlServer(context), entity, "application/json; charset=utf-8",  new AsyncHttpResponseHandler() {
		    

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				JSONObject response = null;
				JSONObject result = null;
				JSONObject approval = null;
				try {
					response = new JSONObject(EncodeDecode.doAESDecrypt(new String(responseBody), PrefLibTV.getSessionKey(context)));
					PrefLibTV.setSessionKey(context, response.getString("sessionKey"));
					Utils.LOGD("EMV sales: ", "error=" + response.has("error"));
					if (response.has("error")) {
						appendLogRequest(" PAYMENT_EMV error server");
						handlerErrorSaleRequest(response);
					} else {
						
						try {
							approval = response.getJSONObject("approval");
							result = approval.getJSONObject("status");
							if (result.getInt("code") == 100) {
								appendLogRequest(" PAYMENT_EMV approval");
								mResponse = response;
								txId = JsonParser.getDataJson(response, "transactionID");
								if(response.has("emvTags")){
									emv_script = response.getString("emvTags");
								}
								
							} else {
								appendLogRequest(" PAYMENT_EMV fail");
								
								result = approval.getJSONObject("status");
								String msg = getString(R.string.error) + " " + String.format("%02d", result.getInt("code")) + ": " + LibError.getErrorMsg(result.getInt("code"), context);
								appendLogRequest(   " >>fail:"+msg);
								showDialogErrorAR(msg);
							}
						} catch (JSONException e) {
							appendLogRequest(" PAYMENT_EMV JSONException");
							responseEMV("LL");
							e.printStackTrace();
							showDialogErrorAR(getString(R.string.error_try_again));
							
						}
					}
				} catch (Exception e) {
					appendLogRequest(" PAYMENT_EMV Exception(timeout)");
					responseEMV("LL");
					
					e.printStackTrace();
					
					showDialogErrorTimeOutAR(getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2));
				}
				
				// Runs after every branch, so the reader thread always resumes after a reply.
				responseEMV("LL");
				
			}

			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
				// Notifies first so the reader thread resumes; the empty code is not stored.
				responseEMV("");
				appendLogRequest(" PAYMENT_EMV onFailure>>"+((responseBody != null) ? new String(responseBody):"")+" -->"+throwable.getMessage());
				Utils.LOGE("EMV sales Error: ", "" + throwable.getMessage());
				runVoidFailedTransaction(true,getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT),0);
				
			}			
		});
	}

	

	/**
	 * Sends the EMV tags with the transactionRequestID from the sale response. It also fills the
	 * inherited pan, holderName and txId, which a later reversal uses. Success is reported with
	 * the original sale response and approval. On network failure a normal trxType shows a timeout
	 * dialog; any other type starts a reversal.
	 */
	private void confirmEmvTransaction(String icc,final JSONObject jsonResult,final JSONObject approval) {
		appendLogRequest(" CONFIRM_EMV_TRANSACTION  udid:"+udid);
		currStageProcess = STAGE_PROCESS_EMV_CONFIRM;
		StringEntity entity = null;
		String sessionKey = "";
		int transactionRequestID = 0;
		try {
			transactionRequestID = jsonResult.getInt("transactionRequestID");
			pan = approval.getString("pan");
			holderName = approval.getString("cardHolderName");
			txId = jsonResult.getString("transactionID");
			JSONObject json = new JSONObject();
			json.put("serviceName", "CONFIRM_EMV_TRANSACTION");
			json.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
			json.put("udid", "0");
			json.put("versionNo", Build.VERSION.RELEASE);
			json.put("platform", "ANDROID");
			json.put("userID", PrefLibTV.getUserId(context));
			sessionKey = PrefLibTV.getSessionKey(context);
			json.put("sessionKey", sessionKey);
			json.put("transactionRequestID", transactionRequestID);
			json.put("longitude", PrefLibTV.getLongtitude(context));
			json.put("latitude", PrefLibTV.getLatitude(context));
			json.put("emvTags", icc);
			json.put("trxType", trxType);

			Utils.LOGD("Data: ", "CONFIRM_EMV_TRANSACTION");
			entity = new StringEntity(EncodeDecode.doAESEncrypt(json.toString(), sessionKey));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		MposRestClient.getInstance(context).setPaymentTimeout().post(context, ConstantsPay.getUrlServer(context), entity, "application/json; charset=utf-8",  new AsyncHttpResponseHandler() {
		    

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				JSONObject response = null;

				try {
					response = new JSONObject(EncodeDecode.doAESDecrypt(new String(responseBody), PrefLibTV.getSessionKey(context)));
					PrefLibTV.setSessionKey(context, response.getString("sessionKey"));
					Utils.LOGD("confirm payment sales: ", "error=" + response.has("error"));
					if (response.has("error")) {
						appendLogRequest(" CONFIRM_EMV_TRANSACTION error server");
						handlerErrorSaleRequest(response);
					} else {
						appendLogRequest(" CONFIRM_EMV_TRANSACTION success");
						onSuccessSaleByMagstripe(jsonResult, approval);
					}
				} catch (Exception e) {
					appendLogRequest(" CONFIRM_EMV_TRANSACTION Exception(timeout)");
					e.printStackTrace();
					
					showDialogErrorTimeOutAR(getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2));
				}
			}

			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
				Utils.LOGE("confirm payment Error: ", "" + throwable.getMessage());
				appendLogRequest(" CONFIRM_EMV_TRANSACTION  onFailure>>"+((responseBody != null) ? new String(responseBody):"")+" -->"+throwable.getMessage());
				if(ConstantsPay.TRX_TYPE_NORMAL.equals(trxType)){
					showDialogErrorTimeOutAR(getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT));
				}else {
					runVoidFailedTransaction(true,getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT), 0);
				}
				
			}
		});
	}
	
	

	/**
	 * Passes the inherited txId, pan and holderName, as filled by emvSales or
	 * confirmEmvTransaction.
	 */
	private void runVoidFailedTransaction(boolean isQueueRevert,String showMess,int typeRevert) {
	
		runVoidFailedTransaction(typeRevert,txId,pan,holderName,isQueueRevert,showMess);

		
	}

	/**
	 * Skipped when no UI callback was supplied.
	 */
	private void updateUIByStage(final int stage) {
		if(cbUpdateUI != null){
			runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					cbUpdateUI.showViewByStage(stage);
					
				}
			});
		}
	
	}
	
	private void handlerErrorReadCard(final int type) {
		if(cbUpdateUI != null){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					cbUpdateUI.handlerErrorReadCard(type);
					
				}
			});
		}
		
	}
	

	/**
	 * Casts context to Activity. The dialog cannot be dismissed; a successful PIN resends the sale
	 * with mTid, and a failure finishes with the PIN-cancel status.
	 */
	private void showDialogInputPin(String urlLink){
		final Activity activity = (Activity) context;
		final DialogEnterPin newFragment = DialogEnterPin.newInstance(urlLink);
		newFragment.setCancelable(false);

		newFragment.setCallback(new DialogEnterPin.ItfResultInputPin() {
			
			@Override
			public void onSuccessInputPin() {
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						magstripeSales(mTid);
						
					}
				});
				
			}
			
			@Override
			public void onFailureInputPin() {
				finish(STATUS_FINISH_AR_CANCEL_PIN);
			}
		});

		newFragment.show(activity.getFragmentManager(), "DialogEnterPin");
		return;
	}
	
	void showDialogErrorAR(final String msg){
		runOnUiThread(new Runnable() {
		
			@Override
			public void run() {
				showDialogError(msg);
				
			}
		});
	}
	
	void showDialogErrorTimeOutAR(final String msg){
		runOnUiThread(new Runnable() {
		
			@Override
			public void run() {
				showDialogErrorTimeOut(msg);
				
			}
		});
	}
	
	private void showDialogErrorActionWithCard(){
		// Set before the UI is told, so other code sees the process as ended.
		currStageProcess = STAGE_PROCESS_END;
		if(cbUpdateUI != null){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					cbUpdateUI.showDialogError("",0,TYPE_ERROR_ACTION_CARD);
				}
			});
		}
	}
	
	/**
	 * Starts a read only when the plug event reports state 1 and microphone 1. For example,
	 * state=1 and microphone=0 (headphones without a mic) is ignored, as is any unplug.
	 */
	private class HeadsetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			int state = intent.getIntExtra("state", 0);
			int microphone = intent.getIntExtra("microphone", 0);
			boolean isConnected = (state == 1) && (microphone == 1);
			Utils.LOGD(tag, "HeadsetReceiver: isConnected=" + isConnected);

			if (isConnected) {
				readEMSRCard();
			}
		}
	}
	
	
	public void destroyAR(){
		// Cleared first so pending UI and HTTP steps see the stop before the reader is cancelled.
		mFlagContinueTransaction = false;
		cancelAR();
		try {
			// The exception from unregistering a receiver that was never registered is swallowed.
			context.unregisterReceiver(mHeadsetReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Cancels the current operation and then powers off. An IOException from either call is only
	 * logged.
	 */
	public void cancelAR(){
		if (reader != null) {
			try {
				reader.cancel();
				reader.powerOff();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
