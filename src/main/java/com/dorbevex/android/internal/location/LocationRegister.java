/*
 * Delivers device locations from the fused location provider to a LocationCallback. register
 * connects a GoogleApiClient; once connected, it requests periodic updates and at once passes the
 * last known location through the same listener, which forwards only non-null locations.
 * unregister disconnects the client. Without Google Play services the client stays null, and
 * register and unregister return without touching it because their Google Play services check
 * comes first.
 */
package com.dorbevex.android.internal.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.dorbevex.android.internal.utils.ApiVersionChecker;
import com.dorbevex.android.internal.utils.Ln;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationRegister {
    private static final String TAG = LocationRegister.class.getName();

    /*
     * Constants for location update parameters
     */
    // Milliseconds per second
    private static final int MILLISECONDS_PER_SECOND = 1000;
    // The update interval
    private static final int UPDATE_INTERVAL_IN_SECONDS = 30;
    // A fast interval ceiling
    private static final int FAST_CEILING_IN_SECONDS = 5;
    // Update interval in milliseconds
    private static final int CURRENT_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
    // A fast ceiling of update intervals
    private static final int FASTEST_INTERVAL = MILLISECONDS_PER_SECOND * FAST_CEILING_IN_SECONDS;

    /**
     * These fields are set only in the Google Play services branch of the constructor.
     */
    private GoogleApiClient googleApiClient;
    private GoogleLocationListener locationListener;
    private Context context;
    private LocationCallback callback;

    public interface LocationCallback {
        void locationUpdate(Location location);
    }

    /**
     * Method to get the location request object
     */
    private static LocationRequest getLocationRequest() {
        // Updates come every 30000 ms and at most every 5000 ms. PRIORITY_NO_POWER makes the
        // provider deliver only locations obtained for other requests, so this request starts no
        // location work of its own.
        return LocationRequest.create()
                .setFastestInterval(FASTEST_INTERVAL)
                .setInterval(CURRENT_INTERVAL)
                .setPriority(LocationRequest.PRIORITY_NO_POWER);
    }

    /**
     * Constructor.
     *
     * @param context  the context we can use
     * @param callback the location callback's implementation
     */
    public LocationRegister(Context context, LocationCallback callback) {
        // Null arguments are rejected only when Google Play services is supported; otherwise they
        // are accepted and ignored. The client is built here but not connected, so register must
        // be called before any location arrives.
        if (!ApiVersionChecker.supportGooglePlayService()) {
            googleApiClient = null;
        } else {
            if (context == null) {
                throw new IllegalArgumentException(TAG + " - context cannot be null");
            } else if (callback == null) {
                throw new IllegalArgumentException(TAG + " - callback cannot be null");
            }
            this.context = context;
            this.callback = callback;
            locationListener = new GoogleLocationListener();
            /*
            * Create a new location client, requesting location updates
            * once connected.
            */
            GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    Ln.d(TAG, "LocationClient is connected");
                    // Each connection, including one after unregister and a new register, requests
                    // updates again and re-sends the last known location; getLastLocation can
                    // return null, which the listener drops.
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, getLocationRequest(), locationListener);
                    Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                    locationListener.onLocationChanged(lastLocation);
                }

                @Override
                public void onConnectionSuspended(int i) {
                    Ln.d(TAG, "LocationClient is temporarily disconnected");
                }
            };
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
                /*
                 * Called by Location Services if the attempt to
                 * Location Services fails.
                 */
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    Ln.e(TAG, "LocationClient connection failed " + connectionResult);
                }
            };
            googleApiClient = new GoogleApiClient.Builder(this.context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(connectionFailedListener)
                    .build();
        }
    }

    /**
     * Register for location updates
     */
    public void register() {
        // While the client is connected this does nothing, so repeated calls do not request
        // updates twice.
        if (ApiVersionChecker.supportGooglePlayService() && !googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }

    /**
     * Unregister for location callbacks
     */
    public void unregister() {
        // Updates resume only through a later register, which leads to a new onConnected.
        if (ApiVersionChecker.supportGooglePlayService() && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    class GoogleLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            Ln.d(TAG, "Location change : " + location);
            if (shouldLogLocation(location)) {
                callback.locationUpdate(location);
            }
        }

        private boolean shouldLogLocation(Location location) {
            // Only null locations are filtered out.
            return location != null;
        }
    }
}
