package com.veldarex.lastgrab.services;

import android.Manifest;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldarex.lastgrab.database.DatabaseHandler;
import com.veldarex.lastgrab.models.ApiResponseModel;
import com.veldarex.lastgrab.models.BookingModel;
import com.veldarex.lastgrab.models.CampaignModel;
import com.veldarex.lastgrab.models.CityModel;
import com.veldarex.lastgrab.models.DataLoadType;
import com.veldarex.lastgrab.models.LocationModel;
import com.veldarex.lastgrab.models.RestaurantCategoryTypeModel;
import com.veldarex.lastgrab.utils.LocationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bound service that holds the app's loaded data and the device location. Every load is announced
 * with local "broadcast-update" messages: "start-loading-X", then "done-loading-X" or
 * "fail-loading-X".
 */
public class LocationService extends Service implements LocationListener {

    private static final long MIN_TIME_BETWEEN_UPDATES = 60 * 1000;
    private static final float MIN_DISTANCE_BETWEEN_UPDATES = 100;

    public List<CampaignModel> mFavoriteCampaigns = new ArrayList<>();
    public List<BookingModel> mBookings = new ArrayList<>();
    public CityModel selectedCity;
    public boolean citiesReady;
    public boolean restaurantCategoriesTypesReady;
    public boolean campaignsLoadingReady;

    private final IBinder mBinder = new LocalBinder();
    private final List<CityModel> mCities = new ArrayList<>();
    private final List<RestaurantCategoryTypeModel> mRestaurantCategoryTypes = new ArrayList<>();
    private final List<CampaignModel> mCampaigns = new ArrayList<>();
    private final Map<DataLoadType, Integer> mLoadsInFlight = new EnumMap<>(DataLoadType.class);
    private final EnumSet<DataLoadType> mLoadsReady = EnumSet.noneOf(DataLoadType.class);
    private final Gson mGson = new Gson();
    private WebService mWebService;
    private DatabaseHandler mDatabase;
    private boolean mCanGetLocation;

    public class LocalBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    /**
     * One WebService with the application context, so loads show no messages and do not take the
     * screens' place as WebService's current context.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mWebService = new WebService(getApplicationContext());
        mDatabase = new DatabaseHandler(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public List<CityModel> getCities() {
        return mCities;
    }

    public List<RestaurantCategoryTypeModel> getRestaurantCategoryTypes() {
        return mRestaurantCategoryTypes;
    }

    public List<CampaignModel> getCampaigns() {
        return mCampaigns;
    }

    /**
     * The distinct locations (by LocationID) of the loaded campaigns whose company is in the city.
     */
    public Collection<LocationModel> getCityLocations(String cityName) {
        Map<Integer, LocationModel> locations = new LinkedHashMap<>();
        for (CampaignModel c : mCampaigns) {
            if (c.Company != null && c.Company.Location != null && cityName != null && cityName.equals(c.Company.City)) {
                locations.put(c.Company.Location.LocationID, c.Company.Location);
            }
        }
        return locations.values();
    }

    /** API loads in flight. */
    public int getRemainingApiRequests() {
        int count = 0;
        for (int n : mLoadsInFlight.values()) {
            count += n;
        }
        return count;
    }

    /** Announces each load's state again, so a resumed screen refreshes. */
    public void checkLoadingStatus() {
        for (DataLoadType type : DataLoadType.values()) {
            announceLoadingStatus(type);
        }
    }

    /**
     * On success keeps the selected city when it is still listed (else takes the first) and loads
     * its categories and campaigns. On failure the campaigns are still loaded, so the stored ones
     * come back and a pull-to-refresh ends.
     */
    public void loadCities() {
        mWebService.apiGetAllCities(getApplicationContext(), null, new Load<List<CityModel>>(DataLoadType.CITIES) {
            @Override
            void loaded(List<CityModel> cities) {
                replace(mCities, cities);
                CityModel selected = mCities.isEmpty() ? null : mCities.get(0);
                for (CityModel city : mCities) {
                    if (selectedCity != null && city.CityID == selectedCity.CityID) {
                        selected = city;
                    }
                }
                selectedCity = selected;
                citiesReady = true;
            }

            @Override
            void finished(boolean ready) {
                if (ready && selectedCity != null) {
                    loadRestaurantCategoriesTypes(selectedCity);
                }
                loadCampaignsInitial();
            }
        }, new TypeToken<ApiResponseModel<List<CityModel>>>() {}.getType(), false);
    }

