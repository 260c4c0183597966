/*
 * Lets the user pick an installment plan. initData parses the stored plan list into mapBank (bank
 * id to period to plan) and listBank (one plan per bank); initView backs the bank spinner with
 * listBank and the month spinner with listMonth. Choosing a bank refills listMonth with that
 * bank's sorted periods. The continue button looks up the plan for the selected bank and period
 * and starts ActivityHomeEnter for a result, passing the plan's id, minimum amount and bank name.
 * A RESULT_OK reply closes this screen as well.
 */
package com.galvevik.screen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.galvevik.common.DataStoreApp;
import com.galvevik.common.obj.BankInstallmentObj;
import com.galvevik.customview.ViewToolBar;
import com.galvevik.utils.MyUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galvevik.common.JsonParser;
import com.ps.mpos.lib.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vn.mpos.pvcombank.R;

public class ActivityInstallment extends AppCompatActivity {
    String tag = "ActivityInstallment";
    /**
     * Assigned by the generated binding during ButterKnife.bind, so they are null before that
     * call.
     */
    Spinner spnBank, spnMonth;

    /**
     * Request code for ActivityHomeEnter, matched in onActivityResult.
     */
    private final int REQUEST_CODE_INPUT_AMOUNT=1;

    /**
     * One plan per distinct bankId, the first one met in JSON order. A bank spinner position
     * indexes this list directly.
     */
    ArrayList<BankInstallmentObj> listBank;
    /**
     * Periods of the currently selected bank. The month adapter holds this same list, so it is
     * changed in place rather than replaced.
     */
    ArrayList<String> listMonth;
    /**
     * Maps bankId to period to plan. A later record with the same bankId and period overwrites the
     * earlier one in the inner map.
     */
    HashMap<String, HashMap<String,BankInstallmentObj>> mapBank;

