/*
 * Lets the user pick a paired Bluetooth reader and hands its address and name back to the calling
 * activity. onCreate fills a DeviceAdapter from the adapter's bonded devices. A tap goes through
 * chooseDevice, which either calls returnDevice at once or first has LibDspreadReader connect and
 * answer through its callback. The result stays RESULT_CANCELED unless returnDevice runs. Opening
 * Bluetooth settings sets a flag that makes onResume rebuild the list when the user comes back.
 */
package com.dspread;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ps.mpos.lib.core.R;
import com.ps.mpos.lib.core.control.LibDspreadReader;
import com.ps.mpos.lib.util.UtilsSystem;

import java.util.Set;

/**
 * Lists the paired QPOS readers and returns the chosen one's address and serial number (its
 * Bluetooth name) with RESULT_OK. With EXTRA_IS_CONNECT_DEVICE the reader is connected first, and
 * only a reader that answers is returned.
 */
public class DeviceListActivity extends Activity {

    /**
     * Keys for the result extras and the request flag; callers must read and write these same
     * strings.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    public static final String EXTRA_DEVICE_SERIALNUMBER = "device_serialnumber";
    public static final String EXTRA_IS_CONNECT_DEVICE = "is_connect_device";

    private DeviceAdapter       mListAdapter;
    private LibDspreadReader    libDspread;
    private ProgressDialog      mPgdl;
    /**
     * Set just before the settings screen opens and cleared in onResume, so only a return from
     * settings reloads the list, not every resume.
     */
    boolean                     isCallSettingBluetooth = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        // Default result in case activity is destroyed.
        setResult(RESULT_CANCELED);

        // Optional title from the caller; without it the layout's own title text stays.
        String title = getIntent().getStringExtra("mp.it.V_TITLE");
        if (title != null) {
            ((TextView) findViewById(R.id.tv_title)).setText(title);
        }

        mListAdapter = new DeviceAdapter(this);
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the adapter order, which is the order getBondedDevices iterated
                // in.
                chooseDevice(mListAdapter.getItem(position));
            }
        });

        // Closes with the RESULT_CANCELED already set, so the caller gets no extras.
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.btn_bluetooth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCallSettingBluetooth = true;
                UtilsSystem.gotoSettingBluetooth(DeviceListActivity.this);
            }
        });

        updateDeviceList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isCallSettingBluetooth) {
            // Back from the Bluetooth settings: a reader may have been paired there.
            isCallSettingBluetooth = false;
            // updateDeviceList only appends, so without this clear every paired device would be
            // listed twice.
            mListAdapter.clear();
            updateDeviceList();
        }
    }

    private void updateDeviceList() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no default adapter; the list is then left empty instead
        // of failing.
        if (adapter != null) {
            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                mListAdapter.add(new DspreadDevicePair(device.getName(), device.getAddress()));
            }
        }
        mListAdapter.notifyDataSetChanged();
    }

    private void chooseDevice(DspreadDevicePair pair) {
        // A missing extra counts as false, so the tapped pair is returned with no connection
        // attempt.
        if (getIntent().getBooleanExtra(EXTRA_IS_CONNECT_DEVICE, false)) {
            connectToDevice(pair);
        } else {
            returnDevice(pair);
        }
    }

    /**
     * Each tap makes a new LibDspreadReader. The non-cancelable dialog stops a second attempt from
     * starting until one of the callbacks dismisses it.
     */
    private void connectToDevice(DspreadDevicePair pair) {
        mPgdl = new ProgressDialog(this);
        mPgdl.setMessage(getString(R.string.connecting_bt_pos));
        mPgdl.setCancelable(false);
        mPgdl.show();
        libDspread = new LibDspreadReader(this);
        libDspread.setTypeController(LibDspreadReader.TYPE_CONTROLLER_GET_SERIAL_NUMBER);
        libDspread.setCallBackConnectDevice(new LibDspreadReader.ResultConnectDspread() {
            @Override
            public void onSuccessConnectDevice(DspreadDevicePair devicePair) {
                mPgdl.dismiss();
                // The caller only needs to know the reader answers; the sale connects again.
                libDspread.destroyReader();
                // Returns the pair passed to this callback, not the tapped one.
                returnDevice(devicePair);
            }

            @Override
            public void onFailConnectDevice(DspreadDevicePair devicePair) {
                mPgdl.dismiss();
                // The activity stays open so another reader can be tried; no result is set.
                Toast.makeText(DeviceListActivity.this, R.string.scan_bt_pos_error, Toast.LENGTH_SHORT).show();
            }
        });
        libDspread.connectToDeviceByBluetoothAddress(pair);
    }

    private void returnDevice(DspreadDevicePair pair) {
        Intent intent = new Intent();
        // The Bluetooth name travels under the serial-number key. setResult must come before
        // finish for the caller to receive it.
        intent.putExtra(EXTRA_DEVICE_ADDRESS, pair.addr);
        intent.putExtra(EXTRA_DEVICE_SERIALNUMBER, pair.name);
        setResult(RESULT_OK, intent);
        finish();
    }

    private class DeviceAdapter extends ArrayAdapter<DspreadDevicePair> {

        public DeviceAdapter(Context context) {
            super(context, R.layout.item_bluetooth);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated for every position; convertView is not reused.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_bluetooth, parent, false);
            TextView tvNameBluetooth = view.findViewById(R.id.tvNameBluetooth);
            TextView tvAddrBluetooth = view.findViewById(R.id.tvAddrBluetooth);
            LinearLayout layoutListItemParent = view.findViewById(R.id.layoutListItemParent);

            DspreadDevicePair pair = getItem(position);
            tvNameBluetooth.setText(pair.name);
            tvAddrBluetooth.setText(pair.addr);
            // Rows alternate by position: 0, 2 and 4 get the even selector, 1, 3 and 5 the odd
            // one.
            if (position % 2 != 0) {
                layoutListItemParent.setBackgroundResource(R.drawable.listitem_odd_selector);
            } else {
                layoutListItemParent.setBackgroundResource(R.drawable.listitem_even_selector);
            }
            return view;
        }
    }
}
