/*
 * Lets the user pick a bonded Bluetooth pinpad and connect to it through the shared PinpadManager,
 * finishing with RESULT_OK once the manager reports an established connection. onCreate fills the
 * list from the phone's bonded devices, wires row taps to connectToDevice, and then tries the
 * address given in the btAddress extra, if there is one. connectToDevice blocks the screen with a
 * dialog and runs the connect call on a worker thread. Success is signalled only through the
 * listener registered in onCreate, which onDestroy clears. Coming back from the Bluetooth settings
 * screen reloads the list.
 */
package com.mirivo.samples.pinpaddemo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ps.mpos.lib.core.R;
import com.ps.mpos.lib.util.Utils;
import com.ps.mpos.lib.util.UtilsSystem;

import java.io.IOException;
import java.util.Set;

/**
 * Activity for choosing a device.
 */
public class DeviceActivity extends Activity {

    private PinpadManager 			mPinpadManager;
	private BluetoothDeviceAdapter 	mListAdapter;
	private ListView 			    mListView;
	private String 					nameCompany;
	private TextView 				tvNameCompany;
    private ImageView             	imgLogoCompany;
    private int                   	imgLogo;
    TextView 						btnBluetooth;
    /**
     * Set just before opening the system Bluetooth settings, so that onResume reloads the list
     * only on that return and not on every resume.
     */
    boolean 						isCallSettingBluetooth =false;

    /**
     * Intent extra keys for the header. If both are present, the name wins because
     * showHideContentOnTop applies it second and hides the logo.
     */
    public static final String TV_NAME_COMPANY = "TV_NAME_COMPANY";
    public static final String IMG_LOGO_COMPANY = "IMG_LOGO_COMPANY";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        // Default result in case activity is destroyed.
        setResult(RESULT_CANCELED);

        imgLogoCompany = findViewById(R.id.imv_logo);
        tvNameCompany  = findViewById(R.id.tv_title);
        showHideContentOnTop();

