/*
 * Lets the user pick a utility service and a supplier, enter an order code and an optional email,
 * then requests a transaction token and opens the confirm screen. On create it loads all card
 * types from the gateway, groups them by service code into dataCardTypes, and fills the service
 * spinner. Picking a service refills the supplier spinner from that group. The play_now click
 * validates the form, and validation also copies the chosen codes and names into the fields that
 * runGetAmount and gotoConfirmActivity read. When the confirm screen, launched with request code
 * 101, returns RESULT_OK, this activity closes too.
 */
package com.galvevik.screen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.ButterKnife;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galvevik.common.DataStoreApp;
import com.galvevik.common.JsonParser;
import com.galvevik.common.MyAsyncHttpResponseHandler;
import com.galvevik.common.SaveLogController;
import com.galvevik.common.obj.BaseObjJson;
import com.galvevik.customview.ViewToolBar;
import com.galvevik.utils.Config;
import com.galvevik.utils.MyDialogShow;
import com.galvevik.utils.MyUtils;
import com.ixlero.core.DataUtils;
import com.ixlero.core.MyProgressDialog;
import com.ixlero.core.ToastUtil;
import com.ps.mpos.lib.core.control.MposRestClient;
import com.ps.mpos.lib.core.model.DataConfirmCard;
import com.ps.mpos.lib.core.model.PrefLibTV;
import com.ps.mpos.lib.util.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.mpos.pvcombank.R;

public class ActivityUtilityService extends AppCompatActivity {

	EditText edtOrderCode;
	EditText edtEmail;

	Spinner spnServices;
	Spinner spnSupplier;

	/**
	 * listServicesName has a placeholder at index 0 that listServices lacks, so service spinner
	 * position p maps to listServices.get(p - 1). listSupplier likewise starts with a placeholder.
	 */
	List<String> listSupplier;
	List<String> listServices;
	List<String> listServicesName;

	ToastUtil mToast;
	MyProgressDialog mPrgdl;

	String tag = "ActivityUtilityService";
	String orderCode;
	String email;
	String serviceCode;
	String serviceName;
	String issuer;
	String issuerName;

	/**
	 * Supplier items grouped by service code, null until the card type list loads; the supplier
	 * spinner lists the selected code's items in this same order.
	 */
	HashMap<String, List<ServiceItem>> dataCardTypes;

	ArrayAdapter<String> aSpnServices;

