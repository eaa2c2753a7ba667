/*
 * Supplies the device's last known location through one shared Google Play services client,
 * falling back to coordinates cached in the default shared preferences. The constructor connects
 * only when Play services report success. onConnected then marks the client usable and refreshes
 * the cache. getLocation returns a live fix while connected and the cached fix otherwise.
 */
package net.ixsaza.pi3.shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public class LocationService implements
GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    private static final String PREF_LOCATION_CACHE_LAT = "prefLocationCacheLat";
    private static final String PREF_LOCATION_CACHE_LON = "prefLocationCacheLon";

    /**
     * Created lazily by getInstance; later calls ignore their context argument.
     */
    static LocationService mSingleton;
    GoogleApiClient mLocationClient;
    Context mCtx;
    boolean mAvailable;
    boolean mDisconnected;

    public static LocationService getInstance(Context context)
    {
        if (null == mSingleton)
        {
            mSingleton = new LocationService(context);
        }
        return mSingleton;
    }
    
    public boolean isLocationAvailable()
    {
        return mAvailable;
    }
    
    public Location getLocation()
    {
        if (mDisconnected)
        {
            mAvailable = false;
            mDisconnected = false;
            mLocationClient.connect();
        }
        // When connected, a null last fix is returned as null; the cache is read only while not
        // connected or when no client exists.
        return (mAvailable && mLocationClient != null) ?
                getAndCacheLocation() :
                getCachedLocation();
    }
    
    private LocationService(Context context)
    {
        // Only the application context is kept, because the single instance outlives any caller.
        mCtx = context.getApplicationContext();
        mAvailable = false;
        mDisconnected = false;
        
        // Get location client
        if (ConnectionResult.SUCCESS ==
            GooglePlayServicesUtil.isGooglePlayServicesAvailable(mCtx))
        {
            mLocationClient = new GoogleApiClient.Builder(mCtx)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            mLocationClient.connect();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) 
    {
        mAvailable = true;
        getAndCacheLocation();
    }

    
    private Location getAndCacheLocation()
    {
        Location location = LocationServices.FusedLocationApi.
                getLastLocation(mLocationClient);
        if (location != null)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
            // Coordinates are stored as floats, so they keep only about seven significant digits.
            prefs.edit().
                putFloat(PREF_LOCATION_CACHE_LAT, (float)location.getLatitude()).
                putFloat(PREF_LOCATION_CACHE_LON, (float)location.getLongitude()).
                apply();
        }
        return location;
    }
    
    private Location getCachedLocation()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
        float latitude = prefs.getFloat(
                PREF_LOCATION_CACHE_LAT, (float)0.0);
        float longitude = prefs.getFloat(
                PREF_LOCATION_CACHE_LON, (float)0.0);
        // A zero latitude or longitude counts as no cache, so a point on the equator or the prime
        // meridian is never returned from here.
        if (latitude != (float)0.0 && longitude != (float)0.0)
        {
            // "PIA3" is only the provider label given to this rebuilt fix.
            Location loc = new Location("PIA3");
            loc.setLatitude(latitude);
            loc.setLongitude(longitude);
            return loc;
        }
        else return null;
    }
    
    @Override
    public void onConnectionSuspended(int cause)
    {
        // getLocation() reconnects on its next call, and reads the cache until then.
        mDisconnected = true;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {}
}
