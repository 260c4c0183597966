/*
 * Drives a Bluetooth pinpad through one card payment for an Android screen. It connects first,
 * using a saved address with retries or else a device picker. A background worker then waits for a
 * swiped, inserted or tapped card and runs the matching magstripe, EMV or contactless flow. Each
 * flow sends an AES-encrypted request to the server. The worker thread blocks on the one-element
 * arrays magstripeWait and emvWait while the request is posted on the UI thread; the HTTP
 * callbacks write a status into element 0 and call notify to wake it. Screen changes go out
 * through ItfUpdateViewPR stage numbers. Callers construct the controller, set the type fields,
 * call initPinpadReader, and call destroyPR at the end.
 */
package com.ps.mpos.lib.core.control;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.galvevik.common.JsonParser;
import com.mirivo.pinpad.DeviceInfo;
import com.mirivo.pinpad.Pinpad;
import com.mirivo.pinpad.PinpadException;
import com.mirivo.pinpad.emv.EMVApplication;
import com.mirivo.pinpad.emv.EMVCommonApplications;
import com.mirivo.pinpad.rfid.ContactlessCard;
import com.mirivo.pinpad.rfid.FeliCaCard;
import com.mirivo.pinpad.rfid.ISO14443Card;
import com.mirivo.pinpad.rfid.ISO15693Card;
import com.mirivo.pinpad.rfid.STSRICard;
import com.mirivo.samples.pinpaddemo.DeviceActivity;
import com.mirivo.samples.pinpaddemo.PinpadHelper;
import com.mirivo.samples.pinpaddemo.PinpadManager;
import com.mirivo.samples.pinpaddemo.TransactionAbortedException;
import com.mirivo.samples.pinpaddemo.TransactionCanceledException;
import com.mirivo.samples.pinpaddemo.TransactionDeniedException;
import com.mirivo.samples.pinpaddemo.TransactionException;
import com.mirivo.samples.pinpaddemo.utils.CryptoUtil;
import com.mirivo.samples.pinpaddemo.utils.HexUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ps.mpos.lib.core.R;
import com.ps.mpos.lib.core.model.LibError;
import com.ps.mpos.lib.core.model.PrefLibTV;
import com.ps.mpos.lib.util.ConstantsPay;
import com.ps.mpos.lib.util.Utils;
import com.ps.mpos.lib.util.UtilsSystem;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-transaction state in fields (card data, KSN, PIN blocks, server responses, EMV tag
 * strings). The card worker thread writes these fields and the HTTP callbacks on the UI thread
 * read them, or the other way round. So the order of writes before each runOnUiThread or notify
 * matters.
 */
public final class LibPinpadReaderController extends LibReaderController{
    final String LOG_TAG = "PinpadDemo";
    final String tag = "LibPinpadReaderController";

    /**
     * Set only in initPinpadReader from PinpadManager.getInstance. Every pinpad call goes through
     * it, so connecting, starting a transaction or calling requestInputPin needs initPinpadReader
     * to have run first. destroyPR and showCancelPinpad are the only members that check it for
     * null.
     */
    private PinpadManager mPinpadManager;

    /**
     * mData is the magstripe card data as hex with its first byte dropped, and mKSN is the hex
     * result of dukptGenerateKeyOnline; both are sent by magstripeSales. mPinBlock is the online
     * EMV PIN block passed to emvSales. mEZPK is the key string the magstripe server response
     * returns for the second, PIN-carrying request.
     */
    private String mData, mPinBlock, mKSN,mEZPK;
    /**
     * 16-byte key read only by requestInputPin, which passes it to CryptoUtil.decrypt3DESECB to
     * turn the pinpad's PIN block back into clear digits.
     */
    private byte[] KEY_PIN = decode("22 22 22 22 22 22 22 22 22 22 22 22 22 22 22 22");
    /**
     * Non-negative stages count up in step order, each defined as the previous one plus one, so
     * inserting a new stage shifts every later value. The negative values are overlays (connect
     * failed, hide or show progress). All of them are passed unchanged to
     * ItfUpdateViewPR.showViewByStage.
     */
    public static final int STAGE_NO_ENABLE_BLUETOOTH = 0;
    public static final int STAGE_NO_CONNECT_DEVICE = STAGE_NO_ENABLE_BLUETOOTH + 1;
    public static final int STAGE_CONNECTING_DEVICE = STAGE_NO_CONNECT_DEVICE + 1;
    public static final int STAGE_WAIT_SWIPE_CARD = STAGE_CONNECTING_DEVICE + 1;
    public static final int STAGE_PROCESSING = STAGE_WAIT_SWIPE_CARD + 1;
    public static final int STAGE_ENTER_PIN = STAGE_PROCESSING + 1;
    public static final int STAGE_FALSE_CONNECT_DEVICE = -1;
    public static final int STAGE_HIDE_PROGRESS = -2;
    public static final int STAGE_SHOW_PROGRESS = -3;

    /**
     * GET_SERIAL_NUMBER only connects and reports the reader serial through ResultConnectDevice.
     * SWIPE_CARD, the default, goes on to start a card transaction.
     */
    public static final int TYPE_CONTROLLER_GET_SERIAL_NUMBER = 1;
    public static final int TYPE_CONTROLLER_SWIPE_CARD = TYPE_CONTROLLER_GET_SERIAL_NUMBER + 1;

    /**
     * Connection attempts are numbered from 1, and another attempt is scheduled while the failed
     * attempt's number is at most this value. With the default 3, attempts 1 to 4 are made before
     * STAGE_FALSE_CONNECT_DEVICE is shown.
     */
    private int numberMaxRetryConnectPR = 3;
    /**
     * Passed to PinpadHelper.presentCardByTypeCheckCard on every loop of startTransaction, so it
     * decides which card entry the worker waits for.
     */
    private int typePresentCard = PinpadHelper.TYPE_SWIPE_CARD;
    /**
     * With NFC_READ_CARD the tapped card's UID is sent to the host through ItfResultProcessNfc.
     * With NFC_PROCESS_TRANS that call is skipped, but the contactless branch still marks
     * contactLessWait as OK.
     */
    public static final int NFC_READ_CARD = 1;
    public static final int NFC_PROCESS_TRANS = NFC_READ_CARD + 1;
    private int typeProcessNfc = NFC_READ_CARD;//default: only read nfc card
    private int typeController = TYPE_CONTROLLER_SWIPE_CARD;

    /**
     * Set by emvCheckHaveFallBack when chip application selection fails, and sent as "isFallback"
     * in the next magstripe request. Nothing in this class sets it back to false, so it keeps its
     * last value for the life of the controller.
     */
    private boolean isFallBack = false;
    /**
     * At most one connect task is tracked; connectToDevice cancels the previous one before
     * starting the next.
     */
    private TaskPinpadReaderConnect taskPinpadReaderConnect;
    private ResultConnectDevice callBackConnectDevice;
    /**
     * Key slot numbers passed to the pinpad. KEY_IPEK_INDEX feeds dukptGenerateKeyOnline. When the
     * reader encrypt mode is "1", the PVC slot is used for magstripe data, and for the EMV tags
     * when typeApi is TYPE_API_PVC; the STB slot is used for the EMV tags in every other mode-"1"
     * case. Outside mode "1", 0xFF is passed instead of a slot from these fields.
     */
    private int KEY_IPEK_INDEX = 0;
    private int KEY_DATA_STB_INDEX = 0x0B;
    private int KEY_DATA_PVC_INDEX = 0x0A;
    /**
     * Both are stored by emvSales' success handler and read later by confirmEmvTransaction. So
     * confirmation can only follow an emvSales response that held an "approval" object. They are
     * assigned before the approval code is checked, so a declined response also overwrites them.
     */
    private JSONObject joApproval, joRootEmvSale;
    /**
     * Filled from the approved emvSales response's "emvTags" when present, then parsed in
     * processEMVOnlineTransaction. While it is still null, the parse step's equals call throws
     * inside its try. That skips issuer authentication and script 71.
     */
    private String emv_script;
    /**
     * Filled with the "PAN" value by getCardData's success handler.
     */
    private String mPanApproval="";

    private String transactionIdMagstripe ="";

    /**
     * May be null; each use is null-checked, and then that UI update is simply skipped.
     */
    private ItfUpdateViewPR cbUpdateUI;
    /**
     * Taken from the context by a cast inside processContactlessCard, so the hosting Activity must
     * implement ItfResultProcessNfc.
     */
    private ItfResultProcessNfc callbackNfc;
    /**
     * Both are filled by processGetDataEmv and sent by the EMV requests. mDataEmv is the kernel
     * tag dump with spaces removed, and mPrivateTag is the encrypted tag block.
     */
    private String mPrivateTag = "", mDataEmv = "";

    /**
     * Called both from the UI thread and from the card worker thread; processEMVTransaction and
     * processMagneticCardTransaction call updateViewByStage directly on the worker.
     * Implementations must switch threads themselves before touching views.
     */
    public interface ItfUpdateViewPR {
        void showViewByStage(int stage);

        void showDialogFallback(String msgSwipeCard);

        void showDialogErrorFinish(String msgError, boolean isDone);

        /**
         * The battery argument is always the string "6" when this class calls it.
         */
        void onSuccessConnectDevice(String mSerialNumberDevice, String battery);

        void showDialogSaleWithSTB();

    }

    /**
     * Used only when typeController is TYPE_CONTROLLER_GET_SERIAL_NUMBER; it receives the serial
     * read from getIdentification and the fixed battery string "6".
     */
    public interface ResultConnectDevice {
        public void onSuccessConnectDevice(String serialNumberReader, String battery);

        void showToastNotify(String msg);
    }

    /**
     * Opens the Bluetooth link on an AsyncTask background thread. A failed attempt does not loop
     * itself: onPostExecute schedules a fresh task through connectToDevice with the attempt number
     * raised by one.
     */
    private class TaskPinpadReaderConnect extends AsyncTask<Void, Void, Boolean> {
        String btAddress;
        int numRunConnect;

        public TaskPinpadReaderConnect(String btAddress, int numRunConnect) {
            this.btAddress = btAddress;
            this.numRunConnect = numRunConnect;
        }

        /**
         * Only IOException is turned into a false result, with a toast posted to the UI thread
         * through showToast. Any other exception from connect escapes the task.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Utils.LOGD(tag,"do bg TaskAudioReaderConnect");
            boolean resultConn;
            try {
                mPinpadManager.connect(btAddress);
                resultConn = true;
            } catch (IOException e) {
                e.printStackTrace();
                showToast(getString(R.string.msg_failed_to_connect_to_pinpad)+": "+e.getMessage());
                resultConn = false;
            }
            return resultConn;
        }

        /**
         * Runs on the UI thread. A successful connection here does not start a card transaction in
         * SWIPE_CARD mode; that happens only through the OnConnectionEstablished listener that
         * initPinpadReader(true) registers. In GET_SERIAL_NUMBER mode the serial is reported here,
         * and in both modes the address is saved for the next auto-connect.
         */
        @Override
        protected void onPostExecute(Boolean resultConn) {
            Utils.LOGD(tag,"onPostExecute TaskAudioReaderConnect:resultConn="+resultConn);
            if (resultConn) {
                updateViewByStage(STAGE_HIDE_PROGRESS);
                if(typeController==TYPE_CONTROLLER_GET_SERIAL_NUMBER)
                checkHaveCallBackResultConnect();
                saveBluetoothAddress();
            } else {
                // Worked example with the default limit 3: attempt 3 fails, 3 <= 3, so attempt 4
                // runs; attempt 4 fails, 4 <= 3 is false, so the failure stage is shown.
                if (numRunConnect <= numberMaxRetryConnectPR) {
                    connectToDevice(numRunConnect + 1, btAddress);
                } else {
                    updateViewByStage(STAGE_FALSE_CONNECT_DEVICE);
                }
            }
        }
    }

