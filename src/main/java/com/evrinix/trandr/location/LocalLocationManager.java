package com.evrinix.trandr.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.R;
import com.evrinix.trandr.database.DatabaseService;
import com.evrinix.trandr.model.LocationNode;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.Dictionary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device location, and the country, state and city lists of the bundled database.
 */
public class LocalLocationManager implements LocationListener {
    private static final String TAG = "LocalLocationManager";
    private static final long MIN_UPDATE_TIME = 60 * 1000;
    private static final float MIN_UPDATE_DISTANCE = 100;

    public interface LocationCallback {
        /**
         * Called on the main thread; location is null when it could not be found.
         */
        void onLocationReceived(com.evrinix.trandr.model.Location location);
    }

    private Context mContext;
    private LocationManager locationManager;
    private Location lastLocation;

    /**
     * The lists handed out last, which the list screens show, so the index getters count the
     * leading preference-mode rows as the screens do.
     */
    private List<LocationNode> countryList = new ArrayList<>();
    private List<LocationNode> stateOrCityList = new ArrayList<>();

    public LocalLocationManager(Context context) {
        mContext = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean hasPermission() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the app may read the location and the device has it switched on.
     */
    public boolean checkLocationPermission() {
        return hasPermission() && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Must be called on a thread with a Looper (the screens call it in onResume).
     */
    public void registerLocationUpdate() {
        if (!hasPermission()) {
            return;
        }
        for (String provider : locationManager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                locationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME, MIN_UPDATE_DISTANCE, this);
            }
        }
    }

    public void unregisterLocationUpdate() {
        locationManager.removeUpdates(this);
    }

    /**
     * The latest fix; without one yet, the newest last known location of the enabled providers.
     * Null when there is none or no permission.
     */
    public Location getLocation() {
        if (lastLocation == null && hasPermission()) {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                    lastLocation = location;
                }
            }
        }
        return lastLocation;
    }

    /**
     * Looks the current location up in the background and matches its country code, region and
     * city names against the bundled database. The country must be found; the state and the city
     * are set only when found under it.
     */
    public void callGetAddressTask(LocationCallback callback) {
        new GetAddressTask(this, callback).execute();
    }

    private com.evrinix.trandr.model.Location findAddress() {
        Location location = getLocation();
        if (location == null || !Geocoder.isPresent()) {
            return null;
        }
        List<Address> addresses;
        try {
            // English, the language of the bundled names.
            addresses = new Geocoder(mContext, Locale.US).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e) {
            Log.w(TAG, "Geocoder failed: " + e.getMessage());
            return null;
        }
        if (CommonUtil.empty(addresses)) {
            return null;
        }
        Address address = addresses.get(0);
        DatabaseService db = EvriNix.getDatabaseService();
        LocationNode country = db.getCountryFromCode(address.getCountryCode());
        if (country == null || CommonUtil.empty(country.id)) {
            return null;
        }
        com.evrinix.trandr.model.Location result = new com.evrinix.trandr.model.Location();
        result.setCountry(country);
        LocationNode state = db.getStateOrCityFromName(address.getAdminArea(), "state", "country_id");
        if (state != null && country.id.equals(state.parent)) {
            result.setState(state);
            LocationNode city = db.getStateOrCityFromName(address.getLocality(), "city", "state_id");
            if (city != null && state.id.equals(city.parent)) {
                result.setCity(city);
            }
        }
        return result;
    }

    /**
     * Sorted by name. In preference mode (search filters) two rows come first: "No preference"
     * (id "") and nearby (id "-1").
     */
    public List<LocationNode> getAllCountries(boolean preferenceMode) {
        List<LocationNode> list = EvriNix.getDatabaseService().getAllCountries();
        if (preferenceMode) {
            list.add(0, new LocationNode("-1", mContext.getString(R.string.nearby), ""));
            list.add(0, new LocationNode("", Dictionary.NO_PREFERENCE, ""));
        }
        countryList = list;
        return list;
    }

    /**
     * The states of a country (table "state") or the cities of a state (table "city"), sorted by
     * name; empty when there is no deeper level. In preference mode a non-empty list starts with
     * a "No preference" row (id "").
     */
    public List<LocationNode> getAllStateOrCities(String parentId, String table, boolean preferenceMode) {
        List<LocationNode> list = EvriNix.getDatabaseService().getAllStateOrCities(parentId, table);
        if (preferenceMode && !list.isEmpty()) {
            list.add(0, new LocationNode("", Dictionary.NO_PREFERENCE, parentId));
        }
        stateOrCityList = list;
        return list;
    }

    /**
     * Position in the list getAllCountries returned last; 0 when not in it.
     */
    public int getCountryIndex(String countryId) {
        for (int i = 0; i < countryList.size(); i++) {
            if (countryList.get(i).id.equals(countryId)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Position in the list getAllStateOrCities returned last for parentId; 0 when not in it.
     */
    public int getStateOrCityIndex(String parentId, String id) {
        for (int i = 0; i < stateOrCityList.size(); i++) {
            LocationNode node = stateOrCityList.get(i);
            if (node.id.equals(id) && CommonUtil.isObjectEquals(node.parent, parentId)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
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

    private static class GetAddressTask extends AsyncTask<Void, Void, com.evrinix.trandr.model.Location> {
        private LocalLocationManager manager;
        private LocationCallback callback;

        GetAddressTask(LocalLocationManager manager, LocationCallback callback) {
            this.manager = manager;
            this.callback = callback;
        }

        @Override
        protected com.evrinix.trandr.model.Location doInBackground(Void... params) {
            return manager.findAddress();
        }

        @Override
        protected void onPostExecute(com.evrinix.trandr.model.Location location) {
            callback.onLocationReceived(location);
        }
    }
}
