/*
 * Resolves the device's current position once and reports it through OnLocationRequestListener.
 * requestCurrentLocation prefers the network provider, falls back to GPS with a warning toast, and
 * otherwise reports that providers are disabled. After requesting a single update it starts
 * mTicker on the Handler. Whichever happens first decides the outcome. A fix cancels the ticker
 * and reports coordinates plus a geocoded city. Running out of ticks removes the location listener
 * and reports failure. cancelLocationRequest stops both paths.
 */
package cn.com.obrafen.ideat.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import cn.com.obrafen.ideat.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * A provider of location service
 */
public class LocationService {

    // indexes of latitude and longitude in the coordinate array passed to the listener
    public static final int GEO_LATITUDE = 0;
    public static final int GEO_LONGITUDE = 1;

    private final String TAG = LocationService.class.getSimpleName();

    /**
     * Each tick adds 1000, so failure is reported on the ninth tick, about 8 seconds after the
     * request.
     */
    private static final int TIME_OUT_MS = 8000;

    // interface of listener
    public interface OnLocationRequestListener {
        void onLocationRequestFailed();
        /**
         * geo is indexed with GEO_LATITUDE and GEO_LONGITUDE; city is null when the geocoder
         * returns no address or throws.
         */
        void onLocationRequestSucceeded(double[] geo, String city);
        void onLocationProviderDisabled(String currentProvider);
    }

    private Context mContext;

    private Handler mHandler;

    private LocationManager mLocationManager;
    // flag indicating the duration in milliseconds since request begin
    private int mTimeCounter;

    private OnLocationRequestListener mListener;

    private Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            mTimeCounter += 1000;
            // The first tick runs immediately with counter 1000, and ticks follow every second. At
            // about 8 s the counter reaches 9000, which is above 8000, so the request is
            // abandoned.
            if (mTimeCounter <= TIME_OUT_MS) {
                // post the ticks till time out
                mHandler.postDelayed(this, 1000);
            } else {
                // cancel listening when time out
                mLocationManager.removeUpdates(mLocationListener);
                // With no listener registered, a timeout only removes updates and reports nothing.
                if (mListener != null) {
                    mListener.onLocationRequestFailed();
                }
            }
        }
    };

    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            double[] geo = new double[2];
            geo[GEO_LATITUDE] = location.getLatitude();
            geo[GEO_LONGITUDE] = location.getLongitude();

            Geocoder decoder = new Geocoder(mContext, Locale.getDefault());

            String city = null;
            try {
                // Up to two addresses are requested, but only the first one's locality is used.
                List<Address> addresses =
                        decoder.getFromLocation(geo[GEO_LATITUDE], geo[GEO_LONGITUDE], 2);
                if (addresses.size() > 0) {
                    city = addresses.get(0).getLocality();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // avoid the time out
            mHandler.removeCallbacks(mTicker);

            if (mListener != null) {
                mListener.onLocationRequestSucceeded(geo, city);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationService(Context ctx) {
        mContext = ctx;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // new Handler() binds to the constructing thread's Looper, so the service must be created
        // on a thread that has one.
        mHandler = new Handler();
    }

    // prevent from repeating listener registering
    public void registerLocationRequestListener(OnLocationRequestListener listener) {
        // Only one listener is held; registering a different one replaces the previous one.
        if (mListener != listener) {
            mListener = listener;
        }
    }

    public void requestCurrentLocation() {
        String targetProvider = null;
        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            targetProvider = LocationManager.NETWORK_PROVIDER;
        } else if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            targetProvider = LocationManager.GPS_PROVIDER;
            MessageCenter.showMessage(MessageCenter.TYPE_WARNING,
                    R.string.request_location_with_gps_provider);
        } else {
            if (mListener != null) {
                // targetProvider is still null on this path, so the listener receives null.
                mListener.onLocationProviderDisabled(targetProvider);
            }
            return;
        }
        // With a null Looper, the update is delivered on the calling thread's Looper, the same
        // thread that runs the ticker.
        mLocationManager.requestSingleUpdate(targetProvider, mLocationListener, null);
        // post time out ticker, counting from this request
        mTimeCounter = 0;
        // post runs the first tick right away rather than after one second.
        mHandler.post(mTicker);
    }

    public void cancelLocationRequest() {
        // Both the update and the ticker are removed, so neither a success nor a failure callback
        // follows.
        mLocationManager.removeUpdates(mLocationListener);
        mHandler.removeCallbacks(mTicker);
    }

}
