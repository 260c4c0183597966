/*
 * Shows the signed-in user's sales history and lets them start a credit settlement from it. On
 * creation the screen posts an AES-encrypted SALES_HISTORY request, decrypts the reply with the
 * same session key, and then stores the new session key the server sends back. A non-empty reply
 * fills a sticky-header list, a search box and the total line, and sets the fields mTokenL2 and
 * mCount. The settle button, the detail screen and the settlement request all read those two
 * fields. A settlement needs a successful history load first, because its request carries mTokenL2
 * and its dialog shows mCount and the displayed total.
 */
package com.galvevik.screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galvevik.common.DataStoreApp;
import com.galvevik.common.SaveLogController;
import com.galvevik.customview.ViewToolBar;
import com.galvevik.utils.MyDialogShow;
import com.galvevik.utils.MyUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.ixlero.core.MyProgressDialog;
import com.ixlero.core.ScreenUtils;
import com.ixlero.core.ToastUtil;
import com.ps.mpos.lib.core.control.EncodeDecode;
import com.galvevik.common.JsonParser;
import com.ps.mpos.lib.core.control.MangaListAdapter;
import com.ps.mpos.lib.core.control.MposRestClient;
import com.ps.mpos.lib.core.model.LibError;
import com.ps.mpos.lib.core.model.PaymentItem;
import com.ps.mpos.lib.core.model.PrefLibTV;
import com.ps.mpos.lib.util.ConstantsPay;
import com.ps.mpos.lib.util.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vn.mpos.pvcombank.R;

/**
 * The activity holds only a little state of its own: the token and transaction count from the last
 * successful load. Login state such as the session key and the settle and void permissions is read
 * from and written to PrefLibTV, so it outlives this screen.
 */
