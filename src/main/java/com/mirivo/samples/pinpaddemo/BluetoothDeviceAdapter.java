/*
 * Backs a list view with Bluetooth device entries and draws each one's bond icon, name and
 * address. Callers add entries through addReplaceItem, which matches on device address, and empty
 * the list with clearItems. Neither method calls notifyDataSetChanged, so the caller must refresh
 * the view after changing items.
 */
package com.mirivo.samples.pinpaddemo;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ps.mpos.lib.core.R;

import java.util.ArrayList;
import java.util.List;

public class BluetoothDeviceAdapter extends BaseAdapter {

	private Context mContext;
	
	private List<BluetoothDeviceItem> mItems = new ArrayList<BluetoothDeviceItem>();
	
	public BluetoothDeviceAdapter(Context context) {
		mContext = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		
		// A row is inflated only when there is no recycled view, and the check below repeats this
		// test so the slide-in animation plays only on freshly inflated rows.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			
			view = inflater.inflate(R.layout.item_list_device, null);
		} else {
			view = convertView;
		}

		BluetoothDeviceItem item = (BluetoothDeviceItem) getItem(position);
		
		ImageView icon = view.findViewById(R.id.icon);

		// Bonded devices get the paired icon; every other bond state, including a bond still in
		// progress, gets the plain icon.
		if (item.getBluetoothDevice().getBondState() ==	 BluetoothDevice.BOND_BONDED) {
			icon.setImageResource(R.drawable.ic_bluetooth_paired);
		} else {
			icon.setImageResource(R.drawable.ic_bluetooth);
		}

		TextView name = view.findViewById(R.id.name);
		name.setText(item.getBluetoothDevice().getName());

		TextView address = view.findViewById(R.id.address);
		address.setText(item.getBluetoothDevice().getAddress());
		
		if (convertView == null) {
	        // Play list appears animation
			Animation animation = AnimationUtils.loadAnimation(mContext, 
		        android.R.anim.slide_in_left);
		    
		    view.startAnimation(animation);
		}
		
		return view;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it is not stable once clearItems empties the list.
		return position;
	}
	
	public void addReplaceItem(BluetoothDeviceItem item) {
		// indexOf uses BluetoothDeviceItem.equals, which compares addresses, so a second result
		// for the same device overwrites the first in place instead of adding a duplicate row.
		int index = mItems.indexOf(item);
		
		if (index < 0) {
			mItems.add(item);
		} else {
			mItems.set(index, item);
		}
	}
	
	public void clearItems() {
		mItems.clear();
	}	
}
