/*
 * Stand-in for the Dspread QPOS reader's SDK, which can't be had here: the reader is a Bluetooth
 * device. Only the members the app calls. It connects to a reader the run has paired (a bonded
 * device of the default BluetoothAdapter; its Bluetooth name is the reader's serial) and reads the
 * card the run gives with stubs.card.Card.insert(...): a stripe card is swiped, a chip card is
 * inserted and goes through the EMV steps. Every value it reports is computed from that card, the
 * reader and what the app sends, with the encodings of stubs.card.Card. Every callback is posted
 * through the Handler given to initListener.
 */
package com.dspread.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.card.Card;

public class QPOSService {

	public enum CommunicationMode {BLUETOOTH}

	public enum TransactionType {GOODS}

	public enum EMVDataOperation {Add}

	public enum LcdModeAlign {LCD_MODE_ALIGNCENTER}

	public enum EmvOption {START}

	public enum DoTradeResult {NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, NFC_ONLINE, NFC_OFFLINE, NFC_DECLINED, NO_RESPONSE}

	public enum TransactionResult {
		APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, DEVICE_ERROR,
		CARD_NOT_SUPPORTED, MISSING_MANDATORY_DATA, CARD_BLOCKED_OR_NO_EMV_APPS, INVALID_ICC_DATA, FALLBACK,
		NFC_TERMINATED
	}

	public enum Display {
		CLEAR_DISPLAY_MSG, PLEASE_WAIT, REMOVE_CARD, TRY_ANOTHER_INTERFACE, PROCESSING, INPUT_PIN_ING,
		MAG_TO_ICC_TRADE
	}

	public enum Error {
		CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_RESET, UNKNOWN, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT,
		INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR, MAC_ERROR, CMD_TIMEOUT
	}

	public enum UpdateInformationResult {UPDATE_SUCCESS, UPDATE_FAIL, UPDATE_PACKET_VEFIRY_ERROR, UPDATE_PACKET_LEN_ERROR}

	/** Format of the swipe data this reader reports: key set maskedPAN, encTrack1/2, trackksn, ... */
	static final String SWIPE_FORMAT_ID = "30";

	/** The reader's transaction counter, part of its KSN; it lives in the device. */
	private static int ksnCounter;

	private Handler handler;
	private QPOSServiceListener listener;
	private BluetoothDevice reader;
	private Card card;
	private String amount;
	private String time;

	public static QPOSService getInstance(CommunicationMode mode) {
		return new QPOSService();
	}

	/** The reader needs nothing of the app's context here. */
	public void setConext(Context context) {
	}

	public void initListener(Handler handler, QPOSServiceListener listener) {
		this.handler = handler;
		this.listener = listener;
	}

	private void post(Runnable r) {
		handler.post(r);
	}

	public void connectBluetoothDevice(boolean auto, int timeoutSec, String mac) {
		// Here, connecting only looks the address up among the bonded devices and opens no
		// Bluetooth link. The auto flag is ignored, and a reader that is not bonded is never
		// found.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> bonded = adapter == null ? null : adapter.getBondedDevices();
		if (bonded != null) {
			for (BluetoothDevice d : bonded) {
				if (d.getAddress().equalsIgnoreCase(mac)) {
					reader = d;
					post(new Runnable() { public void run() { listener.onRequestQposConnected(); } });
					return;
				}
			}
		}
		// nothing answers at that address: the reader gives up when the timeout ends
		handler.postDelayed(new Runnable() { public void run() { listener.onRequestNoQposDetected(); } }, timeoutSec * 1000L);
	}

	public void doCheckCard(int timeoutMs, int keyIndex) {
		card = Card.current();
		post(new Runnable() { public void run() { listener.onRequestWaitingUser(); } });
		// The card is looked up once, at this call. A card the run gives later is not seen, and
		// TIMEOUT follows after timeoutMs, whereas a real reader keeps waiting for a swipe or
		// insert.
		if (card == null) {
			handler.postDelayed(new Runnable() { public void run() { listener.onError(Error.TIMEOUT); } }, timeoutMs);
		} else if (card.chip) {
			post(new Runnable() { public void run() { listener.onDoTradeResult(DoTradeResult.ICC, null); } });
		} else {
			final Hashtable<String, String> data = swipeData(card);
			post(new Runnable() { public void run() { listener.onDoTradeResult(DoTradeResult.MCR, data); } });
		}
	}

	private Hashtable<String, String> swipeData(Card c) {
		String ksn = Card.ksn(reader.getName(), ++ksnCounter);
		String track1 = c.track1(), track2 = c.track2();
		Hashtable<String, String> h = new Hashtable<>();
		h.put("formatID", SWIPE_FORMAT_ID);
		h.put("maskedPAN", c.maskedPan());
		h.put("expiryDate", c.expiry);
		h.put("cardholderName", c.holder);
		h.put("serviceCode", track2.substring(track2.indexOf('=') + 5, track2.indexOf('=') + 8));
		h.put("ksn", ksn);
		h.put("trackksn", ksn);
		h.put("track1Length", String.valueOf(track1.length()));
		h.put("track2Length", String.valueOf(track2.length()));
		h.put("track3Length", "0");
		h.put("encTrack1", Card.encryptTrack(track1, ksn));
		h.put("encTrack2", Card.encryptTrack(track2, ksn));
		h.put("encTrack3", "");
		return h;
	}

