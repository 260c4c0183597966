/*
 * Drives a QPOSService card reader over Bluetooth through a card payment and passes each step on
 * to a payment server. A connection starts from initPinpadStartTransaction or from the public
 * connect methods. Once the listener reports the reader connected, swipe mode calls doCheckCard,
 * and MyPosListener routes each reader callback: a chip card goes through doEmvApp, an
 * online-process request triggers the PAYMENT_EMV call, its approval sends issuer script data back
 * to the reader, and the batch-data callback posts CONFIRM_EMV_TRANSACTION. A magstripe swipe
 * posts PAYMENT_MAGSTRIPE, may receive a key for an on-reader PIN block, and repeats the request
 * with that block. Fields such as mDataEmv, joRootEmvSale and joApproval, plus the session key
 * kept in preferences, carry state between these asynchronous steps, and UI changes go out as
 * ItfUpdateViewDspread stage codes.
 */
package com.ps.mpos.lib.core.control;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dspread.DeviceListActivity;
import com.dspread.DspreadDevicePair;
import com.dspread.QPOSUtil;
import com.dspread.xpos.QPOSService;
import com.dspread.xpos.QPOSService.Display;
import com.dspread.xpos.QPOSService.DoTradeResult;
import com.dspread.xpos.QPOSService.EmvOption;
import com.dspread.xpos.QPOSService.Error;
import com.dspread.xpos.QPOSService.TransactionResult;
import com.dspread.xpos.QPOSService.UpdateInformationResult;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ps.mpos.lib.core.R;
import com.ps.mpos.lib.core.model.DataError;
import com.ps.mpos.lib.core.model.LibError;
import com.ps.mpos.lib.core.model.PrefLibTV;
import com.ps.mpos.lib.core.model.TagLengthValue;
import com.ps.mpos.lib.util.ConstantsPay;
import com.ps.mpos.lib.util.Utils;
import com.ps.mpos.lib.util.UtilsSystem;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Members such as context, amount, currency, typeApi, udid, trxType, currStageProcess, pan, txId
 * and the showDialogError helpers are not declared here, so they come from the LibReaderController
 * superclass chain.
 */
public class LibDspreadReader extends LibReaderController {

  final String tag = "LibDspreadReader";
  /**
   * Key slot indices that getKeyIndex passes to doCheckCard and buildPinBLock. getKeyIndex only
   * ever returns POSITION_KEY_STB or POSITION_KEY_PVCB.
   */
  public static final int POSITION_KEY_STB = 0;
  public static final int POSITION_KEY_BIDV = 1;
  public static final int POSITION_KEY_VTB = 2;
  public static final int POSITION_KEY_PVCB = 3;

  /**
   * Stage codes that updateViewByStage hands to ItfUpdateViewDspread.showViewDspreadByStage. The
   * negative values signal a failed connection or progress visibility rather than a step of the
   * payment.
   */
  public static final int STAGE_NO_ENABLE_BLUETOOTH = 0;
  public static final int STAGE_NO_CONNECT_DEVICE = 1;
  public static final int STAGE_CONNECTING_DEVICE = 2;
  public static final int STAGE_WAIT_SWIPE_CARD = 3;
  public static final int STAGE_PROCESSING = 4;
  public static final int STAGE_ENTER_PIN = 5;
  public static final int STAGE_FALSE_CONNECT_DEVICE = -1;
  public static final int STAGE_HIDE_PROGRESS = -2;
  public static final int STAGE_SHOW_PROGRESS = -3;

  /**
   * Decides what the connect callbacks do. TYPE_CONTROLLER_GET_SERIAL_NUMBER reports the result to
   * callBackConnectDevice. TYPE_CONTROLLER_SWIPE_CARD starts card detection on success or shows
   * STAGE_FALSE_CONNECT_DEVICE on failure.
   */
  public static final int TYPE_CONTROLLER_GET_SERIAL_NUMBER = 1;
  public static final int TYPE_CONTROLLER_SWIPE_CARD = 2;

  public static final int TYPE_PROCESS_NORMAL = 0;
  public static final int TYPE_PROCESS_GET_CARD = 1;
  public static final int TYPE_PROCESS_GET_CARD_PIN = 2;

  public static final int TIME_PENDING_CALL_INPUT_PIN = 2000;
  /**
   * Passed as the first argument of pos.doCheckCard in requestDeviceStartPayment.
   */
  public static final int TIME_PENDING_DO_CHECK_CARD = 60000;

  /**
   * The current reader service. Every openConnection call replaces it and destroyReader sets it to
   * null, so methods that use it need a successful openConnection and no destroyReader since then.
   */
  private QPOSService pos;
  private ResultConnectDspread callBackConnectDevice;
  /**
   * Created lazily by openConnection and reused across reconnects until destroyReader clears it.
   */
  MyPosListener posListener;
  /**
   * The device the connect callbacks report and whose address destroyReader disconnects. Both
   * connect paths set it before connecting.
   */
  DspreadDevicePair devicePair;

  /**
   * Read at the moment the reader connects or is reported missing, so it must hold the wanted mode
   * before a connection attempt finishes.
   */
  private int typeController = TYPE_CONTROLLER_SWIPE_CARD;
  private int typeProcessCard = TYPE_PROCESS_NORMAL;
  /**
   * Sent as readerType in PAYMENT_MAGSTRIPE and PAYMENT_EMV. CONFIRM_EMV_TRANSACTION instead sends
   * 2 or 3, depending on the encrypt-mode preference.
   */
  String readerType = ConstantsPay.READER_TYPE_DSPREAD;
  private String currencyCode = "704";//CAD:124,VND 704
  /**
   * Passed together with currencyCode to pos.setAmount when the reader asks for the amount.
   */
  private QPOSService.TransactionType transactionType = QPOSService.TransactionType.GOODS;

  /**
   * Leaves cbUpdateUI null. Every stage, error and fallback update in this class checks that
   * callback for null first, so with this constructor those updates are silently dropped.
   */
  public LibDspreadReader(Context context) {
    super(context);
  }

  /**
   * Stores the launching intent and the UI callback, then hands the payment result callback to the
   * inherited initVariable.
   */
  public LibDspreadReader(Context context, Intent intent, ItfUpdateViewDspread cbUpdateUI,
      LibReaderController.ItfResultPay pay) {
    super(context);
    this.intent = intent;
    this.cbUpdateUI = cbUpdateUI;
    initVariable(pay);
  }

  /**
   * Key string returned as eZPK by the first PAYMENT_MAGSTRIPE response. Its spaces are removed
   * and it is passed to pos.buildPinBLock to build the PIN block.
   */
  public String mEZPK;
  /**
   * Magstripe payload: the swipe's encTrack1 followed by encTrack2, sent as magstripeData.
   */
  String mData = "";
  String dataTrack1 = "";
  String dataTrack2 = "";
  /**
   * Track KSN taken from the swipe's trackksn entry and sent as KSN in both magstripe rounds.
   */
  public String mKSN = "";
  /**
   * Filled from the batch-data TLV in onRequestBatchData and sent as emvEncipherTags in the
   * confirm call.
   */
  String mPrivateTag = "";
  /**
   * TLV string received in onRequestOnlineProcess. It is sent as emvTags in PAYMENT_EMV and again
   * in CONFIRM_EMV_TRANSACTION.
   */
  String mDataEmv = "";
  /**
   * Masked PAN of the last magstripe swipe, passed to buildPinBLock when the server asks for a
   * PIN.
   */
  String maskedPan = "";
  /**
   * Response and approval from the last PAYMENT_EMV reply that had no error object. They are kept
   * until the reader's batch-data callback uses them for the confirm call.
   */
  JSONObject joRootEmvSale;
  JSONObject joApproval;
  private ItfUpdateViewDspread cbUpdateUI;
  /**
   * enableFallBack is set by setFallBack and decides whether SELECT_APP_FAIL offers fallback.
   * isFallBack turns true once that fallback dialog is shown, stays true for the life of this
   * object, and is sent as isFallback on magstripe requests.
   */
  private boolean enableFallBack = false;
  private boolean isFallBack = false;
  /**
   * Raw emvTags string from an approved PAYMENT_EMV reply. runScriptEMV strips its outer
   * characters in place.
   */
  String emv_script;
  /**
   * Countdown for the two-step EMV configuration upload. runInitTagConfigurationForQpos sets it to
   * 2, and each successful update result decrements it.
   */
  private int numRunInitTag = 0;
  /**
   * True after showDialogSaleWithSTB resets the reader, so onError ignores the DEVICE_RESET that
   * the reset produces. requestDeviceStartPayment clears it when card detection restarts.
   */
  boolean callResetPosStatus = false;

  /**
   * Must be called before a connection completes, because the connected and not-detected callbacks
   * read typeController at that moment.
   */
  public void setTypeController(int typeController) {
    this.typeController = typeController;
  }

  /**
   * Built with the no-argument constructor, so it posts to the looper of the thread that
   * constructs this object. sendDelayToQpos uses it.
   */
  Handler handler = new Handler();
  /**
   * Delay in milliseconds between an approved PAYMENT_EMV reply and runScriptEMV.
   */
  int timeDelaySendToQpos = 1000;

  /**
   * Stores the connect callback and opens a fresh reader connection right away. It does not start
   * the Bluetooth connect itself; connectToDeviceByBluetoothAddress does that.
   */
  public void setCallBackConnectDevice(ResultConnectDspread callBackConnectDevice) {
    this.callBackConnectDevice = callBackConnectDevice;
    openConnectionToPos();
  }

  /**
   * Sets enableFallBack, not isFallBack. isFallBack changes only when the fallback dialog is
   * actually shown.
   */
  public void setFallBack(boolean isFallBack) {
    this.enableFallBack = isFallBack;
  }

  public QPOSService getPos() {
    return pos;
  }

  /**
   * Bluetooth is the only communication mode this class ever opens.
   */
  public boolean openConnectionToPos() {
    return openConnection(QPOSService.CommunicationMode.BLUETOOTH);
  }