public class ActivityPaymentHistory extends Activity {
    /**
     * Log tag passed to Utils.LOGE in most error paths.
     */
    String tag = "ActivityPaymentHistory";
    ViewToolBar vToolBar;
    MyProgressDialog mPrgdl;
    ToastUtil mToast;
    SaveLogController logUtil;
    /**
     * Token from the last successful non-empty history reply. It stays null until then. It is sent
     * with CREDIT_SETTLEMENT and passed to the detail screen, while the history request itself
     * takes its token from the launching intent.
     */
    private String mTokenL2;
    /**
     * Value of totalTransactionCount from the last non-empty reply, shown in the settlement
     * dialog. It is 0 until a list is loaded.
     */
    private int mCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_history);
        ScreenUtils.dismisKeybroad(ActivityPaymentHistory.this);
        //Set landscape or portrate
        MyUtils.setRequestedOrientation(this, new DataStoreApp(this).getIsLandscape());
        vToolBar = new ViewToolBar(ActivityPaymentHistory.this,
                findViewById(R.id.container));
        vToolBar.showTextTitle(getString(R.string.NAV_BAR_TITLE_SALES_HISTORY));
        vToolBar.showButtonBack(true);
        logUtil = SaveLogController
                .getInstance(ActivityPaymentHistory.this);
        mToast = new ToastUtil(ActivityPaymentHistory.this);
        mPrgdl = new MyProgressDialog(ActivityPaymentHistory.this);
        findViewById(R.id.settle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is read from preferences, where each non-empty history reply stores its
                // canSettle value. A press before any load has finished uses whatever value was
                // saved earlier.
                if (PrefLibTV.getPermitSettlement(ActivityPaymentHistory.this)) {
                    showDialogConfirmSettle();
                } else {
                    mToast.showToast("Can't settle");
                }
            }
        });
        // The first load starts at once. Every later reload also goes through getSalesHistory: a
        // retry button, or result code 3 from the detail screen.
        getSalesHistory();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the keyboard again when returning from another screen, such as the detail screen.
        ScreenUtils.dismisKeybroad(ActivityPaymentHistory.this);
    }

    /**
     * service call get sales history
     */
    public void getSalesHistory() {
        // Every request and outcome is appended to the shared log controller, which onDestroy
        // saves.
        logUtil.appendLogRequestApi("SALES_HISTORY");
        StringEntity entity = null;
        try {
            // Add Params to Body Request.
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("serviceName", "SALES_HISTORY");
            jsonBody.put("readerSerialNo",
                    PrefLibTV.getSerialNumber(ActivityPaymentHistory.this));
            jsonBody.put("udid", "0");
            jsonBody.put("versionNo", Build.VERSION.RELEASE);
            jsonBody.put("platform", "ANDROID");
            jsonBody.put("sessionKey",
                    PrefLibTV.getSessionKey(ActivityPaymentHistory.this));
            // Only page 1 is requested, with up to 500 items. No other page is ever fetched, so
            // the list shows at most what this single reply holds.
            jsonBody.put("pagingNo", 1);
            jsonBody.put("itemsPerPage", 500);
            // This token comes from the launching intent, not from mTokenL2. A reload after the
            // detail screen therefore sends the token the screen was opened with.
            jsonBody.put("tokenL2", getIntent().getStringExtra("tokenL2"));
            jsonBody.put("userID", PrefLibTV.getUserId(ActivityPaymentHistory.this));
            // Keep the session key and token out of the log
            JSONObject logJson = new JSONObject(jsonBody.toString());
            logJson.remove("sessionKey");
            logJson.remove("tokenL2");
            Utils.LOGD("Data: ", logJson.toString());
            // The body is encrypted with the current session key. The server reply is decrypted
            // with the same key before the key is replaced in onSuccess.
            String strEncrypt = EncodeDecode.doAESEncrypt(jsonBody.toString(),
                    PrefLibTV.getSessionKey(ActivityPaymentHistory.this));
            entity = new StringEntity(strEncrypt);
        } catch (Exception e) {
            Utils.LOGE(tag, "getSalesHistory: " + e.getMessage());
        }
        // If building or encrypting the body threw an exception, entity is still null here and the
        // post goes ahead with it.
        MposRestClient.getInstance(ActivityPaymentHistory.this)
                .post(ActivityPaymentHistory.this,
                        ConstantsPay.getUrlServer(ActivityPaymentHistory.this), entity,
                        "application/json; charset=utf-8",
                        new AsyncHttpResponseHandler() {

                            @Override
                            public void onStart() {
                                super.onStart();
                                // The loader stays up until onSuccess or onFailure hides it.
                                mPrgdl.showLoading("");
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers,
                                                  byte[] response) {
                                try {
                                    // Decrypt response and process
                                    mPrgdl.hideLoading();
                                    String resEncrypt = new String(response);
                                    // Decryption has to use the key that encrypted the request.
                                    // The setSessionKey call just below stores the key from this
                                    // reply, and that is the key the next request will use.
                                    String resDecrypt = EncodeDecode.doAESDecrypt(
                                            resEncrypt,
                                            PrefLibTV.getSessionKey(ActivityPaymentHistory.this));
                                    JSONObject jsonResponse = new JSONObject(resDecrypt);
                                    // save SESSION_KEY change
                                    PrefLibTV.setSessionKey(ActivityPaymentHistory.this,
                                            jsonResponse.getString("sessionKey"));
                                    // Keep the session key and token out of the log
                                    JSONObject logJson = new JSONObject(jsonResponse.toString());
                                    logJson.remove("sessionKey");
                                    logJson.remove("tokenL2");
                                    Utils.LOGD("Sales history: ", logJson.toString());
                                    // A reply holding an "error" object is a server-side failure.
                                    // The success fields such as transactionList are not read on
                                    // this path.
                                    if (jsonResponse.has("error")) {
                                        try {
                                            JSONObject errorJson = jsonResponse
                                                    .getJSONObject("error");
                                            // The code is padded to two digits and followed by its
                                            // library message. For example, code 5 gives "<error>
                                            // 05: <msg>", and code 14004 keeps all five digits,
                                            // since %02d only sets a minimum width.
                                            String error = getString(R.string.error)
                                                    + " "
                                                    + String.format("%02d",
                                                    errorJson.getInt("code"))
                                                    + ": "
                                                    + LibError.getErrorMsg(
                                                    errorJson.getInt("code"),
                                                    ActivityPaymentHistory.this);
                                            logUtil.appendLogRequestApi("SALES_HISTORY error server: " + error);
                                            // The request-timeout code and code 14004 lead to the
                                            // re-login dialog. Every other server code goes to the
                                            // error dialog that finishes the screen.
                                            if (errorJson.getInt("code") == ConstantsPay.CODE_REQUEST_TIMEOUT || errorJson.getInt("code") == 14004) {
                                                MyDialogShow.showDialogErrorReLogin(error, ActivityPaymentHistory.this);
                                            } else {
                                                MyDialogShow.showDialogErrorFinish(error, ActivityPaymentHistory.this);
                                            }
                                        } catch (JSONException e) {
                                            Utils.LOGE(tag, "Exception", e);
                                            // Reached when "error" exists but lacks an integer
                                            // "code" or is not an object. An empty message is
                                            // shown.
                                            MyDialogShow.showDialogErrorFinish("", ActivityPaymentHistory.this);
                                        }
                                    } else {
                                        try {
                                            logUtil.appendLogRequestApi("SALES_HISTORY success");
                                            JSONArray listHis = jsonResponse.getJSONArray("transactionList");
                                            // An empty list swaps the history view for the empty
                                            // view and returns early. The token, the permission
                                            // flags, the total and the count are then left as they
                                            // were, and no adapter is set.
                                            if (listHis.length() == 0) {
                                                findViewById(R.id.history).setVisibility(View.GONE);
                                                findViewById(R.id.empty).setVisibility(View.VISIBLE);
                                                findViewById(R.id.start_accepting).setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        // The empty view's button opens ActivityHomeEnter
                                                        // and closes this screen, so Back does not return to
                                                        // an empty history.
                                                        Intent intent = new Intent(ActivityPaymentHistory.this, ActivityHomeEnter.class);
                                                        startActivity(intent);
                                                        finish();
                                                    }
                                                });
                                                return;
                                            }
                                            // Saved for later settlement and detail calls.
                                            // getString throws if the key is missing, which sends
                                            // control to the retry catch below.
                                            mTokenL2 = jsonResponse.getString("tokenL2");
                                            // These two permission flags persist in preferences.
                                            // The settle button and other screens read them after
                                            // this reply.
                                            PrefLibTV.setPermitSettlement(ActivityPaymentHistory.this, jsonResponse.getBoolean("canSettle"));
                                            PrefLibTV.setPermitVoid(ActivityPaymentHistory.this, jsonResponse.getBoolean("canVoid"));
                                            ArrayList<PaymentItem> list = new ArrayList<PaymentItem>();
                                            int lengListHis = listHis.length();
                                            // Each JSON transaction is turned into one
                                            // PaymentItem, in server order. The sticky list groups
                                            // rows by header id as they come, so this order
                                            // decides the grouping.
                                            for (int i = 0; i < lengListHis; i++) {
                                                JSONObject jsonItem = listHis.getJSONObject(i);
                                                PaymentItem item;
                                                // transactionDate is read three times and converted
                                                // by Utils.returnDate and Utils.convertTimestamp
                                                // with modes 2 and 1. The currency is always "VND".
                                                // transactionStatus must be an int, or a
                                                // JSONException sends control to the retry dialog.
                                                item = new PaymentItem(Utils.returnDate(jsonItem.getLong("transactionDate")), Utils.convertTimestamp(jsonItem.getLong("transactionDate"), 2), Utils.convertTimestamp(jsonItem.getLong("transactionDate"), 1), JsonParser.getDataJson(jsonItem, "transactionID"), "", "VND", JsonParser.getDataJson(jsonItem, "amountAuthorized"), JsonParser.getDataJson(jsonItem, "applicationLabel"), JsonParser.getDataJson(jsonItem, "maskedPAN"), JsonParser.getDataJson(jsonItem, "approvalCode"), JsonParser.getDataJson(jsonItem, "invoiceNumber"), jsonItem.getInt("transactionStatus"), JsonParser.getDataJson(jsonItem, "trxType"));
                                                list.add(item);
                                            }
                                            ((TextView) findViewById(R.id.total_amound)).setText("VND  " + jsonResponse.getString("totalAmount"));
                                            mCount = jsonResponse.getInt("totalTransactionCount");
                                            StickyListHeadersListView stickyList = findViewById(R.id.listView1);
                                            MyCustomAdapter adapter = new MyCustomAdapter(list, ActivityPaymentHistory.this);
                                            // Image loading for the card thumbnails pauses while
                                            // the list scrolls and while it flings, and resumes
                                            // when the list stops.
                                            stickyList.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
                                            stickyList.setAdapter(adapter);
                                            stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> adapterView, View view,
                                                                        int position, long id) {
                                                    PaymentItem item = (PaymentItem) adapterView.getItemAtPosition(position);
                                                    gotoDetailTrans(item);
                                                }
                                            });
                                            final AutoCompleteTextView userInput = findViewById(R.id.user_id);
                                            // The dropdown adapter gets its own ArrayList copy, so
                                            // it does not share the list instance that backs the
                                            // sticky list.
                                            MangaListAdapter adapterList = new MangaListAdapter(ActivityPaymentHistory.this, R.layout.item_dropdown_line, new ArrayList<PaymentItem>(list), true);
                                            // A threshold of 1 shows suggestions as soon as one
                                            // character is typed.
                                            userInput.setThreshold(1);
                                            userInput.setAdapter(adapterList);
                                            userInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                                    // The box is cleared before the detail screen opens,
                                                    // so returning shows an empty search field.
                                                    userInput.setText("");
                                                    PaymentItem item = (PaymentItem) adapterView.getItemAtPosition(position);
                                                    gotoDetailTrans(item);
                                                }
                                            });
                                            userInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                                @Override
                                                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                                                    // Returning true consumes every editor action, so
                                                    // the keyboard's action key does nothing in the
                                                    // search box.
                                                    return true;
                                                }
                                            });
                                        } catch (JSONException e) {
                                            logUtil.appendLogRequestApi("SALES_HISTORY error(parse json list data)");
                                            Utils.LOGE(tag, "Exception", e);
                                            // Any parse failure in the success branch offers a
                                            // retry that starts the whole request again, including
                                            // a new session-key round trip.
                                            MyDialogShow.showDialogRetryCancelFinish("", getString(R.string.error_try_again), ActivityPaymentHistory.this, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    getSalesHistory();
                                                }
                                            }, true);
                                        }
                                    }
                                } catch (Exception e) {
                                    // Decryption failures, non-JSON replies and a missing
                                    // sessionKey all land here. They are reported as a session
                                    // timeout with a re-login prompt, not as a retryable error.
                                    logUtil.appendLogRequestApi("SALES_HISTORY error(session timeout)");
                                    Utils.LOGE(tag, "Exception", e);
                                    MyDialogShow.showDialogErrorReLogin(getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2), ActivityPaymentHistory.this);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                                  Throwable error) {
                                // Network or HTTP failures reach here with the raw, still
                                // encrypted body, which goes to the log as it came.
                                logUtil.appendLogRequestApiFail("SALES_HISTORY onfailure", responseBody);
                                Utils.LOGE("Sales history Error: ", error.getMessage());
                                mPrgdl.hideLoading();
                                // Retry calls getSalesHistory again, which builds a fresh request
                                // body with the current session key.
                                MyDialogShow.showDialogRetryCancelFinish("", getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT), ActivityPaymentHistory.this, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        getSalesHistory();
                                    }
                                }, true);
                            }
                        });
    }

    private void gotoDetailTrans(PaymentItem item) {
        // The detail screen gets the row's transaction id, the token from the last load and the
        // trxType. Its result code is handled in onActivityResult.
        Intent intent = new Intent(ActivityPaymentHistory.this, ActivityPaymentInfo.class);
        intent.putExtra("tid", item.getId());
        intent.putExtra("tokenL2", mTokenL2);
        intent.putExtra("trxType", item.getTrxType());
        // Request code 2 is not checked later. onActivityResult switches only on the result code.
        startActivityForResult(intent, 2);
    }

    /**
     * show dialog confirming credit card settlement
     */
    private void showDialogConfirmSettle() {
        Utils.LOGD(tag, "showDialogConfirmSettle");
        // The dialog uses a special style, has no title and fills the whole window.
        final Dialog dialog = new Dialog(this, R.style.SpecialDialog);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_credit_settlement, null);
        ViewToolBar vToolBar = new ViewToolBar(ActivityPaymentHistory.this, v);
        vToolBar.showTextTitle(getString(R.string.NAV_BAR_TITLE_CREDIT_SETTLEMENT));
        vToolBar.showButtonCancel(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ((TextView) v.findViewById(R.id.textView2)).setText(((TextView) findViewById(R.id.total_amound)).getText());
        ((TextView) v.findViewById(R.id.textView3)).setText(getString(R.string.SETTLEMENT_TOTAL_TRANSACTION_COUNT) + " " + mCount);
        // Confirming starts the settlement request but leaves the dialog open. On success the
        // whole activity finishes, and the dialog goes with it.
        v.findViewById(R.id.settle_credit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                creditSettlement();
            }
        });
        // The title feature has to be requested before setContentView, or the window throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window animations are set before show, so they also apply when the dialog first
        // appears.
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(v);
        // The size is set after the content view so the full-screen layout takes effect.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
    }

    /**
     * service call get credit card settlement
     */
    public void creditSettlement() {
        logUtil.appendLogRequestApi("CREDIT_SETTLEMENT");
        StringEntity entity = null;
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("serviceName", "CREDIT_SETTLEMENT");
            jsonBody.put("udid", "0");
            jsonBody.put("readerSerialNo",
                    PrefLibTV.getSerialNumber(ActivityPaymentHistory.this));
            jsonBody.put("versionNo", Build.VERSION.RELEASE);
            jsonBody.put("platform", "ANDROID");
            jsonBody.put("userID",
                    PrefLibTV.getUserId(ActivityPaymentHistory.this));
            jsonBody.put("sessionKey",
                    PrefLibTV.getSessionKey(ActivityPaymentHistory.this));
            // Uses the token from the last history reply. Before any non-empty load, mTokenL2 is
            // null.
            jsonBody.put("tokenL2", mTokenL2);
            // Keep the session key and token out of the log
            JSONObject logJson = new JSONObject(jsonBody.toString());
            logJson.remove("sessionKey");
            logJson.remove("tokenL2");
            Utils.LOGD("Data: ", logJson.toString());
            // As in getSalesHistory, the body is encrypted with the current key, and that key must
            // also decrypt the reply.
            String strEncrypt = EncodeDecode.doAESEncrypt(jsonBody.toString(),
                    PrefLibTV.getSessionKey(ActivityPaymentHistory.this));
            entity = new StringEntity(strEncrypt);
        } catch (Exception e) {
            Utils.LOGE(tag, "creditSettlement: " + e.getMessage());
        }
        MposRestClient.getInstance(ActivityPaymentHistory.this)
                .post(ActivityPaymentHistory.this,
                        ConstantsPay.getUrlServer(ActivityPaymentHistory.this), entity,
                        "application/json; charset=utf-8",
                        new AsyncHttpResponseHandler() {

                            @Override
                            public void onStart() {
                                // The loader is shown before super.onStart here, the reverse of
                                // the history request. The relative order has no effect in this
                                // code.
                                mPrgdl.showLoading("");
                                super.onStart();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                try {
                                    String resEncrypt = new String(responseBody);
                                    String data = EncodeDecode.doAESDecrypt(resEncrypt,
                                            PrefLibTV.getSessionKey(ActivityPaymentHistory.this));
                                    JSONObject jsonResponse = new JSONObject(data);
                                    // The reply is decrypted before the new key is stored. If
                                    // decryption or parsing throws, the loader is still up, so the
                                    // outer catch hides it.
                                    PrefLibTV.setSessionKey(ActivityPaymentHistory.this,
                                            jsonResponse.getString("sessionKey"));
                                    mPrgdl.hideLoading();
                                    // Keep the session key and token out of the log
                                    JSONObject logJson = new JSONObject(jsonResponse.toString());
                                    logJson.remove("sessionKey");
                                    logJson.remove("tokenL2");
                                    Utils.LOGD("settlement: ", logJson.toString());
                                    if (jsonResponse.has("error")) {
                                        try {
                                            JSONObject errorJson = jsonResponse.getJSONObject("error");
                                            String error = getString(R.string.error) + " "
                                                    + String.format("%02d", errorJson.getInt("code")) + ": "
                                                    + LibError.getErrorMsg(errorJson.getInt("code"), ActivityPaymentHistory.this);
                                            logUtil.appendLogRequestApi("CREDIT_SETTLEMENT error server:" + error);
                                            // The same two codes as in the history request lead to
                                            // re-login. Other codes go to a different error dialog
                                            // from the history path's.
                                            if (errorJson.getInt("code") == ConstantsPay.CODE_REQUEST_TIMEOUT || errorJson.getInt("code") == 14004){
                                                MyDialogShow.showDialogErrorReLogin(error, ActivityPaymentHistory.this);
                                            } else {
                                                MyDialogShow.showDialogError(error, ActivityPaymentHistory.this);
                                            }
                                        } catch (JSONException e) {
                                            Utils.LOGE("Exception", e.getMessage());
                                            MyDialogShow.showDialogError("", ActivityPaymentHistory.this);
                                        }
                                    } else {
                                        logUtil.appendLogRequestApi("CREDIT_SETTLEMENT success");
                                        // A successful settlement closes the history screen, so
                                        // the settled list is not left on display.
                                        finish();
                                    }
                                } catch (Exception e) {
                                    // The loader must be hidden here, because on this path the
                                    // exception can come before the hideLoading call in the try.
                                    mPrgdl.hideLoading();
                                    logUtil.appendLogRequestApi("CREDIT_SETTLEMENT exception(timeout)");
                                    Utils.LOGE("Exception", e.getMessage());
                                    MyDialogShow.showDialogErrorReLogin(getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2), ActivityPaymentHistory.this);
                                }

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                                  Throwable error) {
                                Utils.LOGE("settlement Error: ", error.getMessage());
                                logUtil.appendLogRequestApiFail("CREDIT_SETTLEMENT onFailure", responseBody);
                                mPrgdl.hideLoading();
                                // This retry helper differs from the one in getSalesHistory.
                                // Retrying calls creditSettlement again with the current key and
                                // mTokenL2.
                                MyDialogShow.showDialogRetryCancel("", getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT), ActivityPaymentHistory.this, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        creditSettlement();
                                    }
                                }, true);
                            }
                        });
    }

    /**
     * Adapter for the sticky-header list. Rows are grouped by each item's type value, and each row
     * is styled by a view type taken from its transaction status.
     */
    class MyCustomAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        /**
         * Holds the list passed in, not a copy, and the list is never changed after construction.
         */
        private ArrayList<PaymentItem> mData = new ArrayList<PaymentItem>();
        private LayoutInflater mInflater;
        /**
         * Maps row position to view type 0 to 3. It is filled once in zenStatus and must be
         * rebuilt if mData changes.
         */
        private SparseIntArray mSeparatorsSet = new SparseIntArray();
        /**
         * Must be at least one more than the highest view type zenStatus stores, which is 3.
         */
        private static final int TYPE_MAX_COUNT = 4;

        /**
         * zenStatus runs in the constructor, so view types are ready before the list asks for any
         * row.
         */
        public MyCustomAdapter(ArrayList<PaymentItem> items, Activity activity) {
            mInflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.mData = items;
            // Update ZEN status each items
            zenStatus();
        }

        // Maps each position's transaction status to a view type
        // Helps showing the appropriate status label on the listView
        public void zenStatus() {
            int i;
            int size = mData.size();
            for (i = 0; i < size; i++) {
                // Status 100 maps to type 0, 101 to type 3, 102 to type 1 and 103 to type 2. Any
                // other status is not stored and falls back to type 0 when read.
                switch (mData.get(i).getStatus()) {
                    case 100:
                        mSeparatorsSet.put(i, 0);
                        break;
                    case 101:
                        mSeparatorsSet.put(i, 3);
                        break;
                    case 102:
                        mSeparatorsSet.put(i, 1);
                        break;
                    case 103:
                        mSeparatorsSet.put(i, 2);
                        break;
                }
            }
        }

        // Return the type of Item
        @Override
        public int getItemViewType(int position) {
            int type = 0;
            try {
                // SparseIntArray.get returns 0 for a missing key. For example, a row with status
                // 104 gets type 0 and is drawn with no status label.
                type = mSeparatorsSet.get(position);
            } catch (Exception e) {
                Utils.LOGE("Exception", e.getMessage());
            }

            return type;
        }

        // Return how many types of views we have
        @Override
        public int getViewTypeCount() {
            // The list keeps a separate recycle pool for each type, and every value
            // getItemViewType returns has to stay below this count.
            return TYPE_MAX_COUNT;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public PaymentItem getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are stable only while mData stays unchanged.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            // The type is looked up before recycling. Recycled views come from the same type pool,
            // but all the view types share one layout.
            int type = getItemViewType(position);
            // The ViewHolder pattern: lookups happen only when a row is first inflated, and
            // recycled rows read the holder from their tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_payment, null);
                holder.time = convertView.findViewById(R.id.time);
                holder.thumb = convertView.findViewById(R.id.thumb);
                holder.amount = convertView.findViewById(R.id.iamount);
                holder.number = convertView.findViewById(R.id.number);
                holder.status = convertView.findViewById(R.id.percen);
                holder.approval_code = convertView.findViewById(R.id.approval_code);
                holder.invoice_no = convertView.findViewById(R.id.invoice_no);
                holder.trxtype = convertView.findViewById(R.id.tv_trx_type);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Set the data in items
            holder.time.setText(mData.get(position).getTime());
            // The currency is fixed as "VND" when the items are built, so this reads "VND
            // <amount>".
            holder.amount.setText(mData.get(position).getCurence() + " " + mData.get(position).getAmount());
            holder.number.setText(mData.get(position).getNumber());
            holder.approval_code.setText(getString(R.string.SALES_DETAIL_APPROVAL_CODE) + " " + mData.get(position).getApprovalCode());
            holder.invoice_no.setText(getString(R.string.SALES_DETAIL_RECEIPT_NO) + " " + mData.get(position).getInvoiceNo());
            // Every bind sets the thumbnail again, because a recycled row still shows the previous
            // row's image.
            loadThumb(holder.thumb, mData.get(position).getName());
            // Only trxType "2" shows the extra type label. The visibility is reset both ways
            // because rows are recycled.
            if ("2".equals(mData.get(position).getTrxType())) {
                holder.trxtype.setVisibility(View.VISIBLE);
            } else {
                holder.trxtype.setVisibility(View.GONE);
            }
            // Each branch sets the label's visibility and the amount color, so nothing carries
            // over from a recycled row. Types 1 and 3 share the void background and orange amount
            // and differ only in label text.
            switch (type) {
                case 0:
                    holder.status.setVisibility(View.GONE);
                    holder.amount.setTextColor(ContextCompat.getColor(ActivityPaymentHistory.this, R.color.black));
                    break;
                case 1:
                    holder.status.setVisibility(View.VISIBLE);
                    holder.status.setText(getString(R.string.SALES_HISTORY_TRANSACTION_STATUS_VOIDED_NAME));
                    holder.status.setBackgroundResource(R.drawable.bg_void);
                    holder.amount.setTextColor(ContextCompat.getColor(ActivityPaymentHistory.this, R.color.orange));
                    break;
                case 2:
                    holder.status.setVisibility(View.VISIBLE);
                    holder.status.setText(getString(R.string.no_sign));
                    holder.status.setBackgroundResource(R.drawable.bg_no_sign);
                    holder.amount.setTextColor(ContextCompat.getColor(ActivityPaymentHistory.this, R.color.black));
                    break;
                case 3:
                    holder.status.setVisibility(View.VISIBLE);
                    holder.status.setText(getString(R.string.SALES_HISTORY_TRANSACTION_STATUS_REVERSE_NAME));
                    holder.status.setBackgroundResource(R.drawable.bg_void);
                    holder.amount.setTextColor(ContextCompat.getColor(ActivityPaymentHistory.this, R.color.orange));
                    break;
            }
            return convertView;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            // Reuses ViewHolder and fills only the date field in the header layout.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_header, null);
                holder.date = convertView.findViewById(R.id.date);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The library asks for the header of a group by the position of a row in it, so the
            // label shows that row's date.
            holder.date.setText(mData.get(position).getDate());
            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            // Adjacent rows with the same type value share one sticky header.
            return mData.get(position).getType();
        }

        /**
         * One holder class serves both row and header views. Each view fills only the fields found
         * in its own layout.
         */
        public class ViewHolder {
            public TextView time;
            public ImageView thumb;
            public TextView amount;
            public TextView number;
            public TextView status;
            public TextView date;
            public TextView approval_code;
            public TextView invoice_no;
            public TextView trxtype;
        }
    }

    /**
     * Picks a bundled asset by name and lets the image loader display it, through the loader's
     * cache. For example, "MASTERCARD DEBIT" or "1" gives master.png, while "AMEX" or "2" gives
     * default.png.
     */
    public void loadThumb(ImageView thumb, String name) {
        String nameThumb;
        // The startsWith checks are case-sensitive, so "visa" does not match and gets the default
        // image.
        if (name.startsWith("VISA") || name.equals("0")) {
            nameThumb = "assets://visa.png";
        } else if (name.startsWith("MASTERCARD") || name.equals("1")) {
            nameThumb = "assets://master.png";
        } else {
            nameThumb = "assets://default.png";
        }
        ImageLoader.getInstance().displayImage(nameThumb, thumb);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The switch is on the result code alone. 2 closes this screen, 3 reloads the history, and
        // any other value, including a cancel, leaves the list as it is.
        switch (resultCode) {
            case 2:
                finish();
                break;
            case 3:
                getSalesHistory();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Writes the log that the request calls appended to. The null check covers a destroy
        // before onCreate assigned logUtil.
        if (logUtil != null) {
            logUtil.saveLog();
        }
    }
}
