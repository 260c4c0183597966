/*
 * Persists the library's login, terminal, reader and card-config settings as key-value pairs in
 * one Android SharedPreferences file whose name is held by PREFIX_NUM_OF_WIDGET. Each value has a
 * static setter and a static getter. The setter opens the file, writes one key through an Editor
 * and calls commit(). The getter opens the same file and reads that key with a fixed default, so
 * callers need nothing beyond a Context. Setter and getter are tied only by the key string they
 * share, and the two password setters Base64-encode what their getters decode.
 */
package com.ps.mpos.lib.core.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.util.Base64;

/**
 * Every method is static and uses the Context only to open the preferences file, so any Context of
 * the same application reaches the same stored values.
 */
public final class PrefLibTV {

	/**
	 * Holds the preferences file name, not a key; every method passes it to getSharedPreferences,
	 * so changing it makes all previously stored values unreachable.
	 */
	public static final String PREFIX_NUM_OF_WIDGET = "LIBNOTIFY";
	/**
	 * The other PREFIX_ constants are key names inside that file; they are public, so other code
	 * can read or write these entries directly, and their string values are what is stored on
	 * disk.
	 */
	public static final String PREFIX_BLUETOOTH_NAME = "pref_bluetooth_name";
	public static final String PREFIX_BLUETOOTH_ADDRESS = "pref_bluetooth_address";
	
	public static final String PREFIX_IS_SAVE_LOGIN = "pref_is_save_login";
	/**
	 * Key for the Base64-encoded password, so its stored text is what setPassword produced, not
	 * the plain value.
	 */
	public static final String PREFIX_PASSWORD = "pref_pou";
	public static final String PREFIX_PASSWORD_STB = "pref_pou_stb";
	public static final String PREFIX_EMAIL_MERCHANT = "pref_email_merchant";
	public static final String PREFIX_TID = "pref_tid";
	public static final String PREFIX_MID = "pref_mid";
	public static final String PREFIX_EZPK = "pref_ezpk";
	public static final String PREFIX_MERCHANT_ID = "pref_merchantId";
	public static final String PREFIX_RESTRICT_INTERNATIONAL_CARD = "pref_restrict_international_card";
	public static final String PREFIX_COUNT_FALL_BACK = "pref_count_fall_back";
	public static final String PREFIX_CONFIG_MASTER = "pref_config_master";
	public static final String PREFIX_CONFIG_VISA = "pref_config_visa";
	public static final String PREFIX_CONFIG_JCB = "pref_config_jcb";
	
	/**
	 * commit() writes to disk synchronously before returning; its boolean result is ignored here,
	 * as in every setter below, so a failed write goes unreported.
	 */
	public static void setPermitSettlement(Context context, boolean value){
		SharedPreferences pref = context.getSharedPreferences(PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putBoolean("pref_permitSettlement", value);
		editor.commit(); 
	}
	
	/**
	 * Returns false until setPermitSettlement has stored a value.
	 */
	public static boolean getPermitSettlement(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		return pref.getBoolean("pref_permitSettlement", false);
	}
	
	public static void setPermitVoid(Context context, boolean value){
		SharedPreferences pref = context.getSharedPreferences(PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putBoolean("pref_permitVoid", value);
		editor.commit(); 
	}
	
	public static boolean getPermitVoid(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		return pref.getBoolean("pref_permitVoid", false);
	}
	
	/**
	 * The plain and STB variants use separate keys ("pref_session_key" and
	 * "pref_session_key_stb"), so the two values are stored and read independently; the same
	 * pattern holds for TKL2, user id and password.
	 */
	public static void setSessionKey(Context context, String value) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString("pref_session_key", value);
		editor.commit();
	}
	
	/**
	 * Returns an empty string when nothing has been stored, which callers must treat as unset; the
	 * same "" default applies to most string getters here.
	 */
	public static String getSessionKey(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		return pref.getString("pref_session_key", "");
	}
	
	public static void setSessionKeySTB(Context context, String value) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString("pref_session_key_stb", value);
		editor.commit();
	}
	
	public static String getSessionKeySTB(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		return pref.getString("pref_session_key_stb", "");
	}

