/*
 * Runs a chained login against the payment server and reports the outcome through
 * ItfHandlerResultLogin. init posts device details encrypted with a fixed init key string and
 * stores the returned sessionKey. Its success callback calls logIn, which sends LOGIN_LEVEL_1
 * encrypted with that key, saves reader and shop settings, and either finishes or, when levelLogin
 * is 2, calls loginLevel2 to obtain tokenL2. Every response carries a fresh sessionKey that is
 * stored per typeApi before the next request goes out, so the calls must run in this order. All
 * failures pass through showDialogFail.
 */
package com.ps.mpos.lib.core.control;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.galvevik.common.JsonParser;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ps.mpos.lib.core.R;
import com.ps.mpos.lib.core.model.LibError;
import com.ps.mpos.lib.core.model.PrefLibTV;
import com.ps.mpos.lib.util.ConstantsPay;
import com.ps.mpos.lib.util.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibLoginHandler {
    String tag = getClass().getName();
    /**
     * Read only when the level-1 response arrives: 1 finishes after level 1, 2 chains into
     * loginLevel2, and other values take neither branch.
     */
    int levelLogin = 1;

    Context context;

    /**
     * May be null; every callback path checks it before use, so the login still runs without a
     * listener.
     */
    ItfHandlerResultLogin handlerResultLogin;

    public LibLoginHandler(Context context, ItfHandlerResultLogin handlerResultLogin) {
        this.context = context;
        this.handlerResultLogin = handlerResultLogin;
    }

    /**
     * Must be set before the level-1 response comes back, because that is the moment levelLogin is
     * read.
     */
    public void setLevelLogin(int levelLogin) {
        this.levelLogin = levelLogin;
    }

    /**
     * Init session key
     */
    public void init(final String serialNumber, final String userId, final String pin,
                     final int flagDevices, final int typeApi) {
        // Without connectivity this returns after a toast only; onFailureLogin is not called and
        // loading is never shown.
        if (!GetData.CheckInternet(context)) {
            Utils.mToast(context, context.getString(R.string.check_internet));
            return;
        }
        // Empty credentials are reported with type -1, separate from the 0 used for network and
        // parse failures.
        if(TextUtils.isEmpty(userId) || TextUtils.isEmpty(pin) ) {
            showDialogFail(context.getString(R.string.error_info_login_bank),"",-1);
            return;
        }
        // From here every path ends with showLoading(false), through either showDialogFail or a
        // success callback.
        showLoading(true);
        StringEntity entity = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("readerSerialNo", serialNumber);
            jsonObject.put("udid", "0");
            jsonObject.put("versionNo", Build.VERSION.RELEASE);
            jsonObject.put("platform", "ANDROID");
            Utils.LOGD("Data: ", jsonObject.toString());
            // No session key exists yet, so this first request is encrypted with the fixed init
            // key, which generateKey trims or pads to 16 characters.
            String dataEncrypt = EncodeDecode.doAESEncrypt(jsonObject.toString(),
                    "INIT_KEY_PLACEHOLDER");
            // If building or encrypting the JSON throws, entity stays null and the post below is
            // still sent.
            entity = new StringEntity(dataEncrypt);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The endpoint below reads ConstantsPay.INIT, so the server lookup runs first whenever
        // INIT is still empty.
        if (TextUtils.isEmpty(ConstantsPay.INIT)) {
            ConstantsPay.getUrlServer(context);
        }

        // TYPE_API_PVC uses INIT, and every other typeApi uses the STB init URL.
        MposRestClient.getInstance(context).post(context, (typeApi == ConstantsPay.TYPE_API_PVC) ?
                ConstantsPay.INIT : ConstantsPay.getUrlInitServerSTB(), entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                // Any HTTP failure, whatever its status code, is reported with the timeout message
                // and type 0.
                showDialogFail(context.getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT),"",0);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The reply is Base64 AES ciphertext under the same init key. Its sessionKey
                    // is saved for this typeApi before logIn is chained, because logIn encrypts
                    // with the stored key.
                    JSONObject jsonRespond = new JSONObject(EncodeDecode.doAESDecrypt(
                            new String(responseBody), "INIT_KEY_PLACEHOLDER"));
                    ConstantsPay.setSessionKeyByType(typeApi,context, jsonRespond.getString("sessionKey"));
                    logIn(serialNumber, userId, pin, flagDevices, typeApi);
                } catch (Exception e) {
                    e.printStackTrace();
                    showDialogFail(context.getString(R.string.error_try_again),"",0);
                }
            }

        });
    }

    /**
     * Login level 1
     */
    public void logIn(String serialNumber, final String userId, final String pin, final int flagDevices, final int typeApi) throws JSONException {
        StringEntity entity = null;
        try {
            JSONObject newJsonObject = new JSONObject();
            newJsonObject.put("serviceName", "LOGIN_LEVEL_1");
            newJsonObject.put("readerSerialNo", serialNumber);
            newJsonObject.put("udid", "0");
            newJsonObject.put("versionNo", Build.VERSION.RELEASE);
            newJsonObject.put("platform", "ANDROID");
            newJsonObject.put("userID", userId);
            newJsonObject.put("userPIN", pin);
            // Encryption reads the key through PrefLibTV, while the reply is decrypted through
            // ConstantsPay.getSessionKey; both must return the key init stored for this typeApi
            // for the round trip to work.
            String sessionKey = typeApi == ConstantsPay.TYPE_API_PVC ?
                    PrefLibTV.getSessionKey(context) : PrefLibTV.getSessionKeySTB(context);
            newJsonObject.put("appId", "YOUR_APP_ID");
            newJsonObject.put("forceReversal", "0");
            String dataEncrypt = EncodeDecode.doAESEncrypt(newJsonObject.toString(), sessionKey);

            entity = new StringEntity(dataEncrypt);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        MposRestClient.getInstance(context).post(context, ConstantsPay.getUrlApiSale(typeApi,context), entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject jsonRespond = new JSONObject(EncodeDecode.doAESDecrypt(
                            new String(responseBody), ConstantsPay.getSessionKey(typeApi,context)));
                    // The next session key is stored before the error check. If sessionKey is
                    // missing, getString throws and the outer catch reports error_try_again even
                    // when the reply also holds an error object.
                    ConstantsPay.setSessionKeyByType(typeApi,context, jsonRespond.getString("sessionKey"));
                    Utils.LOGD("Login: ", jsonRespond.toString());

                    if (jsonRespond.has("error")) {
                        try {
                            JSONObject error = jsonRespond.getJSONObject("error");
                            // The code is zero-padded to two digits, for example 5 becomes "05"
                            // and 123 stays "123", and the text comes from LibError rather than
                            // from the server.
                            String msg = context.getString(R.string.error)
                                    + " " + String.format("%02d", error.getInt("code"))
                                    + ": " + LibError.getErrorMsg(error.getInt("code"),context);
                            showDialogFail(msg,"",0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showDialogFail(context.getString(R.string.error_try_again),"",0);
                        }
                    } else {
                        // The user id is saved under the store for its API type; loginLevel2 later
                        // reads it back from that store.
                        if (typeApi == ConstantsPay.TYPE_API_PVC) {
                            PrefLibTV.setUserId(context, userId);
                        } else {
                            PrefLibTV.setUserIdSTB(context, userId);
                        }
                        // The optional settings are parsed inside their own try, so a malformed
                        // field is only printed and the login still counts as successful.
                        try {
                            if(jsonRespond.has("readerEncryptMode")){
                                PrefLibTV.setReaderEncryptMode(context,jsonRespond.getString("readerEncryptMode"));
                            }
                            if(jsonRespond.has("parameterList")){
                                // The shop name is taken from the "value" of the first
                                // parameterList entry; an empty array throws and is caught below.
                                PrefLibTV.setShopName(context,((JSONObject) jsonRespond.getJSONArray("parameterList").get(0)).getString("value"));
                            }
                            if(flagDevices==ConstantsPay.DEVICE_PINPAD){
                                if(jsonRespond.has("readerConfiguration")) {
                                    // First stores the first initTagsValuesList entry.
                                    // initTagsValueList may then overwrite it with the entry whose
                                    // readerType matches DEVICE_PINPAD.
                                    PrefLibTV.setTagConfig(context, jsonRespond.getJSONObject("readerConfiguration").getJSONArray("initTagsValuesList").get(0).toString());
                                    initTagsValueList(jsonRespond.getJSONObject("readerConfiguration"));
                                }

                                // getBoolean throws when caPublicKeyExpired is absent, which skips
                                // the CA key list; the exception is caught below.
                                PrefLibTV.setCAKey(context,jsonRespond.getBoolean("caPublicKeyExpired"));
                                if(PrefLibTV.getCAKey(context)){
                                    PrefLibTV.setCAData(context,jsonRespond.getJSONObject("caPublicKey").getJSONArray("keyList").toString());
                                }
                            }
                        } catch (Exception ex){
                            ex.printStackTrace();
                        }

                        boolean isHaveWaitSign = checkHaveWaitSignatureTrans(jsonRespond);
                        // A level-1 finish hides loading and reports success. At level 2 loading
                        // stays shown while loginLevel2 continues.
                        if (levelLogin == 1 && handlerResultLogin != null) {
                            showLoading(false);
                            handlerResultLogin.onSuccessLogin(isHaveWaitSign);
                        } else if (levelLogin == 2) {
                            loginLevel2(userId, pin,isHaveWaitSign,typeApi);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showDialogFail(context.getString(R.string.error_try_again),"",0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                Utils.LOGE("Login Error: ", "" + throwable.getMessage());
                showDialogFail(context.getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT),"",0);
            }
        });
    }

    /**
     * Login level 2, get tokenL2
     */
    public void loginLevel2(final String userId, final String pin, final boolean isHaveWaitSign,final int typeApi
                            ) throws JSONException {
        if (!GetData.CheckInternet(context)) {
            Utils.mToast(context, context.getString(R.string.check_internet));
            return;
        }
        StringEntity entity = null;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("serviceName", "LOGIN_LEVEL_2");
            jsonObject.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
            jsonObject.put("udid", "0");
            jsonObject.put("versionNo", Build.VERSION.RELEASE);
            jsonObject.put("platform", "ANDROID");
            // The current session key travels inside the payload and also encrypts it, so it must
            // be the key saved from the level-1 reply.
            jsonObject.put("sessionKey", ConstantsPay.getSessionKey(typeApi,context));
            jsonObject.put("userID",  ConstantsPay.getUserIdByType(typeApi,context));
            jsonObject.put("userPIN", pin);

            String dataEncrypt = EncodeDecode.doAESEncrypt(jsonObject.toString(),
                    ConstantsPay.getSessionKey(typeApi,context));

            entity = new StringEntity(dataEncrypt);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        MposRestClient.getInstance(context).post(context,
                ConstantsPay.getUrlApiSale(typeApi,context), entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        try {
                            JSONObject jsonRespond = new JSONObject(EncodeDecode.doAESDecrypt(
                                    new String(responseBody), ConstantsPay.getSessionKey(typeApi,context)));
                            ConstantsPay.setSessionKeyByType(typeApi,context, jsonRespond.getString("sessionKey"));

                            Utils.LOGD("Login lv2: ", jsonRespond.toString());

                            if (jsonRespond.has("error")) {
                                try {
                                    JSONObject error = jsonRespond.getJSONObject("error");
                                    String msg = context.getString(R.string.error)
                                            + " " + String.format("%02d", error.getInt("code"))
                                            + ": " + error.getString("message");
                                    // Type 1 marks CODE_REQUEST_TIMEOUT or code 14004, and type 2
                                    // marks any other server error. Unlike level 1, the text here
                                    // is the server's own message.
                                    int type = 0;
                                    if(error.getInt("code")==ConstantsPay.CODE_REQUEST_TIMEOUT || error.getInt("code")==14004 ){
                                        type = 1;
                                    } else {
                                        type = 2;
                                    }
                                    showDialogFail(msg,"",type);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    showDialogFail(context.getString(R.string.error_try_again),"",0);
                                }
                            } else {
                                try {
                                    // The token is saved for its API type before onSuccessLogin,
                                    // so the listener can rely on it being stored. A missing
                                    // tokenL2 is reported as error_try_again.
                                    ConstantsPay.setTokenL2ByType(typeApi,context, jsonRespond.getString("tokenL2"));
                                    if (handlerResultLogin != null) {
                                        showLoading(false);
                                        handlerResultLogin.onSuccessLogin(isHaveWaitSign);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    showDialogFail(context.getString(R.string.error_try_again),"",0);
                                }
                            }
                        } catch (Exception e) {
                            // Decrypt failures and a missing sessionKey are reported as an L2
                            // session timeout with type 1, unlike the type 0 used at level 1.
                            e.printStackTrace();
                            showDialogFail(context.getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2),"",1);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable throwable) {
                        Utils.LOGE("Login lv2 Error: ", "" + throwable.getMessage());
                        showDialogFail(context.getString(R.string.error_try_again),"",0);
                    }
                });
    }

    /**
     * Check whether there is a transaction waiting for signature
     */
    private boolean checkHaveWaitSignatureTrans(JSONObject data) {
        String amount = JsonParser.getDataJson(data, "amount");
        String trxType = JsonParser.getDataJson(data, "trxType");
        Utils.LOGD(tag, "amount:" + amount + " trxType:" + trxType + "<---");
        if (!TextUtils.isEmpty(amount) && ConstantsPay.TRX_TYPE_NORMAL.equals(trxType))
            return true;
        else
            return false;
    }

    /**
     * Uses only the first entry whose readerType matches DEVICE_PINPAD: it saves that entry, then
     * stores the MasterCard, VISA and JCB issuer entries, matched without case. Other issuers are
     * ignored, and the break stops the scan after the match.
     */
    private void initTagsValueList(JSONObject jReaderConfiguration) {
        if (jReaderConfiguration == null) {
            Utils.LOGD(tag, "jReaderConfiguration null");
            return;
        }
        try {
            JSONArray jTagList = jReaderConfiguration.getJSONArray("initTagsValuesList");
            if (jTagList != null && jTagList.length() > 0) {
                for (int i = 0; i < jTagList.length(); i++) {
                    JSONObject jtag = jTagList.getJSONObject(i);
                    String device = JsonParser.getDataJson(jtag, "readerType");
                    // DEVICE_PINPAD is compared as its decimal text, because readerType is read
                    // from the JSON as a string.
                    if (String.valueOf(ConstantsPay.DEVICE_PINPAD).equals(device)) {
                        PrefLibTV.setTagConfig(context, jtag.toString());
                        // A missing "isserValuesList" key throws after the tag config is already
                        // saved. The catch below then keeps that partial result.
                        JSONArray jSEMVCardList = jtag.getJSONArray("isserValuesList");
                        if (jSEMVCardList != null && jSEMVCardList.length() > 0) {
                            for (int j = 0; j < jSEMVCardList.length(); j++) {
                                JSONObject jSEMVCard = jSEMVCardList.getJSONObject(j);
                                String issuerName = JsonParser.getDataJson(jSEMVCard, "issuerName");
                                if (issuerName.equalsIgnoreCase("MasterCard"))
                                    PrefLibTV.setTagConfigMaster(context, jSEMVCard.toString());
                                else if (issuerName.equalsIgnoreCase("VISA"))
                                    PrefLibTV.setTagConfigVisa(context, jSEMVCard.toString());
                                else if (issuerName.equalsIgnoreCase("JCB"))
                                    PrefLibTV.setTagConfigJCB(context, jSEMVCard.toString());
                            }
                        }
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    void initDefaultTagsValueList() {
    }

    /**
     * Single exit for every failure: hides loading, then passes the message and type code (-1, 0,
     * 1 or 2) to the listener if one is set.
     */
    private void showDialogFail(final String msg, final String msgCheck, final int type){
        showLoading(false);
        if(handlerResultLogin!=null){
            handlerResultLogin.onFailureLogin(msg, type);
        }
    }

    private void showLoading(boolean isShow) {
        if (handlerResultLogin != null) {
            handlerResultLogin.showLoading(isShow);
        }
    }

    /**
     * onSuccessLogin receives whether a normal transaction is waiting for a signature, and
     * onFailureLogin receives the message and type code. showLoading brackets each login attempt.
     */
    public interface ItfHandlerResultLogin {
        void onSuccessLogin(boolean wait);
        void onFailureLogin(String msg, int type);
        void showLoading(boolean isShow);
    }
}