    /**
     * Only stores references; no pinpad or Bluetooth work happens until initPinpadReader is
     * called.
     */
    public LibPinpadReaderController(Context context, Intent intent,ItfUpdateViewPR cbUpdateUI, ItfResultPay cbResultPay) {
        super(context);
        this.intent = intent;
        this.cbUpdateUI = cbUpdateUI;
        initVariable(cbResultPay);
    }

    public void setTypePresentCard(int typePresentCard) {
        this.typePresentCard = typePresentCard;
    }

    /**
     * Read by startTransaction's contactless branch at card time, so it may be changed before the
     * card is tapped.
     */
    public void setTypeProcessNfc(int typeProcessNfc) {
        this.typeProcessNfc = typeProcessNfc;
    }

    public void setNumberMaxRetryConnectPR(int numberMaxRetryConnectPR) {
        this.numberMaxRetryConnectPR = numberMaxRetryConnectPR;
    }

    public void setCallBackConnectDevice(ResultConnectDevice callBackConnectDevice) {
        this.callBackConnectDevice = callBackConnectDevice;
    }

    /**
     * Read by initPinpadStartTransaction and by the connect task's onPostExecute. Set it before
     * initPinpadReader, or the default SWIPE_CARD flow starts.
     */
    public void setTypeController(int typeController) {
        this.typeController = typeController;
    }

    /**
     * Same as initPinpadReader(false): no listener is added for a later connection, so only an
     * already open link starts the flow.
     */
    public void initPinpadReader() {
        initPinpadReader(false);
    }