    MySpinnerBankAdapter aSpnBank;
    MySpinnerMonthAdapter aSpnMonth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_installment);
        // Binding has to come before initView, which uses spnBank and spnMonth.
        ButterKnife.bind(this);

        ViewToolBar viewToolBar = new ViewToolBar(ActivityInstallment.this, findViewById(R.id.container));
        viewToolBar.showTextTitle(this.getString(R.string.pay_installment));
        viewToolBar.showButtonBack(true);

        // initData must run first because initView builds the bank adapter from listBank.
        initData();

        initView();
    }

    private void initData() {
        DataStoreApp dataStoreApp = new DataStoreApp(this);
        try {
            // An empty array leaves mapBank and listBank null. A parse error part way through
            // leaves them partly filled. initView copes with a null listBank.
            JSONArray jsonArray=new JSONArray(dataStoreApp.getDataInstallment());
            Utils.LOGD(tag, "initData: "+jsonArray.length());
            if (jsonArray.length()>0){
                mapBank=new HashMap<>();
                listBank=new ArrayList<>();
                for (int i=0;i<jsonArray.length();i++){
                    BankInstallmentObj bankInstallmentObj=parseDataBank(jsonArray.getJSONObject(i));
                    // Example: records (A, 3), (A, 6) and (B, 3) give mapBank {A: {3, 6}, B: {3}}
                    // and listBank [A/3, B/3]. The listBank entry is used only for bankId, name,
                    // long name and logo, so the period it carries does not matter.
                    if (mapBank.containsKey(bankInstallmentObj.bankId)){
                        HashMap<String,BankInstallmentObj> mapMonth=mapBank.get(bankInstallmentObj.bankId);
                        mapMonth.put(bankInstallmentObj.period,bankInstallmentObj);
                    }else {
                        HashMap<String,BankInstallmentObj> mapMonth=new HashMap<>();
                        mapMonth.put(bankInstallmentObj.period,bankInstallmentObj);

                        mapBank.put(bankInstallmentObj.bankId,mapMonth);

                        listBank.add(bankInstallmentObj);
                    }
                }
            }
        } catch (JSONException e) {
            Utils.LOGE(tag, "init data mapBank: ",e);
        }
    }
    private BankInstallmentObj parseDataBank(JSONObject jsonBank){
        BankInstallmentObj bankInstallment=new BankInstallmentObj();
        // Every field is read through JsonParser.getDataJson. period and bankId then serve as map
        // keys exactly as read, so "3" and "03" would be different periods.
        bankInstallment.installmentOutId= JsonParser.getDataJson(jsonBank,"installmentOutId");
        bankInstallment.period= JsonParser.getDataJson(jsonBank,"period");
        bankInstallment.bankName= JsonParser.getDataJson(jsonBank,"bankName");
        bankInstallment.bankId= JsonParser.getDataJson(jsonBank,"bankId");
        bankInstallment.logo= JsonParser.getDataJson(jsonBank,"logo");
        bankInstallment.minAmount= JsonParser.getDataJson(jsonBank,"minAmount");
        bankInstallment.bankLongName= JsonParser.getDataJson(jsonBank,"bankLongName");

        return bankInstallment;
    }
    private void initView() {
        // Falls back to an empty list when initData found no plans, so the adapter is never given
        // null.
        if (listBank==null)listBank=new ArrayList<>();
        aSpnBank = new MySpinnerBankAdapter(ActivityInstallment.this, R.layout.item_list_bank, listBank);
        aSpnBank.setDropDownViewResource(R.layout.item_list_bank);
        spnBank.setAdapter(aSpnBank);
        // This listener also runs for the spinner's initial selection once the adapter has items,
        // and that first call is what fills the month spinner.
        spnBank.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                Utils.LOGD(tag,"bank-position:"+position);
                setDataMonthByBankId(listBank.get(position).bankId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Starts empty; setDataMonthByBankId fills it when a bank is selected.
        listMonth=new ArrayList<>();
        aSpnMonth = new MySpinnerMonthAdapter(ActivityInstallment.this, android.R.layout.simple_spinner_item, listMonth);
        aSpnMonth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnMonth.setAdapter(aSpnMonth);
        spnMonth.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                Utils.LOGD(tag,"month-position:"+position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setDataMonthByBankId(String bankId) {
        // Cleared in place because aSpnMonth wraps this very list. A bank with no entry in mapBank
        // leaves it empty.
        listMonth.clear();
        HashMap<String,BankInstallmentObj> hashMonth=mapBank.get(bankId);
        if (hashMonth!=null){
            List<String> listTemp=new ArrayList<>(hashMonth.keySet());
            // Sorting compares strings, so periods 3, 6 and 12 come out as 12, 3, 6.
            Collections.sort(listTemp);
            listMonth.addAll(listTemp);
        }
        aSpnMonth.notifyDataSetChanged();
        // Moves the month spinner back to the first period each time the bank changes.
        spnMonth.setSelection(0);
    }

    public void onClick(View v) {
        // Only btn_continue is handled; the binding routes that button's taps here.
        if(v.getId()==R.id.btn_continue) {
            gotoHomeEnter();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQUEST_CODE_INPUT_AMOUNT:
                // RESULT_OK from ActivityHomeEnter closes this screen too. Any other result keeps
                // it open so another plan can be chosen.
                if (resultCode==RESULT_OK){
                    finish();
                }
                break;
            default:
                break;
        }
    }

    private void gotoHomeEnter() {
        // nothing to continue with while no bank or month is selected
        if (spnBank.getSelectedItemPosition() < 0 || spnMonth.getSelectedItemPosition() < 0) {
            return;
        }
        // Spinner positions index listBank and listMonth directly, since the adapters were built
        // on those lists.
        String bankId=listBank.get(spnBank.getSelectedItemPosition()).bankId;
        String monthSelect=listMonth.get(spnMonth.getSelectedItemPosition());
        Utils.LOGD(tag,"idbank="+bankId+" monthSelect="+monthSelect);

        // listMonth was filled from this bank's inner map keys, so the selected period is looked
        // up in the same map it came from.
        BankInstallmentObj bankInstallmentObj=mapBank.get(bankId).get(monthSelect);
        String installmentOutId=bankInstallmentObj.installmentOutId;
        String minAmount=bankInstallmentObj.minAmount;
        Utils.LOGD(tag,"installmentOutId="+installmentOutId+" minAmount:"+minAmount);

        Intent intent = new Intent(ActivityInstallment.this, ActivityHomeEnter.class);
        intent.putExtra("mp.it.installment_out_id", installmentOutId);
        // minAmount is passed on as the string read from the JSON, without conversion.
        intent.putExtra("mp.it.installment_min_amount", minAmount);
        intent.putExtra("mp.it.installment_name_bank", bankInstallmentObj.bankName);
        startActivityForResult(intent, REQUEST_CODE_INPUT_AMOUNT);
    }

    /**
     * Shows each bank as its name, a dash and its long name, with the logo beside it, in both the
     * closed spinner and the drop-down list.
     */
    public class MySpinnerBankAdapter extends ArrayAdapter {
        BankInstallmentObj temp;
        private List<BankInstallmentObj> data;
        LayoutInflater inflater;

        public MySpinnerBankAdapter(Context context, int resourceId,List<BankInstallmentObj> data) {
            super(context, resourceId, data);
            this.data = data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, parent, true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, parent, false);
        }

        public View getCustomView(int position, ViewGroup parent,
                                  boolean dropDownView) {
            // A new row is inflated on every call; convertView is not reused.
            View row = inflater.inflate(R.layout.item_list_bank, parent, false);

            TextView tvTitle = row.findViewById(R.id.tv_title);
           ImageView imvThumb = row.findViewById(R.id.imv_thumb);
            // temp is overwritten on each call and holds only the most recently drawn bank.
            temp = data.get(position);
            tvTitle.setText(temp.bankName+" - "+ temp.bankLongName);
            // ImageLoader fetches and sets the logo asynchronously, so the row is returned before
            // the image appears.
            ImageLoader.getInstance().displayImage(temp.logo,imvThumb, MyUtils.getDisplayImageOption(true));

            return row;
        }
    }

    /**
     * Shows each period followed by a singular or plural month suffix.
     */
    public class MySpinnerMonthAdapter extends ArrayAdapter<String> {
        String temp="";
        private List<String> data;
        LayoutInflater inflater;

        public MySpinnerMonthAdapter(Context context, int resourceId,List<String> data) {
            super(context, resourceId, data);
            this.data = data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, parent, true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, parent, false);
        }

        public View getCustomView(int position, ViewGroup parent,
                                  boolean dropDownView) {
            // Both Android layouts used here have a TextView root, which the cast below relies on.
            // The drop-down case inflates its own layout in place of this one.
            View row = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            temp=data.get(position);
            if (dropDownView){
                row = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }

            String suffix = "";
            try {
                // Example: "1" gets pre_month and "6" gets pre_months. "0" also gets pre_month,
                // since only values above 1 are plural. A non-numeric period is logged and shown
                // with no suffix.
                long value = Long.parseLong(temp);
                if (value > 1) {
                    suffix = getString(R.string.pre_months);
                } else {
                    suffix = getString(R.string.pre_month);
                }
            } catch (NumberFormatException e) {
                Utils.LOGE(tag, "getCustomView: parse month--", e);
            }
            ((TextView)row).setText(temp+suffix);

            return row;
        }
    }
}
