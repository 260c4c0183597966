/*
 * Shows the home screen's action menu and decides which optional entries appear. onCreateView
 * inflates the layout and, only when the inherited context is set, creates helpers, reads the
 * service and installment flags from DataStoreApp and calls initView. initView binds views through
 * ButterKnife and sets each entry's visibility. The generated binding routes clicks to onClick,
 * which opens payment entry, sales history or installment, or asks for an order code. A non-empty
 * code goes to CheckCodePTIController, whose result opens payment entry with the partner data
 * attached.
 */
package com.galvevik.screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.galvevik.common.CheckCodePTIController;
import com.galvevik.common.DataStoreApp;
import com.galvevik.common.MyApplication;
import com.galvevik.common.obj.DataFromPartner;
import com.galvevik.common.obj.DataIntegrated;
import com.ixlero.core.DataUtils;
import com.ixlero.core.MyProgressDialog;
import com.ixlero.core.ToastUtil;
import com.ps.mpos.lib.core.model.PrefLibTV;
import com.ps.mpos.lib.util.Utils;

import vn.mpos.pvcombank.R;

public class FragmentHome extends BaseFragment {
	MyProgressDialog mPgdl;
	ToastUtil mToast;
	DataStoreApp dataStore;
	MyApplication mData;

	String tag = "FragmentHome";
	/**
	 * Read from DataStoreApp in onCreateView and turned into view visibility by initView.
	 */
	private boolean canSaleService = false;
	private boolean canInstallment = false;
	/**
	 * Set only in initView; onClick also checks it, so the order-code dialog opens only when that
	 * entry was meant to be shown.
	 */
	private boolean showCheckOrderId = false;

	/**
	 * Filled in by FragmentHome_ViewBinding during ButterKnife.bind, and set back to null by its
	 * unbind.
	 */
	protected View vServiceLink;
	protected View vInstallment;
	protected View vOrderPay;

	public static Fragment newInstance() {
		FragmentHome fragment = new FragmentHome();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Utils.LOGD(tag, "----1------");
		onAttachToContextChildren(context);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		Utils.LOGD(tag, "----2------");
		super.onAttach(activity);
		// This overload calls the hook only below API 23 (M); onAttach(Context) above also calls
		// it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			onAttachToContextChildren(activity);
		}
	}

	/**
	 * A hook for subclasses; here it only logs.
	 */
	protected void onAttachToContextChildren(Context context){
		Utils.LOGD(tag, "---onAttach in children fragment---wtf---");
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private View v;
	
	@Override	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_home, container, false);
		// When context is null nothing is bound: the helpers stay null, and the inflated view is
		// returned without click handling or visibility rules.
		if(context != null) {
			Utils.LOGD(tag, "----not null context---");
			mPgdl = new MyProgressDialog(context);
			mToast = new ToastUtil(context);
			dataStore = new DataStoreApp(context);
			// Casts context to Activity to reach the application object, so the host must be an
			// Activity.
			mData = (MyApplication) ((Activity)context).getApplication();

			canSaleService = dataStore.getCanSaleService();
			canInstallment = dataStore.getHaveInstallment();
			initView();
		}		
		return v;
	}

	private void initView() {
		// Binding must come first because it fills vServiceLink, vInstallment and vOrderPay, which
		// are used just below.
		ButterKnife.bind(this, v);

		DataIntegrated dataIntegrated = mData.getDataIntegrated();
		// Writing "2".equals(...) handles a null pre type. For example, pre type "2" shows the
		// order-pay entry, while any other value or a missing DataIntegrated leaves it hidden.
		if (dataIntegrated!= null && "2".equals(dataIntegrated.getPreType())) {
			showCheckOrderId = true;
		}
		// GONE rather than INVISIBLE, so hidden entries take no space in the layout.
		vServiceLink.setVisibility(canSaleService ? View.VISIBLE : View.GONE);
		vOrderPay.setVisibility(showCheckOrderId ? View.VISIBLE : View.GONE);
		vInstallment.setVisibility(canInstallment ? View.VISIBLE : View.GONE);
	}

	public void onClick(View view){
		switch (view.getId()) {
			case R.id.start_payment:
				gotoHomeEnter();
				break;
			case R.id.sales_history:
				Intent intent;
				// With an empty stored token L2 the user is sent to ActivitySubLogin; otherwise
				// history opens and the token is passed as the "tokenL2" extra.
				if (PrefLibTV.getTKL2(context).equals("")) {
					Utils.LOGD("LoginSCB", "goto ActivitySubLogin.class");
					intent = new Intent(context, ActivitySubLogin.class);
				} else {
					Utils.LOGD("LoginSCB", "goto ActivityPaymentHistory.class");
					intent = new Intent(context, ActivityPaymentHistory.class);
					intent.putExtra("tokenL2", PrefLibTV.getTKL2(context));
				}
				startActivity(intent);
				break;
			case R.id.v_installment:
				gotoInstallment();
				break;
			case R.id.v_order_pay:
				if (showCheckOrderId)
					showDialogInputOrderCode();
				break;
		}
	}


	private void gotoHomeEnter(){
		gotoHomeEnter(new Intent(context, ActivityHomeEnter.class));
	}
	private void gotoHomeEnter(Intent intent){
		startActivity(intent);
	}

	private void gotoInstallment(){
		startActivity(new Intent(context, ActivityInstallment.class));
	}

	/**
	 * Holds the last code confirmed in the dialog and is overwritten on every confirm.
	 */
	String mQueryCode = "";
	private void showDialogInputOrderCode() {
		// A new dialog is built on each call, so nothing entered earlier carries over.
		final Dialog dialog = new Dialog(context, R.style.SpecialDialog);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_input_order_id, null);

		final EditText edtOrderId = view.findViewById(R.id.edt_order_code);
		view.findViewById(R.id.btn_invoice_pay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mQueryCode = DataUtils.getTextInEdt(edtOrderId);
				// Empty input keeps the dialog open and shows a missing-field toast; only a
				// non-empty code dismisses the dialog and is sent for checking.
				if(TextUtils.isEmpty(mQueryCode)){
					mToast.showToast(getString(R.string.ALERT_MISSING_FIELD_TITLE));
				}else{
					dialog.dismiss();
					checkOrderCodePTI(mQueryCode);
				}
			}
		});
		view.findViewById(R.id.btn_normal_pay).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Skips the order code and opens plain payment entry.
				gotoHomeEnter();
				dialog.dismiss();
			}});
		view.findViewById(R.id.imv_close).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { dialog.dismiss();}});
		// requestWindowFeature must run before setContentView, or Android throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
		// Touching outside the dialog does not dismiss it; the close icon or one of the two
		// actions must be used.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(view);
		dialog.show();
	}

	private void checkOrderCodePTI(String queryCode){
		// On a result, opens payment entry with the partner data under "mp.it.DATA_PARTNER" and
		// sets the flag "mp.it.partner_input_order_id" to true.
		CheckCodePTIController controller = new CheckCodePTIController(context, new CheckCodePTIController.ResultCheckCodePTI() {
			@Override public void onResultCheckCodePTI(DataFromPartner data) {
				Intent intent = new Intent(context, ActivityHomeEnter.class);
				intent.putExtra("mp.it.DATA_PARTNER", data);
				intent.putExtra("mp.it.partner_input_order_id", true);
				gotoHomeEnter(intent);
			}
		});
		controller.getInfoOrderId(queryCode);
	}
}
