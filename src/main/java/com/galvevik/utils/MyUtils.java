/*
 * Static helpers for screen orientation, Universal Image Loader display options and the fine
 * location permission, each taking the Activity or Context it acts on.
 */
package com.galvevik.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class MyUtils {

    public static void setRequestedOrientation(Activity a, boolean isLandscape) {
        a.setRequestedOrientation(isLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static DisplayImageOptions getDisplayImageOption() {
        // Passes false, so callers of this overload get memory-only caching.
        return getDisplayImageOption(false);
    }

    /**
     * Images are kept in memory; with cacheOnDisk also on disk, across launches.
     */
    public static DisplayImageOptions getDisplayImageOption(boolean cacheOnDisk) {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(cacheOnDisk)
                .build();
    }

    /**
     * true when the fine location permission is still MISSING.
     */
    public static boolean lacksLocationPermission(Context c) {
        // Any state other than PERMISSION_GRANTED, denied included, counts as lacking.
        return ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the one permission ACCESS_FINE_LOCATION.
     */
    public static void requestPermission(Activity a, int requestCode) {
        // The answer arrives later in the Activity's onRequestPermissionsResult, with this same
        // requestCode.
        ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
    }
}
