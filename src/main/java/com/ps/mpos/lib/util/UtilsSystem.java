/*
 * Wraps Android checks and settings screens for GPS and Bluetooth, plus a check to run before
 * showing a dialog. Each method works through the Context it is given, and none keeps state
 * between calls.
 */
package com.ps.mpos.lib.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.ps.mpos.lib.core.R;

public class UtilsSystem {
    /**
     * Only the GPS provider counts; a null context gives false.
     */
    public static boolean checkIsEnableGps(Context context) {
        if (context != null) {

            final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return true;
            }
        }
        return false;
    }

    public static void buildAlertMessageNoGps(final Context context, String msg) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable, so the user must pick a button: OK opens the location settings screen
        // and No just closes the dialog.
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ALERT_BTN_OK), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(context.getString(R.string.ALERT_BTN_NO), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * context must be an Activity, or the cast throws. The answer comes to that Activity's
     * onActivityResult with requestCode.
     */
    public static void enableBluetooth(Context context, int requestCode) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ((Activity) context).startActivityForResult(enableBtIntent, requestCode);
    }

    public static void gotoSettingBluetooth(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        context.startActivity(intent);
    }

    /**
     * Returns false for a null context and, on API 17 or later, also when the context, cast to
     * Activity, is destroyed; on those versions a non-Activity context makes the cast throw.
     */
    public static boolean canShowDialog(Context context) {
        return !(context == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && ((Activity) context).isDestroyed()));
    }
}