    public void loadRestaurantCategoriesTypes(CityModel city) {
        loadRestaurantCategoriesTypes(city, null);
    }

    /**
     * Afterwards the campaigns' state is announced again, so the counts are made for the new
     * categories.
     */
    public void loadRestaurantCategoriesTypes(CityModel city, LocationModel location) {
        mWebService.apiGetRestaurantCategoryTypes(getApplicationContext(), null, city != null ? city.CityName : null,
                location != null ? location.LocationName : null, new Load<List<RestaurantCategoryTypeModel>>(DataLoadType.RESTAURANT_CATEGORIES) {
            @Override
            void loaded(List<RestaurantCategoryTypeModel> categories) {
                replace(mRestaurantCategoryTypes, categories);
                restaurantCategoriesTypesReady = true;
            }

            @Override
            void finished(boolean ready) {
                if (ready) {
                    announceLoadingStatus(DataLoadType.CAMPAIGNS);
                }
            }
        }, new TypeToken<ApiResponseModel<List<RestaurantCategoryTypeModel>>>() {}.getType(), false);
    }

    /**
     * Campaigns of the selected city near the stored position. Loaded ones are stored; when the
     * load fails the stored ones are read back and count as loaded.
     */
    public void loadCampaignsInitial() {
        mWebService.apiGetAllCampaigns(getApplicationContext(), null, selectedCity != null ? selectedCity.CityName : "",
                "" + SettingsService.settings.locationLatitude, "" + SettingsService.settings.locationLongitude,
                new Load<List<CampaignModel>>(DataLoadType.CAMPAIGNS) {
            @Override
            void loaded(List<CampaignModel> campaigns) {
                replace(mCampaigns, campaigns);
                storeCampaigns();
                campaignsLoadingReady = true;
            }

            @Override
            boolean restored() {
                List<CampaignModel> stored = readStoredCampaigns();
                if (!stored.isEmpty()) {
                    replace(mCampaigns, stored);
                    campaignsLoadingReady = true;
                }
                return campaignsLoadingReady;
            }
        }, new TypeToken<ApiResponseModel<List<CampaignModel>>>() {}.getType(), false);
    }

    /**
     * Favourites of the e-mail and/or the Facebook login; logged out the list is emptied and
     * nothing is sent.
     */
    public void loadFavorites() {
        if (!SettingsService.settings.loggedIn && !SettingsService.settings.loggedInWithFacebook) {
            mFavoriteCampaigns.clear();
        }
        if (SettingsService.settings.loggedIn) {
            mWebService.apiGetUserFavorites(getApplicationContext(), null, new ListLoad<CampaignModel>(DataLoadType.FAVORITES, mFavoriteCampaigns),
                    new TypeToken<ApiResponseModel<List<CampaignModel>>>() {}.getType(), false);
        }
        if (SettingsService.settings.loggedInWithFacebook) {
            mWebService.apiGetUserFavoritesByFBToken(getApplicationContext(), null, new ListLoad<CampaignModel>(DataLoadType.FAVORITES, mFavoriteCampaigns),
                    new TypeToken<ApiResponseModel<List<CampaignModel>>>() {}.getType(), false);
        }
    }

    /** Bookings of the e-mail and/or the Facebook login; logged out the list is emptied. */
    public void loadBookings() {
        if (!SettingsService.settings.loggedIn && !SettingsService.settings.loggedInWithFacebook) {
            mBookings.clear();
        }
        if (SettingsService.settings.loggedIn) {
            mWebService.apiGetUserBookings(getApplicationContext(), null, new ListLoad<BookingModel>(DataLoadType.BOOKINGS, mBookings),
                    new TypeToken<ApiResponseModel<List<BookingModel>>>() {}.getType(), false);
        }
        if (SettingsService.settings.loggedInWithFacebook) {
            mWebService.apiGetUserBookingsByFacebookToken(getApplicationContext(), null, new ListLoad<BookingModel>(DataLoadType.BOOKINGS, mBookings),
                    new TypeToken<ApiResponseModel<List<BookingModel>>>() {}.getType(), false);
        }
    }

    /** True once a position is known. */
    public boolean canGetLocation() {
        return mCanGetLocation;
    }