    /**
     * Gets the shared PinpadManager and registers a close listener that restarts the Bluetooth
     * setup. With isHandleConnectOpen it also re-runs initPinpadStartTransaction on the UI thread
     * whenever a connection is established. It then tries to start at once: if no link is open,
     * the attempt fails inside initPinpadStartTransaction, which falls back to initBluetoothAndPR.
     */
    public void initPinpadReader(boolean isHandleConnectOpen) {
        Utils.LOGD(tag,"-initPinpadReader: haveHandlerConnectOpen="+isHandleConnectOpen);
        mPinpadManager = PinpadManager.getInstance(context);
        mPinpadManager.setOnConnectionClosedListener(new PinpadManager.OnConnectionClosedListener() {
            @Override
            public void OnConnectionClosed() {
                // The context is cast to Activity here, so it must be one. Reconnecting is skipped
                // when no dialog can be shown or the Activity is finishing, which keeps a closing
                // screen from starting a new connection.
                if (UtilsSystem.canShowDialog(context) && !((Activity)context).isFinishing()) {
                    showToast(context.getString(R.string.msg_pinpad_connection_is_closed));
                    Utils.LOGD(tag,"--ClosedListener---------->>>");
                    initBluetoothAndPR();
                }
            }
        });

        // Without this listener, a link opened later by TaskPinpadReaderConnect or DeviceActivity
        // never starts the card flow in SWIPE_CARD mode, because onPostExecute only reports the
        // serial and saves the address.
        if (isHandleConnectOpen) {
            mPinpadManager.setOnConnectionEstablishedListener(new PinpadManager.OnConnectionEstablishedListener() {
                @Override
                public void OnConnectionEstablished() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initPinpadStartTransaction();
                        }
                    });
                }
            });
        }
        // Runs even when the listener was just added; if the pinpad is already connected this call
        // starts the flow straight away.
        initPinpadStartTransaction();
    }

    /**
     * Starts either the serial report or the card flow, provided a pinpad link is open. Any
     * exception in this path, including one from the first pinpad call, sends control to
     * initBluetoothAndPR to connect again.
     */
    private void initPinpadStartTransaction() {
        Utils.LOGD(tag,"--initPinpadStartTransaction: typeController="+typeController);
        try {
            // The returned name is discarded; the call matters only for whether it throws, which
            // routes the no-connection case to the catch below.
            mPinpadManager.getBluetoothName();
            saveBluetoothAddress();
            if (typeController == TYPE_CONTROLLER_GET_SERIAL_NUMBER) {
                checkHaveCallBackResultConnect();
            }else if(typeController == TYPE_CONTROLLER_SWIPE_CARD){
                updateViewByStage(STAGE_WAIT_SWIPE_CARD);
                updateSerialNumberReader();
                // The pinpad setup runs on its own thread through invokeHelper: prepare the
                // screen, set the pinpad clock from the phone, and enable events. Only then is
                // startTransaction posted back to the UI thread, and it in turn starts another
                // worker for the card loop.
                invokeHelper(new MethodInvoker() {
                    @Override
                    public void invoke(Pinpad pinpad) throws PinpadException, IOException, TransactionException {
                        PinpadHelper.initScreen(pinpad);
                        try {
                            // A failed clock update is logged and ignored so it cannot stop the
                            // transaction from starting.
                            pinpad.sysSetDate(Calendar.getInstance());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        pinpad.sysEnableEvents(448);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startTransaction();
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            initBluetoothAndPR();
        }
    }

    /**
     * Three outcomes. No adapter means the flow ends with STATUS_FINISH_PR_NOT_SUPPORT_BT. A
     * disabled adapter shows STAGE_NO_ENABLE_BLUETOOTH and asks the user to enable it; this method
     * does not connect after that. An enabled adapter moves on to checkAutoConnectReader.
     */
    private void initBluetoothAndPR(){
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            if (adapter.isEnabled()) {
                checkAutoConnectReader();
            } else {
                updateViewByStage(STAGE_NO_ENABLE_BLUETOOTH);
                UtilsSystem.enableBluetooth(context, REQUEST_ENABLE_BT);
            }
        } else {
            showToast(context.getString(R.string.msg_bluetooth_is_not_supported));
            finish(STATUS_FINISH_PR_NOT_SUPPORT_BT);
        }
    }

    /**
     * A saved address leads straight to connect attempt 1. With no saved address the user picks a
     * device in DeviceActivity.
     */
    public void checkAutoConnectReader() {
        updateViewByStage(STAGE_NO_CONNECT_DEVICE);
        String btAddress = PrefLibTV.getBluetoothAddress(context);
        Utils.LOGD(tag,"----checkAutoConnectReader: bluetoothAddress="+btAddress);
        if (TextUtils.isEmpty(btAddress)) {
            waitConnectPR();
        } else {
            connectToDevice(1, btAddress);
        }
    }

    /**
     * Opens DeviceActivity for a result under REQUEST_DEVICE, passing any saved address as the
     * "btAddress" extra. FLAG_ACTIVITY_REORDER_TO_FRONT brings back an existing instance instead
     * of stacking a new one. The context must be an Activity for the cast below.
     */
    public void waitConnectPR() {
        updateViewByStage(STAGE_CONNECTING_DEVICE);
        Intent intentConnect = new Intent(context, DeviceActivity.class);
        String btAddress = PrefLibTV.getBluetoothAddress(context);
        if (!TextUtils.isEmpty(btAddress)) {
            intentConnect.putExtra("btAddress", btAddress);
        }
        intentConnect.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Activity activity = (Activity) context;
        activity.startActivityForResult(intentConnect, REQUEST_DEVICE);
    }

    /**
     * Shows progress and replaces any running connect task. A task cancelled through
     * AsyncTask.cancel gets onCancelled instead of onPostExecute, so a replaced task cannot
     * schedule its own retries alongside the new one.
     */
    private void connectToDevice(int numRunConnect, String btAddress) {
        Utils.LOGD(tag,"--connectToDevice: numRunConnect="+numRunConnect +" btAddress="+btAddress);
        updateViewByStage(STAGE_SHOW_PROGRESS);
        if (taskPinpadReaderConnect != null) {
            taskPinpadReaderConnect.cancel(true);
            taskPinpadReaderConnect = null;
        }
        taskPinpadReaderConnect = new TaskPinpadReaderConnect(btAddress, numRunConnect);
        taskPinpadReaderConnect.execute();
    }

    /**
     * Does nothing without a ResultConnectDevice. If reading the identification throws
     * IOException, the error is only printed and the callback is not called, so the caller gets no
     * result at all.
     */
    private void checkHaveCallBackResultConnect() {
        if (callBackConnectDevice == null) return;
        try {
            DeviceInfo devInfo = mPinpadManager.getPinpad().getIdentification();
            callBackConnectDevice.onSuccessConnectDevice(devInfo.getDeviceSerialNumber(), "6");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Persists the connected device's address so the next checkAutoConnectReader can connect
     * directly without the picker. An empty address is not stored, and any failure is ignored.
     */
    private void saveBluetoothAddress() {
        try {
            if(!TextUtils.isEmpty(mPinpadManager.getBluetoothAddress()))
                PrefLibTV.setBluetoothAddress(context, mPinpadManager.getBluetoothAddress());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the toast to the UI thread so that background code such as the connect task's
     * doInBackground can call it.
     */
    private void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * One block of pinpad work that invokeHelper runs on a new thread.
     */
    private interface MethodInvoker {
        void invoke(Pinpad pinpad) throws PinpadException, IOException, TransactionException;
    }

    /**
     * Takes the Pinpad from the manager on the calling thread, then runs the invoker on a new
     * Thread each call. A PinpadException is only logged and the link stays open, while
     * IOException and TransactionException disconnect the pinpad. Runtime exceptions are not
     * caught and end the thread.
     */
    private void invokeHelper(final MethodInvoker invoker) {
        final Pinpad pinpad = mPinpadManager.getPinpad();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    invoker.invoke(pinpad);
                } catch (PinpadException e) {
                    e.printStackTrace();
                    StringWriter error = new StringWriter();
                    PrintWriter errorWriter = new PrintWriter(error);
                    e.printStackTrace(errorWriter);


                } catch (IOException e) {
                    // Disconnecting after an I/O or transaction failure leaves the next start to
                    // the connection-closed path or to a fresh initPinpadReader.
                    e.printStackTrace();
                    mPinpadManager.disconnect();
                } catch (TransactionException e) {
                    e.printStackTrace();
                    mPinpadManager.disconnect();
                }
            }
        });
        thread.start();
    }

    /**
     * Runs the card loop on a worker thread. Each loop waits for a card of the configured kind and
     * runs its flow until one flow completes. The thread then blocks for any pending magstripe
     * reply and shows the outcome on the pinpad.
     */
    private void startTransaction() {
        currStageProcess = STAGE_PROCESS_START;
        invokeHelper(new MethodInvoker() {
            @Override
            public void invoke(Pinpad pinpad) throws PinpadException, IOException, TransactionException {
                try {
                    boolean isProcessDone = false;
                    // Inside this do-while, each continue jumps to the !isProcessDone test, which
                    // is still true, so the pinpad asks for a card again. Only a finished flow
                    // sets isProcessDone.
                    do {
                        // Any card kind other than the three handled below leaves isProcessDone
                        // false, so the loop simply waits for the next card.
                        final int cardType = PinpadHelper.presentCardByTypeCheckCard(pinpad, typePresentCard);
                        if (cardType == PinpadHelper.CARD_SC) {
                            byte[] atr = null;
                            // The chip slot is powered off before it is powered on, so the ATR
                            // always comes from a fresh power-up. A failed power-on leaves atr
                            // null, and the loop asks for a card again.
                            pinpad.scCardPowerOff(0);
                            try {
                                atr = pinpad.scCardPowerOn(0);
                            } catch (PinpadException e) {
                                // No card
                                e.printStackTrace();
                            }
                            if (atr != null) {
                                pinpad.emvATRValidation(false, atr);
                                final int emvResult = pinpad.emvGetLastStatus();
                                // A non-zero kernel status after ATR validation means the chip is
                                // rejected, and the user is asked to present a card again.
                                if (emvResult != 0) {
                                    continue;
                                }

                                // A JSONException here comes from the tag-config JSON missing a
                                // key. It is rethrown as TransactionAbortedException so the catch
                                // below shows the aborted screen and finishes the flow.
                                try {
                                    processEMVTransaction(pinpad);
                                } catch (final JSONException e) {
                                    e.printStackTrace();
                                    throw new TransactionAbortedException(e.getMessage());
                                }
                                isProcessDone = true;
                            }
                        } else if (cardType == PinpadHelper.CARD_MS) {
                            byte[] ksn;
                            byte[] msData;
                            try {
                                // The KSN is generated before the card data is read. The data is
                                // fetched with the PVC key slot in encrypt mode "1" and with 0xFF
                                // otherwise. Pinpad error code 8 restarts the card wait; every
                                // other code is rethrown to the outer handlers.
                                ksn = pinpad.dukptGenerateKeyOnline(KEY_IPEK_INDEX);
                                if (PrefLibTV.getReaderEncryptMode(context).equals("1")) {
                                    msData = pinpad.msGetCardData3DESCBC(KEY_DATA_PVC_INDEX, 0xAABBCCDD);
                                } else {
                                    msData = pinpad.msGetCardData3DESCBC(0xFF, 0xAABBCCDD);
                                }
                            } catch (PinpadException e) {
                                if (e.getErrorCode() != 8) {
                                    throw e;
                                }
                                continue;
                            }
                            // Drops the first byte of the pinpad reply before hex-encoding: a
                            // 41-byte reply gives 40 bytes of cardData, that is 80 hex digits plus
                            // spaces in mData.
                            byte[] cardData = new byte[msData.length - 1];
                            System.arraycopy(msData, 1, cardData, 0, cardData.length);
                            mData = HexUtil.byteArrayToHexString(cardData);
                            mKSN = HexUtil.byteArrayToHexString(ksn);
                            // Blocks until the server's first magstripe reply arrives; a PIN-based
                            // second request may still be pending when it returns.
                            processMagneticCardTransaction(pinpad);
                            isProcessDone = true;
                        } else if (cardType == PinpadHelper.CARD_CC) {
                            // A null contactless card means the tap could not be read, so the loop
                            // waits for another card.
                            final ContactlessCard cardNFC = PinpadHelper.getContactlessCard();
                            if (cardNFC == null) {
                                continue;
                            }
                            if (typeProcessNfc == NFC_READ_CARD) {
                                processContactlessCard(cardNFC);
                            }
                            // Marked OK in both NFC modes, so the pinpad always shows the
                            // remove-card and success screens after a tap.
                            contactLessWait[0] = STATUS_OK;
                            isProcessDone = true;
                        }
                    } while (!isProcessDone);

                    // Set when the first magstripe reply asked for a PIN.
                    // processMagneticCardTransaction then posted the PIN-based request and
                    // returned, so the worker waits here for that second reply before choosing the
                    // screen.
                    if (magstripeWait[0].equals(STATUS_WAIT_INPUT_PIN))
                        waitPinpadResponseMagstripe();
                    Utils.LOGE(LOG_TAG,"-333-bb--end process: magstripe="+magstripeWait[0]+" emvWait[0]="+emvWait[0]);
                    // Any one flow reporting OK produces the remove-card prompt followed by the
                    // success screen. A failed flow shows neither, because its error was already
                    // handled on the UI side.
                    if ( magstripeWait[0].equals(STATUS_OK) ||
                         emvWait[0].equals(STATUS_OK) ||
                         contactLessWait[0].equals(STATUS_OK)) {
                        PinpadHelper.removeCard(pinpad);
                        PinpadHelper.showSuccessful(pinpad);
                    } else if (emvWait[0].equals(STATUS_EMV_CONTINUE_STB)) {
                    }


                } catch (final TransactionAbortedException e) {
                    // Each of these four handlers shows a pinpad screen, ends the flow with a
                    // matching finish status, and rethrows so that invokeHelper's handlers run
                    // too. IOException is not caught here, so a lost link reaches invokeHelper
                    // with no finish call.
                    PinpadHelper.showAborted(pinpad);
                    finish(STATUS_FINISH_PR_ABORTED_EXP);
                    throw e;
                } catch (final TransactionCanceledException e) {
                    PinpadHelper.showCanceled(pinpad);
                    finish(STATUS_FINISH_PR_CANCELED_EXP);
                    throw e;
                } catch (final TransactionDeniedException e) {
                    PinpadHelper.showDenied(pinpad);
                    finish(STATUS_FINISH_PR_DENIED_EXP);
                    throw e;
                } catch (final PinpadException e) {
                    PinpadHelper.showAborted(pinpad);
                    finish(STATUS_FINISH_PR_EXCEPTION);
                    throw e;
                }
            }
        });
    }

    /**
     * Runs one EMV chip transaction on the worker thread. It loads terminal settings from the
     * stored tag config, resets and configures the kernel, and loads the application list. It then
     * loops over selection, read, risk checks and cardholder verification until the first
     * certificate, and decides from its CID whether to go online. When the fallback path is taken
     * it returns normally without a certificate, and startTransaction treats that as done.
     */
    private void processEMVTransaction(Pinpad pinpad) throws PinpadException, IOException, TransactionException, JSONException {
        currStageProcess = STAGE_PROCESS_START_EMV;

        /*
         * Show process screen
         */
        updateViewByStage(STAGE_PROCESSING);

        appendLogAction("- Process EMV card");

        JSONObject joInitTag;
        try {
            // If the stored config does not parse, an empty object is used, and the first
            // getString below then throws JSONException. startTransaction turns that into an
            // aborted transaction.
            joInitTag = new JSONObject(PrefLibTV.getTagConfig(context));
        } catch (JSONException e) {
            appendLogAction("- ERROR joInitTag--");
            e.printStackTrace();
            joInitTag = new JSONObject();
        }

        PinpadHelper.showBusy(pinpad);

        /*
         * Initialize EMV
         */
        appendLogAction("- Init EMV kernel");
        // The kernel is de-initialised and initialised for every card, so no data set for an
        // earlier card is still present.
        pinpad.emvDeinitialise();
        pinpad.emvInit();

        /*
         * Initialize EMV Tags
         */
        appendLogAction("- Set EMV tags:"+joInitTag.toString());
        // Terminal values come from the config JSON, except one that is set from the stored reader
        // serial number. A missing config key throws JSONException before any card data is read.
        pinpad.emvSetDataAsString(0x9F40, joInitTag.getString("tag9F40AdditionalTerminalCapabilities"));
        pinpad.emvSetDataAsString(0x9F1E, PrefLibTV.getSerialNumber(context));
        pinpad.emvSetDataAsString(0x9F1A, joInitTag.getString("tag9F1ATerminalCountryCode"));
        pinpad.emvSetDataAsString(0x9F35, joInitTag.getString("tag9F35TerminalType"));
        throwOnEMVError(pinpad);
        pinpad.emvSetDataAsString(0x9F33, joInitTag.getString("tag9F33TerminalCapabilities"));
        throwOnEMVError(pinpad);

        /*
         * Select application
         */
        EMVApplication[] applications = new EMVApplication[]{
                new EMVApplication(decode("A0 00 00 00 03 10 10"), "VISA CR/DB", 1),
                new EMVApplication(decode("A0 00 00 00 03 20 10"), "VISA ELECTRON", 1),
                new EMVApplication(decode("A0 00 00 00 03 20 20"), "V PAY", 1),
                new EMVApplication(decode("A0 00 00 00 03 30 10"), "VISA INTERLINK", 1),
                new EMVApplication(decode("A0 00 00 00 03 40 10"), "VISA", 1),
                new EMVApplication(decode("A0 00 00 00 03 50 10"), "VISA", 1),
                new EMVApplication(decode("A0 00 00 00 03 80 10"), "VISA PLUS", 1),
                new EMVApplication(decode("A0 00 00 00 04 10 10"), "MASTERCARD CR/DB", 1),
                new EMVApplication(decode("A0 00 00 00 04 20 10"), "MASTERCARD", 1),
                new EMVApplication(decode("A0 00 00 00 04 30 10"), "MASTERCARD", 1),
                new EMVApplication(decode("A0 00 00 00 04 40 10"), "MASTERCARD", 1),
                new EMVApplication(decode("A0 00 00 00 04 50 10"), "MASTERCARD", 1),
                new EMVApplication(decode("A0 00 00 00 04 99 99"), "MASTERCARD", 1),
                new EMVApplication(decode("A0 00 00 00 04 30 60"), "MAESTRO", 1),
                new EMVApplication(decode("A0 00 00 00 05 00 01"), "MAESTRO UK", 1),
                new EMVApplication(decode("A0 00 00 00 65 10 10"), "JCB", 1),
                new EMVApplication(decode("A0 00 00 00 04 60 00"), "CIRRUS", 1),
                new EMVApplication(decode("A0 00 00 00 25 01 00"), "AMERICAN EXPRESS", 2),
                new EMVApplication(decode("A0 00 00 00 25 00 00"), "AMERICAN EXPRESS", 2),
                new EMVApplication(decode("A0 00 00 00 10 30 30"), "UNKNOWN", 1),
                new EMVApplication(decode("A0 00 00 00 99 90 90"), "UNKNOWN", 1),
                new EMVApplication(decode("A0 00 00 00 05 00 02"), "UK SOLO", 1),
                new EMVApplication(decode("A0 00 00 01 52 30 10"), "DISCOVER", 1),
                new EMVApplication(decode("A0 00 00 00 29 10 10"), "LINK ATM NETWORK", 1),
                new EMVApplication(decode("A0 00 00 01 21 10 10"), "DANKORT", 1),
                new EMVApplication(decode("A0 00 00 01 41 00 01"), "CoGeBan", 1),
                new EMVApplication(decode("A0 00 00 00 42 10 10"), "CB CARD", 1),
        };

        appendLogAction("- Load application list");
        // Loads the fixed application list above into the kernel. Each label is what the
        // cardholder sees if the selection list is offered.
        pinpad.emvLoadAppList(0, false, applications);
        throwOnEMVError(pinpad);

        // Both flags live across iterations of the loop below. isDedicatedMode becomes true once
        // an application is accepted and is never cleared afterwards. isDone ends the loop.
        boolean isDedicatedMode = false;
        boolean isDone = false;
        do {
            EMVApplication emvApp = null;

            /*
             * Get common applications
             */
            EMVCommonApplications commonApps = pinpad.emvGetCommonAppList();
            // The log text names each status this switch handles. Status 1 offers a list, status 2
            // gives a single application, and status 3, like any other value, leads to the
            // fallback check.
            final int emvStatusCommonAppList = pinpad.emvGetLastStatus();
            appendLogAction("- Get common application list: emvStatus: " + emvStatusCommonAppList);
            switch (emvStatusCommonAppList) {
                case 1: {
                    appendLogAction(" **EMV_LIST_AVAILABLE");
                    /*
                     * Select application
                     */
                    String[] items = new String[commonApps.getApplications().length];
                    // The application labels are shown on the pinpad, and the returned index picks
                    // the application to use.
                    for (int i = 0; i < commonApps.getApplications().length; i++) {
                        items[i] = commonApps.getApplications()[i].getLabelString();
                    }

                    int index = PinpadHelper.select(pinpad, items);
                    emvApp = commonApps.getApplications()[index];
                    break;
                }
                case 2: {
                    appendLogAction(" **EMV_APPLICATION_AVAILABLE");
                    emvApp = commonApps.getApplications()[0];
                    // The pinpad asks for confirmation only when the card requires it; a refusal
                    // cancels the whole transaction.
                    if (commonApps.isConfirmationRequired()) {
                        if (!PinpadHelper.confirm(pinpad, emvApp.getLabelString() + "?")) {
                            throw new TransactionCanceledException("Cancel application confirmation");
                        }
                    }
                    break;
                }
                case 3: {
                    appendLogAction(" **EMV_NO_COMMON_APPLICATION");
                    // emvCheckHaveFallBack bumps a stored counter. When it returns false, the
                    // transaction aborts with "No common application found".
                    isFallBack = emvCheckHaveFallBack();
                    if (!isFallBack) throw new TransactionAbortedException("No common application found");
                    break;
                }
                default:
                    appendLogAction(" **error");
                    isFallBack = emvCheckHaveFallBack();
                    // When there is no fallback, an error status throws here. A status of 0 does
                    // not throw, so emvApp stays null and the check below aborts with "SYSTEM
                    // ERROR".
                    if (!isFallBack) throwOnEMVError(pinpad);
            }

            // Fallback leaves the loop without an exception. The host then shows the swipe-card
            // dialog, and startTransaction ends its loop because processEMVTransaction returned
            // normally.
            if (isFallBack) {
                showDialogCaseFallBack();
                break;
            }

            if (emvApp == null) {
                appendLogAction(" emvApp == null");
                throw new TransactionAbortedException("SYSTEM ERROR");
            }
            appendLogAction("  chose Application: " + emvApp.getLabelString());

            // The AID bytes are hex-encoded and the spaces removed, so the prefix checks further
            // down compare a continuous hex string.
            String mAID = HexUtil.byteArrayToHexString(emvApp.getAID()).trim().replace(" ", "");
            appendLogAction("  AID: " + mAID);

            appendLogAction("- Set EMV tags");
            // Time and date come from the phone clock in the formats HHmmss and yyMMdd. The next
            // two tags are fixed values, and each set is checked right after it.
            pinpad.emvSetDataAsString(0x9F21, Utils.convertTimestamp(System.currentTimeMillis(), "HHmmss"));
            throwOnEMVError(pinpad);
            pinpad.emvSetDataAsString(0x9A, Utils.convertTimestamp(System.currentTimeMillis(), "yyMMdd"));
            throwOnEMVError(pinpad);
            pinpad.emvSetDataAsString(0x9F41, "0001");
            throwOnEMVError(pinpad);
            pinpad.emvSetDataAsString(0x9F03, "000000000000");
            throwOnEMVError(pinpad);
            /*
             * Initial application processing
             */
            pinpad.emvInitialAppProcessing(emvApp.getAID());
            // If the call itself reports an error, the transaction aborts here. The status read
            // next picks how the loop goes on.
            throwOnEMVError(pinpad);
            final int emvStatus = pinpad.emvGetLastStatus();
            appendLogAction("- Initial application processing: emvStatus=" + emvStatus);
            // Status 12 aborts. Statuses 57 and 56 break out of the switch, and while
            // isDedicatedMode is still false the continue below goes back to the common
            // application list. Any other status is checked for error and marks the application as
            // selected.
            switch (emvStatus) {
                case 12:
                    appendLogAction(" **EMV_BLOCKED_APPLICATION");
                    throw new TransactionAbortedException("Application is blocked");
                case 57:
                    appendLogAction(" **EMV_INVALID_APPLICATION");
                    break;
                case 56:
                    appendLogAction(" **EMV_APPLICATION_NOT_FOUND");
                    appendLogAction(" **EMV_INVALID_APPLICATION");
                    break;
                default:
                    appendLogAction(" **selected application");
                    throwOnEMVError(pinpad);
                    isDedicatedMode = true;
                    break;
            }

            // continue in this do-while goes to the !isDone test, which is still false, so
            // selection starts again with a fresh emvGetCommonAppList.
            if (!isDedicatedMode) {
                continue;
            }

            /*
             * Read tags
             */
            PinpadHelper.showBusy(pinpad);
            appendLogAction("- Read EMV tags");
            // The returned values are discarded; these reads only check that the kernel can return
            // the tags, as the log lines show.
            pinpad.emvGetDataAsString(24365);
            throwOnEMVError(pinpad);
            appendLogAction(" TAG_LANGUAGE_PREFERENCE:emvstatus="+pinpad.emvGetLastStatus());
            pinpad.emvGetDataAsString(40721);
            throwOnEMVError(pinpad);
            appendLogAction(" TAG_ISSUER_CODE_INDEX:emvstatus="+pinpad.emvGetLastStatus());
            appendLogAction("- emv Read AppData");
            // An empty tag list is passed, so the read uses the kernel's own selection of
            // application data.
            pinpad.emvReadAppData(new int[0]);
            throwOnEMVError(pinpad);

            appendLogAction("- TRANSACTION DATA PROCESSING");
            pinpad.emvGetDataAsString(24357);
            throwOnEMVError(pinpad);
            appendLogAction(" TAG_EFFECTIVE_DATE:emvstatus="+pinpad.emvGetLastStatus());
            pinpad.emvGetDataAsString(24356);
            throwOnEMVError(pinpad);
            appendLogAction(" TAG_EXPIRY_DATE:emvstatus="+pinpad.emvGetLastStatus());
            appendLogAction(" check mAID:" + mAID);
            JSONObject joInitTagUseAid = null;
            // The AID prefix chooses a per-scheme config from preferences: the prefixes logged as
            // VISA, Master and JCB. Any other AID keeps the terminal defaults set earlier and goes
            // on without aborting.
            if (mAID.startsWith("A000000003")) {
                joInitTagUseAid = new JSONObject(PrefLibTV.getTagConfigVisa(context));
                appendLogAction("set VISA app");
            } else if (mAID.startsWith("A000000004")) {
                joInitTagUseAid = new JSONObject(PrefLibTV.getTagConfigMaster(context));
                appendLogAction("set Master app");
            } else if (mAID.startsWith("A000000065")) {
                joInitTagUseAid = new JSONObject(PrefLibTV.getTagConfigJCB(context));
                appendLogAction("set JCB app");
            }

            // The four values are set in order. Each log line records the status before
            // throwOnEMVError checks it, so the log shows the failing status even when the
            // transaction aborts.
            if (joInitTagUseAid != null) {
                pinpad.emvSetDataAsString(0x9F09, joInitTagUseAid.getString("tag9F09AppVersionNumber"));
                appendLogAction(" set app version number:" + pinpad.emvGetLastStatus());
                throwOnEMVError(pinpad);
                pinpad.emvSetDataAsString(0xDF05, joInitTagUseAid.getString("tagDF05TermActionOnline"));
                appendLogAction(" set action online:" + pinpad.emvGetLastStatus());
                throwOnEMVError(pinpad);
                pinpad.emvSetDataAsString(0xDF04, joInitTagUseAid.getString("tagDF04TermActionDenial"));
                appendLogAction(" set action denial:" + pinpad.emvGetLastStatus());
                throwOnEMVError(pinpad);
                pinpad.emvSetDataAsString(0xDF03, joInitTagUseAid.getString("tagDF03TermActionDefault"));
                appendLogAction(" set action default:" + pinpad.emvGetLastStatus());
                throwOnEMVError(pinpad);
            } else {
                appendLogAction("error not Issuer");
            }

            pinpad.emvGetDataAsString(40713);
            throwOnEMVError(pinpad);

            pinpad.emvSetDataAsString(0xDF15, "9F3704");
            throwOnEMVError(pinpad);
            pinpad.emvSetDataAsString(0xDF18, "9F3704");
            throwOnEMVError(pinpad);
            pinpad.emvSetDataAsString(0x009C, joInitTag.getString("tag9CTransactionType"));
            throwOnEMVError(pinpad);

            // Left-pads the decimal amount with zeros to 12 digits, for example "150000" becomes
            // "000000150000". An amount longer than 12 digits is passed through unchanged because
            // the loop runs zero times.
            StringBuilder paddedAmount = new StringBuilder();
            paddedAmount.append(amount);
            for(int i=0; i<(12 - amount.length()); i++){
                paddedAmount.insert(0, "0");
            }
            Utils.LOGD(LOG_TAG, "processEMVTransaction: amounttest="+ paddedAmount.toString());
            pinpad.emvSetDataAsString(0x9F02, paddedAmount.toString());
            throwOnEMVError(pinpad);

            // The same amount in hex, left-padded to 8 digits and upper-cased: "150000" gives
            // "249f0", then "000249F0". amount must be a plain decimal integer string, or
            // Long.parseLong throws NumberFormatException.
            String amountHex = Long.toHexString(Long.parseLong(amount));
            StringBuilder paddedAmountHex =new StringBuilder();
            paddedAmountHex.append(amountHex);
            for(int i=0;i<(8-amountHex.length());i++){
                paddedAmountHex.insert(0,"0");
            }
            System.out.println("FF: "+paddedAmountHex.toString().toUpperCase());
            pinpad.emvSetDataAsString(129, paddedAmountHex.toString().toUpperCase());
            throwOnEMVError(pinpad);

            pinpad.emvSetDataAsString(0x5F2A, joInitTag.getString("tag5F2ATransactionCurrCode"));
            throwOnEMVError(pinpad);

            /*
             * Offline data authentication
             */
            appendLogAction("- Authentication");
            // Offline authentication runs before the restriction checks, and only the status after
            // emvProcessRestrictions is checked.
            pinpad.emvAuthentication(false);
            pinpad.emvProcessRestrictions();
            throwOnEMVError(pinpad);

            // Risk settings are taken from the config before terminal risk management, which reads
            // them. The three fixed values after them are set the same way on every transaction.
            pinpad.emvSetDataAsString(0xDF02, joInitTag.getString("tagDF02RiskAmount"));
            throwOnEMVError(pinpad);
            pinpad.emvSetDataAsString(0xDF19, joInitTag.getString("tagDF19FloorLimitCurrency"));
            throwOnEMVError(pinpad);
            pinpad.emvSetDataAsString(0x9F1B, joInitTag.getString("tag9F1BTerminalFloorLimit"));
            throwOnEMVError(pinpad);
            pinpad.emvSetDataAsString(0xDF07, "00000000");
            throwOnEMVError(pinpad);
            pinpad.emvSetDataAsString(0xDF08, "20");
            throwOnEMVError(pinpad);
            pinpad.emvSetDataAsString(0xDF09, "80");
            throwOnEMVError(pinpad);

            /*
             * Terminal risk management
             */
            pinpad.emvTerminalRisk(false);
            // The status is logged first and then checked, so an abort here still leaves a log
            // line with the kernel status.
            appendLogAction("- Terminal risk: emvstatus="+pinpad.emvGetLastStatus());
            throwOnEMVError(pinpad);
            pinpad.emvGetDataAsString(0x95);
            throwOnEMVError(pinpad);

            /*
             * Card and cardholder verification
             */
            do {
                // Cardholder verification loop: the kernel is asked for the next method, the
                // method is handled, and the result goes back through emvSetAuthenticationResult,
                // until status 7 ends the loop. For a status not listed, authStatus stays -1 and
                // is passed back unchanged.
                pinpad.emvGetAuthenticationMethod();
                final int authMethodStatus = pinpad.emvGetLastStatus();
                appendLogAction("- Get authentication method emvStatus=" + authMethodStatus);
                // Here -1 means no result yet. The offline PIN case uses it to tell that PIN entry
                // succeeded and the PIN must still be checked.
                int authStatus = -1;
                switch (authMethodStatus) {
                    // Offline PIN: if entry fails with pinpad error 8, the result is 4, and any
                    // other entry error gives 2. If entry succeeds, the kernel checks the PIN, and
                    // its status 0 gives 1 while anything else gives 2.
                    case 11:
                    case 9:
                         appendLogAction(" **EMV_OFFLINE_PIN_CIPHERED or EMV_OFFLINE_PIN_PLAIN");

                        /*
                         * Enter and verify PIN
                         */
                        try {
                            PinpadHelper.enterPin(pinpad, Utils.zenMoney(this.amount));
                            PinpadHelper.showBusy(pinpad);
                        } catch (PinpadException e) {
                            e.printStackTrace();
                            int err = e.getErrorCode();
                            appendLogAction("error enter pin emv_offline err="+err);
                            if (err == 8) authStatus = 4;
                            else authStatus = 2;
                        }
                        appendLogAction(" after enter pin: authResult="+authStatus);
                        if(authStatus==-1) {

                            pinpad.emvVerifyPinOffline();
                            final int verifyPinStatus = pinpad.emvGetLastStatus();
                            appendLogAction("verifyPinOffline emvStatus=" + verifyPinStatus);
                            switch (verifyPinStatus) {
                                case 0:
                                    authStatus = 1;
                                    break;
                                default:
                                    authStatus = 2;
                                    break;
                            }
                        }
                        break;
                    // Online PIN: the stage is switched to PIN entry on the worker thread. Entry
                    // error 41 is taken as no PIN, and every other code is rethrown.
                    case 10: {
                        appendLogAction(" **EMV_ONLINE_PIN");
                        boolean isEmptyPin;
                        updateViewByStage(STAGE_ENTER_PIN);
                        try {
                            /*
                             * Enter PIN
                             */
                            PinpadHelper.enterPin(pinpad, Utils.zenMoney(this.amount));
                            PinpadHelper.showBusy(pinpad);
                            isEmptyPin = false;
                        } catch (PinpadException e) {
                            e.printStackTrace();
                            int err = e.getErrorCode();
                            appendLogAction("--PinpadException: errCode="+err);
                            if (err == 41) {
                                PinpadHelper.showBusy(pinpad);
                                isEmptyPin = true;
                            } else {
                                throw new PinpadException(err);
                            }
                        }
                        appendLogAction("-->isEmptyPin="+isEmptyPin);
                        if(!isEmptyPin) {
                            // The PIN block is made with the stored ezpk, decoded from spaced hex,
                            // and with no PAN argument. It is stored in mPinBlock, which the
                            // online request sends as "encryptedPINBlock". Both the PIN and the
                            // no-PIN path then report result 1 to the kernel.
                            isPayWithPin = true;
                            // Encode PIN for online verification
                            String ezpk = PrefLibTV.getEzpk(context);
                            Utils.LOGD(LOG_TAG, "processEMVTransaction: ezpk="+decode(ezpk));
                            appendLogAction(" verifyPinOnline with ezpk - no pan");
                            byte[] pinBlock =pinpad.uiVerifyPINOnline(3,4,decode(ezpk),12, null);
                            appendLogAction(" convert pinblock: byte to hex");
                            mPinBlock = HexUtil.byteArrayToHexString(pinBlock).replace(" ","");
                            Utils.LOGD(LOG_TAG, "processEMVTransaction: encryptedPINBlock="+ mPinBlock);
                        }
                        authStatus = 1;
                        appendLogAction(" authResult="+authStatus);
                        break;
                    }
                    case 7:
                        appendLogAction(" **EMV_AUTH_COMPLETED");
                        isDone = true;
                        break;
                }
                // Status 7 sets isDone, which both leaves this loop and later ends the outer loop,
                // since every branch of the CID switch also ends or throws.
                if (isDone) break;
                appendLogAction(" set authResult:" + authStatus);
                pinpad.emvSetAuthenticationResult(authStatus);
            } while (true);

            updateViewByStage(STAGE_PROCESSING);

            pinpad.emvGetDataAsString(0x9F34);
            appendLogAction(" TAG_CH_VERIF_METHOD_RESULT: emvstatus="+pinpad.emvGetLastStatus());
            throwOnEMVError(pinpad);
            pinpad.emvGetDataAsString(0x95);
            appendLogAction(" TAG_TVR: emvstatus="+pinpad.emvGetLastStatus());
            throwOnEMVError(pinpad);
            /*
             * Make transaction decision
             */
            pinpad.emvMakeTransactionDecision();
            // The status is mapped to the requested certificate type. 15 gives 0 and sets 8A to
            // "Z1", 13 gives 2 (online), and 14 gives 1 and sets 8A to "Y1". Any other status
            // throws if it is non-zero, and otherwise gives 0. For example, status 13 leads to
            // emvGenerateCertificate(2, 1).
            final int decisionStatus = pinpad.emvGetLastStatus();
            appendLogAction("- Make transaction decision emvStatus=" + decisionStatus);
            int decision;
            switch (decisionStatus) {
                case 15:
                    appendLogAction(" **EMV_TRANSACTION_DENIED");
                    decision = 0;
                    pinpad.emvSetDataAsString(0x8A, "Z1");
                    throwOnEMVError(pinpad);
                    break;
                case 13:
                    appendLogAction(" **EMV_TRANSACTION_ONLINE");
                    decision = 2;
                    break;
                case 14:
                    appendLogAction(" **EMV_TRANSACTION_APPROVED");
                    pinpad.emvSetDataAsString(0x8A, "Y1");
                    throwOnEMVError(pinpad);
                    decision = 1;
                    break;
                default:
                    appendLogAction(" **error");
                    throwOnEMVError(pinpad);
                    decision = 0;
            }

            /*
             * Generate certificate for the decision.
             */
            pinpad.emvGenerateCertificate(decision, 1);
            appendLogAction("emv Generate Certificate: emvStatus="+pinpad.emvGetLastStatus());
            throwOnEMVError(pinpad);

            // The top two bits of the CID pick the branch below. "80" parses to 128, and 128 >> 6
            // is 2. "40" gives 64 >> 6 = 1. "00" gives 0. The reads after it only check that each
            // tag is readable.
            String cidHex = pinpad.emvGetDataAsString(0x9F27);
            throwOnEMVError(pinpad);
            int cid = Integer.parseInt(cidHex, 16);
            pinpad.emvGetDataAsString(0x9F36);throwOnEMVError(pinpad);
            pinpad.emvGetDataAsString(0x9F26);throwOnEMVError(pinpad);
            pinpad.emvGetDataAsString(0x9F10);throwOnEMVError(pinpad);
            pinpad.emvGetDataAsString(0x95);throwOnEMVError(pinpad);
            pinpad.emvGetDataAsString(0x9B);throwOnEMVError(pinpad);

            // Refreshes mDataEmv and mPrivateTag after the first certificate, so the online
            // request sends the tags produced by it.
            processGetDataEmv(pinpad);
            // The card may answer with a lower certificate than requested, but never a higher one.
            // If it answers 1 when 0 was requested, or 2 when less than 2 was requested, the
            // transaction is denied. Answers 1 and 2 that meet the request go online, and a value
            // of 3 aborts.
            switch (cid >> 6) {
                /**
                 * AAC
                 */
                case 0:
                    isDone = true;
                    appendLogAction(" **Transaction is denied by kernel");
                    throw new TransactionDeniedException("Transaction is denied by kernel");
                case 1:
                    if (decision < 1) {
                        appendLogAction(" **Transaction is denied (AC requested < TC)");
                        throw new TransactionDeniedException("Transaction is denied (AC requested < TC)");
                    }
                    processEMVOnlineTransaction(pinpad);
                    isDone = true;
                    break;
                case 2:
                    if (decision < 2) {
                        appendLogAction(" **Transaction is denied (AC requested < ARQC)");
                        throw new TransactionDeniedException("Transaction is denied (AC requested < ARQC)");
                    }
                    processEMVOnlineTransaction(pinpad);
                    isDone = true;
                    break;
                default:
                    isDone = true;
                    appendLogAction(" **Invalid certificate data");
                    throw new TransactionAbortedException("Invalid certificate data");
            }

        } while (!isDone);
    }

    /**
     * Gathers the tags, posts the PAN-only server check on the UI thread and blocks the calling
     * thread on emvWait. It must therefore run on a worker thread. It returns true only when the
     * reply left emvWait[0] as STATUS_OK.
     */
    private boolean processGetPanEmvFromServer(Pinpad pinpad) throws IOException, TransactionAbortedException {
        processGetDataEmv(pinpad);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getCardData();// request get pan from server
            }
        });
        boolean isHavePan = false;
        // If the wait is interrupted, the exception is logged and the result is read from whatever
        // status emvWait[0] holds at that moment.
        synchronized (emvWait) {// for response emv
            try {
                emvWait.wait();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(emvWait[0].equals(STATUS_OK)){
            isHavePan = true;
        }
        return isHavePan;
    }

    /**
     * Fills the two EMV strings sent to the server. The concatenated tag list is requested from
     * the kernel, and its hex reply, with spaces removed, becomes mDataEmv. The encrypted block
     * comes from readTagAsFullHexString.
     */
    private void processGetDataEmv(Pinpad pinpad) throws IOException, TransactionAbortedException {
        String allEmvTags, tags = "9F269F279F1E9F219F1A9F1C9F129A9F0F9F0E9F119C9B9F10955F2A9F0D9F095F249F419F025F289F039F495F209F349F359F339F369F37829F089F53";
        byte[] tagsArr = pinpad.emvGetTags(HexUtil.hexStringToByteArray(tags));
        allEmvTags = HexUtil.byteArrayToHexString(tagsArr);
        mPrivateTag = readTagAsFullHexString(pinpad, 0x5A);
        mDataEmv = allEmvTags;
        mDataEmv =  mDataEmv.replace(" ","");
    }

    /**
     * Second half of an online chip sale. It posts emvSales on the UI thread and waits on emvWait.
     * On approval it parses the issuer data, runs issuer authentication and script 71, asks for
     * the second certificate and runs script 72. It then confirms or voids according to the final
     * CID. A non-OK reply makes it return at once; the UI side has already shown the error, and
     * startTransaction then shows no success screen.
     */
    private void processEMVOnlineTransaction(Pinpad pinpad) throws PinpadException, IOException, TransactionException {
        appendLogAction("___Process EMV Online Transaction___");

        /*
         * Request online authorization
         */
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                emvSales(1,"","", mPinBlock);
            }
        });

        // The worker blocks until emvSales' handler calls responseEMV. emvSales is posted just
        // above, so the wait normally starts before the reply arrives.
        synchronized (emvWait) {
            try {
                emvWait.wait();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(!emvWait[0].equals(STATUS_OK))return;

        currStageProcess = STAGE_PROCESS_EMV_RUN_SCRIPT;

        String emvScript71, emvScript72;
        emvScript71 = emvScript72 = "";
        appendLogAction("- check emv_script");
        try{
            // The script string is expected wrapped in one outer character at each end, with
            // comma-separated key=value pairs inside. For example
            // "{91=0A0B,KEY_RAW_ARRAY_71=[7101]}" gives tag91 "0A0B" and emvScript71 "7101". A bad
            // pair is skipped by the inner catch, and any other failure skips the whole block.
            if (!emv_script.equals("")) {
                appendLogAction("- start parse emv script");
                emv_script = emv_script.substring(1,emv_script.length()-1);
                String tag91, key,value;
                tag91 = "";
                String[] keyValues = emv_script.split(",");
                for (String keyValue : keyValues) {
                    try {
                    // Keys are trimmed but values are not. The 71 and 72 values lose their first
                    // and last character, such as the brackets in "[7101]".
                    key = keyValue.split("=")[0].trim();
                    value = keyValue.split("=")[1];
                    if (key.equals("KEY_RAW_ARRAY_71")) {
                        appendLogAction("->71:");

                        emvScript71 = value.substring(1,value.length()-1);
                    } else if (key.equals("KEY_RAW_ARRAY_72")) {
                        appendLogAction("->72:");
                        emvScript72 = value.substring(1,value.length()-1);
                    } else if (key.equals("91")) {
                        appendLogAction("->91:");
                        tag91 = value;
                        Utils.LOGD(tag, "tag91:"+tag91);
                    }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                // Issuer data is set and authenticated only when tag 91 was present. Otherwise the
                // kernel goes on without issuer authentication.
                if(!tag91.equals("")){
                    pinpad.emvSetDataAsString(0x91, tag91);
                    throwOnEMVError(pinpad);
                    pinpad.emvAuthenticateIssuer();
                    throwOnEMVError(pinpad);
                }

                // Script 71 is loaded into DF24 and processed before the second certificate, and
                // script 72 after it.
                if (!emvScript71.equals("")) {
                    appendLogAction("->run script 71:");
                    pinpad.emvSetDataAsBinary(0xDF24, HexUtil.hexStringToByteArray(emvScript71));
                    throwOnEMVError(pinpad);
                    pinpad.emvScriptProcessing(0x71);
                }
            }
        }catch (Exception e){
            appendLogAction(">>Error parse tag emv_script: "+e.getMessage());
            e.printStackTrace();
        }
        // The second decision's status is read but not checked. Certificate type 1 is then
        // requested with second argument 2, whatever that decision was.
        pinpad.emvMakeTransactionDecision();
        pinpad.emvGetLastStatus();
        pinpad.emvSetDataAsBinary(0x8A, new byte[]{48, 48});
        throwOnEMVError(pinpad);

        int decision = 14;
        appendLogAction("- emv check emvStatus:"+decision);
        appendLogAction(" **EMV_TRANSACTION_APPROVED");
        pinpad.emvGenerateCertificate(1, 2);
        throwOnEMVError(pinpad);

        if (!emvScript72.equals("")) {
            appendLogAction("->run script 72:");
            pinpad.emvSetDataAsBinary(0xDF24, HexUtil.hexStringToByteArray(emvScript72));
            throwOnEMVError(pinpad);
            pinpad.emvScriptProcessing(0x72);
        }

        /*
         * Get transaction decision
         */
        decision = pinpad.emvGetLastStatus();
        appendLogAction("- emv check (pinpad get)emvStatus:"+decision);
        switch (decision){
            case 16:
                throw new TransactionDeniedException(ReaderUtils.emvStatusToString(pinpad.emvGetLastStatus()));
            case 55:
            case 67:
                throw new TransactionAbortedException(ReaderUtils.emvStatusToString(pinpad.emvGetLastStatus()));
        }

        throwOnEMVError(pinpad);

        // The CID is read again after the second certificate, and the reads after it only check
        // the tags are readable. processGetDataEmv then refreshes the tags sent with the
        // confirmation.
        String cidHex = pinpad.emvGetDataAsString(0x9F27);throwOnEMVError(pinpad);
        int cid = Integer.parseInt(cidHex, 16);
        pinpad.emvGetDataAsString(0x9F36);throwOnEMVError(pinpad);
        pinpad.emvGetDataAsString(0x9F26);throwOnEMVError(pinpad);
        pinpad.emvGetDataAsString(0x9F10);throwOnEMVError(pinpad);
        pinpad.emvGetDataAsString(0x95);throwOnEMVError(pinpad);
        pinpad.emvGetDataAsString(0x9B);throwOnEMVError(pinpad);

        processGetDataEmv(pinpad);
        /*
         * Check cryptogram information data after certificate generation.
         */
        int emvstt = 0;
        String msgConfirm ="";
        appendLogAction("- Check cryptogram information data after certificate generation.");
        // CID bits 1 post the confirmation to the UI thread, and the worker returns without
        // waiting for its reply. Because emvWait is already OK, startTransaction shows the success
        // screen before the confirmation completes. Any other value voids the sale with errCase 4
        // and throws TransactionDeniedException.
        switch (cid >> 6) {
            case 1:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        confirmEmvTransaction(mDataEmv, joRootEmvSale, joApproval);
                    }
                });
                break;
            default:
                msgConfirm = "Transaction is denied";
                appendLogAction("Transaction is denied");
                emvstt = 2;
                break;
        }

        if (emvstt > 0){
            final String msgError = msgConfirm;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runVoidFailedTransaction(false, msgError,4);
                }
            });

            if(emvstt==1){
                throw new TransactionDeniedException("Transaction is denied (AC requested < TC)");
            }else if(emvstt==2){
                throw new TransactionDeniedException("Transaction is denied");
            }
        }
    }

    /**
     * Reads the stored fallback counter, stores it plus one, and reports fallback when the new
     * value is at least 1. For example, a stored 0 is saved as 1 and the method returns true.
     */
    private boolean emvCheckHaveFallBack() {
        int countFallBack = PrefLibTV.getCountFallBackk(context);
        appendLogAction("- emvCheckHaveFallBack num="+countFallBack);
        PrefLibTV.setCountFallBack(context,++countFallBack);
        return countFallBack >= 1;
    }

    /**
     * Posts the fallback message to the host on the UI thread; without cbUpdateUI nothing is
     * shown.
     */
    private void showDialogCaseFallBack() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cbUpdateUI != null) {
                    cbUpdateUI.showDialogFallback(getString(R.string.FALLBACK_NOTI_SWIPE_CARD));
                }
            }
        });
    }

    /**
     * Magstripe sale on the worker thread. The first request is posted without a PIN, and the
     * worker waits for its reply. If the reply asked for a PIN, the PIN is entered on the pinpad,
     * encrypted with mEZPK, and sent in a second request. The method returns without waiting for
     * that second reply; startTransaction waits for it.
     */
    private void processMagneticCardTransaction(Pinpad pinpad) throws PinpadException, IOException, TransactionCanceledException,
            TransactionAbortedException {

        appendLogAction("- Process magnetic card");

        PinpadHelper.showBusy(pinpad);
        currStageProcess = STAGE_PROCESS_START_MAGSTRIPE;
        // The request must go out from the UI thread, while this thread waits right after on
        // magstripeWait for responseMagstripe.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateViewByStage(STAGE_PROCESSING);
                magstripeSales("");
            }
        });
        Utils.LOGE(LOG_TAG,"11--after a.wait:"+magstripeWait[0]);
        waitPinpadResponseMagstripe();// response from server
        Utils.LOGE(LOG_TAG,"22--before a.wait (check have input PIN):"+magstripeWait[0]);
        // STATUS_WAIT_INPUT_PIN is set only when the reply carried "eZPK". An approval or failure
        // reply skips PIN entry.
        if (magstripeWait[0].equals(STATUS_WAIT_INPUT_PIN)){
            appendLogAction("- wait input pin");
            currStageProcess = STAGE_PROCESS_WAIT_INPUT_PIN;
            updateViewByStage(STAGE_ENTER_PIN);
            PinpadHelper.enterPin(pinpad, Utils.zenMoney(amount));
            PinpadHelper.showBusy(pinpad);
            // mEZPK is the spaced-hex key string from the first reply, decoded to bytes. No PAN
            // argument is passed, the same as in the EMV online PIN case.
            byte[] pinBlock = pinpad.uiVerifyPINOnline(3,4, decode(mEZPK),12, null);
            final String pinBlockHex = HexUtil.byteArrayToHexString(pinBlock);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateViewByStage(STAGE_PROCESSING);
                    magstripeSales(pinBlockHex);
                }
            });
        }

    }

    /**
     * Any non-zero status of the most recent kernel call aborts the transaction, with the status
     * text from ReaderUtils.emvStatusToString. Calls made before it are not checked again.
     */
    private void throwOnEMVError(Pinpad pinpad) throws TransactionAbortedException {
        final int emvStatus = pinpad.emvGetLastStatus();
        if (emvStatus != 0) {
            throw new TransactionAbortedException("EMV Error '" + ReaderUtils.emvStatusToString(emvStatus) + "'");
        }
    }

    /**
     * Builds a hex UID string from the tapped card and hands it to the hosting Activity on the UI
     * thread. The ClassCastException for a host that does not implement ItfResultProcessNfc is
     * thrown on the worker thread, where invokeHelper does not catch it.
     */
    private void processContactlessCard(ContactlessCard card) {
        final StringBuilder uiPAN = new StringBuilder();

        // Each card type reads the uid field of its own class, and the last branch uses the base
        // ContactlessCard field.
        if (card instanceof ISO14443Card) {
            uiPAN.append(HexUtil.byteArrayToHexString(((ISO14443Card) card).uid));
        } else if (card instanceof ISO15693Card) {
            uiPAN.append(HexUtil.byteArrayToHexString(((ISO15693Card) card).uid));
        } else if (card instanceof FeliCaCard) {
            uiPAN.append(HexUtil.byteArrayToHexString(((FeliCaCard) card).uid));
        } else if (card instanceof STSRICard) {
            uiPAN.append(HexUtil.byteArrayToHexString(((STSRICard) card).uid));
        } else {
            uiPAN.append(HexUtil.byteArrayToHexString(card.uid));
        }

        try {
            callbackNfc = (ItfResultProcessNfc) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
            throw new ClassCastException("must implement ItfResultProcessNfc for get result");
        }

        // Removes spaces and right-pads with "0" to 16 characters. For example, the 7-byte UID "04
        // 1A 2B 3C 4D 5E 6F" becomes "041A2B3C4D5E6F00". A UID of 16 or more hex characters is
        // left as it is.
        Pattern p = Pattern.compile(" ");
        Matcher m = p.matcher(uiPAN);
        uiPAN.replace(0, uiPAN.length(), m.replaceAll(""));
        int len = uiPAN.length();
        for (int i = len; i < 16; i++) {
            uiPAN.append("0");
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callbackNfc.onResultProcessNfc(uiPAN.toString());

            }
        });
    }

    /**
     * Asks for a PIN on the connected pinpad and returns its digits. The PIN block is decrypted
     * with KEY_PIN; the low nibble of the first byte gives the digit count, and the digits follow
     * from hex position 2. For example, a clear block "241234FFFFFFFFFF" gives length 4 and
     * returns "1234". It then shows remove-card and success on the pinpad.
     */
    public String requestInputPin(String amount) throws IOException, TransactionCanceledException,
            TransactionAbortedException {
        PinpadHelper.enterPin(mPinpadManager.getPinpad(), Utils.zenMoney(amount));
        PinpadHelper.showBusy(mPinpadManager.getPinpad());
        byte[] pinBlock = mPinpadManager.getPinpad().uiVerifyPINOnline(4, 5, new byte[16], 14, null);
        byte[] clearPINBlock = CryptoUtil.decrypt3DESECB(KEY_PIN, pinBlock);
        int length = clearPINBlock[0] & 0xf;
        String hexClearPin = HexUtil.byteArrayToHexString(clearPINBlock);
        hexClearPin =  hexClearPin.replace(" ","");
        Utils.LOGD(tag,"---length:"+length);
        String textClearPin = "";
        // Returns an empty string unless the hex is longer than 2 plus the digit count, so a short
        // block never causes substring to go out of range.
        if(!TextUtils.isEmpty(hexClearPin) && hexClearPin.length()>2+length){
            textClearPin = hexClearPin.substring(2,2+length);
        }
        PinpadHelper.removeCard(mPinpadManager.getPinpad());
        PinpadHelper.showSuccessful(mPinpadManager.getPinpad());
        return textClearPin;
    }

    /**
     * PAN-only check: a PAYMENT_EMV request with checkPANOnly true, the stored user and session
     * key, and ConstantsPay.getUrlServer. The body is AES-encrypted with the current session key.
     * Each outcome calls responseEMV, which wakes a worker waiting in processGetPanEmvFromServer.
     */
    private void getCardData() {

        appendLogRequest("PAYMENT_EMV -- check PAN only ");

        currStageProcess = STAGE_PROCESS_EMV_SALE;

        StringEntity entity;
        try {
            JSONObject jo = new JSONObject();
            jo.put("serviceName", "PAYMENT_EMV");
            jo.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
            jo.put("udid", udid);
            jo.put("versionNo", android.os.Build.VERSION.RELEASE);
            jo.put("platform", "ANDROID");
            jo.put("userID", PrefLibTV.getUserId(context));
            jo.put("sessionKey", PrefLibTV.getSessionKey(context));
            jo.put("amount", amount);
            addAmountTrxTypeToRequest(jo);
            jo.put("emvProcessOfflineResult", 1);
            jo.put("terminalVerificationResults","");
            jo.put("transactionStatusInfo","");
            // readerType tells the server how the card data was encrypted, following the same
            // encrypt-mode setting that picked the pinpad key slot.
            if (PrefLibTV.getReaderEncryptMode(context).equals("1")) {
                jo.put("readerType", 2);
            } else {
                jo.put("readerType", 3);
            }
            jo.put("emvTags", mDataEmv);
            jo.put("emvEncipherTags", mPrivateTag);
            jo.put("longitude", PrefLibTV.getLongtitude(context));
            jo.put("latitude", PrefLibTV.getLatitude(context));

            jo.put("checkPANOnly", true);

            Utils.LOGD("Data: ", jo.toString());
            entity = new StringEntity(EncodeDecode.doAESEncrypt(jo.toString(), PrefLibTV.getSessionKey(context)));
        } catch (Exception e) {
            e.printStackTrace();
            entity = null;
        }

        // Runs the request with the payment timeout. Its callbacks come back on the thread that
        // posted it, which here is the UI thread.
        MposRestClient.getInstance(context).setPaymentTimeout().post(context, ConstantsPay.getUrlServer(context), entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject jo = new JSONObject(EncodeDecode.doAESDecrypt(new String(responseBody), PrefLibTV.getSessionKey(context)));
                    // Every reply carries the next session key, which replaces the stored one
                    // before anything else. A reply without "sessionKey" throws into the catch
                    // below and is treated as a session timeout.
                    PrefLibTV.setSessionKey(context, jo.getString("sessionKey"));
                    Utils.LOGD("EMV sales: getCardData--", jo.toString());
                    if (jo.has("error")) {
                        appendLogRequest("PAYMENT_EMV--- error from server");
                        responseEMV(STATUS_FAIL);
                        handlerErrorSaleRequest(jo);
                    } else {
                        mPanApproval = JsonParser.getDataJson(jo, "PAN");
                        Utils.LOGD(tag,"onSuccess: mPanApproval="+mPanApproval);
                        responseEMV(STATUS_OK);
                    }
                } catch (Exception e) {
                    appendLogRequest("PAYMENT_EMV Exception(timeout)");
                    responseEMV(STATUS_FAIL);
                    e.printStackTrace();
                    showDialogErrorTimeOut(getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2));
                }
            }

            // On network failure the waiting worker is released with FAIL, and the transaction is
            // voided with errCase 0.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                appendLogRequest("PAYMENT_EMV onFailure>>" + (responseBody != null ? new String(responseBody) : "") + " -->" + error.getMessage());
                responseEMV(STATUS_FAIL);
                Utils.LOGE("EMV sales bp Error: ", "" + error.getMessage());
                runVoidFailedTransaction(true, getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT),0);
            }
        });
    }

    /**
     * Sends PAYMENT_MAGSTRIPE. An empty pinBlock means the first request, at stage MAGSTRIPE_SALE.
     * A non-empty one means the PIN request, at stage MAGSTRIPE_PIN, carrying "encryptedPINBlock".
     * The handler decides what the worker waiting on magstripeWait sees: OK, FAIL or
     * STATUS_WAIT_INPUT_PIN.
     */
    private void magstripeSales(String pinBlock) {
        appendLogRequest("PAYMENT_MAGSTRIPE:"+ (TextUtils.isEmpty(pinBlock) ? " mPinBlock empty" : " mPinBlock not empty"));

        StringEntity entity;
        try {
            JSONObject jo = new JSONObject();
            jo.put("serviceName", "PAYMENT_MAGSTRIPE");
            jo.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
            jo.put("udid", udid);
            jo.put("versionNo", android.os.Build.VERSION.RELEASE);
            jo.put("platform", "ANDROID");
            jo.put("userID", PrefLibTV.getUserId(context));
            jo.put("sessionKey", PrefLibTV.getSessionKey(context));
            jo.put("amount", amount);
            addAmountTrxTypeToRequest(jo);
            jo.put("magstripeData", mData.trim().replace(" ", ""));
            if (PrefLibTV.getReaderEncryptMode(context).equals("1")) {
                jo.put("readerType", 2);
            } else {
                jo.put("readerType", 3);
            }
            jo.put("restrictInternationCard", PrefLibTV.getRestrictInternaltionCard(context));
            jo.put("KSN", mKSN.trim().replace(" ", ""));
            jo.put("isFallback", isFallBack);
            jo.put("longitude", PrefLibTV.getLongtitude(context));
            jo.put("latitude", PrefLibTV.getLatitude(context));

            if (!pinBlock.equals("")) {
                jo.put("encryptedPINBlock", pinBlock.trim().replace(" ", ""));
                currStageProcess = STAGE_PROCESS_MAGSTRIPE_PIN;
            }else {
                currStageProcess = STAGE_PROCESS_MAGSTRIPE_SALE;
            }
            Utils.LOGD("Data: tid="+pinBlock, jo.toString());
            entity = new StringEntity(EncodeDecode.doAESEncrypt(jo.toString(), PrefLibTV.getSessionKey(context)));
        } catch (Exception e) {
            e.printStackTrace();
            entity = null;
        }

        MposRestClient.getInstance(context).setPaymentTimeout().post(context, ConstantsPay.getUrlServer(context), entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    Utils.LOGD(tag,"new String(arg2):"+new String(responseBody));
                    JSONObject jo = new JSONObject(EncodeDecode.doAESDecrypt(new String(responseBody), PrefLibTV.getSessionKey(context)));
                    PrefLibTV.setSessionKey(context, jo.getString("sessionKey"));
                    Utils.LOGD("Magstripe bd sales: ", jo.toString());
                    if (jo.has("error")) {
                        appendLogRequest("response PAYMENT_MAGSTRIPE: error in server");
                        responseMagstripe(STATUS_FAIL);
                        handlerErrorSaleRequest(jo);
                    } else {
                        try {
                            // The reply to the PIN request must hold "approval". A status code of
                            // 100 is the only approved value, and any other code shows its error
                            // text through LibError.
                            if (!pinBlock.equals("")) {
                                JSONObject joApproval = jo.getJSONObject("approval");
                                int errCode = joApproval.getJSONObject("status").getInt("code");
                                if (errCode == 100) {
                                    responseMagstripe(STATUS_OK); // response from server
                                    appendLogRequest("response PAYMENT_MAGSTRIPE: pin + approval");
                                    Utils.LOGE(LOG_TAG,"-99--has tid-start activity:"+magstripeWait[0]);
                                    onSuccessSaleByMagstripe(jo, joApproval);
                                } else {
                                    appendLogRequest("response PAYMENT_MAGSTRIPE: pin + not approval");
                                    responseMagstripe(STATUS_FAIL);
                                    JSONObject err = joApproval.getJSONObject("status");
                                    String errorMsg = getString(R.string.error) + " " + err.getInt("code")+ ": "
                                            + LibError.getErrorMsg(err.getInt("code"), context);
                                    appendLogRequest(">>not approval:"+ errorMsg);
                                    showDialogError(errorMsg);
                                }
                            } else {

                                // First reply: "eZPK" sets STATUS_WAIT_INPUT_PIN and wakes the
                                // worker to take a PIN. Without it, FAIL is written directly
                                // without a notify, and the approval check below decides what
                                // wakes the worker.
                                if(jo.has("eZPK")){
                                    mEZPK = jo.getString("eZPK");
                                    responseMagstripe(STATUS_WAIT_INPUT_PIN);
                                    appendLogRequest("response PAYMENT_MAGSTRIPE: eZPK");
                                }else {
                                    magstripeWait[0] = STATUS_FAIL;
                                }
                                Utils.LOGE(LOG_TAG,"-44-check eZPK:"+magstripeWait[0]+" mEZPK="+mEZPK);
                                // An approval in the first reply settles the sale without a PIN.
                                // Code 100 gives OK, and any other code gives FAIL with an error
                                // dialog.
                                if(jo.has("approval")){
                                    JSONObject joApproval = jo.getJSONObject("approval");
                                    int errCode = joApproval.getJSONObject("status").getInt("code");
                                    if (errCode == 100) {
                                        responseMagstripe(STATUS_OK);
                                        appendLogRequest("response PAYMENT_MAGSTRIPE: approval + ok");
                                        onSuccessSaleByMagstripe(jo, joApproval);
                                    } else {
                                        responseMagstripe(STATUS_FAIL);
                                        appendLogRequest("response PAYMENT_MAGSTRIPE: approval + false");
                                        JSONObject err = joApproval.getJSONObject("status");
                                        String errorMsg = getString(R.string.error) + " " + err.getInt("code")+ ": "
                                                + LibError.getErrorMsg(err.getInt("code"), context);
                                        appendLogRequest(">>approval + false:"+ errorMsg);
                                        showDialogError(errorMsg);
                                    }
                                }else {
                                    // An empty status keeps the value set above, such as
                                    // STATUS_WAIT_INPUT_PIN, and only sends another notify.
                                    responseMagstripe("");
                                }

                            }
                        } catch (JSONException e) {
                            appendLogRequest("response PAYMENT_MAGSTRIPE: JSONException ");
                            responseMagstripe(STATUS_FAIL);
                            e.printStackTrace();
                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                            showDialogError(getString(R.string.error_try_again));
                        }
                    }
                } catch (Exception e) {
                    // Any failure to decrypt or parse the reply counts as a session timeout: the
                    // worker gets FAIL and the timeout dialog is shown.
                    appendLogRequest("response PAYMENT_MAGSTRIPE: Exception (timeout)");
                    responseMagstripe(STATUS_FAIL);
                    e.printStackTrace();
                    showDialogErrorTimeOut(getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                responseMagstripe(STATUS_FAIL);
                appendLogRequest("response PAYMENT_MAGSTRIPE: onFailure>>" + (responseBody != null ? new String(responseBody) : "") + " <-->" + error.getMessage());
                Utils.LOGE("Magstripe sales bp Error: ", "" + error.getMessage());
                runVoidFailedTransaction(true, getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT),0);
            }
        });
    }

    /**
     * Sends PAYMENT_EMV for the online chip sale. isOnline goes out as "emvProcessOfflineResult",
     * the TVR and TSI strings as given, and a PIN block only when it is non-empty. The user,
     * session key and URL are chosen by typeApi through ConstantsPay. Every outcome ends in
     * responseEMV so the worker in processEMVOnlineTransaction wakes up.
     */
    private void emvSales(int isOnline, String tvr, String tsi, String pinBlock){

        appendLogRequest("PAYMENT_EMV");

        currStageProcess = STAGE_PROCESS_EMV_SALE;

        StringEntity entity;
        try {
            JSONObject jo = new JSONObject();
            jo.put("serviceName", "PAYMENT_EMV");
            jo.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
            jo.put("udid", udid);
            jo.put("versionNo", android.os.Build.VERSION.RELEASE);
            jo.put("platform", "ANDROID");
            jo.put("userID", ConstantsPay.getUserIdByType(typeApi, context));
            jo.put("sessionKey", ConstantsPay.getSessionKey(typeApi, context));
            jo.put("amount", amount);
            addAmountTrxTypeToRequest(jo);
            jo.put("emvProcessOfflineResult", isOnline);
            jo.put("terminalVerificationResults",tvr);
            jo.put("transactionStatusInfo",tsi);
            if (PrefLibTV.getReaderEncryptMode(context).equals("1")) {
                jo.put("readerType", 2);
            } else {
                jo.put("readerType", 3);
            }
            jo.put("emvTags", mDataEmv);
            jo.put("emvEncipherTags", mPrivateTag);

            if(!TextUtils.isEmpty(pinBlock))
            jo.put("encryptedPINBlock", pinBlock);

            jo.put("longitude", PrefLibTV.getLongtitude(context));
            jo.put("latitude", PrefLibTV.getLatitude(context));

            Utils.LOGD("Data: ", jo.toString());
            entity = new StringEntity(EncodeDecode.doAESEncrypt(jo.toString(),ConstantsPay.getSessionKey(typeApi, context)));
        } catch (Exception e) {
            e.printStackTrace();
            entity = null;
        }

        MposRestClient.getInstance(context).setPaymentTimeout().post(context, ConstantsPay.getUrlApiSale(typeApi, context), entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    JSONObject jo = new JSONObject(EncodeDecode.doAESDecrypt(new String(responseBody), ConstantsPay.getSessionKey(typeApi, context)));
                    ConstantsPay.setSessionKeyByType(typeApi, context, jo.getString("sessionKey"));
                    Utils.LOGD("EMV sales: ", jo.toString());
                    if (jo.has("error")) {
                        appendLogRequest("PAYMENT_EMV--- error from server");
                        String status = STATUS_FAIL;
                        try {
                            int errCode = jo.getJSONObject("error").getInt("code");
                            String errorMsg = getString(R.string.error) + " " + errCode+ ": " + LibError.getErrorMsg(errCode, context);
                            appendLogRequest(">>error from server:"+ errorMsg);
                            // A server error code chooses the dialog. The timeout code shows the
                            // timeout dialog, the STB code reports STATUS_EMV_CONTINUE_STB and
                            // opens the STB sale dialog, and any other code shows its error text.
                            // If the error code cannot be read, a generic retry message is shown
                            // and the status stays FAIL.
                            if (errCode == ConstantsPay.CODE_REQUEST_TIMEOUT) {
                                showDialogErrorTimeOut(errorMsg);
                            } else if (errCode == ConstantsPay.CODE_REQUEST_SALE_STB){
                                status = STATUS_EMV_CONTINUE_STB;
                                showDialogSaleWithSTB();
                            }else{
                                showDialogError(errorMsg);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showDialogError(getString(R.string.error_try_again));
                        }
                        responseEMV(status);
                    } else {
                        try {
                            // Stored before the approval code is checked, and used later by
                            // confirmEmvTransaction after the second certificate.
                            joRootEmvSale = jo;
                            joApproval = jo.getJSONObject("approval");
                            int errCode = joApproval.getJSONObject("status").getInt("code");
                            if (errCode == 100) {
                                // On approval, the issuer data and the transaction id are saved
                                // before responseEMV wakes the worker, which reads emv_script
                                // right after waking.
                                if(jo.has("emvTags")) emv_script = jo.getString("emvTags");

                                txId = JsonParser.getDataJson(jo, "transactionID");
                                responseEMV(STATUS_OK);
                                appendLogRequest("PAYMENT_EMV--- approval");

                            } else {
                                appendLogRequest("PAYMENT_EMV--- fail");
                                responseEMV(STATUS_FAIL);
                                JSONObject err = joApproval.getJSONObject("status");
                                String errorMsg = getString(R.string.error) + " " + err.getInt("code")+ ": "+
                                        LibError.getErrorMsg(err.getInt("code"), context);
                                appendLogRequest(">>fail:"+errorMsg);
                                showDialogError(errorMsg);
                            }
                        } catch (JSONException e) {
                            responseEMV(STATUS_FAIL);
                            appendLogRequest("PAYMENT_EMV JSONException");
                            e.printStackTrace();
                            showDialogError(getString(R.string.error_try_again));
                        }
                    }
                } catch (Exception e) {
                    appendLogRequest("PAYMENT_EMV Exception(timeout)");
                    responseEMV(STATUS_FAIL);
                    e.printStackTrace();
                    showDialogErrorTimeOut(getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2));
                }
            }

            // On network failure the worker gets FAIL, and the transaction is voided with errCase
            // 0.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                appendLogRequest("PAYMENT_EMV onFailure>>" + (responseBody != null ? new String(responseBody) : "") + " -->" + error.getMessage());
                responseEMV(STATUS_FAIL);
                Utils.LOGE("EMV sales bp Error: ", "" + error.getMessage());
                runVoidFailedTransaction(true, getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT),0);
            }
        });
    }

    /**
     * Sends CONFIRM_EMV_TRANSACTION with the transactionRequestID from the stored sale reply, the
     * tags from after the second certificate, and trxType. It first copies pan, holderName and
     * txId into the fields that the void path reads. A success reply ends in onSuccessSaleByEmv.
     */
    private void confirmEmvTransaction(String data, JSONObject rootJson, JSONObject approval){
        appendLogRequest("CONFIRM_EMV_TRANSACTION");

        currStageProcess = STAGE_PROCESS_EMV_CONFIRM;
        StringEntity entity;
        try {
            // A missing key in the stored reply throws here, before pan, holderName or txId are
            // all set, and the request is built with no entity.
            int transactionRequestID = rootJson.getInt("transactionRequestID");
            pan = approval.getString("pan");
            holderName = approval.getString("cardHolderName");
            txId = rootJson.getString("transactionID");

            JSONObject jo = new JSONObject();
            jo.put("serviceName", "CONFIRM_EMV_TRANSACTION");
            jo.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
            jo.put("udid", "0");
            jo.put("versionNo", android.os.Build.VERSION.RELEASE);
            jo.put("platform", "ANDROID");
            jo.put("userID", ConstantsPay.getUserIdByType(typeApi, context));
            jo.put("sessionKey", ConstantsPay.getSessionKey(typeApi, context));
            jo.put("transactionRequestID", transactionRequestID);
            jo.put("longitude", PrefLibTV.getLongtitude(context));
            jo.put("latitude", PrefLibTV.getLatitude(context));

            jo.put("emvTags", data);
            jo.put("emvEncipherTags", mPrivateTag);
            if (PrefLibTV.getReaderEncryptMode(context).equals("1")) {
                jo.put("readerType", 2);
            } else {
                jo.put("readerType", 3);
            }
            jo.put("trxType", trxType);
            Utils.LOGD("Data: ", jo.toString());
            entity = new StringEntity(EncodeDecode.doAESEncrypt(jo.toString(), ConstantsPay.getSessionKey(typeApi, context)));
        } catch (Exception e) {
            e.printStackTrace();
            entity = null;
        }

        MposRestClient.getInstance(context).setPaymentTimeout().post(context, ConstantsPay.getUrlApiSale(typeApi, context), entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    JSONObject jo = new JSONObject(EncodeDecode.doAESDecrypt(new String(responseBody), ConstantsPay.getSessionKey(typeApi, context)));
                    ConstantsPay.setSessionKeyByType(typeApi, context, jo.getString("sessionKey"));
                    Utils.LOGD("confirm payment sales: ", jo.toString());
                    if (jo.has("error")) {
                        appendLogRequest("CONFIRM_EMV_TRANSACTION error");
                        handlerErrorSaleRequest(jo);
                    } else {
                        appendLogRequest("CONFIRM_EMV_TRANSACTION ok ");
                        onSuccessSaleByEmv(rootJson, approval);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showDialogErrorTimeOut(getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                appendLogRequest("CONFIRM_EMV_TRANSACTION onFailure>>" + (responseBody != null ? new String(responseBody) : "") + " -->" + error.getMessage());
                Utils.LOGE("confirm payment bp Error: ", "" + error.getMessage());
                // If the confirmation request fails on the network, a normal trxType only shows
                // the timeout dialog. Any other trxType voids the transaction.
                if(ConstantsPay.TRX_TYPE_NORMAL.equals(trxType)){
                    showDialogErrorTimeOut(getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT));
                }else {
                    runVoidFailedTransaction(true, getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT), 0);
                }
            }
        });
    }

    /**
     * Passes the current txId, pan and holderName along. errCase 0 is used for network failures
     * and 4 for a denial after the second certificate.
     */
    private void runVoidFailedTransaction(boolean isConnectTimeout, String errorMsg, int errCase) {
        runVoidFailedTransaction(errCase, txId, pan, holderName, isConnectTimeout, errorMsg);
    }


    /**
     * Status strings written into the wait arrays. Comparisons use equals, so only these exact
     * values count.
     */
    final String STATUS_WAIT_INPUT_PIN = "INPUT_PIN";
    final String STATUS_OK = "OK";
    final String STATUS_FAIL = "FAIL";
    final String STATUS_EMV_CONTINUE_STB = "CONTINUE_STB";
    /**
     * Each array is both the lock object and a one-slot mutable status. Being final means the
     * monitor never changes between wait and notify. Each starts at FAIL and is not reset by any
     * method here, so a later transaction starts from the last status written.
     */
    final String magstripeWait[] = new String[]{STATUS_FAIL};
    final String emvWait[] = new String[]{STATUS_FAIL};
    final String contactLessWait[] = new String[]{STATUS_FAIL};

    /**
     * Blocks the calling worker with no timeout until responseMagstripe notifies. An interrupt is
     * logged, and the caller then reads whatever status is in the slot.
     */
    private void waitPinpadResponseMagstripe(){
        synchronized (magstripeWait) {
            try {
                magstripeWait.wait();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Writes the status before taking the lock and notifying, so the woken worker sees the new
     * value. An empty status leaves the previous value in place but still wakes the waiter. notify
     * has no effect when no thread is waiting yet.
     */
    private void responseMagstripe(String status){
        if(!TextUtils.isEmpty(status)) magstripeWait[0] = status;
        synchronized (magstripeWait) {
            magstripeWait.notify();
        }
    }

    /**
     * Same pattern for the EMV slot. It wakes a worker waiting in processEMVOnlineTransaction or
     * processGetPanEmvFromServer.
     */
    private void responseEMV(String status){
        if(!TextUtils.isEmpty(status)) emvWait[0] = status;
        synchronized (emvWait) {
            emvWait.notify();
        }
    }

    /**
     * Calls the callback on the caller's own thread; no thread switch happens here.
     */
    private void updateViewByStage(int stage) {
        Utils.LOGD(tag,"updateViewByStage: stage="+stage);
        if (cbUpdateUI != null) {
            cbUpdateUI.showViewByStage(stage);
        }
    }

    /**
     * Reads the identification on the calling thread, then posts the serial with the fixed battery
     * string "6" to the UI thread. An IOException skips the update.
     */
    private void updateSerialNumberReader() {
        if (cbUpdateUI != null) {
            try {
                final DeviceInfo devInfo = mPinpadManager.getPinpad().getIdentification();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cbUpdateUI.onSuccessConnectDevice(devInfo.getDeviceSerialNumber(), "6");
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks the process as ended before the host opens the STB sale dialog. The caller sends
     * responseEMV only after this returns.
     */
    private void showDialogSaleWithSTB() {
        currStageProcess = STAGE_PROCESS_END;
        if (cbUpdateUI != null) {
            cbUpdateUI.showDialogSaleWithSTB();
        }
    }

    /**
     * Parses space-separated hex such as "A0 00" into bytes.
     */
    private byte[] decode(String hex) {
        return HexUtil.hexStringToByteArray(hex, ' ');
    }

    /**
     * Asks the kernel for a fixed tag list, encrypted with the slot chosen by encrypt mode and
     * typeApi, and returns it as hex without spaces. A null reply aborts the transaction with
     * "Failed to decrypt data".
     */
    private String readTagAsFullHexString(Pinpad pinpad, int tag) throws PinpadException, IOException, TransactionAbortedException {
        if (PrefLibTV.getReaderEncryptMode(context).equals("1")) {
            byte[] data;
            Utils.LOGD(LOG_TAG,"readTagAsFullHexString: typeApi="+typeApi);
            if (typeApi == ConstantsPay.TYPE_API_PVC) {
                data = pinpad.emvGetTags3DESCBC(KEY_DATA_PVC_INDEX, 0xAABBCCDD, decode("4f 57 5f 34 5A"));
            } else {
                data = pinpad.emvGetTags3DESCBC(KEY_DATA_STB_INDEX, 0xAABBCCDD, decode("4f 57 5f 34 5A"));
            }

            if (data == null) {
                throw new TransactionAbortedException("Failed to decrypt data");
            } else {
                return HexUtil.byteArrayToHexString(data).trim().replace(" ", "");
            }
        } else {
            byte[] data = pinpad.emvGetTags3DESCBC(0xFF, 0xAABBCCDD, decode("4f 57 5f 34 5A"));
            if (data == null) {
                throw new TransactionAbortedException("Failed to decrypt data");
            } else {
                return HexUtil.byteArrayToHexString(data).trim().replace(" ", "");
            }
        }
    }

    /**
     * The listeners are removed before disconnecting, so a close event raised by this disconnect
     * cannot start initBluetoothAndPR or a new transaction.
     */
    public void destroyPR() {
        if(mPinpadManager!=null) {
            mPinpadManager.setOnConnectionClosedListener(null);
            mPinpadManager.setOnConnectionEstablishedListener(null);
            mPinpadManager.disconnect();
        }
    }

    /**
     * Shows the cancelled screen on the pinpad if one is connected. Pinpad and I/O errors are only
     * logged.
     */
    public void showCancelPinpad() {
        try {
            if(mPinpadManager != null && mPinpadManager.getPinpad()!=null)
            PinpadHelper.showCanceled(mPinpadManager.getPinpad());
        } catch (PinpadException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The Activity hosting a contactless read must implement this. It receives the UID as hex
     * without spaces, right-padded with zeros to at least 16 characters.
     */
    public interface ItfResultProcessNfc{
        public void onResultProcessNfc(String idReadNFC);
    }

}