	public void doEmvApp(EmvOption option) {
		post(new Runnable() { public void run() { listener.onRequestSetAmount(); } });
	}

	public void setAmountIcon(String currency) {
	}

	public void setAmount(String amount, String cashback, String currencyCode, TransactionType type) {
		// Only the amount is kept; cashback, currencyCode and type are ignored.
		this.amount = amount;
		post(new Runnable() { public void run() { listener.onRequestTime(); } });
	}

	/** yyyyMMddHHmmss */
	public void sendTime(String terminalTime) {
		time = terminalTime;
		post(new Runnable() { public void run() { listener.onRequestIsServerConnected(); } });
	}

	public void selectEmvApp(int index) {
		post(new Runnable() { public void run() { listener.onRequestIsServerConnected(); } });
	}

	public void cancelSelectEmvApp() {
		post(new Runnable() { public void run() { listener.onRequestTransactionResult(TransactionResult.CANCEL); } });
	}

	public void isServerConnected(boolean connected) {
		if (!connected) {
			post(new Runnable() { public void run() { listener.onRequestTransactionResult(TransactionResult.TERMINATED); } });
			return;
		}
		final String tlv = onlineTlv();
		post(new Runnable() { public void run() { listener.onRequestDisplay(Display.INPUT_PIN_ING); } });
		post(new Runnable() { public void run() { listener.onRequestOnlineProcess(tlv); } });
	}

	private String onlineTlv() {
		return card.emvTlv(Long.parseLong(amount), time.substring(2, 8));
	}

	/**
	 * "8A02" + response code, then the issuer's scripts and authentication data (91: ARPC, then the
	 * response code). The card declines when the ARPC fails its check (the card's arpc), after the
	 * batch data.
	 */
	public void sendOnlineProcessResult(String result) {
		Map<String, String> reply = Card.parseTlv(result);
		if (!"3030".equals(reply.get("8A"))) {
			post(new Runnable() { public void run() { listener.onRequestTransactionResult(TransactionResult.DECLINED); } });
			return;
		}
		String online = onlineTlv(), iad = reply.get("91");
		boolean issuerOk = iad == null || iad.length() >= 20 && card.acceptsArpc(Card.parseTlv(online).get("9F26"), iad, reply.get("8A"));
		final String batch = online + result;
		final TransactionResult end = issuerOk ? TransactionResult.APPROVED : TransactionResult.DECLINED;
		post(new Runnable() { public void run() { listener.onRequestBatchData(batch); } });
		post(new Runnable() { public void run() { listener.onRequestTransactionResult(end); } });
	}

	/** The first tagCount tags of a TLV, tag -> value (encryptType 0: in clear). */
	public Hashtable<String, String> getICCTag(int encryptType, int tagCount, String tlv) {
		Hashtable<String, String> h = new Hashtable<>();
		for (Map.Entry<String, String> e : Card.parseTlv(tlv).entrySet()) {
			if (h.size() == tagCount) break;
			h.put(e.getKey(), e.getValue());
		}
		return h;
	}

	public void buildPinBLock(String eZPK, String random, int mode, int keyIndex, int maxLen, String maskedPan, String prompt) {
		final Hashtable<String, String> h = new Hashtable<>();
		// The PIN comes from the card the run gave, with no entry on a keypad. random, mode,
		// keyIndex, maxLen, maskedPan and prompt are ignored.
		h.put("pinBlock", Card.encryptPinBlock(card.pin, card.pan, eZPK));
		post(new Runnable() { public void run() { listener.onRequestDisplay(Display.INPUT_PIN_ING); } });
		post(new Runnable() { public void run() { listener.onReturnGetPinResult(h); } });
	}

	public void updateEmvAPP(EMVDataOperation operation, final ArrayList<String> list) {
		// Nothing is stored on the reader. Any non-empty list is reported as a success, whatever
		// it holds, and an empty list as a failure.
		post(new Runnable() { public void run() { listener.onReturnUpdateEMVResult(!list.isEmpty()); } });
	}

	public void lcdShowCustomDisplay(LcdModeAlign align, String gbkHex, int seconds) {
		// No text reaches a screen here, and gbkHex and seconds are ignored. Success only tells
		// whether connectBluetoothDevice found a reader.
		final boolean shown = reader != null;
		post(new Runnable() { public void run() { listener.onLcdShowCustomDisplay(shown); } });
	}

	/** Stops what the reader is doing (a pending card wait included); the reader answers DEVICE_RESET. */
	public void resetPosStatus() {
		handler.removeCallbacksAndMessages(null);
		post(new Runnable() { public void run() { listener.onError(Error.DEVICE_RESET); } });
	}

	public List<BluetoothDevice> getConnectedSocketList() {
		if (reader == null) return null;
		List<BluetoothDevice> l = new ArrayList<>();
		l.add(reader);
		return l;
	}

