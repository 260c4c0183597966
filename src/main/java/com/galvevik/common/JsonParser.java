/*
 * Helpers that read fields and error details out of org.json replies, treating anything missing or
 * unreadable as an empty string.
 */
package com.galvevik.common;

import android.text.TextUtils;

import com.galvevik.common.obj.BaseObjJson;
import com.galvevik.common.obj.BaseTrustWorldObjJson;
import com.ps.mpos.lib.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
	
	final static String TAG = "JsonParser";

	/**
	 * Leaves result untouched when there is no error key or error is not an object; otherwise
	 * copies error.code and error.message, each empty if absent.
	 */
	public void checkHaveError(JSONObject	jsonObj, BaseObjJson result){
		JSONObject data = null;
		if (jsonObj!=null && jsonObj.has("error")) {
			try {
				data = jsonObj.getJSONObject("error");
				result.code = getDataJson(data, "code");
				result.message = getDataJson(data, "message");
			} catch (JSONException e) {
				Utils.LOGE(TAG, "checkHaveError json exception: ", e);
			}
		}
	}

	/**
	 * The code comes from the top-level status field; the message comes only from data.message
	 * when data is an object, and is empty otherwise.
	 */
	public BaseTrustWorldObjJson checkStatusRequestTW(JSONObject jsonObj){
		String msg = "";
		String code = getDataJson(jsonObj, "status");
		try {
			if(jsonObj.has("data") && jsonObj.get("data") instanceof JSONObject){
				msg = getDataJson(jsonObj.getJSONObject("data"), "message");
			}
		} catch (JSONException e) {
			Utils.LOGE(TAG, "checkStatusRequestTW json exception: ", e);
		}
		return new BaseTrustWorldObjJson(code, msg);
	}
	
	
	/**
	 * Returns "" for an empty field name, a null object, an absent key, JSON null or the literal
	 * text "null"; numbers come back as text, so 1500 gives "1500".
	 */
	public static String getDataJson(JSONObject jsonObj, String field){
		if (!TextUtils.isEmpty(field) && jsonObj!=null && jsonObj.has(field)) {
			try {
				return "null".equals(jsonObj.getString(field))?"":jsonObj.getString(field);
			} catch (JSONException e) {
				Utils.LOGE(TAG, "getDataJson json exception: ", e);
				return "";
			}
		}
		return "";
	} 
}
