/*
 * Builds a form parameter set for the partner service and posts it to the single address
 * ConfigTW.URL_TRUSTWORLD through MposRestClient. The "key" parameter is the only field that
 * differs among the three lookup calls. The three order calls also send the caller's card or SIM
 * choice, contact and address fields. No method returns a result; the caller's
 * MyAsyncHttpResponseHandler is passed to post along with the parameters. The only state the class
 * holds is the log tag.
 */
package com.galvevik.utils;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.galvevik.common.MyAsyncHttpResponseHandler;
import com.ps.mpos.lib.core.control.MposRestClient;
import com.ps.mpos.lib.util.Utils;

public class ControlApiTW {

    /**
     * Label for the debug lines written by the three order methods before they post.
     */
    String tag = "ControlApiTW";

    public void getCard(Context context, MyAsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("key", ConfigTW.KEY_GET_CARD);

        // The result of getInstance(context) is not used. The post is made on the object returned
        // by the static setUserAgent(), which is called only after getInstance has run.
        MposRestClient.getInstance(context);
        MposRestClient.setUserAgent().post(context, ConfigTW.URL_TRUSTWORLD, params, handler);
    }

    public void getProvince(Context context, MyAsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("key", ConfigTW.KEY_GET_PROVINCE);

        // Unlike getCard, getSimNumber and getSimData, this posts directly on the
        // getInstance(context) result, with no setUserAgent() call.
        MposRestClient.getInstance(context).post(context, ConfigTW.URL_TRUSTWORLD, params, handler);
    }

    public void getSimNumber(Context context, MyAsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("key", ConfigTW.KEY_GET_SIM_NUMBER);

        // Same two-step client call as getCard.
        MposRestClient.getInstance(context);
        MposRestClient.setUserAgent().post(context, ConfigTW.URL_TRUSTWORLD, params, handler);
    }

    public void getSimData(Context context, MyAsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("key", ConfigTW.KEY_GET_SIM_DATA);

        MposRestClient.getInstance(context);
        MposRestClient.setUserAgent().post(context, ConfigTW.URL_TRUSTWORLD, params, handler);
    }

    // - key = send_order_card
    // - card_code
    // - qty
    // - email
    // - phone
    // - name
    // - province_id
    // - district_id
    // - address
    public void sendOrderCard(Context context, String cardCode, String number, String email, final String phone, final String name, String provinceId, String districtId, final String address, MyAsyncHttpResponseHandler handler) {
        RequestParams param = new RequestParams();
        param.put("key", ConfigTW.KEY_SEND_ORDER_CARD);
        param.put("card_code", cardCode);
        // The quantity goes out exactly as the String number the caller gave; nothing here parses
        // or range-checks it, so the caller must supply valid text.
        param.put("qty", number);
        param.put("email", email);
        param.put("phone", phone);
        param.put("name", name);
        param.put("province_id", provinceId);
        param.put("district_id", districtId);
        param.put("address", address);
        // Writes the whole parameter set, including phone, name and address, to the debug log
        // before posting.
        Utils.LOGD(tag, "sendOrderCard data:" + param.toString());

        MposRestClient.getInstance(context).post(context, ConfigTW.URL_TRUSTWORLD, param, handler);
    }

    // - key = send_order_sim_number
    // - sim_number
    // - email
    // - phone
    // - name
    // - province_id
    // - district_id
    // - address
    public void sendOrderSimNumber(Context context, String simNumber, String email, String phone, String name, String provinceId, String districtId, String address, MyAsyncHttpResponseHandler handler) {
        // Same fields as sendOrderCard, except that sim_number replaces card_code and qty.
        RequestParams param = new RequestParams();
        param.put("key", ConfigTW.KEY_SEND_ORDER_SIM_NUMBER);
        param.put("sim_number", simNumber);
        param.put("email", email);
        param.put("phone", phone);
        param.put("name", name);
        param.put("province_id", provinceId);
        param.put("district_id", districtId);
        param.put("address", address);
        Utils.LOGD(tag, "sendOrderSimNumber data:" + param.toString());

        MposRestClient.getInstance(context).post(context, ConfigTW.URL_TRUSTWORLD, param, handler);
    }

    //    - key = send_order_sim_data
    //    - sim_number
    //    - combo_id
    //    - email
    //    - phone
    //    - name
    //    - province_id
    //    - district_id
    //    - address
    public void sendOrderSimData(Context context, String simNumber, String comboId, String email, String phone, String name, String provinceId, String districtId, String address, MyAsyncHttpResponseHandler handler) {
        // Same fields as sendOrderSimNumber, plus combo_id placed right after sim_number.
        RequestParams param = new RequestParams();
        param.put("key", ConfigTW.KEY_SEND_ORDER_SIM_DATA);
        param.put("sim_number", simNumber);
        param.put("combo_id", comboId);
        param.put("email", email);
        param.put("phone", phone);
        param.put("name", name);
        param.put("province_id", provinceId);
        param.put("district_id", districtId);
        param.put("address", address);
        Utils.LOGD(tag, "sendOrderSimData data:" + param.toString());

        MposRestClient.getInstance(context).post(context, ConfigTW.URL_TRUSTWORLD, param, handler);
    }

}