    /**
     * With location services on and the fine-location permission granted, takes the last known
     * fix (GPS, then network) and asks for updates from the provider that is on.
     */
    public void getLocation() {
        if (LocationUtils.locationServicesEnabled(this)
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                onLocationChanged(location);
            }
            // One listener holds one registration, so updates come from GPS when it is on.
            String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            locationManager.requestLocationUpdates(provider, MIN_TIME_BETWEEN_UPDATES, MIN_DISTANCE_BETWEEN_UPDATES, this, Looper.getMainLooper());
        }
    }

    /** Keeps the position in the settings; the next campaigns load sends it. */
    @Override
    public void onLocationChanged(Location location) {
        SettingsService.settings.locationLatitude = location.getLatitude();
        SettingsService.settings.locationLongitude = location.getLongitude();
        SettingsService.saveSettings();
        mCanGetLocation = true;
    }

    /** Sends "start-loading-X" while a load of X is in flight, else "done-loading-X" when ready. */
    private void announceLoadingStatus(DataLoadType type) {
        if (loadsInFlight(type) > 0) {
            broadcast("start-loading-" + type);
        } else if (mLoadsReady.contains(type)) {
            broadcast("done-loading-" + type);
        }
    }

    private int loadsInFlight(DataLoadType type) {
        Integer count = mLoadsInFlight.get(type);
        return count == null ? 0 : count;
    }

    private void broadcast(String message) {
        Intent intent = new Intent("broadcast-update");
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Replaces the contents in place, so adapters holding the list see the new data. */
    private static <T> void replace(List<T> list, List<T> data) {
        list.clear();
        if (data != null) {
            list.addAll(data);
        }
    }

    /** The campaigns table holds the last loaded campaigns, one Gson row each. */
    private void storeCampaigns() {
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(DatabaseHandler.TABLE_CAMPAIGNS, null, null);
            for (CampaignModel campaign : mCampaigns) {
                ContentValues values = new ContentValues();
                values.put(DatabaseHandler.COLUMN_CAMPAIGN_CAMPAIGNID, campaign.CampaignID);
                values.put(DatabaseHandler.COLUMN_CAMPAIGN_CONTENT, mGson.toJson(campaign));
                db.insert(DatabaseHandler.TABLE_CAMPAIGNS, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        SettingsService.settings.lastCampaignsUpdateUnixTime = (int) (System.currentTimeMillis() / 1000);
        SettingsService.saveSettings();
    }

    private List<CampaignModel> readStoredCampaigns() {
        List<CampaignModel> campaigns = new ArrayList<>();
        Cursor cursor = mDatabase.getReadableDatabase().query(DatabaseHandler.TABLE_CAMPAIGNS,
                new String[]{DatabaseHandler.COLUMN_CAMPAIGN_CONTENT}, null, null, null, null, DatabaseHandler.COLUMN_CAMPAIGN_ID);
        try {
            while (cursor.moveToNext()) {
                campaigns.add(mGson.fromJson(cursor.getString(0), CampaignModel.class));
            }
        } finally {
            cursor.close();
        }
        return campaigns;
    }

    /**
     * One API load: counted and announced when made; on success loaded() takes the data. The count
     * drops before "done-loading-X" / "fail-loading-X" is sent, then finished() runs.
     */
    private abstract class Load<T> implements WebService.ProcessResponse<T> {
        private final DataLoadType mType;

        Load(DataLoadType type) {
            mType = type;
            mLoadsInFlight.put(type, loadsInFlight(type) + 1);
            broadcast("start-loading-" + type);
        }

        abstract void loaded(T data);

        /** On failure: true when data kept from before stands in for the load. */
        boolean restored() {
            return false;
        }

        void finished(boolean ready) {
        }

        @Override
        public void onSuccess(ApiResponseModel<T> result) {
            loaded(result.Data);
            end(true);
        }

        @Override
        public void onError(ApiResponseModel<T> result) {
            end(restored());
        }

        private void end(boolean ready) {
            mLoadsInFlight.put(mType, loadsInFlight(mType) - 1);
            if (ready) {
                mLoadsReady.add(mType);
            }
            broadcast((ready ? "done-loading-" : "fail-loading-") + mType);
            finished(ready);
        }
    }

    /** A load whose data replaces the contents of one of the service's lists. */
    private class ListLoad<T> extends Load<List<T>> {
        private final List<T> mList;

        ListLoad(DataLoadType type, List<T> list) {
            super(type);
            mList = list;
        }

        @Override
        void loaded(List<T> data) {
            replace(mList, data);
        }
    }
}
