/*
 * Persists app settings and integration data as key/value pairs in the default shared preferences
 * of the given context. Every setter opens a fresh editor and commits synchronously, so the value
 * is written when the call returns. Each getter reads straight from the preferences and returns an
 * empty string or false when nothing was stored. Instances cache no values, so several
 * DataStoreApp objects over the same context see the same data. The two clear methods overwrite
 * selected keys with empty strings rather than removing them, and these read back the same as keys
 * that were never set.
 */
package com.galvevik.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DataStoreApp {

    SharedPreferences prefs;
    /**
     * Reassigned on every write; it carries nothing between calls.
     */
    SharedPreferences.Editor editor;

    /**
     * Preference key names; renaming one leaves values saved under the old key unreachable.
     */
    private String showUserGuide = "SHOW_USER_GUIDE";
    private String regId = "REG_ID";
    private String logData = "LOG_DATA";
    private String merchantName = "MERCHANT_NAME";
    private String isLandscape = "IS_LANDSCAPE";
    private String canSaleService = "CAN_SALE_SERVICES";
    private String integrateLogoUrl = "INTEGRATE_LOGO_URL";
    private String integrateSecretKey = "INTEGRATE_SECRET_KEY";
    private String integratePreUrl = "INTEGRATE_PRE_URL";
    private String integratePostUrl = "INTEGRATE_POST_URL";
    private String haveInstallment = "HAVE_INSTALLMENT";
    private String dataInstallment = "DATA_INSTALLMENT";
    private String haveCashBack = "HAVE_CASH_BACK";
    private String cashBackId = "CASH_BACK_ID";
    private String cashBackName = "CASH_BACK_NAME";
    private String intro = "SCREEN_INTRO";

    public DataStoreApp(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void createShowUserGuide(boolean showUserGuide) {
        editor = prefs.edit();
        editor.putBoolean(this.showUserGuide, showUserGuide);
        // commit writes synchronously on the calling thread, unlike apply.
        editor.commit();
    }

    public boolean getShowUserGuide() {
        // False until createShowUserGuide has stored a value.
        return prefs.getBoolean(showUserGuide, false);
    }

    public void createRegisterId(String regId) {
        editor = prefs.edit();
        editor.putString(this.regId, regId);
        editor.commit();
    }

    public String getRegisterId() {
        // Empty string when no id has been saved.
        return prefs.getString(regId, "");
    }

    /**
     * Replaces the whole stored log text; it does not append to it.
     */
    public void saveLogData(String logDataStr) {
        editor = prefs.edit();
        editor.putString(logData, logDataStr);
        editor.commit();
    }

    public String getLogData() {
        return prefs.getString(logData, "");
    }

    public void createMerchantName(String merchantName) {
        editor = prefs.edit();
        editor.putString(this.merchantName, merchantName);
        editor.commit();
    }

    public String getMerchantName() {
        return prefs.getString(merchantName, "");
    }

    public void createIntergratPreUrl(String preUrl) {
        editor = prefs.edit();
        editor.putString(integratePreUrl, preUrl);
        editor.commit();
    }

    public String getIntergratPreUrl() {
        return prefs.getString(integratePreUrl, "");
    }

    public void createIntergratPostUrl(String postUrl) {
        editor = prefs.edit();
        editor.putString(integratePostUrl, postUrl);
        editor.commit();
    }

    public String getIntergratPostUrl() {
        return prefs.getString(integratePostUrl, "");
    }

    public void createIntergratLogoUrl(String logoUrl) {
        editor = prefs.edit();
        editor.putString(integrateLogoUrl, logoUrl);
        editor.commit();
    }

    public String getIntergratLogoUrl() {
        return prefs.getString(integrateLogoUrl, "");
    }

    public void createIntergratSecrectKey(String key) {
        editor = prefs.edit();
        editor.putString(integrateSecretKey, key);
        editor.commit();
    }

    public String getIntergratSecrectKey() {
        return prefs.getString(integrateSecretKey, "");
    }

    public void createIsLandscape(boolean isLandscape) {
        editor = prefs.edit();
        editor.putBoolean(this.isLandscape, isLandscape);
        editor.commit();
    }

    public boolean getIsLandscape() {
        return prefs.getBoolean(isLandscape, false);
    }

    public void createCanSaleService(boolean canSaleService) {
        editor = prefs.edit();
        editor.putBoolean(this.canSaleService, canSaleService);
        editor.commit();
    }

    public boolean getCanSaleService() {
        return prefs.getBoolean(canSaleService, false);
    }

    public void createHaveInstallment(boolean haveInstallment) {
        editor = prefs.edit();
        editor.putBoolean(this.haveInstallment, haveInstallment);
        editor.commit();
    }

    public boolean getHaveInstallment() {
        return prefs.getBoolean(haveInstallment, false);
    }

    public void createDataInstallment(String dataInstallment) {
        editor = prefs.edit();
        editor.putString(this.dataInstallment, dataInstallment);
        editor.commit();
    }

    public String getDataInstallment() {
        return prefs.getString(dataInstallment, "");
    }

    public void createHaveCashback(boolean haveCashback) {
        editor = prefs.edit();
        editor.putBoolean(this.haveCashBack, haveCashback);
        editor.commit();
    }

    public boolean getHaveCashback() {
        return prefs.getBoolean(haveCashBack, false);
    }

    public void createCashBackId(String cashBackId) {
        editor = prefs.edit();
        editor.putString(this.cashBackId, cashBackId);
        editor.commit();
    }

    public String getCashBackId() {
        return prefs.getString(cashBackId, "");
    }

    public void createCashBackName(String cashBackName) {
        editor = prefs.edit();
        editor.putString(this.cashBackName, cashBackName);
        editor.commit();
    }

    public String getCashBackName() {
        return prefs.getString(cashBackName, "");
    }

    /**
     * Blanks only the pre and post URLs; the logo URL and secret key keep their values. The two
     * getters then return empty, just as before anything was saved.
     */
    public void clearIntegrateData() {
        editor = prefs.edit();
        editor.putString(integratePreUrl, "");
        editor.putString(integratePostUrl, "");
        editor.commit();
    }

    /**
     * Clears only the installment data; the haveInstallment flag keeps its value.
     */
    public void clearData() {
        editor = prefs.edit();
        editor.putString(dataInstallment, "");
        editor.commit();
    }

    /**
     * Stores the flag under SCREEN_INTRO; hasRunIntroScene returns false until this is first
     * called.
     */
    public void createIntroScene(boolean show){
        editor = prefs.edit();
        editor.putBoolean(intro, show);
        editor.commit();
    }

    public boolean hasRunIntroScene(){
        return prefs.getBoolean(intro, false);
    }
}