  /**
   * Gets a QPOSService for the mode, gives it the context, and registers posListener with a
   * Handler on the calling thread's looper, so reader callbacks are dispatched to that thread.
   * Returns false when the library has no service for the mode, which leaves pos null, or when
   * listener registration throws, which is logged to the action log.
   */
  private boolean openConnection(QPOSService.CommunicationMode mode) {
    if (posListener == null) {
      posListener = new MyPosListener();
    }
    pos = QPOSService.getInstance(mode);
    if (pos == null) {
      showToast("CommunicationMode unknow");
      return false;
    } else {
      pos.setConext(context);
      Handler handler = new Handler(Looper.myLooper());
      try {
        pos.initListener(handler, posListener);
        return true;
      } catch (Exception e) {
        e.printStackTrace();
        appendLogAction("error open connect to reader: " + e.getMessage());
        return false;
      }
    }
  }

  /**
   * Public entry for connecting to a chosen device. It stores the pair so later callbacks can
   * report it, opens a new connection and, if that succeeds, starts the Bluetooth connect by
   * address. A null pair only logs.
   */
  public void connectToDeviceByBluetoothAddress(DspreadDevicePair pair) {
    if (pair != null) {
      this.devicePair = pair;

      if (openConnectionToPos()) {
        Utils.LOGD(tag, "connectToDeviceByBluetoothAddress: openConnectionToPos success");
        connectToDeviceByBluetoothAddress(pair.addr);
      } else {
        Utils.LOGD(tag, "connectToDeviceByBluetoothAddress: openConnectionToPos fail");
      }
    } else {
      Utils.LOGD(tag, "connectToDeviceByBluetoothAddress: false= device null");
    }
  }

  /**
   * Shows the progress view and the connecting stage, then asks the library to connect. The
   * listener's onRequestQposConnected and onRequestNoQposDetected handle the outcome.
   */
  private void connectToDeviceByBluetoothAddress(String bluetoothAddress) {
    updateViewByStage(STAGE_SHOW_PROGRESS);
    updateViewByStage(STAGE_CONNECTING_DEVICE);
    pos.connectBluetoothDevice(true, 25, bluetoothAddress);
  }

  /**
   * Start of the swipe flow: checks Bluetooth, then connects to the saved reader or asks the user
   * to pick one.
   */
  public void initPinpadStartTransaction() {
    initBluetoothAndPR();
  }

