/*
 * Runs the app's main screen: a greeting, the selected city with its header image, hidden city and
 * city-location lists that drop down on tap, and a list of restaurant categories with campaign
 * counts. Data reaches the screen through the base activity's notification callback, which calls
 * showLoadedData with a message. showLoadedData reads readiness flags, cities, categories and
 * campaigns held in LastGrabApplication.locationService, a state shared with the rest of the app.
 * Picking a city or a location stores the choice on that service and asks it to reload categories
 * and campaigns. The reload's notifications then pass through showLoadedData again. Picking a
 * category opens CampaignsActivity with the category's ID.
 */
package com.veldarex.lastgrab.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.flurry.android.FlurryAgent;
import com.veldarex.lastgrab.Constants;
import com.veldarex.lastgrab.LastGrabApplication;
import com.veldarex.lastgrab.R;
import com.veldarex.lastgrab.adapters.CitiesRecyclerViewAdapter;
import com.veldarex.lastgrab.adapters.CityLocationsRecyclerViewAdapter;
import com.veldarex.lastgrab.adapters.RestaurantCategoriesRecyclerViewAdapter;
import com.veldarex.lastgrab.models.CampaignModel;
import com.veldarex.lastgrab.models.CityModel;
import com.veldarex.lastgrab.models.DataLoadType;
import com.veldarex.lastgrab.models.LocationModel;
import com.veldarex.lastgrab.models.RestaurantCategoryTypeModel;
import com.veldarex.lastgrab.services.PushRegistrationIntentService;
import com.veldarex.lastgrab.services.SettingsService;
import com.veldarex.lastgrab.services.VolleyServiceSingleton;
import com.veldarex.lastgrab.utils.AnimationUtils;
import com.veldarex.lastgrab.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainActivity extends BaseActivity implements CitiesRecyclerViewAdapter.ClickListener, RestaurantCategoriesRecyclerViewAdapter.ClickListener, CityLocationsRecyclerViewAdapter.ClickListener {

    private RecyclerView mRestaurantCategoryRecyclerView;
    private RestaurantCategoriesRecyclerViewAdapter mRestaurantCategoryRecyclerViewAdapter;
    private LinearLayoutManager mRestaurantCategoryListLayoutManager;

    private RecyclerView mCitiesRecyclerView;
    private CitiesRecyclerViewAdapter mCitiesRecyclerViewAdapter;
    private LinearLayoutManager mCitiesLayoutManager;

    private RecyclerView mCityLocationsRecyclerView;
    private CityLocationsRecyclerViewAdapter mCityLocationsRecyclerViewAdapter;
    private LinearLayoutManager mCityLocationsLayoutManager;

    private TextView mHelloTextView;
    private TextView mInfoTextView;
    private TextView mCityTextView;
    private CardView mCityTextViewContainer;

    private VolleyServiceSingleton mVolleyService;
    private ImageLoader mImageLoader;

    private ImageView mHeaderImage;

    /**
     * Set on category tap and read by navigateToCampaignListingPage for the ID it passes on.
     */
    private RestaurantCategoryTypeModel mSelectedCategory;
    /**
     * Null until showLoadedData runs with cities ready; from then on it drives the header, the
     * city label and the location list.
     */
    private CityModel mSelectedCity;
    private LocationModel mSelectedCityLocation;
    /**
     * Null until updateLocationsStateForCity first runs; cityLocationItemClicked indexes this same
     * list, which is the one handed to the locations adapter.
     */
    private List<LocationModel> mCityLocations;

    private Toolbar mToolBar;

    /**
     * The Volley singleton and its image loader are fetched at construction, before onCreate, so
     * they are ready when the header image is requested.
     */
    public MainActivity() {
        mVolleyService = VolleyServiceSingleton.getInstance();
        mImageLoader = mVolleyService.getImageLoader();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slides this screen in from the bottom while the previous screen plays the empty-set
        // animation.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.animation_empty_set);
        setContentView(R.layout.activity_main);

        mHeaderImage = (ImageView)findViewById(R.id.main_activity_header_image);

        mHelloTextView = (TextView) findViewById(R.id.main_activity_hello_text);
        mInfoTextView = (TextView) findViewById(R.id.main_activity_info_text);
        mCityTextView = (TextView) findViewById(R.id.main_activity_selected_city);
        mCityTextViewContainer = (CardView) findViewById(R.id.main_activity_selected_city_container);

        mHelloTextView.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_HEAVY);
        mInfoTextView.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_SEMIBOLD);
        mCityTextView.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_SEMIBOLD);

        mCitiesRecyclerView = (RecyclerView) findViewById(R.id.main_activity_cities_recycler_view);
        mCityLocationsRecyclerView = (RecyclerView) findViewById(R.id.main_activity_city_locations_recycler_view);
        mRestaurantCategoryRecyclerView = (RecyclerView) findViewById(R.id.main_activity_category_recycler_view);

        mRestaurantCategoryListLayoutManager = new LinearLayoutManager(this);
        mRestaurantCategoryRecyclerView.setLayoutManager(mRestaurantCategoryListLayoutManager);

        mCitiesRecyclerView = (RecyclerView) findViewById(R.id.main_activity_cities_recycler_view);
        mCitiesLayoutManager = new LinearLayoutManager(this);
        mCitiesRecyclerView.setLayoutManager(mCitiesLayoutManager);

        mCityLocationsRecyclerView = (RecyclerView) findViewById(R.id.main_activity_city_locations_recycler_view);
        mCityLocationsLayoutManager = new LinearLayoutManager(this);
        mCityLocationsRecyclerView.setLayoutManager(mCityLocationsLayoutManager);

        // The selected-city card stays hidden until showLoadedData has a city to show in it.
        mCityTextViewContainer.setVisibility(View.INVISIBLE);

        // Registers the callback that routes base-activity messages to showLoadedData; it must be
        // in place before the service starts posting load notifications.
        setupOnDataLoadAction();

        setupClicks();

        // The push registration service is started only when Utils.checkPlayServices returns true.
        if (Utils.checkPlayServices(mContext)) {
            Intent intent = new Intent(this, PushRegistrationIntentService.class);
            startService(intent);
        }

        Bundle bundle = getIntent().getExtras();

        mToolBar = (Toolbar)findViewById(R.id.app_bar);
        setSupportActionBar(mToolBar);
        // Blanks the toolbar title, so the toolbar shows only its menu.
        getSupportActionBar().setTitle("");

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        LastGrabApplication.checkLoadingStatus();

        // Resets to the bare greeting on every resume, so a name from an earlier profile does not
        // stay on screen.
        mHelloTextView.setText(getString(R.string.hello));

        if (SettingsService.settings.userProfile != null)
        {
            if (SettingsService.settings.userProfile.Name != null) {
                mHelloTextView.setText(getString(R.string.hello) + " " + SettingsService.settings.userProfile.Name);

                // Splits the name on single whitespace characters and rebuilds it so the last word
                // falls on its own line. For "first middle last": i=0 adds "first ", i=1
                // (length-2) adds "middle\n", i=2 adds "last ", giving "first middle\nlast " with
                // a trailing space. A one-word name gets no separator at all.
                String[] splitedStrings = SettingsService.settings.userProfile.Name.split("\\s");
                String finalName = "";

                for(int i=0;i<splitedStrings.length;i++) {

                    finalName += splitedStrings[i];

                    if (splitedStrings.length > 1) {
                        if (i == splitedStrings.length - 2) {
                            finalName += "\n";
                        }
                        else {
                            finalName += " ";
                        }
                    }
                }

                mHelloTextView.setText(getString(R.string.hello) + " " + finalName);
            }
        }

    }

    public void setupClicks() {

        // Tapping the city card toggles the city list and always hides the location list, so at
        // most the city list is open after the tap.
        mCityTextViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AnimationUtils.applyAnimation(mContext, mCityTextViewContainer, R.anim.animation_tap, 0);

                // The choice between hide and show rests on the list's current visibility, so the
                // card works as a toggle.
                if (mCitiesRecyclerView.getVisibility() == View.VISIBLE) {
                    AnimationUtils.applyAnimationWithFinalHide(mContext, mCitiesRecyclerView, R.anim.animation_disappear, 0);
                }
                else {
                    AnimationUtils.applyAnimationWithFinalShow(mContext, mCitiesRecyclerView, R.anim.animation_appear_from_nothing_simple, 0);
                }

                if (mCityLocationsRecyclerView.getVisibility() == View.VISIBLE) {
                    AnimationUtils.applyAnimationWithFinalHide(mContext, mCityLocationsRecyclerView, R.anim.animation_disappear, 0);
                }
            }
        });
    }

    /**
     * Called with each load message from the base activity, and with "" after a city or location
     * tap. The empty message matches neither campaign branch, so only the city block and the
     * category setup run. Each block is guarded by the service's readiness flags, so a call made
     * before data arrives changes nothing.
     */
    public void showLoadedData(String message) {

        if (LastGrabApplication.locationService.citiesReady) {

            // With no city chosen, the service's selected city is taken, else the first city in
            // its list.
            if (mSelectedCity == null) {
                mSelectedCity = LastGrabApplication.locationService.selectedCity != null
                        ? LastGrabApplication.locationService.selectedCity : LastGrabApplication.locationService.getCities().get(0);
            }

            // The label and card are refreshed on every call while cities are ready, so a city
            // chosen in the list shows up here too.
            mCityTextView.setText(mSelectedCity.CityName);
            mCityTextViewContainer.setVisibility(View.VISIBLE);

            if (mSelectedCity.CityImage != null && mSelectedCity.CityImage.ImageURL != null) {
                // The header image loads through Volley's ImageLoader. The listener can be called
                // first with a null bitmap while the request is still running, hence the null
                // check. Errors are ignored, so the previous image stays.
                mImageLoader.get(mSelectedCity.CityImage.ImageURL, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        if (response.getBitmap() != null) {
                            mHeaderImage.setImageBitmap(response.getBitmap());
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
            }

            // The cities adapter is built once over the service's city list; later calls leave it
            // and the list height as they are.
            if (mCitiesRecyclerViewAdapter == null) {

                if (mCitiesRecyclerViewAdapter == null) {

                    mCitiesRecyclerViewAdapter = new CitiesRecyclerViewAdapter(mContext, LastGrabApplication.locationService.getCities());
                    mCitiesRecyclerView.setAdapter(mCitiesRecyclerViewAdapter);
                    mCitiesRecyclerViewAdapter.setClickListener(this);
                }
                else {
                    mCitiesRecyclerViewAdapter.notifyDataSetChanged();
                }

                // Reserves 48dp per city, so five cities give a minimum of 240dp in pixels.
                mCitiesRecyclerView.setMinimumHeight(LastGrabApplication.locationService.getCities().size() * Utils.dpToPx(48));
            }

        }

        // When campaigns start loading, every category's count is set to -1 and the adapter is
        // redrawn with that value until the done message arrives.
        if (message.equals("start-loading-" + DataLoadType.CAMPAIGNS.toString())) {

            if (LastGrabApplication.locationService.restaurantCategoriesTypesReady) {

                for (RestaurantCategoryTypeModel r : LastGrabApplication.locationService.getRestaurantCategoryTypes()) {
                    r.CompanyCount = -1;
                }

                if (mRestaurantCategoryRecyclerViewAdapter != null) {
                    mRestaurantCategoryRecyclerViewAdapter.notifyDataSetChanged();
                }
            }


        }

        if (message.equals("done-loading-" + DataLoadType.CAMPAIGNS.toString())) {

            // Counting needs both categories and campaigns ready; otherwise the counts keep their
            // old values.
            if (LastGrabApplication.locationService.restaurantCategoriesTypesReady && LastGrabApplication.locationService.campaignsLoadingReady) {
                // Count the loaded campaigns per category
                for (RestaurantCategoryTypeModel r : LastGrabApplication.locationService.getRestaurantCategoryTypes()) {
                    r.CompanyCount = 0;
                }

                // Each campaign adds one to every category whose ID equals its company's category
                // ID. With three campaigns, two of them in category 5, category 5 ends at 2 and a
                // category with none stays at 0.
                for (CampaignModel c : LastGrabApplication.locationService.getCampaigns()) {
                    for (RestaurantCategoryTypeModel r : LastGrabApplication.locationService.getRestaurantCategoryTypes()) {
                        if (c.Company.RestaurantCategoryType.RestaurantCategoryTypeID == r.RestaurantCategoryTypeID) {
                            r.CompanyCount++;
                        }
                    }
                }

                if (mRestaurantCategoryRecyclerViewAdapter != null) {
                    mRestaurantCategoryRecyclerViewAdapter.notifyDataSetChanged();
                }
            }

            // The location list is rebuilt only after campaigns finish loading, and it always
            // selects the first location again.
            if (LastGrabApplication.locationService.campaignsLoadingReady) {
                updateLocationsStateForCity();
            }
        }

        // The categories adapter is built the first time categories are ready; populateCategories
        // posts the work to the UI thread.
        if (LastGrabApplication.locationService.restaurantCategoriesTypesReady && mRestaurantCategoryRecyclerViewAdapter == null) {
            populateCategories();
        }
    }

    /**
     * Fills mCityLocations with the service's locations for the selected city's name, sorted by
     * name.
     */
    private void setCityLocations() {

        Collection<LocationModel> c = LastGrabApplication.locationService.getCityLocations(mSelectedCity.CityName);

        // A null or empty result leaves the city with no locations.
        if (c != null && !c.isEmpty()) {
            List<LocationModel> cityLocations = new ArrayList<LocationModel>(c);

            // Null entries and null names sort as the empty string, so they come before all named
            // locations.
            Collections.sort(cityLocations, new Comparator<LocationModel>() {
                @Override
                public int compare(LocationModel lm1, LocationModel lm2) {
                    String s1 = (lm1 != null && lm1.LocationName != null) ? lm1.LocationName : "";
                    String s2 = (lm2 != null && lm2.LocationName != null) ? lm2.LocationName : "";

                    return s1.compareTo(s2);
                }
            });

            mCityLocations = cityLocations;
        } else {
            // A fresh empty list is used, so callers can call isEmpty and size without a null
            // check.
            mCityLocations = new ArrayList<LocationModel>();
        }
    }

    /**
     * Does nothing until a city is chosen. Otherwise it rebuilds the location list, selects its
     * first entry and pushes the list into the adapter, creating the adapter and click listener on
     * the first call.
     */
    private void updateLocationsStateForCity() {
        if (mSelectedCity != null) {
            setCityLocations();

            // A city with no locations has none selected.
            mSelectedCityLocation = mCityLocations.isEmpty() ? null : mCityLocations.get(0);

            if (mCityLocationsRecyclerViewAdapter == null) {
                mCityLocationsRecyclerViewAdapter = new CityLocationsRecyclerViewAdapter(mContext, mCityLocations);
                mCityLocationsRecyclerView.setAdapter(mCityLocationsRecyclerViewAdapter);
                mCityLocationsRecyclerViewAdapter.setClickListener(this);
            }

            // setItems runs even right after construction, keeping the adapter on the same list
            // that cityLocationItemClicked indexes.
            mCityLocationsRecyclerViewAdapter.setItems(mCityLocations);
            mCityLocationsRecyclerViewAdapter.notifyDataSetChanged();

            // Same 48dp-per-row minimum height as the city list.
            mCityLocationsRecyclerView.setMinimumHeight(mCityLocations.size() * Utils.dpToPx(48));
        }
    }

    public void populateCategories() {

        // Runs on the UI thread because the adapter and RecyclerView may only be changed there.
        // Nothing happens while the service is not connected.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (LastGrabApplication.serviceConnected) {

                    if (mRestaurantCategoryRecyclerViewAdapter == null) {
                        mRestaurantCategoryRecyclerViewAdapter = new RestaurantCategoriesRecyclerViewAdapter(MainActivity.this, LastGrabApplication.locationService.getRestaurantCategoryTypes());
                        mRestaurantCategoryRecyclerView.setAdapter(mRestaurantCategoryRecyclerViewAdapter);
                        mRestaurantCategoryRecyclerViewAdapter.setClickListener(MainActivity.this);
                    } else {
                        mRestaurantCategoryRecyclerViewAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_page, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the two items handled here; everything else goes to the superclass.
        boolean result = true;

        switch (item.getItemId()) {


            case android.R.id.home:

                onBackPressed();
                break;

            case R.id.action_tutorial:

                // The tutorial is opened with extra "from" set to "mainPage".
                navigateToTutorialPage();

                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void categoryItemClicked(View view, int position) {
        if (LastGrabApplication.serviceConnected) {

            if (mCitiesRecyclerView.getVisibility() == View.VISIBLE) {
                AnimationUtils.applyAnimationWithFinalHide(mContext, mCitiesRecyclerView, R.anim.animation_disappear, 0);
            }


            if (mCityLocationsRecyclerView.getVisibility() == View.VISIBLE) {
                AnimationUtils.applyAnimationWithFinalHide(mContext, mCityLocationsRecyclerView, R.anim.animation_disappear, 0);
            }

            // The position indexes the service's category list, the same list the categories
            // adapter was built over.
            mSelectedCategory = LastGrabApplication.locationService.getRestaurantCategoryTypes().get(position);

            navigateToCampaignListingPage();
        }
    }

    public void setupOnDataLoadAction() {

        baseInterface = new BaseActivity.BaseInterface() {

            @Override
            public void notificationWasCome(String message) {
                showLoadedData(message);
            }
        };
    }

    public void navigateToTutorialPage() {

        Intent i = new Intent(this, TutorialActivity.class);
        i.putExtra("from", "mainPage");
        startActivity(i);
    }

    public void navigateToCampaignListingPage() {

        Intent i = new Intent(this, CampaignsActivity.class);
        // CampaignsActivity gets only the category ID under "categoryId", not the category object.
        i.putExtra("categoryId", mSelectedCategory.RestaurantCategoryTypeID);
        startActivity(i);
    }


    @Override
    public void cityItemClicked(View view, int position) {

        if (LastGrabApplication.locationService.getCities().get(position).Active) {

            mSelectedCity = LastGrabApplication.locationService.getCities().get(position);
            mCityTextView.setText(mSelectedCity.CityName);

            if (LastGrabApplication.serviceConnected) {
                // The call with "" refreshes the label and card before the reload; the reload's
                // own messages later update counts and locations.
                showLoadedData("");
                LastGrabApplication.locationService.loadRestaurantCategoriesTypes(mSelectedCity);
                // The service's selectedCity is set here, so a later showLoadedData with a null
                // mSelectedCity picks this city up.
                LastGrabApplication.locationService.selectedCity = mSelectedCity;
                LastGrabApplication.locationService.loadCampaignsInitial();
            }
        }

        // The city list is hidden only after the tap animation on the row ends, through the
        // runnable.
        AnimationUtils.applyAnimationWithRunnable(mContext, view, R.anim.animation_tap, 0, new Runnable() {
            @Override
            public void run() {
                AnimationUtils.applyAnimationWithFinalHide(mContext, mCitiesRecyclerView, R.anim.animation_disappear, 0);
            }
        });
    }

    @Override
    public void cityLocationItemClicked(View view, int position) {

        // The position must be valid for mCityLocations, which holds because the adapter is given
        // the same list in updateLocationsStateForCity.
        mSelectedCityLocation = mCityLocations.get(position);

        if (LastGrabApplication.serviceConnected) {
            showLoadedData("");
            LastGrabApplication.locationService.loadRestaurantCategoriesTypes(mSelectedCity, mSelectedCityLocation);
            LastGrabApplication.locationService.selectedCity = mSelectedCity;
            LastGrabApplication.locationService.loadCampaignsInitial();
        }

        AnimationUtils.applyAnimationWithRunnable(mContext, view, R.anim.animation_tap, 0, new Runnable() {
            @Override
            public void run() {
                AnimationUtils.applyAnimationWithFinalHide(mContext, mCityLocationsRecyclerView, R.anim.animation_disappear, 0);
            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Starts an analytics session on every start; onStop ends it, so each visible stretch of
        // the screen is one session.
        FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        FlurryAgent.onEndSession(mContext);
    }


}