	public static void setTKL2(Context context, String value) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString("pref_tkl2", value);
		editor.commit();
	}

	public static String getTKL2(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		return pref.getString("pref_tkl2", "");
	}
	
	public static void setTKL2Stb(Context context, String value) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString("pref_tkl2_stb", value);
		editor.commit();
	}

	public static String getTKL2Stb(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		return pref.getString("pref_tkl2_stb", "");
	}
	
	public static void setSerialNumber(Context context, String value) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString("pref_serial_number", value);
		editor.commit();
	}

	public static String getSerialNumber(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		return pref.getString("pref_serial_number", "");
	}

	/**
	 * Stored under the public PREFIX_BLUETOOTH_NAME key, which clearDataAuto also resets to an
	 * empty string.
	 */
	public static void setBluetoothName(Context context, String value) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(PREFIX_BLUETOOTH_NAME, value);
		editor.commit();
	}

	public static String getBluetoothName(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		return pref.getString(PREFIX_BLUETOOTH_NAME, "");
	}

	public static void setBluetoothAddress(Context context, String value) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(PREFIX_BLUETOOTH_ADDRESS, value);
		editor.commit();
	}

	public static String getBluetoothAddress(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		return pref.getString(PREFIX_BLUETOOTH_ADDRESS, "");
	}

	/**
	 * clearDataAuto sets this back to false along with the saved password and terminal ids.
	 */
	public static void setIsSaveLogin(Context context, boolean value){
		SharedPreferences pref = context.getSharedPreferences(PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putBoolean(PREFIX_IS_SAVE_LOGIN, value);
		editor.commit(); 
	}
	
	public static boolean getIsSaveLogin(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		return pref.getBoolean(PREFIX_IS_SAVE_LOGIN, false);
	}
	
	/**
	 * value must not be null, since value.getBytes() would throw NullPointerException; getBytes
	 * uses the platform default charset, which getPassword also uses when rebuilding the string.
	 */
	public static void setPassword(Context context, String value) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		// Base64.DEFAULT adds line breaks, so "abc" is stored as "YWJj\n"; the decoder in
		// getPassword accepts that form.
		editor.putString(PREFIX_PASSWORD, Base64.encodeToString(value.getBytes(), Base64.DEFAULT));
		editor.commit();
	}
	
	/**
	 * Reverses setPassword by reading the stored text and Base64-decoding it back to the original
	 * string.
	 */
	public static String getPassword(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		String pass = pref.getString(PREFIX_PASSWORD, "");
		// An empty or missing entry skips decoding and is returned as "", which is also what
		// clearDataAuto leaves behind.
		if(!TextUtils.isEmpty(pass)){
			try{
				// If the stored text is not valid Base64, decode throws IllegalArgumentException,
				// which is swallowed, so the raw stored text is returned unchanged.
				pass = new String(Base64.decode(pass.getBytes(), Base64.DEFAULT));
			}catch (Exception e) {
			}
		}
		
		return pass;
	}
	
	/**
	 * Same encoding as setPassword but under PREFIX_PASSWORD_STB, so it is kept apart from the
	 * main password and is not reset by clearDataAuto.
	 */
	public static void setPasswordStb(Context context, String value) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(PREFIX_PASSWORD_STB, Base64.encodeToString(value.getBytes(), Base64.DEFAULT));
		editor.commit();
	}
	
	/**
	 * Decodes like getPassword, falling back to the raw stored text when decoding fails and to ""
	 * when nothing is stored.
	 */
	public static String getPasswordStb(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		String pass = pref.getString(PREFIX_PASSWORD_STB, "");
		if(!TextUtils.isEmpty(pass)){
			try{
				pass = new String(Base64.decode(pass.getBytes(), Base64.DEFAULT));
			}catch (Exception e) {
			}
		}
		
		return pass;
	}
	
	/**
	 * Stored as a boolean; the getter returns false until this has been set.
	 */
	public static void setRestrictInternaltionCard(Context context, boolean value){
		SharedPreferences pref = context.getSharedPreferences(PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putBoolean(PREFIX_RESTRICT_INTERNATIONAL_CARD, value);
		editor.commit(); 
	}
	
	public static boolean getRestrictInternaltionCard(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		return pref.getBoolean(PREFIX_RESTRICT_INTERNATIONAL_CARD, false);
	}
	
	public static void setEmailMerchant(Context context, String value) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(PREFIX_EMAIL_MERCHANT, value);
		editor.commit();
	}
	
	public static String getEmailMerchant(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		return pref.getString(PREFIX_EMAIL_MERCHANT, "");
	}

	/**
	 * PREFIX_MID and PREFIX_TID are among the keys clearDataAuto resets to "".
	 */
	public static void setMId(Context context, String value) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(PREFIX_MID, value);
		editor.commit(); 
	}
	
	public static String getMId(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		return pref.getString(PREFIX_MID, "");
	}
	
	public static void setTId(Context context, String value) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(PREFIX_TID, value);
		editor.commit();
	}
	
	public static String getTId(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		return pref.getString(PREFIX_TID, "");
	}
	
	/**
	 * Uses PREFIX_MERCHANT_ID, a different key from PREFIX_MID, so the two ids are stored
	 * separately and clearDataAuto leaves this one in place.
	 */
	public static void setMerchantId(Context context, String value) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(PREFIX_MERCHANT_ID, value);
		editor.commit();
	}
	
	/**
	 * Reads the value written by setMerchantId, or "" if none.
	 */
	public static String getMerchantsId(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		return pref.getString(PREFIX_MERCHANT_ID, "");
	}

	/**
	 * Unlike the PREFIX_ keys, "pref_user_id" is a literal here and in getUserId, so both must
	 * change together.
	 */
	public static void setUserId(Context context, String value) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString("pref_user_id", value);
		editor.commit();
	}
	
	public static String getUserId(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		return pref.getString("pref_user_id", "");
	}
	
	public static void setUserIdSTB(Context context, String value) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString("pref_user_id_stb", value);
		editor.commit();
	}

	public static String getUserIdSTB(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		return pref.getString("pref_user_id_stb", "");
	}
	
	/**
	 * Opens the file with MODE_MULTI_PROCESS rather than MODE_PRIVATE; it is still the same file,
	 * and the flag asks Android to check the file on disk for changes made by other processes.
	 */
	public static void setLatitude(Context context, String value) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_MULTI_PROCESS);
		Editor editor = pref.edit();
		editor.putString("pref_latitude", value);
		editor.commit();
	}
	
	public static String getLatitude(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_MULTI_PROCESS);
		// Coordinates are kept as strings, and "0" rather than "" is returned when none has been
		// saved.
		return pref.getString("pref_latitude", "0");
	}
	
	/**
	 * Same storage as setLatitude under its own key, read back by getLongtitude with default "0".
	 */
	public static void setLongtitude(Context context, String value) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_MULTI_PROCESS);
		Editor editor = pref.edit();
		editor.putString("pref_longtitude", value);
		editor.commit();
	}
	
	public static String getLongtitude(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_MULTI_PROCESS);
		return pref.getString("pref_longtitude", "0");
	}

	/**
	 * Stored under "lib_ga"; getGa returns its fixed default string until this is called.
	 */
	public static void setGa(Context context, String value) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString("lib_ga", value);
		editor.commit();
	}
	
	public static String getGa(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		return pref.getString("lib_ga", "UA-00000000-0");
	}
	
	public static void setShopName(Context context, String value) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString("shop_name", value);
		editor.commit();
	}
	
	public static String getShopName(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		// Returns "MPOS" when no shop name has been stored.
		return pref.getString("shop_name", "MPOS");
	}
	
	public static void setTagConfig(Context context, String value){
		SharedPreferences pref = context.getSharedPreferences(PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString("tag_config", value);
		editor.commit(); 
	}
	
	public static String getTagConfig(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		return pref.getString("tag_config", "");
	}
	
	/**
	 * "ca_key" holds a boolean while "ca_data" holds a string; reading either key with the other
	 * type's getter would throw ClassCastException.
	 */
	public static void setCAKey(Context context, boolean value){
		SharedPreferences pref = context.getSharedPreferences(PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putBoolean("ca_key", value);
		editor.commit(); 
	}
	
	public static boolean getCAKey(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		return pref.getBoolean("ca_key", false);
	}
	
	public static void setCAData(Context context, String value){
		SharedPreferences pref = context.getSharedPreferences(PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString("ca_data", value);
		editor.commit();
	}
	
	public static String getCAData(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		return pref.getString("ca_data", "");
	}
	
	/**
	 * Kept as a string; getReaderEncryptMode returns "1" when nothing is stored.
	 */
	public static void setReaderEncryptMode(Context context, String value) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_MULTI_PROCESS);
		Editor editor = pref.edit();
		editor.putString("readerEncryptMode", value);
		editor.commit();
	}
	
	public static String getReaderEncryptMode(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_MULTI_PROCESS);
		return pref.getString("readerEncryptMode", "1");
	}
	
	/**
	 * Stored with putInt, so it must be read with getInt as getFlagDevices does; that getter
	 * returns 0 when unset.
	 */
	public static void setFlagDevices(Context context, int value){
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_MULTI_PROCESS);
		Editor editor = pref.edit();
		editor.putInt("flag_devices", value);
		editor.commit();
	}
	
	public static int getFlagDevices(Context context){
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_MULTI_PROCESS);
		return pref.getInt("flag_devices", 0);
	}
	
	/**
	 * Writes to the key "flag_amount", and getPartner reads the same key, so any rename must keep
	 * the two in step.
	 */
	public static void setPartner(Context context, String value){
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_MULTI_PROCESS);
		Editor editor = pref.edit();
		editor.putString("flag_amount", value);
		editor.commit();
	}
	
	public static String getPartner(Context context){
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_MULTI_PROCESS);
		return pref.getString("flag_amount", "");
	}
	
	/**
	 * Stored under "flag_router" in the same file, opened multi-process like the other reader and
	 * device settings.
	 */
	public static void setRouter(Context context, String value){
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_MULTI_PROCESS);
		Editor editor = pref.edit();
		editor.putString("flag_router", value);
		editor.commit();
	}
	
	public static String getRouter(Context context){
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_MULTI_PROCESS);
		return pref.getString("flag_router", "");
	}

	/**
	 * Held as an int under PREFIX_COUNT_FALL_BACK and read by getCountFallBackk.
	 */
	public static void setCountFallBack(Context context, int value){
		SharedPreferences pref = context.getSharedPreferences(PREFIX_NUM_OF_WIDGET, Context.MODE_MULTI_PROCESS);
		Editor editor = pref.edit();
		editor.putInt(PREFIX_COUNT_FALL_BACK, value);
		editor.commit(); 
	}
	
	/**
	 * Returns 0 until setCountFallBack is called.
	 */
	public static int getCountFallBackk(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREFIX_NUM_OF_WIDGET, Context.MODE_MULTI_PROCESS);
		return pref.getInt(PREFIX_COUNT_FALL_BACK, 0);
	}
	
	/**
	 * The Master, Visa and JCB settings each use their own PREFIX_CONFIG_ key, separate from the
	 * "tag_config" key used by setTagConfig.
	 */
	public static void setTagConfigMaster(Context context, String value){
		SharedPreferences pref = context.getSharedPreferences(PREFIX_NUM_OF_WIDGET, Context.MODE_MULTI_PROCESS);
		Editor editor = pref.edit();
		editor.putString(PREFIX_CONFIG_MASTER, value);
		editor.commit(); 
	}
	
	public static String getTagConfigMaster(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREFIX_NUM_OF_WIDGET, Context.MODE_MULTI_PROCESS);
		return pref.getString(PREFIX_CONFIG_MASTER, "");
	}
	
	public static void setTagConfigVisa(Context context, String value){
		SharedPreferences pref = context.getSharedPreferences(PREFIX_NUM_OF_WIDGET, Context.MODE_MULTI_PROCESS);
		Editor editor = pref.edit();
		editor.putString(PREFIX_CONFIG_VISA, value);
		editor.commit(); 
	}
	
	public static String getTagConfigVisa(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREFIX_NUM_OF_WIDGET, Context.MODE_MULTI_PROCESS);
		return pref.getString(PREFIX_CONFIG_VISA, "");
	}
	
	public static void setTagConfigJCB(Context context, String value){
		SharedPreferences pref = context.getSharedPreferences(PREFIX_NUM_OF_WIDGET, Context.MODE_MULTI_PROCESS);
		Editor editor = pref.edit();
		editor.putString(PREFIX_CONFIG_JCB, value);
		editor.commit(); 
	}
	
	public static String getTagConfigJCB(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREFIX_NUM_OF_WIDGET, Context.MODE_MULTI_PROCESS);
		return pref.getString(PREFIX_CONFIG_JCB, "");
	}
	
	/**
	 * PREFIX_EZPK is opened here with MODE_MULTI_PROCESS, while clearDataAuto opens the same file
	 * with MODE_PRIVATE to reset it; both reach the same stored entry.
	 */
	public static void setEzpk(Context context, String value){
		SharedPreferences pref = context.getSharedPreferences(PREFIX_NUM_OF_WIDGET, Context.MODE_MULTI_PROCESS);
		Editor editor = pref.edit();
		editor.putString(PREFIX_EZPK, value);
		editor.commit(); 
	}
	
	public static String getEzpk(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREFIX_NUM_OF_WIDGET, Context.MODE_MULTI_PROCESS);
		return pref.getString(PREFIX_EZPK, "");
	}
	

	// Clears the saved login, reader and terminal data
	public static void clearDataAuto(Context context) {
		// All resets go into one Editor and are written by a single commit, so they are stored
		// together.
		SharedPreferences pref = context.getSharedPreferences(
				PREFIX_NUM_OF_WIDGET, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		// Keys are overwritten with "" or false rather than removed, so the getters return the
		// same values they give when nothing was ever saved.
		editor.putString(PREFIX_BLUETOOTH_ADDRESS, "");
		editor.putString(PREFIX_BLUETOOTH_NAME, "");
		editor.putBoolean(PREFIX_IS_SAVE_LOGIN, false);
		// Only the main password is reset; the STB password, session keys, user ids and merchant
		// id keep their stored values.
		editor.putString(PREFIX_PASSWORD, "");
		editor.putString(PREFIX_TID, "");
		editor.putString(PREFIX_MID, "");
		editor.putString(PREFIX_EZPK, "");
		editor.commit(); 
	}
}