  private void initBluetoothAndPR() {
    // getDefaultAdapter returns null on hardware without Bluetooth. In that case the flow ends
    // with a toast and STATUS_FINISH_PR_NOT_SUPPORT_BT.
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter != null) {
      if (bluetoothAdapter.isEnabled()) { // bluetooth đang dc bật ->check auto connect
        checkAutoConnectReader();
      } else {
        updateViewByStage(STAGE_NO_ENABLE_BLUETOOTH);
        // Asks for Bluetooth to be enabled under request code REQUEST_ENABLE_BT. Nothing in this
        // method continues the flow after the user answers.
        UtilsSystem.enableBluetooth(context, REQUEST_ENABLE_BT);
      }
    } else {
      showToast(context.getString(R.string.msg_bluetooth_is_not_supported));
      finish(STATUS_FINISH_PR_NOT_SUPPORT_BT);
    }
  }

  /**
   * Shows the not-connected stage first. It then connects directly to the address saved in
   * preferences, or opens the device picker when none is saved.
   */
  public void checkAutoConnectReader() {
    updateViewByStage(STAGE_NO_CONNECT_DEVICE);
    // kiểm tra autoconnect hợp lệ hay ko
    String bluetoothAddress = PrefLibTV.getBluetoothAddress(context);
    Utils.LOGD(tag, "----checkAutoConnectReader: bluetoothAddress=" + bluetoothAddress);
    if (TextUtils.isEmpty(bluetoothAddress)) { // ko có địa chỉ autoconnect,
      waitConnectPR();
    } else {
      connectToDevice(1, bluetoothAddress);
    }
  }

  /**
   * Opens DeviceListActivity for a result under REQUEST_DEVICE_DSPREAD, passing any saved address
   * as btAddress, so the result reaches the host Activity's onActivityResult.
   * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing picker forward instead of stacking a new
   * one. context must be an Activity, or the cast throws ClassCastException.
   */
  public void waitConnectPR() {
    updateViewByStage(STAGE_CONNECTING_DEVICE);
    Intent serverIntent = new Intent(context, DeviceListActivity.class);
    String bluetoothAddress = PrefLibTV.getBluetoothAddress(context);
    if (!TextUtils.isEmpty(bluetoothAddress)) {
      serverIntent.putExtra("btAddress", bluetoothAddress);
    }
    serverIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    ((Activity) context).startActivityForResult(serverIntent, REQUEST_DEVICE_DSPREAD);
  }

  /**
   * Builds a pair with an empty name around the saved address so destroyReader and the connect
   * callbacks have a device to use. It then opens a connection and connects by address; if opening
   * fails, nothing is shown to the user.
   */
  private void connectToDevice(int typeConnect, String bluetoothAddress) {
    devicePair = new DspreadDevicePair("", bluetoothAddress);
    if (openConnectionToPos()) {
      Utils.LOGD(tag, "connectToDeviceByBluetoothAddress: 222------------");
      connectToDeviceByBluetoothAddress(bluetoothAddress);
    }
  }

  /**
   * Clears callResetPosStatus so device resets are reported again, then asks the reader to wait
   * for a card using the key slot from getKeyIndex. The card outcome arrives in onDoTradeResult.
   */
  public void requestDeviceStartPayment() {
    Utils.LOGD(tag, "requestDeviceStartPayment: ");
    callResetPosStatus = false;
    pos.doCheckCard(TIME_PENDING_DO_CHECK_CARD, getKeyIndex());
  }

  /**
   * First step of the EMV configuration chain. It reads seven terminal values from the tag-config
   * JSON in preferences, concatenates the getValue() results of their TagLengthValue objects in a
   * fixed order, and adds them as one list entry with updateEmvAPP.
   */
  public void runInitTagConfigurationForQpos() {
    // Set before anything is sent so that onReturnUpdateEMVResult knows the application-ID upload
    // still follows once this one succeeds.
    numRunInitTag = 2;
    try {
      JSONObject joInitTag = new JSONObject(PrefLibTV.getTagConfig(context));

      String key_name = "tag9F1ATerminalCountryCode";
      // getString throws JSONException when a key is missing. That aborts the whole upload at the
      // first absent value and logs it; no update is sent and card detection is not started from
      // here.
      String value_name = joInitTag.getString(key_name);
      // The length argument is the hex string's character count halved, i.e. its byte count; for
      // example, a value of "0840" gives length 2.
      TagLengthValue tlvClass =
          new TagLengthValue("9F1A", value_name.length() / 2, value_name);
      String tag9F1A = tlvClass.getValue();

      key_name = "tag9F35TerminalType";
      value_name = joInitTag.getString(key_name);
      tlvClass = new TagLengthValue("9F35", value_name.length() / 2, value_name);
      String tag9F35 = tlvClass.getValue();
      key_name = "tag9F33TerminalCapabilities";
      value_name = joInitTag.getString(key_name);
      tlvClass = new TagLengthValue("9F33", value_name.length() / 2, value_name);
      String tag9F33 = tlvClass.getValue();
      key_name = "tag9F40AdditionalTerminalCapabilities";
      value_name = joInitTag.getString(key_name);
      tlvClass = new TagLengthValue("9F40", value_name.length() / 2, value_name);
      String tag9F40 = tlvClass.getValue();
      key_name = "tag5F2ATransactionCurrCode";
      value_name = joInitTag.getString(key_name);
      tlvClass = new TagLengthValue("5F2A", value_name.length() / 2, value_name);
      String tag5F2A = tlvClass.getValue();
      key_name = "tagDF19FloorLimitCurrency";
      value_name = joInitTag.getString(key_name);
      tlvClass = new TagLengthValue("DF19", value_name.length() / 2, value_name);
      String tagDF19 = tlvClass.getValue();
      key_name = "tag9F1BTerminalFloorLimit";
      value_name = joInitTag.getString(key_name);
      tlvClass = new TagLengthValue("9F1B", value_name.length() / 2, value_name);
      String tag9F1B = tlvClass.getValue();

      String config = tag9F1A
          + tag9F35
          + tag9F33
          + tag9F40
          + tag5F2A
          + tagDF19
          + tag9F1B;

      ArrayList<String> list = new ArrayList<>();
      list.add(config);
      Utils.LOGD(tag, "runInitTagConfigurationForQpos: config=" + config);
      // The result arrives in onReturnUpdateEMVResult, which decrements numRunInitTag and then
      // runs runInitTagApplicationIdForQpos.
      pos.updateEmvAPP(QPOSService.EMVDataOperation.Add, list);
    } catch (JSONException e) {
      appendLogAction("- ERROR joInitTag--");
      e.printStackTrace();
    }
  }

  /**
   * Second step of the chain, run from onReturnUpdateEMVResult after the terminal parameters
   * succeed. It builds one entry from the AID, the application version and three terminal action
   * values in the master tag JSON, and adds it with updateEmvAPP. A success here brings
   * numRunInitTag to 0, which starts card detection.
   */
  public void runInitTagApplicationIdForQpos() {//run update EMV APP tag
    try {
      // If the JSON cannot be parsed or a key is missing, the catch only logs. No updateEmvAPP
      // call is made, so this chain never reaches requestDeviceStartPayment.
      JSONObject joInitTagMaster = new JSONObject(PrefLibTV.getTagConfigMaster(context));
      String key_name = "AID";
      String value_name = joInitTagMaster.getString(key_name);
      TagLengthValue tlvClass =
          new TagLengthValue("9F06", value_name.length() / 2, value_name);
      String tag9F06 = tlvClass.getValue();

      key_name = "tag9F09AppVersionNumber";
      value_name = joInitTagMaster.getString(key_name);
      tlvClass = new TagLengthValue("9F09", value_name.length() / 2, value_name);
      String tag9F09 = tlvClass.getValue();
      key_name = "tagDF03TermActionDefault";
      value_name = joInitTagMaster.getString(key_name);
      tlvClass = new TagLengthValue("DF11", value_name.length() / 2, value_name);
      String tagDF11 = tlvClass.getValue();
      key_name = "tagDF04TermActionDenial";
      value_name = joInitTagMaster.getString(key_name);
      tlvClass = new TagLengthValue("DF13", value_name.length() / 2, value_name);
      String tagDF13 = tlvClass.getValue();
      key_name = "tagDF05TermActionOnline";
      value_name = joInitTagMaster.getString(key_name);
      tlvClass = new TagLengthValue("DF12", value_name.length() / 2, value_name);
      String tagDF12 = tlvClass.getValue();

      String config = tag9F06
          + tag9F09
          + tagDF11
          + tagDF13
          + tagDF12;

      ArrayList<String> list = new ArrayList<>();
      list.add(config);
      Utils.LOGD(tag, "runInitTagConfigurationForQpos: config=" + config);
      pos.updateEmvAPP(QPOSService.EMVDataOperation.Add, list);
    } catch (JSONException e) {
      appendLogAction("- ERROR joInitTag--");
      e.printStackTrace();
    }
  }

  /**
   * Does nothing when pos is already null. Otherwise it resets the reader, then disconnects by the
   * stored pair's address when the library reports a socket list and an address is known, or with
   * the no-argument disconnect otherwise. Finally it drops pos and posListener so the next
   * openConnection builds both anew.
   */
  public void destroyReader() {
    if (pos != null) {
      pos.resetPosStatus();
      String address = devicePair == null ? "" : devicePair.addr;
      if (pos.getConnectedSocketList() != null && !TextUtils.isEmpty(address)) {
        Utils.LOGD(tag, "destroyReader: with address=" + address);
        pos.disconnectBT(address);
      } else {
        Utils.LOGD(tag, "destroyReader: with no address");
        pos.disconnectBT();
      }
      pos = null;
      posListener = null;
    }
  }

  /**
   * Returns POSITION_KEY_PVCB (3) when typeApi equals TYPE_API_PVC, and POSITION_KEY_STB (0) for
   * every other API type.
   */
  private int getKeyIndex() {
    Utils.LOGD(tag, "getKeyDataIndex: typeServer=" + typeApi);
    int index = POSITION_KEY_STB;
    if (typeApi == ConstantsPay.TYPE_API_PVC) {
      index = POSITION_KEY_PVCB;
    }
    Utils.LOGD(tag, "getKeyDataIndex: index=" + index);
    return index;
  }

  /**
   * Every stage change goes through here. Without a UI callback the change is only logged.
   */
  private void updateViewByStage(final int stage) {
    Utils.LOGD(tag, "updateViewByStage: stage=" + stage);
    if (cbUpdateUI != null) {
      cbUpdateUI.showViewDspreadByStage(stage);
    }
  }

  /**
   * Shows a reader-side failure through the UI callback, titled with the TransactionResult name.
   */
  private void showDialogErrorByTypeAndMsg(String type, String msg) {
    Utils.LOGD(tag, "showDialogErrorByTypeAndMsg: type=" + type + " msg=" + msg);
    if (cbUpdateUI != null) {
      cbUpdateUI.showDialogErrorWithMessage(type, msg);
    }
  }

  /**
   * Posts the toast through runOnUiThread because callers may not be on the UI thread.
   */
  private void showToast(final String msg) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
      }
    });
  }

  private void dismissDialog() {
  }

  /**
   * Hides the progress view by sending STAGE_HIDE_PROGRESS through the stage callback.
   */
  private void dismissPgdl() {
    updateViewByStage(STAGE_HIDE_PROGRESS);
  }

  /**
   * Handles the server code CODE_REQUEST_SALE_STB. callResetPosStatus is raised before
   * resetPosStatus so the DEVICE_RESET error from that reset is not shown. It then marks the
   * process as ended and hands over to the UI callback's showDialogSaleWithSTB.
   */
  private void showDialogSaleWithSTB() {
    callResetPosStatus = true;
    pos.resetPosStatus();
    currStageProcess = STAGE_PROCESS_END;
    if (cbUpdateUI != null) {
      cbUpdateUI.showDialogSaleWithSTB();
    }
  }

  /**
   * Shows the fallback swipe prompt and sets isFallBack, both on the UI thread, so a later
   * magstripe request reports isFallback true.
   */
  private void showDialogCaseFallBack() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (cbUpdateUI != null) {
          cbUpdateUI.showDialogFallbackDspread(getString(R.string.FALLBACK_NOTI_SWIPE_CARD));
        }
        isFallBack = true;
      }
    });
  }

  /**
   * Runs the runnable timeDelaySendToQpos milliseconds later on the field handler. emvSales uses
   * it to run runScriptEMV after the approval instead of inside the HTTP callback.
   */
  private void sendDelayToQpos(Runnable runnable) {
    Utils.LOGD(tag, "sendDelayToQpos: delay=" + timeDelaySendToQpos);
    handler.postDelayed(runnable, timeDelaySendToQpos);
  }

  /**
   * Shows text on the reader's screen: the text is encoded as GBK bytes and then hex before
   * lcdShowCustomDisplay. Empty or null text returns early, and a platform without GBK only logs.
   */
  private void showMsgInReader(String message) {
    Utils.LOGD(tag, "showMsgInReader: msg=" + message);
    if (TextUtils.isEmpty(message)) {
      return;
    }
    try {
      String msgHex = QPOSUtil.byteArray2Hex(message.getBytes("GBK"));
      pos.lcdShowCustomDisplay(QPOSService.LcdModeAlign.LCD_MODE_ALIGNCENTER, msgHex, 10);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      Utils.LOGD(tag, "gbk error");
    }
  }

  // 2. trường hợp swipe card bth=> callsale

  private void magstripeSales(String pinBlock) {
    // Posts PAYMENT_MAGSTRIPE in two rounds. After a swipe it is called with an empty pinBlock;
    // the second time it gets the reader's PIN block from onReturnGetPinResult. The body is
    // AES-encrypted with the stored session key, and a failure while building it shows the retry
    // error and sends nothing. A non-empty block sets the MAGSTRIPE_PIN stage and is sent as
    // encryptedPINBlock; an empty one sets MAGSTRIPE_SALE.
    appendLogRequest("PAYMENT_MAGSTRIPE"
        + (TextUtils.isEmpty(pinBlock) ? " pb empty" : " pb not empty"));
    Log.i(tag, "magstripeSales: ----> call sale");
    StringEntity message = null;
    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("serviceName", "PAYMENT_MAGSTRIPE");
      jsonObject.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
      jsonObject.put("udid", udid);
      jsonObject.put("versionNo", android.os.Build.VERSION.RELEASE);
      jsonObject.put("platform", "ANDROID");
      jsonObject.put("userID", PrefLibTV.getUserId(context));
      jsonObject.put("sessionKey", PrefLibTV.getSessionKey(context));

      jsonObject.put("amount", amount);
      addAmountTrxTypeToRequest(jsonObject);
      jsonObject.put("magstripeData", mData.trim().replace(" ", ""));
      jsonObject.put("magstripeTrack1Data", dataTrack1.trim().replace(" ", ""));
      jsonObject.put("magstripeTrack2Data", dataTrack2.trim().replace(" ", ""));
      jsonObject.put("readerType", readerType);
      jsonObject.put("restrictInternationCard",
          PrefLibTV.getRestrictInternaltionCard(context));
      jsonObject.put("KSN", mKSN.trim().replace(" ", ""));
      // Stays false unless showDialogCaseFallBack has run on this object.
      jsonObject.put("isFallback", isFallBack);
      jsonObject.put("longitude", PrefLibTV.getLongtitude(context));
      jsonObject.put("latitude", PrefLibTV.getLatitude(context));
      if (!pinBlock.equals("")) {
        jsonObject.put("encryptedPINBlock", pinBlock.trim().replace(" ", ""));
        currStageProcess = STAGE_PROCESS_MAGSTRIPE_PIN;
        updateViewByStage(STAGE_PROCESSING);
      } else {
        currStageProcess = STAGE_PROCESS_MAGSTRIPE_SALE;
      }

      Utils.LOGD(tag, "magstripeSales: request PAYMENT_MAGSTRIPE"
          + (TextUtils.isEmpty(pinBlock) ? " without pin" : " with pin"));
      // The request is encrypted with the session key now in preferences. The response carries a
      // replacement key, which is stored after decryption.
      String encryptedParams =
          EncodeDecode.doAESEncrypt(jsonObject.toString(), PrefLibTV.getSessionKey(context));
      message = new StringEntity(encryptedParams);
    } catch (Exception e) {
      e.printStackTrace();
      showDialogError(getString(R.string.error_try_again));
      return;
    }
    // Uses the payment timeout of the shared REST client and posts to the general server URL, not
    // to the typeApi-specific sale URL that the EMV calls use.
    MposRestClient.getInstance(context)
        .setPaymentTimeout()
        .post(context, ConstantsPay.getUrlServer(context), message,
            "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
              @Override
              public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                  Utils.LOGD("LibDspreadReader", "new String(arg2):"
                      + new String(responseBody));
                  // The reply is decrypted with the same key that encrypted the request, so the
                  // stored key is replaced only afterwards. A reply without sessionKey throws into
                  // the outer catch, which shows the session-timeout dialog.
                  JSONObject json = new JSONObject(
                      EncodeDecode.doAESDecrypt(new String(responseBody),
                          PrefLibTV.getSessionKey(context)));
                  PrefLibTV.setSessionKey(context, json.getString("sessionKey"));
                  Utils.LOGD(tag, "Magstripe sales: response received");
                  // An error object ends the flow with a message made of the error label, the code
                  // and LibError's text for that code; for example, code 5 gives "<error label> 5:
                  // <text for 5>". CODE_REQUEST_TIMEOUT gets the timeout dialog instead of the
                  // plain one.
                  if (json.has("error")) {
                    try {
                      JSONObject jsonError = json.getJSONObject("error");
                      String msgError = getString(R.string.error)
                          + " "
                          + jsonError.getInt("code")
                          + ": "
                          + LibError.getErrorMsg(jsonError.getInt("code"), context);
                      if (jsonError.getInt("code") == ConstantsPay.CODE_REQUEST_TIMEOUT) {
                        showDialogErrorTimeOut(msgError);
                      } else {
                        showDialogError(msgError);
                      }
                    } catch (JSONException e) {
                      e.printStackTrace();
                      showDialogError("");
                    }
                  } else {
                    try {

                      // Second round, with the PIN sent: the reply must contain an approval
                      // object. Status code 100 means approved and completes through
                      // onSuccessSaleByMagstripe; any other code shows its message.
                      if (!pinBlock.equals("")) {
                        JSONObject jsonApproval = json.getJSONObject("approval");
                        if (jsonApproval.getJSONObject("status").getInt("code") == 100) {
                          appendLogRequest("response PAYMENT_MAGSTRIPE: pin + approval");
                          onSuccessSaleByMagstripe(json, jsonApproval);
                        } else {
                          JSONObject jsonSt = jsonApproval.getJSONObject("status");
                          String msgError = getString(R.string.error)
                              + " "
                              + jsonSt.getInt("code")
                              + ": "
                              + LibError.getErrorMsg(jsonSt.getInt("code"), context);
                          showDialogError(msgError);
                        }
                      } else {
                        // First round: an eZPK means a PIN is required. The reader builds a PIN
                        // block from that key, the key slot and the swipe's masked PAN, and the
                        // block comes back in onReturnGetPinResult, which repeats this request.
                        // The same reply may also carry an approval, handled just below. A reply
                        // with neither leads to no further action.
                        if (json.has("eZPK")) {
                          mEZPK = json.getString("eZPK");
                          appendLogRequest("response PAYMENT_MAGSTRIPE: eZPK");
                          mEZPK = mEZPK.replace(" ", "");
                          Utils.LOGD(tag, "--onSuccess: magstripe ezpk received"
                              + " maskedPan="
                              + maskedPan
                              + " POSITION_KEY_PIN="
                              + getKeyIndex());

                          pos.buildPinBLock(mEZPK, "0000000000000000",
                              1, getKeyIndex(),
                              6, maskedPan,
                              "Please Enter Pin");
                        }
                        if (json.has("approval")) {
                          JSONObject jsonApproval = json.getJSONObject("approval");
                          if (jsonApproval.getJSONObject("status").getInt("code")
                              == 100) {
                            appendLogRequest("response PAYMENT_MAGSTRIPE: approval + ok");
                            onSuccessSaleByMagstripe(json, jsonApproval);
                          } else {
                            JSONObject jsonSt =
                                jsonApproval.getJSONObject("status");
                            String msgError = getString(R.string.error)
                                + " "
                                + jsonSt.getInt("code")
                                + ": "
                                + LibError.getErrorMsg(jsonSt.getInt("code"), context);
                            showDialogError(msgError);
                          }
                        }
                      }
                    } catch (JSONException e) {
                      appendLogRequest("response PAYMENT_MAGSTRIPE: JSONException ");
                      e.printStackTrace();
                      showDialogError(getString(R.string.error_try_again));
                    }
                  }
                } catch (Exception e) {
                  // Any other failure, including a decryption error or a missing sessionKey, is
                  // reported as a session timeout.
                  appendLogRequest("response PAYMENT_MAGSTRIPE: Exception (timeout)");
                  e.printStackTrace();
                  showDialogErrorTimeOut(getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2));
                }
              }

              @Override
              public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Network or HTTP failure: logs the body if there is one and the error message,
                // then shows the request-timeout text as a plain error.
                appendLogRequest("response PAYMENT_MAGSTRIPE: onFailure>>"
                    + ((responseBody != null) ? new String(responseBody) : "")
                    + " <-->"
                    + error.getMessage());
                Utils.LOGE("Magstripe sales bp Error: ", "" + error.getMessage());
                showDialogError(getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT));
              }
            });
  }

  /**
   * Posts PAYMENT_EMV once the reader has requested online processing for a chip card. mDataEmv
   * goes as emvTags, along with isOnline, tvr and tsi. User, session key and URL are chosen by
   * typeApi through ConstantsPay, whereas the magstripe call reads them from preferences and
   * getUrlServer.
   */
  public void emvSales(int isOnline, String tvr, String tsi) {
    currStageProcess = STAGE_PROCESS_EMV_SALE;
    StringEntity message = null;
    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("serviceName", "PAYMENT_EMV");
      jsonObject.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
      jsonObject.put("udid", udid);
      jsonObject.put("versionNo", android.os.Build.VERSION.RELEASE);
      jsonObject.put("platform", "ANDROID");

      jsonObject.put("userID", ConstantsPay.getUserIdByType(typeApi, context));
      jsonObject.put("sessionKey", ConstantsPay.getSessionKey(typeApi, context));
      jsonObject.put("amount", amount);
      addAmountTrxTypeToRequest(jsonObject);
      jsonObject.put("emvProcessOfflineResult", isOnline);
      jsonObject.put("terminalVerificationResults", tvr);
      jsonObject.put("transactionStatusInfo", tsi);
      jsonObject.put("readerType", readerType);

      jsonObject.put("emvTags", mDataEmv);
      jsonObject.put("longitude", PrefLibTV.getLongtitude(context));
      jsonObject.put("latitude", PrefLibTV.getLatitude(context));
      Utils.LOGD(tag, "emvSales: request PAYMENT_EMV");
      String encryptedParams =
          EncodeDecode.doAESEncrypt(jsonObject.toString(),
              ConstantsPay.getSessionKey(typeApi, context));
      message = new StringEntity(encryptedParams);
    } catch (Exception e) {
      e.printStackTrace();
    }
    Utils.LOGD(tag, "emvSales: 11--ConstantsPay.getUrlServer(context)="
        + ConstantsPay.getUrlApiSale(typeApi, context));
    MposRestClient.getInstance(context)
        .setPaymentTimeout()
        .post(context, ConstantsPay.getUrlApiSale(typeApi, context), message,
            "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
              @Override
              public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // hasError only drives the log line at the end. It becomes false only for a reply
                // whose approval status is 100.
                boolean hasError = true;
                try {
                  JSONObject json = new JSONObject(
                      EncodeDecode.doAESDecrypt(new String(responseBody),
                          ConstantsPay.getSessionKey(typeApi, context)));
                  ConstantsPay.setSessionKeyByType(typeApi, context,
                      json.getString("sessionKey"));
                  Utils.LOGD(tag, "EMV sales: response received");
                  if (json.has("error")) {
                    try {
                      JSONObject jsonError = json.getJSONObject("error");
                      int errCode = jsonError.getInt("code");
                      String msgError = getString(R.string.error)
                          + " "
                          + jsonError.getInt("code")
                          + ": "
                          + LibError.getErrorMsg(errCode, context);
                      // Three error outcomes: a request timeout; CODE_REQUEST_SALE_STB, which
                      // resets the reader and hands over to showDialogSaleWithSTB; and any other
                      // code, shown as a plain error.
                      if (errCode == ConstantsPay.CODE_REQUEST_TIMEOUT) {
                        showDialogErrorTimeOut(msgError);
                      } else if (errCode == ConstantsPay.CODE_REQUEST_SALE_STB) {
                        showDialogSaleWithSTB();
                      } else {
                        showDialogError(msgError);
                      }
                    } catch (JSONException e) {
                      e.printStackTrace();
                      showDialogError(getString(R.string.error_try_again));
                    }
                  } else {
                    try {
                      // Stored for onRequestBatchData, which sends the confirm call after the
                      // reader finishes. Approval status 100 means the server approved.
                      joRootEmvSale = json;
                      joApproval = joRootEmvSale.getJSONObject("approval");
                      if (joApproval.getJSONObject("status").getInt("code") == 100) {
                        hasError = false;
                        // EMV Script
                        if (json.has("emvTags")) {
                          emv_script = json.getString("emvTags");
                        }
                        // runScriptEMV is posted with the handler delay instead of running here.
                        // After it sends the online result, the flow continues in
                        // onRequestBatchData.
                        sendDelayToQpos(new Runnable() {
                          @Override
                          public void run() {
                            runScriptEMV(emv_script);
                          }
                        });
                        appendLogRequest("PAYMENT_EMV--- approval");
                      } else {
                        appendLogRequest("PAYMENT_EMV--- fail");
                        JSONObject jsonSt = joApproval.getJSONObject("status");
                        String msgError = getString(R.string.error)
                            + " "
                            + jsonSt.getInt("code")
                            + ": "
                            + LibError.getErrorMsg(jsonSt.getInt("code"), context);
                        showDialogError(msgError);
                      }
                    } catch (JSONException e) {
                      e.printStackTrace();
                      showDialogError(getString(R.string.error_try_again));
                    }
                  }
                } catch (Exception e) {
                  // Any decrypt or parse failure not caught by the inner blocks is shown as a
                  // session timeout.
                  appendLogRequest("PAYMENT_EMV Exception(timeout)");
                  e.printStackTrace();
                  showDialogErrorTimeOut(getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2));
                }

                if (hasError) {
                  Utils.LOGD(tag, "emvSales: has error");
                }
              }

              @Override
              public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Transport failure: logs the body and the server URL, then shows the timeout
                // dialog, unlike magstripeSales, which uses the plain error dialog.
                appendLogRequest("PAYMENT_EMV onFailure>>"
                    + ((responseBody != null) ? new String(responseBody) : "")
                    + " -->"
                    + error.getMessage());
                Utils.LOGE("EMV sales bp Error: ",
                    " msg="
                        + error.getMessage()
                        + " more_info="
                        + ((responseBody != null) ? new String(responseBody) : "")
                        + " urlserver="
                        + ConstantsPay.getUrlServer(context));
                showDialogErrorTimeOut(getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT));
              }
            });
  }

  // parses the emv_script field into tags 71, 72 and 91 and sends the online result
  private void runScriptEMV(String emvScript) {
    // Each script part defaults to empty, so an empty emv_script or a failed parse sends only the
    // fixed 8A023030 prefix.
    String issuerScript71 = "";
    String issuerScript72 = "";
    String tag91 = "";
    String onlineResult = "8A023030";
    try {
      // Reads and rewrites the emv_script field. An empty string skips parsing, and a null field
      // throws into the outer catch, leaving the default result.
      if (!emv_script.equals("")) {
        currStageProcess = STAGE_PROCESS_EMV_RUN_SCRIPT;
        appendLogAction("- start parse emv script");
        // The parse fits a string shaped like {KEY_RAW_ARRAY_71=[AB], KEY_RAW_ARRAY_91=[CD]}.
        // Cutting the braces and splitting on commas gives two entries; the keys are trimmed, and
        // the values "[AB]" and "[CD]" lose their brackets, so issuerScript71 is "AB", tag91 is
        // "CD", and the result is 8A023030ABCD.
        emv_script = emv_script.substring(1, emv_script.length() - 1);
        String[] scripts = emv_script.split(",");
        for (String script : scripts) {
          try {
            String key = script.split("=")[0];
            key = key.trim();
            String value = script.split("=")[1];
            if (key.equals("KEY_RAW_ARRAY_71")) {
              appendLogAction("->71:");
              issuerScript71 = value.substring(1, value.length() - 1);
            }

            if (key.equals("KEY_RAW_ARRAY_72")) {
              appendLogAction("->72:");
              issuerScript72 = value.substring(1, value.length() - 1);
            }

            if (key.equals("KEY_RAW_ARRAY_91")) {
              appendLogAction("->91:");
              tag91 = value.substring(1, value.length() - 1);
              Utils.LOGD(tag, "tag91:" + tag91);
            }
          } catch (Exception err) {
            // A malformed entry, for example one without '=', throws here and is skipped without
            // affecting the other entries.
            err.printStackTrace();
          }
        }
        // The concatenation order is fixed: prefix, then the 71, 72 and 91 data, whatever order
        // the entries arrived in.
        onlineResult = "8A023030"
            + issuerScript71
            + issuerScript72
            + tag91;
      }
    } catch (Exception e) {
      appendLogAction(">>Error parse tag emv_script: " + e.getMessage());
      e.printStackTrace();
    }

    Utils.LOGD(tag, "runScriptEMV: result=" + onlineResult);
    // Hands the combined string to the reader, which completes its chip processing with it.
    pos.sendOnlineProcessResult(onlineResult);
  }

  /**
   * Posts CONFIRM_EMV_TRANSACTION after the reader's batch data. It reads transactionRequestID and
   * transactionID from the PAYMENT_EMV reply and pan and cardHolderName from its approval, storing
   * the last three in txId, pan and holderName; a later DECLINED result voids with them. emvTags
   * is the online-request TLV and mPrivateTag goes as emvEncipherTags. readerType is 2 when the
   * encrypt-mode preference is "1", otherwise 3. On success the sale completes through
   * onSuccessSaleByEmv.
   */
  private void confirmEmvTransaction(String emvTags, JSONObject root, JSONObject approval) {
    appendLogRequest("CONFIRM_EMV_TRANSACTION");
    currStageProcess = STAGE_PROCESS_EMV_CONFIRM;
    StringEntity message = null;
    try {
      int transactionRequestID = root.getInt("transactionRequestID");
      pan = approval.getString("pan");
      holderName = approval.getString("cardHolderName");
      txId = root.getString("transactionID");
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("serviceName", "CONFIRM_EMV_TRANSACTION");
      jsonObject.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
      jsonObject.put("udid", "0");
      jsonObject.put("versionNo", android.os.Build.VERSION.RELEASE);
      jsonObject.put("platform", "ANDROID");
      jsonObject.put("userID", ConstantsPay.getUserIdByType(typeApi, context));
      jsonObject.put("sessionKey", ConstantsPay.getSessionKey(typeApi, context));

      jsonObject.put("transactionRequestID", transactionRequestID);
      jsonObject.put("longitude", PrefLibTV.getLongtitude(context));
      jsonObject.put("latitude", PrefLibTV.getLatitude(context));
      jsonObject.put("emvTags", emvTags);
      jsonObject.put("emvEncipherTags", mPrivateTag);
      if (PrefLibTV.getReaderEncryptMode(context).equals("1")) {
        jsonObject.put("readerType", 2);
      } else {
        jsonObject.put("readerType", 3);
      }
      jsonObject.put("trxType", trxType);
      Utils.LOGD(tag, "confirmEmvTransaction: request CONFIRM_EMV_TRANSACTION");

      String encryptedParams =
          EncodeDecode.doAESEncrypt(jsonObject.toString(),
              ConstantsPay.getSessionKey(typeApi, context));
      message = new StringEntity(encryptedParams);
    } catch (Exception e) {
      e.printStackTrace();
    }
    MposRestClient.getInstance(context)
        .setPaymentTimeout()
        .post(context, ConstantsPay.getUrlApiSale(typeApi, context), message,
            "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
              @Override
              public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                  JSONObject json = new JSONObject(
                      EncodeDecode.doAESDecrypt(new String(responseBody),
                          ConstantsPay.getSessionKey(typeApi, context)));
                  // As in the sale calls, the new session key is stored right after decrypting
                  // with the old one.
                  ConstantsPay.setSessionKeyByType(typeApi, context,
                      json.getString("sessionKey"));
                  Utils.LOGD(tag, "confirm payment sales: response received");
                  if (json.has("error")) {
                    appendLogRequest("CONFIRM_EMV_TRANSACTION error");
                    try {
                      JSONObject jsonError = json.getJSONObject("error");
                      String msgError = getString(R.string.error)
                          + " "
                          + jsonError.getInt("code")
                          + ": "
                          + LibError.getErrorMsg(jsonError.getInt("code"), context);
                      appendLogRequest(">>error:" + msgError);
                      if (jsonError.getInt("code") == ConstantsPay.CODE_REQUEST_TIMEOUT) {
                        showDialogErrorTimeOut(msgError);
                      } else {
                        showDialogError(msgError);
                      }
                    } catch (JSONException e) {
                      e.printStackTrace();
                      showDialogError(getString(R.string.error_try_again));
                    }
                  } else {
                    appendLogRequest("CONFIRM_EMV_TRANSACTION ok ");
                    onSuccessSaleByEmv(root, approval);
                  }
                } catch (Exception e) {
                  e.printStackTrace();
                  showDialogError(getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2));
                }
              }

              @Override
              public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                appendLogRequest("CONFIRM_EMV_TRANSACTION onFailure>>"
                    + ((responseBody != null) ? new String(responseBody) : "")
                    + " -->"
                    + error.getMessage());
                Utils.LOGE("confirm payment bp Error: ", "" + error.getMessage());
                // On transport failure a dialog appears only for TRX_TYPE_NORMAL. Other trxType
                // values end with just the log entries.
                if (ConstantsPay.TRX_TYPE_NORMAL.equals(trxType)) {
                  showDialogErrorTimeOut(getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT));
                }
              }
            });
  }

  /**
   * Empty override, so the calls from magstripeSales and emvSales add no fields. The amount is put
   * explicitly just before each call.
   */
  @Override
  protected void addAmountTrxTypeToRequest(JSONObject jsonObject) throws JSONException {
  }

  /**
   * UI hooks used by the reader flow. Every call site in this class checks cbUpdateUI for null
   * first.
   */
  public interface ItfUpdateViewDspread {
    void showViewDspreadByStage(int stage);

    void showDialogErrorWithMessage(String title, String msg);

    void showDialogSaleWithSTB();

    void showDialogFallbackDspread(String msg);

    void showDialogErrorFinishDspread(String title, boolean isFinish);

    void onSuccessConnectDeviceDspread(String name, String address);
  }

  /**
   * Connect outcome in TYPE_CONTROLLER_GET_SERIAL_NUMBER mode. It reports the devicePair used for
   * the attempt.
   */
  public interface ResultConnectDspread {
    void onSuccessConnectDevice(DspreadDevicePair devicePair);

    void onFailConnectDevice(DspreadDevicePair devicePair);
  }

  /**
   * Receives the QPOSService callbacks for the current connection and moves the payment forward.
   * It answers the reader's requests for amount, time, application choice and online processing,
   * and turns card, transaction and error results into server calls or UI stages.
   */
  class MyPosListener implements QPOSService.QPOSServiceListener {

    @Override
    public void onRequestWaitingUser() {
      // The reader is waiting for a card, so the UI switches to the swipe prompt.
      Utils.LOGD(tag, "onRequestWaitingUser()");
      updateViewByStage(STAGE_WAIT_SWIPE_CARD);
    }

    @Override
    public void onDoTradeResult(final DoTradeResult result, Hashtable<String, String> decodeData) {
      // ICC starts the chip flow and MCR builds the magstripe request. NONE, NOT_ICC, BAD_SWIPE,
      // the NFC results and NO_RESPONSE lead to no further call here, and no new doCheckCard is
      // issued.
      dismissDialog();
      appendLogAction("onDoTradeResult: " + result);
      if (result == DoTradeResult.NONE) {
        Utils.LOGD(tag, "onDoTradeResult: no card detected");
      } else if (result == DoTradeResult.ICC) {
        updateViewByStage(STAGE_PROCESSING);
        Utils.LOGD(tag, "EMV ICC Start");
        // Later chip steps are handled by the request callbacks below, above all
        // onRequestOnlineProcess, which starts the server sale.
        pos.doEmvApp(EmvOption.START);
      } else if (result == DoTradeResult.NOT_ICC) {
        Utils.LOGD(tag, "onDoTradeResult: not_icc");
      } else if (result == DoTradeResult.BAD_SWIPE) {
        Utils.LOGD(tag, "onDoTradeResult: bad_swipe");
      } else if (result == DoTradeResult.MCR) {// magstripe card
        updateViewByStage(STAGE_PROCESSING);
        Utils.LOGD(tag, "decodeData: " + decodeData);

        // Of the locals filled per formatID, only maskedPAN reaches the request. The "FF" branch
        // leaves it empty. The track data and KSN below are read from decodeData directly,
        // whatever the formatID.
        String formatID = decodeData.get("formatID");
        String maskedPAN = "";
        String expiryDate = "";
        String cardHolderName = "";
        String serviceCode = "";
        String trackblock = "";
        String psamID = "";
        String posID = "";
        String pinblock = "";
        String macblock = "";
        String activateCode = "";
        String trackRandomNumber = "";

        String ksn = "";
        String track1Length = "";
        String track2Length = "";
        String track3Length = "";
        String encTracks = "";
        String encTrack1 = "";
        String encTrack2 = "";
        String encTrack3 = "";
        String partialTrack = "";
        String pinKsn = "";
        String trackksn = "";
        String pinBlock = "";
        String encPAN = "";
        String pinRandomNumber = "";
        if (formatID.equals("31") || formatID.equals("40") || formatID.equals("37")
            || formatID.equals("17") || formatID.equals("11") || formatID.equals("10")) {
          maskedPAN = decodeData.get("maskedPAN");
          expiryDate = decodeData.get("expiryDate");
          cardHolderName = decodeData.get("cardholderName");
          serviceCode = decodeData.get("serviceCode");
          trackblock = decodeData.get("trackblock");
          psamID = decodeData.get("psamId");
          posID = decodeData.get("posId");
          pinblock = decodeData.get("pinblock");
          macblock = decodeData.get("macblock");
          activateCode = decodeData.get("activateCode");
          trackRandomNumber = decodeData.get("trackRandomNumber");
        } else if (formatID.equals("FF")) {
          String type = decodeData.get("type");
          String encTrack1_ = decodeData.get("encTrack1");
          String encTrack2_ = decodeData.get("encTrack2");
          String encTrack3_ = decodeData.get("encTrack3");
        } else {

          maskedPAN = decodeData.get("maskedPAN");

          expiryDate = decodeData.get("expiryDate");
          cardHolderName = decodeData.get("cardholderName");
          ksn = decodeData.get("ksn");
          serviceCode = decodeData.get("serviceCode");
          track1Length = decodeData.get("track1Length");
          track2Length = decodeData.get("track2Length");
          track3Length = decodeData.get("track3Length");
          encTracks = decodeData.get("encTracks");
          encTrack1 = decodeData.get("encTrack1");
          encTrack2 = decodeData.get("encTrack2");
          encTrack3 = decodeData.get("encTrack3");
          partialTrack = decodeData.get("partialTrack");
          pinKsn = decodeData.get("pinKsn");
          trackksn = decodeData.get("trackksn");
          pinBlock = decodeData.get("pinBlock");//need to decode
          encPAN = decodeData.get("encPAN");
          trackRandomNumber = decodeData.get("trackRandomNumber");
          pinRandomNumber = decodeData.get("pinRandomNumber");
        }

        // maskedPan is kept for the PIN-block step. mData joins both encrypted tracks; for
        // example, encTrack1 "AA" and encTrack2 "BB" give "AABB". magstripeSales("") then sends
        // the first, PIN-less request.
        maskedPan = maskedPAN;
        dataTrack1 = decodeData.get("encTrack1");
        dataTrack2 = decodeData.get("encTrack2");
        mData = dataTrack1 + dataTrack2;
        mKSN = decodeData.get("trackksn");
        magstripeSales("");
      } else if (result == DoTradeResult.NFC_ONLINE
          || result == DoTradeResult.NFC_OFFLINE) {
        Utils.LOGD(tag, result + ", " + "------NFC card----- decodeData: " + decodeData);

        String formatID = decodeData.get("formatID");
        String maskedPAN = "";
        String expiryDate = "";
        String cardHolderName = "";
        String serviceCode = "";
        String trackblock = "";
        String psamID = "";
        String posID = "";
        String pinblock = "";
        String macblock = "";
        String activateCode = "";
        String trackRandomNumber = "";

        String ksn = "";
        String track1Length = "";
        String track2Length = "";
        String track3Length = "";
        String encTracks = "";
        String encTrack1 = "";
        String encTrack2 = "";
        String encTrack3 = "";
        String partialTrack = "";
        String pinKsn = "";
        String trackksn = "";
        String pinBlock = "";
        String encPAN = "";
        String pinRandomNumber = "";
        if (formatID.equals("31") || formatID.equals("40") || formatID.equals("37")
            || formatID.equals("17") || formatID.equals("11") || formatID.equals("10")) {
          maskedPAN = decodeData.get("maskedPAN");
          expiryDate = decodeData.get("expiryDate");
          cardHolderName = decodeData.get("cardholderName");
          serviceCode = decodeData.get("serviceCode");
          trackblock = decodeData.get("trackblock");
          psamID = decodeData.get("psamId");
          posID = decodeData.get("posId");
          pinblock = decodeData.get("pinblock");
          macblock = decodeData.get("macblock");
          activateCode = decodeData.get("activateCode");
          trackRandomNumber = decodeData.get("trackRandomNumber");
        } else {

          maskedPAN = decodeData.get("maskedPAN");

          expiryDate = decodeData.get("expiryDate");
          cardHolderName = decodeData.get("cardholderName");
          ksn = decodeData.get("ksn");
          serviceCode = decodeData.get("serviceCode");
          track1Length = decodeData.get("track1Length");
          track2Length = decodeData.get("track2Length");
          track3Length = decodeData.get("track3Length");
          encTracks = decodeData.get("encTracks");
          encTrack1 = decodeData.get("encTrack1");
          encTrack2 = decodeData.get("encTrack2");
          encTrack3 = decodeData.get("encTrack3");
          partialTrack = decodeData.get("partialTrack");
          pinKsn = decodeData.get("pinKsn");
          trackksn = decodeData.get("trackksn");
          pinBlock = decodeData.get("pinBlock");//need to decode
          encPAN = decodeData.get("encPAN");
          trackRandomNumber = decodeData.get("trackRandomNumber");
          pinRandomNumber = decodeData.get("pinRandomNumber");
        }
      } else if (result == DoTradeResult.NFC_DECLINED) {
        Utils.LOGD(tag, "onDoTradeResult: nfc declined");
      } else if (result == DoTradeResult.NO_RESPONSE) {
        Utils.LOGD(tag, "onDoTradeResult: card no response");
      }
    }

    @Override
    public void onRequestTransactionResult(TransactionResult transactionResult) {
      // Maps the reader's final transaction result. APPROVED and NFC_TERMINATED only log. DECLINED
      // voids the transaction at the server. SELECT_APP_FAIL offers fallback when it is enabled,
      // FALLBACK shows the swipe prompt directly, and the remaining results show an error titled
      // with the result name.
      Utils.LOGD(tag, "onRequestTransactionResult");
      appendLogAction("onRequestTransactionResult: " + transactionResult);
      dismissDialog();
      if (transactionResult == TransactionResult.APPROVED) {
        Utils.LOGD(tag, "TransactionResult.APPROVED");
      } else if (transactionResult == TransactionResult.TERMINATED) {
        Utils.LOGD(tag, "onRequestTransactionResult: TransactionResult.TERMINATED");
        showDialogErrorByTypeAndMsg(TransactionResult.TERMINATED.toString(),
            getString(R.string.transaction_terminated));
      } else if (transactionResult == TransactionResult.DECLINED) {
        Utils.LOGD(tag, "onRequestTransactionResult: TransactionResult.DECLINED");
        // txId, pan and holderName hold the values last stored by confirmEmvTransaction. The
        // DataError carries the denied message.
        runVoidFailedTransaction(4, txId, pan, holderName,
            false,
            new DataError(0, getString(R.string.transaction_denied)));
      } else if (transactionResult == TransactionResult.CANCEL) {
        Utils.LOGD(tag, "onRequestTransactionResult: TransactionResult.CANCEL");
        showDialogErrorByTypeAndMsg(TransactionResult.CANCEL.toString(),
            getString(R.string.transaction_cancel));
      } else if (transactionResult == TransactionResult.CAPK_FAIL) {
        Utils.LOGD(tag, "onRequestTransactionResult: CAPK_FAIL");
        showDialogErrorByTypeAndMsg(TransactionResult.CAPK_FAIL.toString(),
            getString(R.string.transaction_capk_fail));
      } else if (transactionResult == TransactionResult.NOT_ICC) {
        Utils.LOGD(tag, "onRequestTransactionResult: NOT_ICC");
        showDialogErrorByTypeAndMsg(TransactionResult.NOT_ICC.toString(),
            getString(R.string.transaction_not_icc));
      } else if (transactionResult == TransactionResult.SELECT_APP_FAIL) {
        Utils.LOGD(tag, "onRequestTransactionResult: SELECT_APP_FAIL" + " enableFallBack="
            + enableFallBack);
        // This fallback prompt depends on setFallBack. The FALLBACK branch below shows the prompt
        // without that check and without setting isFallBack.
        if (enableFallBack) {
          showDialogCaseFallBack();
        } else {
          showDialogErrorByTypeAndMsg(TransactionResult.SELECT_APP_FAIL.toString(),
              getString(R.string.transaction_app_fail));
        }
      } else if (transactionResult == TransactionResult.DEVICE_ERROR) {
        Utils.LOGD(tag, "onRequestTransactionResult: DEVICE_ERROR");
        showDialogErrorByTypeAndMsg(TransactionResult.DEVICE_ERROR.toString(),
            getString(R.string.transaction_device_error));
      } else if (transactionResult == TransactionResult.CARD_NOT_SUPPORTED) {
        Utils.LOGD(tag, "onRequestTransactionResult: CARD_NOT_SUPPORTED");
        showDialogErrorByTypeAndMsg(TransactionResult.CARD_NOT_SUPPORTED.toString(),
            getString(R.string.card_not_supported));
      } else if (transactionResult == TransactionResult.MISSING_MANDATORY_DATA) {
        Utils.LOGD(tag, "onRequestTransactionResult: MISSING_MANDATORY_DATA");
        showDialogErrorByTypeAndMsg(TransactionResult.MISSING_MANDATORY_DATA.toString(),
            getString(R.string.missing_mandatory_data));
      } else if (transactionResult == TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS) {
        Utils.LOGD(tag, "onRequestTransactionResult: CARD_BLOCKED_OR_NO_EMV_APPS");
        showDialogErrorByTypeAndMsg(TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS.toString(),
            getString(R.string.card_blocked_or_no_evm_apps));
      } else if (transactionResult == TransactionResult.INVALID_ICC_DATA) {
        Utils.LOGD(tag, "onRequestTransactionResult: INVALID_ICC_DATA");
        showDialogErrorByTypeAndMsg(TransactionResult.INVALID_ICC_DATA.toString(),
            getString(R.string.invalid_icc_data));
      } else if (transactionResult == TransactionResult.FALLBACK) {
        Utils.LOGD(tag, "onRequestTransactionResult: FALLBACK");
        if (cbUpdateUI != null) {
          cbUpdateUI.showDialogFallbackDspread(getString(R.string.FALLBACK_NOTI_SWIPE_CARD));
        }
      } else if (transactionResult == TransactionResult.NFC_TERMINATED) {
        Utils.LOGD(tag, "onRequestTransactionResult: NFC_TERMINATED");
      }
    }

    @Override
    public void onRequestBatchData(String tlv) {
      // End of the chip flow. The batch TLV is decoded with getICCTag, and mPrivateTag is
      // overwritten for each entry, so it ends holding the last value the iterator yields. The
      // confirm call then goes out with the PAYMENT_EMV reply and approval kept earlier.
      Utils.LOGD(tag, "ICC end----onRequestBatchData");
      appendLogAction("ICC end----onRequestBatchData");
      Utils.LOGD(tag, "tlv:" + tlv);
      Hashtable<String, String> decodeData = pos.getICCTag(0, 29, tlv);

      Set set = decodeData.keySet();
      Iterator iterator = set.iterator();
      while (iterator.hasNext()) {
        Object key = iterator.next();
        mPrivateTag = decodeData.get(key);
        Utils.LOGD(tag, "Key: " + key + " & Value: " + decodeData.get(key));
      }
      confirmEmvTransaction(mDataEmv, joRootEmvSale, joApproval);
    }

    @Override
    public void onRequestTransactionLog(String tlv) {
      // Transaction-log, ID, card-presence and scan-finished results are only logged and take no
      // part in the payment flow.
      Utils.LOGD(tag, "onRequestTransactionLog: tlv=" + tlv);
      dismissDialog();
    }

    @Override
    public void onQposIdResult(Hashtable<String, String> posIdTable) {
      Utils.LOGD(tag, "onQposIdResult: posId="
          + ((posIdTable.get("posId") == null) ? "" : posIdTable.get("posId"))
          + " csn=" + ((posIdTable.get("csn") == null) ? "" : posIdTable.get("csn")));
    }

    @Override
    public void onQposIsCardExist(boolean cardIsExist) {
      Utils.LOGD(tag, "onQposIsCardExist: " + cardIsExist);
    }

    @Override
    public void onRequestDeviceScanFinished() {
      Utils.LOGD(tag, "onRequestDeviceScanFinished: ");
    }

    @Override
    public void onRequestSelectEmvApp(final ArrayList<String> appList) {
      // Lets the user choose among several card applications in a Dialog. Creating it needs a
      // thread with a Looper, and callbacks arrive on the looper given to initListener in
      // openConnection. The cancel button calls cancelSelectEmvApp instead of choosing.
      Utils.LOGD(tag, "select App -- S");
      appendLogAction("show select App -- S");
      dismissDialog();
      final Dialog dialog = new Dialog(context);
      dialog.setContentView(R.layout.dsp_emv_app_dialog);
      dialog.setTitle(R.string.please_select_app);
      String[] items = new String[appList.size()];
      for (int j = 0; j < items.length; j++) {
        Utils.LOGD(tag, "i=" + j + "," + appList.get(j));
        items[j] = appList.get(j);
      }
      ListView listView = dialog.findViewById(R.id.appList);

      ArrayAdapter adapter =
          new ArrayAdapter(context, android.R.layout.simple_list_item_1, items);

      listView.setAdapter(adapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          dialog.dismiss();
          // The tapped row's position equals the appList index, because items was filled in the
          // same order.
          pos.selectEmvApp(position);
          Utils.LOGD(tag, "select App -- end" + " position = " + position);
          appendLogAction(">> select App pos=" + position);
          dismissDialog();
        }
      });
      dialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.dismiss();
          pos.cancelSelectEmvApp();
          appendLogAction(">>cancel select App");
          dismissDialog();
        }
      });
      dialog.show();
    }

    @Override
    public void onRequestSetAmount() {
      // Answers the reader's amount request with the inherited amount and currency icon,
      // currencyCode ("704" unless changed) and the GOODS transaction type.
      Utils.LOGD(tag, "enter amount -- S: amount=" + amount);
      pos.setAmountIcon(currency);
      pos.setAmount(amount, "", currencyCode, transactionType);
    }

    @Override
    public void onRequestIsServerConnected() {
      // Tells the reader the server is reachable without checking. The actual server call happens
      // in onRequestOnlineProcess.
      Utils.LOGD(tag, "send request to server");
      dismissDialog();
      pos.isServerConnected(true);
    }

    @Override
    public void onRequestOnlineProcess(String tlv) {
      // Keeps the reader's online-processing TLV in mDataEmv, which both PAYMENT_EMV and the later
      // confirm send, then posts the sale with isOnline 1 and empty TVR and TSI.
      Utils.LOGD(tag, "onRequestOnlineProcess: mPrivateTag:" + mPrivateTag);
      appendLogAction("RequestOnlineProcess");
      mDataEmv = tlv;
      emvSales(1, "", "");
      Log.i(tag, "onRequestOnlineProcess: end online process");
    }

    @Override
    public void onRequestTime() {
      // Sends the phone's current time as 14 digits, from year down to seconds, in the default
      // time zone.
      Utils.LOGD(tag, "onRequestTime: --");
      dismissDialog();
      String terminalTime =
          new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
      pos.sendTime(terminalTime);
    }

    @Override
    public void onRequestDisplay(Display displayMsg) {
      // Only INPUT_PIN_ING changes the UI, to the PIN stage. Other display requests become a short
      // tag in the action log, and CLEAR_DISPLAY_MSG or an unlisted value logs an empty tag.
      dismissDialog();
      String msg = "";
      if (displayMsg == Display.CLEAR_DISPLAY_MSG) {

      } else if (displayMsg == Display.PLEASE_WAIT) {
        msg = "wait";
      } else if (displayMsg == Display.REMOVE_CARD) {
        msg = "remove_card";
      } else if (displayMsg == Display.TRY_ANOTHER_INTERFACE) {
        msg = "try_another_interface";
      } else if (displayMsg == Display.PROCESSING) {
        msg = "processing";
      } else if (displayMsg == Display.INPUT_PIN_ING) {
        updateViewByStage(STAGE_ENTER_PIN);
        msg = "please input pin on pos";
      } else if (displayMsg == Display.MAG_TO_ICC_TRADE) {
        msg = "please insert chip card on pos";
      }
      appendLogAction("display: " + msg);
      Utils.LOGD(tag, "onRequestDisplay: msg=" + msg);
    }

    @Override
    public void onRequestFinalConfirm() {
      Utils.LOGD(tag, "onRequestFinalConfirm: ");
      dismissDialog();
    }

    @Override
    public void onRequestNoQposDetected() {
      // Connection failed: the progress view is hidden, then serial-number mode reports failure
      // with devicePair while swipe mode shows STAGE_FALSE_CONNECT_DEVICE.
      dismissPgdl();
      Utils.LOGD(tag, "onRequestNoQposDetected: ");
      if (typeController == TYPE_CONTROLLER_GET_SERIAL_NUMBER) {
        if (callBackConnectDevice != null) {
          callBackConnectDevice.onFailConnectDevice(devicePair);
        }
      } else if (typeController == TYPE_CONTROLLER_SWIPE_CARD) {
        updateViewByStage(STAGE_FALSE_CONNECT_DEVICE);
      }
    }

    @Override
    public void onRequestQposConnected() {
      // Connection succeeded: serial-number mode hands devicePair to callBackConnectDevice, and
      // swipe mode goes straight to card detection.
      dismissPgdl();
      Utils.LOGD(tag, "onRequestQposConnected: typeController=" + typeController);
      appendLogAction("onRequestQposConnected:" + typeController);
      if (typeController == TYPE_CONTROLLER_GET_SERIAL_NUMBER) {
        if (callBackConnectDevice != null) {
          callBackConnectDevice.onSuccessConnectDevice(devicePair);
        }
      } else if (typeController == TYPE_CONTROLLER_SWIPE_CARD) {
        requestDeviceStartPayment();
      }
    }

    @Override
    public void onRequestQposDisconnected() {
      // Any disconnect returns the UI to the not-connected stage, whatever step was running.
      dismissDialog();
      Utils.LOGD(tag, "onRequestQposDisconnected: ");
      appendLogAction("onRequestQposDisconnected:" + typeController);
      updateViewByStage(STAGE_NO_CONNECT_DEVICE);
    }

    @Override
    public void onError(Error errorState) {
      // Turns a reader error into a localized message and shows it. The early return drops
      // DEVICE_RESET while callResetPosStatus is set, which happens only after
      // showDialogSaleWithSTB. An error missing from the list is shown with an empty message.
      dismissDialog();
      Utils.LOGD(tag, "onError: errorState=" + errorState + " callResetPosStatus=" + callResetPosStatus);
      if (errorState == Error.DEVICE_RESET && callResetPosStatus) {
        return;
      }
      String msg = "";
      if (errorState == QPOSService.Error.CMD_NOT_AVAILABLE) {
        msg = getString(R.string.error_qpos_command_not_available);
      } else if (errorState == QPOSService.Error.TIMEOUT) {
        msg = getString(R.string.error_qpos_device_no_response);
      } else if (errorState == QPOSService.Error.DEVICE_RESET) {
        msg = getString(R.string.error_qpos_device_reset);
      } else if (errorState == QPOSService.Error.UNKNOWN) {
        msg = getString(R.string.error_qpos_unknown_error);
      } else if (errorState == QPOSService.Error.DEVICE_BUSY) {
        msg = getString(R.string.error_qpos_device_busy);
      } else if (errorState == QPOSService.Error.INPUT_OUT_OF_RANGE) {
        msg = getString(R.string.error_qpos_out_of_range);
      } else if (errorState == QPOSService.Error.INPUT_INVALID_FORMAT) {
        msg = getString(R.string.error_qpos_invalid_format);
      } else if (errorState == QPOSService.Error.INPUT_ZERO_VALUES) {
        msg = getString(R.string.error_qpos_zero_values);
      } else if (errorState == QPOSService.Error.INPUT_INVALID) {
        msg = getString(R.string.error_qpos_input_invalid);
      } else if (errorState == QPOSService.Error.CASHBACK_NOT_SUPPORTED) {
        msg = getString(R.string.error_qpos_cashback_not_supported);
      } else if (errorState == QPOSService.Error.CRC_ERROR) {
        msg = getString(R.string.error_qpos_crc_error);
      } else if (errorState == QPOSService.Error.COMM_ERROR) {
        msg = getString(R.string.error_qpos_comm_error);
      } else if (errorState == QPOSService.Error.MAC_ERROR) {
        msg = getString(R.string.error_qpos_mac_error);
      } else if (errorState == QPOSService.Error.CMD_TIMEOUT) {
        msg = getString(R.string.error_qpos_cmd_timeout);
      }
      Utils.LOGD(tag, "onError: " + msg);
      appendLogAction("Error by device: " + errorState + " -->" + msg);

      // Every error that passes the reset check reaches the inherited general error dialog.
      showDialogError(msg);
    }

    @Override
    public void onReturnReversalData(String tlv) {
      // Reversal TLV is only logged; nothing in this class sends it to the server.
      Utils.LOGD(tag, "onReturnReversalData: tlv:" + tlv);
    }

    @Override
    public void onReturnGetPinResult(Hashtable<String, String> result) {
      // Second magstripe round: the PIN block built from mEZPK is sent in a new PAYMENT_MAGSTRIPE
      // with the same track data and KSN.
      Utils.LOGD(tag, "onReturnGetPinResult: typeProcessCard=" + typeProcessCard);
      String pinBlock = result.get("pinBlock");

      magstripeSales(pinBlock);
    }

    @Override
    public void onReturnSetSleepTimeResult(boolean isSuccess) {
      Utils.LOGD(tag, "onReturnSetSleepTimeResult: ");
    }

    @Override
    public void onGetCardNoResult(String cardNo) {
      Utils.LOGD(tag, "onGetCardNoResult: cardNo=" + cardNo);
    }

    @Override
    public void onRequestCalculateMac(String calMac) {
      // Converts the MAC string's bytes to hex for the log only. Null or empty input is logged as
      // it is.
      Utils.LOGD(tag, "calMac_result: calMac=> s: " + calMac);
      String calMacHex = "";
      if (calMac != null &&
          !"".equals(calMac)) {
        calMacHex = QPOSUtil.byteArray2Hex(calMac.getBytes());
      } else {
        calMacHex = calMac;
      }
      Utils.LOGD(tag, "calMac_result: calMac=> e: " + calMacHex);
    }

    @Override
    public void onRequestUpdateWorkKeyResult(UpdateInformationResult updateInformationResult) {
      // Maps the work-key update result to log text. Success also moves the UI to the PIN-entry
      // stage.
      Utils.LOGD(tag, "onRequestUpdateWorkKeyResult: result=" + updateInformationResult);
      String result = "";
      if (updateInformationResult == QPOSService.UpdateInformationResult.UPDATE_SUCCESS) {
        result = "update work key success";
        Utils.LOGD(tag, "onRequestUpdateWorkKeyResult: maskedPan=" + maskedPan);
        updateViewByStage(STAGE_ENTER_PIN);
      } else if (updateInformationResult == QPOSService.UpdateInformationResult.UPDATE_FAIL) {
        result = "update work key fail";
      } else if (updateInformationResult ==
          QPOSService.UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR) {
        result = "update work key packet vefiry error";
      } else if (updateInformationResult ==
          QPOSService.UpdateInformationResult.UPDATE_PACKET_LEN_ERROR) {
        result = "update work key packet len error";
      }
      appendLogAction("WorkKey: " + updateInformationResult + " - " + result);
    }

    @Override
    public void onReturnCustomConfigResult(boolean isSuccess, String result) {
      // The custom-config, set-PIN and update-key callbacks here are log-only.
      Utils.LOGD(tag, "onReturnCustomConfigResult: reString=" + ((isSuccess) ? "Success" : "Failed")
          + " result=" + result);
    }

    @Override
    public void onRequestSetPin() {
      Utils.LOGD(tag, "onRequestSetPin: ");
    }

    @Override
    public void onRequestUpdateKey(String updateResult) {

      Utils.LOGD(tag, "onRequestUpdateKey: s:" + updateResult);
    }

    @Override
    public void onReturnUpdateEMVResult(boolean isSuccess) {
      // Drives the EMV configuration chain. With numRunInitTag at 2, the first success leaves 1
      // and uploads the application IDs; the next leaves 0 and starts card detection. A success
      // with no chain pending drops below zero and also starts detection. A failure stops the
      // chain without any UI change.
      Utils.LOGD(tag, "onReturnUpdateEMVResult: result=" + isSuccess);
      if (isSuccess) {
        numRunInitTag--;
        Utils.LOGD(tag, "onReturnUpdateEMVResult: numRunInitTag=" + numRunInitTag);
        if (numRunInitTag == 1) {
          runInitTagApplicationIdForQpos();
        } else {
          requestDeviceStartPayment();
        }
      }
    }

    @Override
    public void onReturnGetQuickEmvResult(boolean isSuccess) {
      // Every callback from here to the end of the class only logs or is empty. Each one is still
      // required to implement QPOSServiceListener.
      Utils.LOGD(tag, "onReturnGetQuickEmvResult: b=" + isSuccess);
    }

    @Override
    public void onBluetoothBondFailed() {
      Utils.LOGD(tag, "onBluetoothBondFailed: ");
    }

    @Override
    public void onBluetoothBondTimeout() {

      Utils.LOGD(tag, "onBluetoothBondTimeout: ");
    }

    @Override
    public void onBluetoothBonded() {
      Utils.LOGD(tag, "onBluetoothBonded: ");
    }

    @Override
    public void onWaitingforData(String data) {
      Utils.LOGD(tag, "onWaitingforData: s=" + data);
    }

    @Override
    public void onBluetoothBonding() {
      Utils.LOGD(tag, "onBluetoothBonding: ");
    }

    @Override
    public void onReturniccCashBack(Hashtable<String, String> result) {
      // Builds a text from serviceCode and trackblock for the log only; a missing key appears as
      // "null".
      String cashbackString = "serviceCode: " + result.get("serviceCode");
      cashbackString += "\n";
      cashbackString += "trackblock: " + result.get("trackblock");
      Utils.LOGD(tag, "onReturniccCashBack: s=" + cashbackString);
    }

    @Override
    public void onGetPosComm(int mod, String amount, String posid) {
      Utils.LOGD(tag, "onGetPosComm: ");
    }

    @Override
    public void onPinKey_TDES_Result(String result) {

      Utils.LOGD(tag, "onPinKey_TDES_Result:=======================" + result);
    }

    @Override
    public void onUpdateMasterKeyResult(boolean isSuccess, Hashtable<String, String> result) {
      Utils.LOGD(tag, "onUpdateMasterKeyResult: ");
    }

    @Override
    public void onEmvICCExceptionData(String data) {
      Utils.LOGD(tag, "onEmvICCExceptionData: result=" + data);
    }

    @Override
    public void onSetParamsResult(boolean isSuccess, Hashtable<String, Object> result) {
      Utils.LOGD(tag, "onSetParamsResult: ");
    }

    @Override
    public void onGetInputAmountResult(boolean isSuccess, String amount) {
      Utils.LOGD(tag, "onGetInputAmountResult: result=" + isSuccess + " string=" + amount);
    }

    @Override
    public void onCbcMacResult(String result) {
      Utils.LOGD(tag, "onCbcMacResult: result=" + result);
    }

    @Override
    public void onReadBusinessCardResult(boolean isSuccess, String result) {

      Utils.LOGD(tag, "onReadBusinessCardResult: result=" + isSuccess + " string=" + result);
    }

    @Override
    public void onWriteBusinessCardResult(boolean isSuccess) {
      Utils.LOGD(tag, "onWriteBusinessCardResult: result=" + isSuccess);
    }

    @Override
    public void onConfirmAmountResult(boolean result) {
      Utils.LOGD(tag, "onConfirmAmountResult: result=" + result);
    }

    @Override
    public void onReturnDownloadRsaPublicKey(HashMap<String, String> result) {
    }

    @Override
    public void onSetManagementKey(boolean isSuccess) {
      Utils.LOGD(tag, "onSetManagementKey: b=" + isSuccess);
    }

    @Override
    public void onSetSleepModeTime(boolean isSuccess) {
      Utils.LOGD(tag, "onSetSleepModeTime: b=" + isSuccess);
    }

    @Override
    public void onReturnPowerOffIccResult(boolean isSuccess) {

    }

    @Override
    public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLen) {

    }

    @Override
    public void onEncryptData(String result) {
      Utils.LOGD(tag, "onEncryptData: s=" + result);
    }

    @Override
    public void onAddKey(boolean isSuccess) {

      Utils.LOGD(tag, "onAddKey: b=" + isSuccess);
    }

    @Override
    public void onSetBuzzerResult(boolean isSuccess) {
      Utils.LOGD(tag, "onSetBuzzerResult: b=" + isSuccess);
    }

    @Override
    public void onQposDoTradeLog(boolean isSuccess) {
      Utils.LOGD(tag, "onQposDoTradeLog: b=" + isSuccess);
    }

    @Override
    public void onQposDoGetTradeLogNum(String num) {
      Utils.LOGD(tag, "onQposDoGetTradeLogNum: s=" + num);
    }

    @Override
    public void onReturnPowerOffNFCResult(boolean isSuccess) {

    }

    @Override
    public void onReturnPowerOnNFCResult(boolean isSuccess, String ksn, String atr, int atrLen) {

    }

    @Override
    public void onReturnApduResult(boolean isSuccess, String apdu, int apduLen) {

    }

    @Override
    public void onReturnNFCApduResult(boolean isSuccess, String apdu, int apduLen) {

    }

    @Override
    public void onBluetoothBoardStateResult(boolean state) {
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {
    }

    @Override
    public void onFinishMifareCardResult(boolean isSuccess) {
    }

    @Override
    public void onGetShutDownTime(String time) {
    }

    @Override
    public void onGetSleepModeTime(String time) {
    }

    @Override
    public void onLcdShowCustomDisplay(boolean isSuccess) {

    }

    @Override
    public void onOperateMifareCardResult(Hashtable<String, String> result) {
    }

    @Override
    public void onQposDoGetTradeLog(String orderId, String log) {

    }

    @Override
    public void onQposInfoResult(Hashtable<String, String> result) {
    }

    @Override
    public void onQposKsnResult(Hashtable<String, String> result) {
    }

    @Override
    public void onReadMifareCardResult(Hashtable<String, String> result) {
    }

    @Override
    public void onRequestSignatureResult(byte[] signature) {
    }

    @Override
    public void onSearchMifareCardResult(Hashtable<String, String> result) {
    }

    @Override
    public void onUpdatePosFirmwareResult(UpdateInformationResult result) {
    }

    @Override
    public void onVerifyMifareCardResult(boolean isSuccess) {
    }

    @Override
    public void onWriteMifareCardResult(boolean isSuccess) {
    }

    @Override
    public void writeMifareULData(String data) {

    }

    @Override
    public void verifyMifareULData(Hashtable<String, String> result) {

    }

    @Override
    public void getMifareCardVersion(Hashtable<String, String> result) {

    }

    @Override
    public void getMifareFastReadData(Hashtable<String, String> result) {

    }

    @Override
    public void getMifareReadData(Hashtable<String, String> result) {

    }

    @Override
    public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> result) {

    }

    @Override
    public void onReturnSetMasterKeyResult(boolean isSuccess) {
    }

    @Override
    public void onReturnGetEMVListResult(String result) {
    }

    @Override
    public void onReturnUpdateEMVRIDResult(boolean isSuccess) {
    }

    @Override
    public void onReturnUpdateIPEKResult(boolean isSuccess) {
    }
  }

}
