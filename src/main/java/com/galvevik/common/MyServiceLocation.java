/*
 * Runs as a started Android service that writes the device position into PrefLibTV whenever a fix
 * arrives. onCreate does all setup in one pass: it gets the LocationManager, registers listeners,
 * and uses whether a cached fix exists to decide how far to fall back. Every source ends in
 * updateLocation, so the stored coordinates are always the last fix delivered. Listeners and the
 * GoogleApiClient are kept in fields so that onDestroy can unregister what onCreate registered.
 */
package com.galvevik.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.ps.mpos.lib.core.model.PrefLibTV;
import com.ps.mpos.lib.util.Utils;

import java.util.List;

/**
 * Keeps the latest known position in PrefLibTV as latitude/longitude strings. Sources are tried in
 * order: GPS updates are requested when the device has that provider, then the last fix from any
 * enabled provider, then network updates plus the network last fix, and finally the fused
 * provider through GoogleApiClient.
 */
public class MyServiceLocation extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener {
    private static final String TAG = "MyServiceLocation";
    private LocationManager mLocationManager = null;
    /**
     * Minimum time between platform updates: 1000 * 1 = 1000 ms, so at most about one fix per
     * second per provider.
     */
    private static final int LOCATION_INTERVAL = 1000 * 1; // in millis
    private static final float LOCATION_DISTANCE = 10;
    DataStoreApp dataStore;
    GoogleApiClient mGoogleApiClient;

    /**
     * Platform listener, one per provider; every fix it receives is mirrored into mLastLocation
     * and written to the preferences.
     */
    private class LocationListener implements android.location.LocationListener {
        Location mLastLocation;

        public LocationListener(String provider) {
            mLastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            mLastLocation.set(location);
            updateLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only through start
        // requests.
        return null;
    }


    /**
     * Slot 0 holds the GPS listener and slot 1 the network listener. Slot 1 stays null unless
     * onCreate finds no cached fix, and onDestroy skips null slots.
     */
    LocationListener[] mLocationListeners = new LocationListener[2];

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and the whole provider setup again.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        dataStore = new DataStoreApp(getApplicationContext());
        initializeLocationManager();
        try {


            mLocationListeners[0] = new LocationListener("gps");
            // Requesting updates from a provider the device lacks throws, so that request is skipped.
            if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE, mLocationListeners[0]);

            Criteria criteria = new Criteria();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
            } else {
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            }
            criteria.setPowerRequirement(Criteria.POWER_MEDIUM);

            // A cached fix from any enabled provider ends setup here. Network updates and the
            // fused client are started only when there is no such fix.
            Location location = this.getCurrentLocation();
            if (location != null) {
                updateLocation(location);
            } else {
                mLocationListeners[1] = new LocationListener("network");
                if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE, mLocationListeners[1]);
                location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    updateLocation(location);
                } else {
                    // Connecting is asynchronous; results arrive in onConnected or
                    // onConnectionFailed on this object, which is registered for both callbacks.
                    mGoogleApiClient = new GoogleApiClient.Builder(this)
                            .addApi(LocationServices.API)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .build();
                    mGoogleApiClient.connect();
                }
            }
        } catch (java.lang.SecurityException ex) {
            // A SecurityException, such as a missing location permission, stops setup at the call
            // that failed, so the later fallback steps in this block are skipped.
            Log.i(TAG, "fail to request location update, ignore", ex);
        }
    }

    /**
     * Walks the enabled providers in the order LocationManager returns them and returns the first
     * non-null last-known fix. It returns null when no provider is enabled or none has a cached
     * fix; any exception is logged and also gives null.
     */
    private Location getCurrentLocation() {
        try {
            List<String> providers = mLocationManager.getProviders(true);
            Location loc = null;
            for (int i = 0; i < providers.size(); i++) {
                loc = mLocationManager.getLastKnownLocation(providers.get(i));
                if (loc != null)
                    return loc;
            }
            return loc;
        } catch (Exception e) {
            Utils.LOGE("Exception", "getCurrentLocation", e);
            return null;
        }
    }

    private void initializeLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * Null fixes are ignored, so the stored values keep the previous position. Coordinates are
     * stored as Double.toString text; for example, a latitude of 21.0 becomes "21.0".
     */
    private void updateLocation(Location location) {
        if (location != null) {
            PrefLibTV.setLatitude(getApplicationContext(), Double.toString(location.getLatitude()));
            PrefLibTV.setLongtitude(getApplicationContext(), Double.toString(location.getLongitude()));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLocationManager != null) {
            for (int i = 0; i < mLocationListeners.length; i++) {
                // Each removal has its own try, so a failure on the GPS listener still lets the
                // network listener be removed.
                try {
                    if (mLocationListeners[i] != null)
                        mLocationManager.removeUpdates(mLocationListeners[i]);
                } catch (Exception ex) {
                    Log.i(TAG, "fail to remove location listners, ignore", ex);
                }
            }
        }
        // Fused updates are only registered from onConnected, so there is nothing to remove unless
        // the client is connected; a client still connecting is disconnected all the same.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected())
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // A cached fused fix is stored once and no updates are requested. Otherwise updates run
        // until onDestroy removes them.
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        Utils.LOGE(TAG, "-mGoogleApiClient onConnected--" + (lastLocation == null ? "null" : "not null"));
        if (lastLocation != null) {
            updateLocation(lastLocation);
        } else {
            // Uses high accuracy with a 10 s normal interval; fixes may come as often as every 1 s
            // when other requests produce them.
            LocationRequest locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(10 * 1000)        // 10 seconds, in milliseconds
                    .setFastestInterval(1 * 1000); // 1 second, in milliseconds
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Fused-provider callback; it writes through the same updateLocation as the platform
     * listeners.
     */
    @Override
    public void onLocationChanged(Location location) {
        updateLocation(location);
    }
}
