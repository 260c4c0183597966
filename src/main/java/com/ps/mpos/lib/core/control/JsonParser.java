package com.ps.mpos.lib.core.control;

import android.text.TextUtils;

import com.ps.mpos.lib.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	final static String TAG = "JsonParser";

	/**
	 * Returns "" for an empty field name, a null object, a missing field, JSON null or the string
	 * "null". Numbers and booleans come back as text, for example 1000 becomes "1000".
	 */
	public static String getDataJson(JSONObject jsonObj, String field){
		if (!TextUtils.isEmpty(field) && jsonObj!=null && jsonObj.has(field)) {
			try {
				String data = "null".equals(jsonObj.getString(field))?"":jsonObj.getString(field);
				return data;
			} catch (JSONException e) {
				Utils.LOGE(TAG, "getDataJson json exception: ", e);
				return "";
			}
		}
		return "";
	}
}