	/** Drops the link: nothing more comes from this reader. */
	public void disconnectBT() {
		handler.removeCallbacksAndMessages(null);
		reader = null;
	}

	public void disconnectBT(String mac) {
		if (reader != null && reader.getAddress().equalsIgnoreCase(mac)) {
			disconnectBT();
		}
	}

	public interface QPOSServiceListener {
		void onRequestWaitingUser();
		void onDoTradeResult(DoTradeResult result, Hashtable<String, String> decodeData);
		void onRequestTransactionResult(TransactionResult transactionResult);
		void onRequestBatchData(String tlv);
		void onRequestTransactionLog(String tlv);
		void onQposIdResult(Hashtable<String, String> posIdTable);
		void onQposIsCardExist(boolean cardIsExist);
		void onRequestDeviceScanFinished();
		void onRequestSelectEmvApp(ArrayList<String> appList);
		void onRequestSetAmount();
		void onRequestIsServerConnected();
		void onRequestOnlineProcess(String tlv);
		void onRequestTime();
		void onRequestDisplay(Display displayMsg);
		void onRequestFinalConfirm();
		void onRequestNoQposDetected();
		void onRequestQposConnected();
		void onRequestQposDisconnected();
		void onError(Error errorState);
		void onReturnReversalData(String tlv);
		void onReturnGetPinResult(Hashtable<String, String> result);
		void onReturnSetSleepTimeResult(boolean isSuccess);
		void onGetCardNoResult(String cardNo);
		void onRequestCalculateMac(String calMac);
		void onRequestUpdateWorkKeyResult(UpdateInformationResult result);
		void onReturnCustomConfigResult(boolean isSuccess, String result);
		void onRequestSetPin();
		void onRequestUpdateKey(String result);
		void onReturnUpdateEMVResult(boolean isSuccess);
		void onReturnGetQuickEmvResult(boolean isSuccess);
		void onBluetoothBondFailed();
		void onBluetoothBondTimeout();
		void onBluetoothBonded();
		void onWaitingforData(String data);
		void onBluetoothBonding();
		void onReturniccCashBack(Hashtable<String, String> result);
		void onGetPosComm(int mod, String amount, String posId);
		void onPinKey_TDES_Result(String result);
		void onUpdateMasterKeyResult(boolean isSuccess, Hashtable<String, String> result);
		void onEmvICCExceptionData(String data);
		void onSetParamsResult(boolean isSuccess, Hashtable<String, Object> result);
		void onGetInputAmountResult(boolean isSuccess, String amount);
		void onCbcMacResult(String result);
		void onReadBusinessCardResult(boolean isSuccess, String result);
		void onWriteBusinessCardResult(boolean isSuccess);
		void onConfirmAmountResult(boolean isSuccess);
		void onReturnDownloadRsaPublicKey(HashMap<String, String> result);
		void onSetManagementKey(boolean isSuccess);
		void onSetSleepModeTime(boolean isSuccess);
		void onReturnPowerOffIccResult(boolean isSuccess);
		void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLen);
		void onEncryptData(String result);
		void onAddKey(boolean isSuccess);
		void onSetBuzzerResult(boolean isSuccess);
		void onQposDoTradeLog(boolean isSuccess);
		void onQposDoGetTradeLogNum(String num);
		void onReturnPowerOffNFCResult(boolean isSuccess);
		void onReturnPowerOnNFCResult(boolean isSuccess, String ksn, String atr, int atrLen);
		void onReturnApduResult(boolean isSuccess, String apdu, int apduLen);
		void onReturnNFCApduResult(boolean isSuccess, String apdu, int apduLen);
		void onBluetoothBoardStateResult(boolean state);
		void onDeviceFound(BluetoothDevice device);
		void onFinishMifareCardResult(boolean isSuccess);
		void onGetShutDownTime(String time);
		void onGetSleepModeTime(String time);
		void onLcdShowCustomDisplay(boolean isSuccess);
		void onOperateMifareCardResult(Hashtable<String, String> result);
		void onQposDoGetTradeLog(String orderId, String log);
		void onQposInfoResult(Hashtable<String, String> result);
		void onQposKsnResult(Hashtable<String, String> result);
		void onReadMifareCardResult(Hashtable<String, String> result);
		void onRequestSignatureResult(byte[] signature);
		void onSearchMifareCardResult(Hashtable<String, String> result);
		void onUpdatePosFirmwareResult(UpdateInformationResult result);
		void onVerifyMifareCardResult(boolean isSuccess);
		void onWriteMifareCardResult(boolean isSuccess);
		void writeMifareULData(String data);
		void verifyMifareULData(Hashtable<String, String> result);
		void getMifareCardVersion(Hashtable<String, String> result);
		void getMifareFastReadData(Hashtable<String, String> result);
		void getMifareReadData(Hashtable<String, String> result);
		void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> result);
		void onReturnSetMasterKeyResult(boolean isSuccess);
		void onReturnGetEMVListResult(String result);
		void onReturnUpdateEMVRIDResult(boolean isSuccess);
		void onReturnUpdateIPEKResult(boolean isSuccess);
	}
}