		mPinpadManager = PinpadManager.getInstance(this);
        mPinpadManager.setOnConnectionEstablishedListener(new PinpadManager.OnConnectionEstablishedListener() {

			@Override
			public void OnConnectionEstablished() {
				// Both the toast and finish are posted through runOnUiThread, so they run on the
				// UI thread whichever thread the manager calls back from.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showToast(getString(R.string.msg_pinpad_connected));
						setResult(RESULT_OK);
						finish();
					}
				});
			}
		});
        
        // Initialize the array adapter.
		mListAdapter = new BluetoothDeviceAdapter(this);
		mListView = findViewById(R.id.listView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Here mListAdapter is the private ArrayAdapter subclass declared below, not the
				// standalone BluetoothDeviceAdapter class, so each item is a name and address
				// pair.
				BluetootDevicePair item = mListAdapter.getItem(position);
				String btAddress = item.addr;
				connectToDevice(btAddress);
			}
		});
		mListView.setAdapter(mListAdapter);
		
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

        btnBluetooth = findViewById(R.id.btn_bluetooth);
        btnBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCallSettingBluetooth = true;
                UtilsSystem.gotoSettingBluetooth(DeviceActivity.this);
            }
        });

		updateDeviceList();
		// Auto-connect runs last, after the listener is registered, so a connection it makes still
		// reaches the listener and finishes the activity.
		checkAutoConnectToDevice();
    }

    private void showHideContentOnTop() {
        // SHOW/HIDE CONTENT ON TOP DEVICE ACTIVITY
        Bundle extras = getIntent().getExtras();
        // With no extras, the header keeps the layout's defaults.
        if (extras == null) return;
        if (extras.containsKey(IMG_LOGO_COMPANY)) {
            imgLogo = extras.getInt(IMG_LOGO_COMPANY);
            imgLogoCompany.setImageResource(imgLogo);
            imgLogoCompany.setVisibility(View.VISIBLE);
            tvNameCompany.setVisibility(View.GONE);
        }
        if (extras.containsKey(TV_NAME_COMPANY)) {
            nameCompany = extras.getString(TV_NAME_COMPANY);
            tvNameCompany.setText(nameCompany);
            imgLogoCompany.setVisibility(View.GONE);
            tvNameCompany.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(isCallSettingBluetooth){
            isCallSettingBluetooth = false;
            // The list is cleared first because updateDeviceList only appends, so reloading
            // without clearing would show every bonded device twice.
            mListAdapter.clear();
            mListAdapter.notifyDataSetChanged();
            updateDeviceList();
        }
    }

    @Override
	public void onDestroy() {
		// Clears the listener so the singleton manager no longer calls back into this destroyed
		// activity.
		mPinpadManager.setOnConnectionEstablishedListener(null);
		super.onDestroy();
	}

	private void showToast(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}

    /**
     * Each call inflates a new row and ignores convertView. Rows alternate between odd and even
     * selector backgrounds by position; for example, position 3 gets the odd one.
     */
    private class BluetoothDeviceAdapter extends ArrayAdapter<BluetootDevicePair> {

        public BluetoothDeviceAdapter(Context context) {
            super(context, R.layout.item_bluetooth);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.item_bluetooth, parent, false);
            TextView tvNameBluetooth = view.findViewById(R.id.tvNameBluetooth);
            TextView tvAddrBluetooth = view.findViewById(R.id.tvAddrBluetooth);
            LinearLayout layoutListItemParent = view.findViewById(R.id.layoutListItemParent);

            BluetootDevicePair pair = getItem(position);
            tvNameBluetooth.setText(pair.name);
            tvAddrBluetooth.setText(pair.addr);
            if (position%2!=0)
            {
                layoutListItemParent.setBackgroundResource(R.drawable.listitem_odd_selector);
            } else {
                layoutListItemParent.setBackgroundResource(R.drawable.listitem_even_selector);
            }
            return view;
        }
    }

    private void updateDeviceList() {
    	// Without a Bluetooth adapter the list stays empty, but it is still refreshed below.
    	BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	if (bluetoothAdapter != null) {
			// Only devices already bonded are listed; no discovery scan runs here.
			Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
			for (BluetoothDevice device : pairedDevices) {
                BluetootDevicePair pair = new BluetootDevicePair();
                pair.name = device.getName();
                pair.addr = device.getAddress();
                mListAdapter.add(pair);
            }
		}

		mListAdapter.notifyDataSetChanged();
	}

    private void connectToDevice(final String btAddress){
    	// The dialog cannot be cancelled and swallows every key, back included, so the user waits
    	// until the connect attempt ends.
    	final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.msg_please_wait));
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return true;
			}
		});		
		dialog.show();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// A successful connect does nothing further here; the listener set in onCreate
					// shows the toast and finishes the activity.
					mPinpadManager.connect(btAddress);
				} catch (IOException e) {
					e.printStackTrace();
					// showToast posts to the UI thread, so calling it from this worker thread is
					// fine.
					showToast(getString(R.string.msg_failed_to_connect_to_pinpad) + ": " + e.getMessage());
				} finally {
					// Runs for both success and failure, so the dialog always closes once connect
					// returns or throws an IOException.
					dialog.dismiss();
				}
			}
		}).start();
	}

    private void checkAutoConnectToDevice(){
    	// The btAddress extra is optional; if it is null or empty, no auto-connect happens.
    	String btAddress = getIntent().getStringExtra("btAddress");
    	
    	Utils.LOGD("DeviceActivity", "auto connect to device:" + btAddress);
    	
    	if (TextUtils.isEmpty(btAddress) == false) {
    		connectToDevice(btAddress);
    	} 
    }

    /**
     * Holds the name and address copied from a bonded device, for one list row.
     */
    private class BluetootDevicePair {
        String name ;
        String addr ;
    }
}