	ArrayAdapter<String> aSpnSupplier;
	SaveLogController logUtil;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_utility_service);

		MyUtils.setRequestedOrientation(this, new DataStoreApp(this).getIsLandscape());
		ViewToolBar viewToolBar = new ViewToolBar(this, this.findViewById(R.id.container));
		viewToolBar.showTextTitle(getString(R.string.txt_service_card_mobile));
		viewToolBar.showButtonBack(true);
		// Must run before initView, which touches spnServices and spnSupplier; the binding is what
		// assigns those fields.
		ButterKnife.bind(this);

		mToast = new ToastUtil(this);
		mPrgdl = new MyProgressDialog(this);
		logUtil = new SaveLogController(ActivityUtilityService.this);
		initView();
		runGetDataCardTypes();
	}

	/**
	 * The adapters wrap the exact list objects held in the fields. Later code clears and refills
	 * those lists in place and calls notifyDataSetChanged, so assigning a new list object would
	 * leave the adapter showing the old one.
	 */
	void initView() {
		listServices = new ArrayList<>();
		listServicesName = new ArrayList<>();
		aSpnServices = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listServicesName);
		aSpnServices.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnServices.setAdapter(aSpnServices);
		spnServices.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Utils.LOGD(tag, "postion:" + position);
				// Position 0 is the placeholder and empties the supplier spinner; otherwise, for
				// example, position 2 selects listServices.get(1). This also fires for the initial
				// selection once the adapter is set.
				if (position == 0) {
					initSupplierList(true, false, "");
				} else {
					String service = listServices.get(position - 1);
					putDataCardTypes(service);
				}
			}

			@Override public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		listSupplier = new ArrayList<>();
		aSpnSupplier = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listSupplier);
		aSpnSupplier.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnSupplier.setAdapter(aSpnSupplier);
	}

	/**
	 * call api lay danh sach card types
	 */
	private void runGetDataCardTypes() {

		// create API parameters
		StringEntity entity = null;
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("serviceName", "GET_ALL_CARD_TYPE");
			Utils.LOGD("Data: ", jsonObj.toString());
			entity = new StringEntity(jsonObj.toString());
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}

		MposRestClient.getInstance(this)
			.post(this, "https://api.payments.example/gateway", entity, "application/json; charset=utf-8", new MyAsyncHttpResponseHandler() {

				@Override public void onStart() {
					mPrgdl.showLoading("");
					super.onStart();
				}

				@Override public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable errors) {
					mPrgdl.hideLoading();
					// On a timeout or HTTP failure, a dialog offers a retry that calls this method
					// again.
					MyDialogShow.showDialogRetryCancelFinish("", getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT),
						ActivityUtilityService.this, new View.OnClickListener() {
							@Override public void onClick(View view) {
								runGetDataCardTypes();
							}
						}, true);
				}

				@Override public void onSuccessString(int statusCode, Header[] headers, String content) {
					mPrgdl.hideLoading();
					String message = "";
					Utils.LOGD(tag, "content:" + content);
					try {
						JsonParser parser = new JsonParser();
						BaseObjJson baseObj = new BaseObjJson();
						JSONObject jsonObject = new JSONObject(content);
						parser.checkHaveError(jsonObject, baseObj);
						// Only a success code with a listService array fills the spinners. A
						// success code without it, or with an empty array, leaves message empty,
						// so no dialog appears and the spinners stay as they were.
						if (Config.CODE_REQUEST_SUCCESS.equals(baseObj.code) && jsonObject.has("listService")) {
							JSONArray listService = jsonObject.getJSONArray("listService");
							if (listService != null && listService.length() > 0) {
								HashMap<String, List<ServiceItem>> itemsByService = new HashMap<String, List<ServiceItem>>();
								List<String> serviceCodes = new ArrayList<>();
								List<String> serviceNames = new ArrayList<>();
								// Groups entries by serviceCode in first-seen order: for
								// [electric/A, water/B, electric/C], serviceCodes is [electric,
								// water], and itemsByService maps electric to [A, C] and water to
								// [B].
								for (int i = 0; i < listService.length(); i++) {
									try {
										JSONObject serviceObj = listService.getJSONObject(i);
										String serviceCode = JsonParser.getDataJson(serviceObj, "serviceCode");
										String issuer = JsonParser.getDataJson(serviceObj, "issuer");
										String name = JsonParser.getDataJson(serviceObj, "name");
										Utils.LOGD(tag, "issuer:" + serviceCode);
										ServiceItem item = new ServiceItem(serviceCode, issuer, name);

										// if service code is exist => add item to list data
										if (itemsByService.containsKey(serviceCode)) {
											itemsByService.get(serviceCode).add(item);
										}

										// otherwise, create and put service code to spinner, then add item to list data
										else {

											// put data to list add
											serviceCodes.add(serviceCode);
											// Three known codes get localized labels; any other
											// code is shown as its raw string.
											switch (serviceCode) {
												case "electric":
													serviceNames.add(getString(R.string.electric));
													break;
												case "internet":
													serviceNames.add(getString(R.string.internet));
													break;
												case "water":
													serviceNames.add(getString(R.string.water));
													break;

												default:
													serviceNames.add(serviceCode);
													break;
											}

											List<ServiceItem> items = new ArrayList<>();
											items.add(item);
											itemsByService.put(serviceCode, items);
										}
									} catch (Exception ex) {
										// A malformed entry is logged and skipped, and the rest of
										// the list still loads.
										Utils.LOGE(tag, "Exception", ex);
									}
								}
								putServiceCodeToSpinner(itemsByService, serviceCodes, serviceNames);
							}
						} else if (TextUtils.isEmpty(baseObj.message)) {
							message = getString(R.string.error_try_again);
						} else {
							message = baseObj.message;
						}
					} catch (Exception ex) {
						Utils.LOGE(tag, "Exception", ex);
						message = getString(R.string.error_try_again);
					}

					// A non-empty message means the server reported an error or parsing failed,
					// and the dialog again offers a retry.
					if (!TextUtils.isEmpty(message)) {
						MyDialogShow.showDialogRetryCancelFinish("", message, ActivityUtilityService.this, new View.OnClickListener() {
							@Override public void onClick(View view) {
								runGetDataCardTypes();
							}
						}, true);
					}
				}
			});
	}

	/**
	 * put service code to spinner and wait for selecting one of services
	 */
	private void putServiceCodeToSpinner(HashMap<String, List<ServiceItem>> data, List<String> serviceCodes, List<String> serviceNames) {
		// Stores the grouping used by the supplier spinner and by validation, then puts the
		// placeholder at index 0 ahead of the names. It also resets the supplier spinner to just
		// its placeholder.
		dataCardTypes= data;
		listServicesName.clear();
		listServicesName.add(getString(R.string.select_service));
		listServicesName.addAll(serviceNames);
		listServices.addAll(serviceCodes);
		aSpnServices.notifyDataSetChanged();
		initSupplierList(true, false, "");
	}

	/**
	 * Resets the supplier list to its placeholder and appends the names of service's items only
	 * when havedata is true and dataCardTypes has that key. reload decides whether the adapter is
	 * told to redraw. Every caller here passes havedata false, so the result is the placeholder
	 * alone.
	 */
	private void initSupplierList(boolean reload, boolean havedata, String service) {
		Utils.LOGD(tag, "initAmoutForPrePay: isReset:" + reload + " havedata:" + havedata);
		if (listSupplier == null) {
			listSupplier = new ArrayList<String>();
		}
		listSupplier.clear();
		listSupplier.add(getString(R.string.select_supplier));
		if (havedata && dataCardTypes.containsKey(service)) {
			for (ServiceItem item:dataCardTypes.get(service)) {
				listSupplier.add(item.name);
			}
		}
		Utils.LOGD(tag, "size listCardValue:" + listSupplier.size());
		if (reload && aSpnSupplier != null) {
			Utils.LOGD(tag, "reload adapter supplier");
			aSpnSupplier.notifyDataSetChanged();
		}
	}

	/**
	 * fill the supplier spinner for the selected service
	 */
	private void putDataCardTypes(String service) {
		Utils.LOGD(tag, "putDataCardTypes telco:" + service);
		// An unknown code, or a list not loaded yet, falls back to the placeholder-only supplier
		// list.
		if (dataCardTypes != null && dataCardTypes.containsKey(service)) {
			listSupplier.clear();
			listSupplier.add(getString(R.string.select_supplier));
			for (ServiceItem item:dataCardTypes.get(service)) {
				listSupplier.add(item.name);
			}
			Utils.LOGD(tag, "listCardvalue.size:" + listSupplier.size());
			aSpnSupplier.notifyDataSetChanged();
		} else {
			initSupplierList(true, false, "");
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.play_now:
				Utils.LOGD(tag, "spnCardValue select pos:" + spnSupplier.getSelectedItemPosition());
				if (validateField()) {
					// The udid is "SERVICE-" plus Utils.zenUdid(); it is sent with the token
					// request and later forwarded to the confirm screen.
					runGetAmount("SERVICE-" + Utils.zenUdid());
				}
				break;
		}
	}

	/**
	 * Checks every field rather than stopping at the first failure, so all errors show at once. As
	 * a side effect it stores orderCode, email, serviceCode, serviceName, issuer and issuerName
	 * for the request and the confirm screen.
	 */
	private boolean validateField() {

		boolean rs = true;

		orderCode = DataUtils.getTextInEdt(edtOrderCode);
		email = DataUtils.getTextInEdt(edtEmail);

		// validate order code
		if (!TextUtils.isEmpty(orderCode)) {
		} else {
			rs = false;
			edtOrderCode.setError(getString(R.string.error_field_required));
		}

		// validate service code/ name
		int indexService = spnServices.getSelectedItemPosition();
		// With the placeholder selected, serviceCode is blanked, which makes the supplier check
		// below skip, so only the service toast shows.
		if (indexService == 0) {
			mToast.showToast(getString(R.string.error_please_select_service));
			rs = false;
			serviceCode = "";
			serviceName = "";
		} else {
			serviceCode = listServices.get(indexService - 1);
			serviceName = listServicesName.get(indexService);
		}

		// validate issuer / name
		if (!TextUtils.isEmpty(serviceCode)) {
			int indexSupplier = spnSupplier.getSelectedItemPosition();
			// Supplier position n maps to item n - 1 of the service's group, the order
			// putDataCardTypes listed them in; for example, position 1 gives the first item's
			// issuer and name.
			if (indexSupplier == 0) {
				mToast.showToast(getString(R.string.error_please_select_supplier));
				rs = false;
				issuer = "";
				issuerName = "";
			} else {
				issuer = dataCardTypes.get(serviceCode).get(indexSupplier - 1).issuer;
				issuerName = dataCardTypes.get(serviceCode).get(indexSupplier - 1).name;
			}
		}

		// validate email
		if (!TextUtils.isEmpty(email)) {
			// Email is optional: an empty field passes, and only a non-empty one must pass
			// DataUtils.validateEmail.
			if (!DataUtils.validateEmail(email)) {
				rs=false;
				edtEmail.setError(getString(R.string.error_wrong_email));
			}
		}

		return rs;
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(tag, String.format("onActivityResult() called with: requestCode = [%s], resultCode = [%s], data = [%s]", requestCode, resultCode, data));
		// 101 is the request code gotoConfirmActivity uses. RESULT_OK from the confirm screen
		// closes this screen too, while any other result returns the user here.
		if (requestCode == 101 && resultCode == RESULT_OK) {
			finish();
		}
	}

	/**
	 * One entry of the card type list: its service code, the issuer code sent in the token
	 * request, and the name shown in the supplier spinner.
	 */
	public class ServiceItem {
		public ServiceItem(String serviceCode, String issuer, String name) {
			this.serviceCode = serviceCode;
			this.issuer = issuer;
			this.name = name;
		}

		public String serviceCode;
		public String issuer;
		public String name;
	}

	/**
	 * call api get amount
	 */
	private void runGetAmount(final String udid) {

		// Records the request start in logUtil's log, which gotoConfirmActivity saves once a token
		// is obtained.
		logUtil.appendLogRequestApi("GET_TOKEN_TRANSACTION");

		// create API parameters
		StringEntity entity = null;
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("serviceName", "GET_TOKEN_TRANSACTION");
			jsonObj.put("udid", udid);
			jsonObj.put("orderCode", orderCode);
			jsonObj.put("readerSerial", PrefLibTV.getSerialNumber(ActivityUtilityService.this));
			jsonObj.put("serviceCode", serviceCode);
			jsonObj.put("issuer", issuer);
			Utils.LOGD("Data: ", jsonObj.toString());
			entity = new StringEntity(jsonObj.toString());
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}

		MposRestClient.getInstance(ActivityUtilityService.this)
			.post(ActivityUtilityService.this, "https://api.payments.example/gateway", entity, "application/json; charset=utf-8",
				new AsyncHttpResponseHandler() {

					@Override public void onStart() {
						mPrgdl.showLoading("");
						super.onStart();
					}

					@Override public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable errors) {
						mPrgdl.hideLoading();
						MyDialogShow.showDialogError(getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT), ActivityUtilityService.this);
						logUtil.appendLogRequestApiFail("GET_TOKEN_TRANSACTION onFailure", responseBody);
					}

					@Override public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						mPrgdl.hideLoading();
						Utils.LOGD(tag, "content:" + new String(responseBody));
						String message = "";
						// Stays true unless a success code arrives with both card fees and a
						// token, so a success response missing any of them still shows an error
						// dialog.
						boolean error = true;

						try {

							JsonParser parser = new JsonParser();
							BaseObjJson baseObj = new BaseObjJson();
							JSONObject jsonObject = new JSONObject(new String(responseBody));
							parser.checkHaveError(jsonObject, baseObj);
							if (Config.CODE_REQUEST_SUCCESS.equals(baseObj.code)) {
								String amountDomestic = JsonParser.getDataJson(jsonObject, "domesticCardFee");
								String amountInternational = JsonParser.getDataJson(jsonObject, "internationalCardFee");
								String amount = JsonParser.getDataJson(jsonObject, "amount");
								String token = JsonParser.getDataJson(jsonObject, "token");
								// amount is not checked here and may be passed on empty.
								if (!TextUtils.isEmpty(amountDomestic) && !TextUtils.isEmpty(amountInternational) && !TextUtils
									.isEmpty(token)) {
									error = false;
									gotoConfirmActivity(amount, amountDomestic, amountInternational, token, udid);
								}
							} else if ("1011".equals(baseObj.code)) {
								// Known error codes map to specific string resources. Any other
								// code uses the server's message, and an empty message falls back
								// to error_default below.
								message = getString(R.string.error_wrong_mobile);
							} else if ("1014".equals(baseObj.code)) {
								message = getString(R.string.error_wrong_amount);
							} else if ("4001".equals(baseObj.code)) {
								message = getString(R.string.error_4001_GATEWAY_SERVICE_NOTFOUND);
							} else if ("4002".equals(baseObj.code)) {
								message = getString(R.string.error_4002_GATEWAY_ISSUER_NOTFOUND);
							} else if ("4004".equals(baseObj.code)) {
								message = getString(R.string.error_4004_GATEWAY_SERVICE_NOTFOUND);
							} else if ("4005".equals(baseObj.code)) {
								message = getString(R.string.error_4005_TRANSACTION_ALREADY_EXISTED);
							} else if ("4006".equals(baseObj.code)) {
								message = getString(R.string.error_4006_TRANSACTION_NOT_FOUND);
							} else if ("4016".equals(baseObj.code)) {
								message = getString(R.string.error_4016_CARD_READER_NOTFOUND);
							} else if (!TextUtils.isEmpty(baseObj.message)) {
								message = baseObj.message;
							}

						} catch (Exception ex) {
							// A parse failure leaves message empty and error true, so the default
							// error dialog is shown.
							Utils.LOGE(tag, "Exception", ex);
						}
						if (error) {
							logUtil.appendLogRequestApi("GET_TOKEN_TRANSACTION Exception(parse json):" + message);
							MyDialogShow
								.showDialogError(TextUtils.isEmpty(message) ? getString(R.string.error_default) : message,
									ActivityUtilityService.this);
						}
					}
				});
	}

	/**
	 * call screen confirm
	 */
	private void gotoConfirmActivity(String amount, String amountDomestic, String amountInternational, String token, String udid) {
		// Packs the validated fields and the token response into a DataConfirmCard. amount fills
		// both amount and cardValue, and orderCode goes in as mobile. nameTypeService joins the
		// two labels; for example, service "Internet" with issuer name "X" gives "Internet - X".
		Intent intent = new Intent(this, ActivityConfirmCardService.class);
		DataConfirmCard dataCard = new DataConfirmCard();
		dataCard.amountInternational = amountInternational;
		dataCard.amountDomestic = amountDomestic;
		dataCard.amount = amount;
		dataCard.email = email;
		dataCard.cardValue = amount;
		dataCard.nameTypeService = serviceName + " - " + issuerName;
		dataCard.mobile = orderCode;
		dataCard.issuer = issuer;
		dataCard.token = token;
		dataCard.udid = udid;
		intent.putExtra("mp.it.DATA_CARD", dataCard);
		intent.putExtra("from", "ActivtyUtilityService");
		// Saves the accumulated request log before leaving; the confirm screen's result comes back
		// to onActivityResult with code 101.
		logUtil.saveLog();
		startActivityForResult(intent, 101);
	}
}
