/*
 * Shows one campaign, chosen by the campaignId extra, and lets the user book it, add or remove it
 * as a favorite, or share a link to it. onCreate binds the views and finds the campaign in the
 * location service's lists, storing it in mSelectedCampaign, which nearly every other method then
 * reads. It then fills the texts and the two horizontal pickers through setupDataSet, starts the
 * map asynchronously, and builds the auto-advancing image pager one second later. The pickers
 * report choices through the adapter callbacks into mSelectedTimeslot and mSelectedPeople, which
 * placeBookingWithCheck validates before addBooking sends the request. The height of the booking
 * container works as an open/closed flag that both the booking button and the back key read, and
 * onDestroy stops the delayed gallery start, the page timer and the map view.
 */
package com.veldarex.lastgrab.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.flurry.android.FlurryAgent;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.reflect.TypeToken;
import com.veldarex.lastgrab.Constants;
import com.veldarex.lastgrab.LastGrabApplication;
import com.veldarex.lastgrab.R;
import com.veldarex.lastgrab.adapters.PeopleRecyclerViewAdapter;
import com.veldarex.lastgrab.adapters.TimeSlotLocationRecyclerViewAdapter;
import com.veldarex.lastgrab.customControls.CustomMapView;
import com.veldarex.lastgrab.customControls.RatingBarCustom;
import com.veldarex.lastgrab.fragments.CampaignDetailFragment;
import com.veldarex.lastgrab.models.ApiResponseModel;
import com.veldarex.lastgrab.models.CampaignModel;
import com.veldarex.lastgrab.models.DialogTypeModel;
import com.veldarex.lastgrab.models.PeopleSelectedModel;
import com.veldarex.lastgrab.models.TimeSlotModel;
import com.veldarex.lastgrab.services.BroadcastMessagingService;
import com.veldarex.lastgrab.services.DialogService;
import com.veldarex.lastgrab.services.MessagesService;
import com.veldarex.lastgrab.services.SettingsService;
import com.veldarex.lastgrab.services.WebService;
import com.veldarex.lastgrab.utils.AnimationUtils;
import com.veldarex.lastgrab.utils.Utils;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.relex.circleindicator.CircleIndicator;

/**
 * Serves as listener for both the map and the two picker adapters. Map clicks recenter on the
 * company, and picker clicks record the selected time slot or party size.
 */
public class CampaignDetailActiity extends BaseActivity implements GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnCameraChangeListener,
        TimeSlotLocationRecyclerViewAdapter.ClickListener, PeopleRecyclerViewAdapter.ClickListener {
    private TimeSlotLocationRecyclerViewAdapter mTimeslotsRecyclerViewAdapterHorizontal;
    private RecyclerView mTimeslotsRecyclerViewHorizontal;
    private LinearLayoutManager mTimeslotsListLayoutManagerHorizontal;
    private GoogleMap mGoogleMap;
    private CustomMapView mGoogleMapView;
    private BitmapDescriptor mIcon;
    private Marker mCampaignMarker;
    private TextView mCampaignTitleTextView;
    private TextView mCampaignCategoryTextView;
    private RatingBarCustom mCampaignPricingRate;
    private TextView mCampaignDetailsTextView;
    private TextView mCampaignLocationTitleTextView;
    private TextView mCampaignLocationTextView;
    private TextView mBookingDateTextView;
    private CampaignModel mSelectedCampaign;
    private CardView mBookingNowButtonContainer;
    private RelativeLayout mBookingNowContainer;
    private RelativeLayout mBookingBlackOverlay;
    private FloatingActionButton mPlaceBookingButton;
    private Toolbar mToolBar;
    private RecyclerView mPeopleRecyclerViewHorizontal;
    private LinearLayoutManager mPeopleListLayoutManagerHorizontal;
    private PeopleRecyclerViewAdapter mPeopleRecyclerViewAdapterHorizontal;
    /**
     * Holds one entry for each allowed party size, starting at 1. setupDataSet fills it, and
     * peopleCountItemClicked indexes it by the adapter position.
     */
    private List<PeopleSelectedModel> mPeopleCounts = new ArrayList<>();
    /**
     * Stays null until the user picks a party size; placeBookingWithCheck refuses to book while it
     * is null.
     */
    private PeopleSelectedModel mSelectedPeople;
    /**
     * Stays null until a time slot is picked. It points into mSelectedCampaign.TimeSlots, so its
     * isSelected flag is the one the adapter shows.
     */
    private TimeSlotModel mSelectedTimeslot;
    private EditText mBookingPhone;
    private WebService mWebService;
    /**
     * Stays 0 when the intent carries no campaignId extra, and the lookup in onCreate then matches
     * only a campaign whose id is 0.
     */
    private int mSelectedCampaignId;
    /**
     * Is the shared-element transition name passed by the launching screen and applied to the
     * header image.
     */
    private String mTrantionName;
    private MenuItem mShareMenuItem;
    private MenuItem mAddFavoritesMenuItem;
    private MenuItem mRemoveFavoritesMenuItem;
    /**
     * Is the gallery's page timer, replaced by each pageSwitcher call. onBackPressed and onDestroy
     * cancel it, and it stays null until setupGallery has run.
     */
    Timer timer;
    /**
     * Holds the index RemindTask shows next. It is read and changed only inside the runnable that
     * RemindTask posts to the UI thread.
     */
    int page = 0;
    /**
     * Carries the delayed gallery start; onDestroy clears its queue so that start cannot run after
     * the screen is gone.
     */
    private final Handler mGalleryHandler = new Handler();
    private DialogService mDialogService;
    private RelativeLayout mImageGallery;
    private TextView mCampaignDistanceTextView;
    private ImageView mCampaignImageView;
    private ViewPager mCampaignPager;
    private CircleIndicator mIndicator;
    private TextView mLocationTitle;
    private TextView mDetailsTitle;
    private TextView mBookingButtonTextView;
    private TextView mOptionsText1;
    private TextView mOptionsText2;
    private TextView mOptionsText3;

    /**
     * RemindTask does its work on the UI thread, so the timer thread here only schedules the page
     * changes.
     */
    public void pageSwitcher(int seconds) {
        timer = new Timer();
        // The first tick fires at once and then repeats every seconds * 1000 ms, so
        // pageSwitcher(5) advances every 5000 ms. Each call makes a new Timer, and only the latest
        // one is kept in timer, which onBackPressed and onDestroy cancel.
        timer.scheduleAtFixedRate(new RemindTask(), 0, seconds * 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated before the location service is bound again (a restarted process), the screen
        // has no campaign to show, so it closes.
        if (!LastGrabApplication.serviceConnected) {
            finish();
            return;
        }

        // Makes the screen slide in from the bottom. onBackPressed plays the reverse slide when it
        // closes the screen.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.animation_empty_set);
        setContentView(R.layout.activity_campaign_detal_actiity);
        // The header image is left out of the window's enter transition, so only the
        // shared-element transition moves it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getEnterTransition().excludeTarget(R.id.item_campaign_image, true);
        }

        mImageGallery = (RelativeLayout) findViewById(R.id.gallery_container);
        mCampaignDistanceTextView = (TextView) findViewById(R.id.item_campaign_distance);
        mCampaignImageView = (ImageView) findViewById(R.id.item_campaign_image);
        mCampaignPager = (ViewPager) findViewById(R.id.gallery_pager);
        mIndicator = (CircleIndicator) findViewById(R.id.gallery_indicator);

        // Makes the header image and the gallery below the same height, a fixed fraction of the
        // screen width; a dpToPx result of 1000 gives (int) 665.8 = 665 px.
        RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) mCampaignImageView.getLayoutParams();
        imageParams.height = (int) (Utils.dpToPx((int) Utils.displayWidth(mContext)) * 0.6658);
        mCampaignImageView.setLayoutParams(imageParams);

        RelativeLayout.LayoutParams galleryParams = (RelativeLayout.LayoutParams) mImageGallery.getLayoutParams();
        galleryParams.height = (int) (Utils.dpToPx((int) Utils.displayWidth(mContext)) * 0.6658);
        mImageGallery.setLayoutParams(galleryParams);

        mCampaignTitleTextView = (TextView) findViewById(R.id.item_campaign_title);
        mCampaignCategoryTextView = (TextView) findViewById(R.id.item_campaign_category_title);
        mCampaignPricingRate = (RatingBarCustom) findViewById(R.id.item_campaign_price_level);
        mCampaignDetailsTextView = (TextView) findViewById(R.id.item_campaign_details);
        mCampaignLocationTitleTextView = (TextView) findViewById(R.id.item_campaign_restaurant_title);
        mCampaignLocationTextView = (TextView) findViewById(R.id.item_campaign_restaurant_location_text);
        mBookingDateTextView = (TextView) findViewById(R.id.booking_selected_date);
        mBookingNowButtonContainer = (CardView) findViewById(R.id.booking_button);
        mBookingNowContainer = (RelativeLayout) findViewById(R.id.booking_container);
        mBookingBlackOverlay = (RelativeLayout) findViewById(R.id.black_overlay);
        mLocationTitle = (TextView) findViewById(R.id.location_title_header);
        mDetailsTitle = (TextView) findViewById(R.id.detail_title);
        mBookingButtonTextView = (TextView) findViewById(R.id.booking_button_text);
        mOptionsText1 = (TextView) findViewById(R.id.options_text1);
        mOptionsText2 = (TextView) findViewById(R.id.options_text2);
        mOptionsText3 = (TextView) findViewById(R.id.options_text3);
        mBookingPhone = (EditText) findViewById(R.id.booking_phone);
        mPlaceBookingButton = (FloatingActionButton) findViewById(R.id.floating_button_place_booking);

        mCampaignTitleTextView.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_BOLD);
        mCampaignCategoryTextView.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_BOLD);
        mCampaignDetailsTextView.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_MEDIUM);
        mCampaignLocationTitleTextView.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_HEAVY);
        mCampaignLocationTextView.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_SEMIBOLD);
        mBookingDateTextView.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_BOLD);
        mCampaignDistanceTextView.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_BOLD);
        mBookingPhone.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_BOLD);
        mLocationTitle.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_HEAVY);
        mDetailsTitle.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_HEAVY);
        mBookingButtonTextView.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_HEAVY);
        mOptionsText1.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_MEDIUM);
        mOptionsText2.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_MEDIUM);
        mOptionsText3.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_MEDIUM);

        // The extras bring the campaign id, the transition name and which list screen launched
        // this one.
        Bundle bundle = getIntent().getExtras();

        mToolBar = (Toolbar) findViewById(R.id.app_bar);

        setSupportActionBar(mToolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // With no extras at all, the id stays 0 and no transition name or header image is set.
        if (bundle != null && !bundle.isEmpty()) {
            if (bundle.containsKey("campaignId")) {
                mSelectedCampaignId = bundle.getInt("campaignId");
            }

            if (bundle.containsKey("transitionName")) {
                mTrantionName = bundle.getString("transitionName");
            }

            // When the transitionName extra is absent, the name applied here is null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.findViewById(R.id.item_campaign_image).setTransitionName(mTrantionName);
            }
            // Shows the image at once by copying the drawable of the static image view on the
            // launching screen. Only a "from" value of "Favorites" uses the favorites screen;
            // anything else uses the campaigns list screen.
            if (bundle.containsKey("from") && bundle.getString("from").equals("Favorites")) {
                ((ImageView) findViewById(R.id.item_campaign_image)).setImageDrawable(FavoritesActivity.campaignImageShare.getDrawable());
            }
            else {
                ((ImageView) findViewById(R.id.item_campaign_image)).setImageDrawable(CampaignsActivity.campaignImageShare.getDrawable());
            }

        }

        // A later campaign with the same id overwrites an earlier match. An id that is not among
        // the selected city's campaigns is looked up the same way among the favourites. If the
        // service is not connected or no id matches, mSelectedCampaign stays null. The title, map,
        // gallery and menu all read it without a check, so the caller must pass a campaignId that
        // is present in one of the service's lists.
        if (LastGrabApplication.serviceConnected) {
            for (CampaignModel c : LastGrabApplication.locationService.getCampaigns()) {
                if (c.CampaignID == mSelectedCampaignId) {
                    mSelectedCampaign = c;
                }
            }
            if (mSelectedCampaign == null) {
                for (CampaignModel c : LastGrabApplication.locationService.mFavoriteCampaigns) {
                    if (c.CampaignID == mSelectedCampaignId) {
                        mSelectedCampaign = c;
                    }
                }
            }
        }

        // This is the first unchecked read of mSelectedCampaign, so a campaign that is not found
        // fails here.
        getSupportActionBar().setTitle(mSelectedCampaign.Company.CompanyName);

        // Both pickers scroll horizontally, and each needs its layout manager before setupDataSet
        // attaches an adapter.
        mTimeslotsRecyclerViewHorizontal = (RecyclerView) findViewById(R.id.timeslots_recyclerview);
        mTimeslotsListLayoutManagerHorizontal = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mTimeslotsRecyclerViewHorizontal.setLayoutManager(mTimeslotsListLayoutManagerHorizontal);

        mPeopleRecyclerViewHorizontal = (RecyclerView) findViewById(R.id.people_recyclerview);
        mPeopleListLayoutManagerHorizontal = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mPeopleRecyclerViewHorizontal.setLayoutManager(mPeopleListLayoutManagerHorizontal);

        // setupClicks hides the floating booking button, and setupDataSet fills the texts, the
        // pickers and the phone field. Both only need the views bound above.
        setupClicks();
        setupDataSet();

        // The map view gets the activity's lifecycle by hand: it is created with the saved state
        // and resumed right away, and onDestroy destroys it. setupMap may request the map only
        // after this onCreate call.
        mGoogleMapView = (CustomMapView) findViewById(R.id.google_map);

        mGoogleMapView.onCreate(savedInstanceState);

        mGoogleMapView.onResume();

        setupMap();

        // Only the booking and favorite actions use the web service, and they can only run after
        // onCreate returns.
        mWebService = new WebService(mContext);

        // Keeps the keyboard hidden on entry even though the phone field can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mDialogService = new DialogService();

        getResources().getColor(R.color.primary);
        getResources().getColor(R.color.primary_dark);

        // Attaches the swipe-to-dismiss gesture with the app's shared slider settings.
        SlidrConfig config = Utils.getSliderConfig(mContext, null);

        Slidr.attach(this, config);

        // The pager and its auto-advance start one second after creation, unless the screen is gone
        // by then. setupGallery runs on the UI thread.
        mGalleryHandler.postDelayed(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        setupGallery();
                    }
                });
            }
        }, 1000);


    }

    /**
     * Runs once, from the delayed post in onCreate. It attaches a pager with one page per campaign
     * image, links the dot indicator to it, and starts a five-second auto-advance.
     */
    public void setupGallery() {


        // A null image list becomes an empty list, so the adapter's getCount and RemindTask can
        // read its size safely.
        if (mSelectedCampaign.CampaignImages == null) {
            mSelectedCampaign.CampaignImages = new ArrayList<>();
        }

        mCampaignPager.setAdapter(new CampaignTabsAdaptor(getSupportFragmentManager()));

        mIndicator.setViewPager(mCampaignPager);

        mCampaignPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


        pageSwitcher(5);

    }

    /**
     * Copies the campaign's fields into the views and builds both picker adapters. When no
     * campaign was found, it only fills the phone field.
     */
    public void setupDataSet() {
        if (mSelectedCampaign != null) {
            mCampaignTitleTextView.setText(mSelectedCampaign.CampaignName);
            mCampaignCategoryTextView.setText(mSelectedCampaign.Category.CategoryName);
            mCampaignPricingRate.setRating(mSelectedCampaign.Company.PriceLevel);
            mCampaignDetailsTextView.setText(mSelectedCampaign.Description);
            mCampaignLocationTitleTextView.setText(mSelectedCampaign.Company.CompanyName);
            mCampaignLocationTextView.setText(mSelectedCampaign.Company.StreetAddress);
            // Removes the first "T" and everything after it, so only the date part of an ISO-style
            // timestamp is shown.
            mBookingDateTextView.setText(mSelectedCampaign.Date.replaceAll("T(.+)$", ""));

            // Formats the distance in meters as kilometers with two truncated decimals. For
            // 2345.6, km = 2 and meters = 345 then 34, giving "2.34km". For 2056, meters = 56 then
            // 5, and the padding below makes it "2.05km".
            int km = (int) (mSelectedCampaign.Distance / 1000.0);
            int meters = (int) (mSelectedCampaign.Distance % 1000.0);

            meters = meters / 10;

            String distanceString = km + "." + meters;

            // pad the hundredths of a kilometre to two digits
            if (("" + meters).length() < 2) {
                distanceString = km + ".0" + meters;
            }

            mCampaignDistanceTextView.setText(distanceString + "km");

            // A MaxNumberOfSeatsPerBooking of 0 means no limit is set, and the picker then offers
            // 1 to 20. A value of 4 offers 1 to 4.
            int mNumberOfSeats = 20;

            if (mSelectedCampaign.MaxNumberOfSeatsPerBooking == 0) {
                mNumberOfSeats = 20;
            } else {
                mNumberOfSeats = mSelectedCampaign.MaxNumberOfSeatsPerBooking;
            }

            // Appends the counts 1 through N, so an entry's position equals its count minus one;
            // peopleCountItemClicked relies on this when it indexes by position.
            for (int i = 1; i <= mNumberOfSeats; i++) {
                mPeopleCounts.add(new PeopleSelectedModel(i, false));
            }

            // An adapter is created only the first time. Later calls just refresh it. The time
            // slot adapter is built directly on the campaign's TimeSlots list, so the selection
            // flags set in timeslotItemClicked show through it.
            if (mTimeslotsRecyclerViewAdapterHorizontal == null) {
                mTimeslotsRecyclerViewAdapterHorizontal = new TimeSlotLocationRecyclerViewAdapter(this, mSelectedCampaign.TimeSlots);
                mTimeslotsRecyclerViewHorizontal.setAdapter(mTimeslotsRecyclerViewAdapterHorizontal);
                mTimeslotsRecyclerViewAdapterHorizontal.setClickListener(this);
            }
            else {
                mTimeslotsRecyclerViewAdapterHorizontal.notifyDataSetChanged();
            }
            if (mPeopleRecyclerViewAdapterHorizontal == null) {
                mPeopleRecyclerViewAdapterHorizontal = new PeopleRecyclerViewAdapter(this, mPeopleCounts);
                mPeopleRecyclerViewHorizontal.setAdapter(mPeopleRecyclerViewAdapterHorizontal);
                mPeopleRecyclerViewAdapterHorizontal.setClickListener(this);
            } else {
                mPeopleRecyclerViewAdapterHorizontal.notifyDataSetChanged();
            }

        }

        // Clears the field first, so it stays empty unless the stored profile has a non-empty
        // telephone.
        mBookingPhone.setText("");
        if (SettingsService.settings.userProfile != null && SettingsService.settings.userProfile.Telephone != null &&
                SettingsService.settings.userProfile.Telephone.length() > 0) {
            mBookingPhone.setText(SettingsService.settings.userProfile.Telephone);
        }
    }

    /**
     * Wires the expand-and-submit booking panel. The container's height is the state: under 3 dp
     * counts as closed, and opening animates it to 354 dp.
     */
    public void setupClicks() {

        mBookingNowButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user with neither a regular nor a Facebook login is sent to log in, whatever
                // the panel's state.
                if (!SettingsService.settings.loggedIn && !SettingsService.settings.loggedInWithFacebook) {
                    navigateToLoginPage();
                }
                else if (mBookingNowContainer.getHeight() < Utils.dpToPx(3)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AnimationUtils.resizeAnimation(mBookingNowContainer, mBookingNowContainer.getWidth(), Utils.dpToPx(354), 500);
                            AnimationUtils.applyAnimationWithFinalShow(mContext, mBookingBlackOverlay, R.anim.animation_fade_out_fast, 0);
                        }
                    });

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            placeBookingWithCheck();
                        }
                    });
                }
            }
        });

        // Tapping the dim overlay shrinks the panel to 1 dp over 200 ms. That is below the 3 dp
        // threshold, so the booking button opens it again on the next tap.
        mBookingBlackOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AnimationUtils.resizeAnimation(mBookingNowContainer, mBookingNowContainer.getWidth(), Utils.dpToPx(1), 200);
                        AnimationUtils.applyAnimationWithFinalHide(mContext, mBookingBlackOverlay, R.anim.animation_fade_in_fast, 0);
                    }
                });
            }
        });

        mPlaceBookingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling blocks repeated taps while a request is being made. Every validation
                // failure, caught exception and server reply turns the button back on.
                mPlaceBookingButton.setEnabled(false);
                placeBookingWithCheck();
            }
        });

        // This button starts hidden, so bookings are placed through the panel's booking button.
        mPlaceBookingButton.setVisibility(View.GONE);

    }

    /**
     * Opens the login screen with a message extra of "shouldLogin"; this screen stays on the back
     * stack underneath it.
     */
    public void navigateToLoginPage() {
        Intent i = new Intent(this, LoginSignUpActivity.class);
        i.putExtra("message", "shouldLogin");
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_campaign_details_activity, menu);
        // The three items are kept in fields so the favorite callbacks can swap the add and remove
        // actions after the server answers.
        mShareMenuItem = menu.findItem(R.id.action_share);
        mAddFavoritesMenuItem = menu.findItem(R.id.action_add_favorites);
        mRemoveFavoritesMenuItem = menu.findItem(R.id.action_remove_favorites);

        // Exactly one of the add and remove actions is visible, chosen from the campaign's
        // favorite state when the menu is built.
        if (mSelectedCampaign.isFavorite()) {
            mRemoveFavoritesMenuItem.setVisible(true);
            mAddFavoritesMenuItem.setVisible(false);
        }
        else {
            mRemoveFavoritesMenuItem.setVisible(false);
            mAddFavoritesMenuItem.setVisible(true);
        }


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            // The toolbar's up arrow goes through onBackPressed, so it too closes an open booking
            // panel before it leaves the screen.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            case R.id.action_share:
                shareWithFacebookAction();
                handled = true;
                break;
            case R.id.action_add_favorites:
                addToFavorites();
                handled = true;
                break;
            case R.id.action_remove_favorites:
                removeFromFavorites();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Back works in two steps. With the panel open (3 dp or more), it only collapses the panel and
     * fades the overlay. Otherwise it stops the gallery timer and closes with the shared-element
     * return and a slide-out.
     */
    @Override
    public void onBackPressed() {

        if (mBookingNowContainer.getHeight() >= Utils.dpToPx(3)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnimationUtils.resizeAnimation(mBookingNowContainer, mBookingNowContainer.getWidth(), Utils.dpToPx(1), 500);
                    AnimationUtils.applyAnimationWithFinalHide(mContext, mBookingBlackOverlay, R.anim.animation_fade_in_fast, 0);
                }
            });
        }
        else {
            if (timer != null) {
                timer.cancel();
            }
            supportFinishAfterTransition();
            overridePendingTransition(R.anim.animation_empty_set, R.anim.slide_out_bottom);
        }

    }

    public void addToFavorites() {

        // The account check and the Facebook check are independent, so with both flags set both
        // requests are sent. Each replaces the service's favorites with the returned list, and a
        // null Data leaves that list empty. The menu toggles only on success.
        if (SettingsService.settings.loggedIn) {
            // Sends the campaign id as text with a loading message. The reply's data is parsed as
            // a list of campaigns, which becomes the new favorites list.
            mWebService.apiAddFavorite(mContext, getString(R.string.adding_to_favorites), "" + mSelectedCampaignId, new WebService.ProcessResponse<List<CampaignModel>>() {
                @Override
                public void onSuccess(ApiResponseModel<List<CampaignModel>> response) {
                    if (LastGrabApplication.serviceConnected) {
                        LastGrabApplication.locationService.mFavoriteCampaigns.clear();
                        if (response.Data != null) {
                            LastGrabApplication.locationService.mFavoriteCampaigns.addAll(response.Data);
                        }
                    }
                    Utils.hideLoadingProgress(mContext, new Runnable() {
                        @Override
                        public void run() {
                            MessagesService.simpleMessage(mContext, getString(R.string.campaign_added_to_favorites));
                        }
                    });
                    // These menu items are set in onCreateOptionsMenu, so this callback expects
                    // the menu to have been built.
                    mAddFavoritesMenuItem.setVisible(false);
                    mRemoveFavoritesMenuItem.setVisible(true);
                }

                @Override
                public void onError(ApiResponseModel<List<CampaignModel>> response) {
                    // On failure, only the progress indicator is hidden; the favorites list and
                    // the menu stay as they were.
                    Utils.hideLoadingProgress(mContext);
                }
            }, new TypeToken<ApiResponseModel<List<CampaignModel>>>() {
            }.getType(), false);
        }
        if (SettingsService.settings.loggedInWithFacebook) {
            mWebService.apiAddFavoriteByFBToken(mContext, getString(R.string.adding_to_favorites), "" + mSelectedCampaignId, new WebService.ProcessResponse<List<CampaignModel>>() {
                @Override
                public void onSuccess(ApiResponseModel<List<CampaignModel>> response) {
                    if (LastGrabApplication.serviceConnected) {
                        LastGrabApplication.locationService.mFavoriteCampaigns.clear();
                        if (response.Data != null) {
                            LastGrabApplication.locationService.mFavoriteCampaigns.addAll(response.Data);
                        }
                    }
                    Utils.hideLoadingProgress(mContext, new Runnable() {
                        @Override
                        public void run() {
                            MessagesService.simpleMessage(mContext, getString(R.string.campaign_added_to_favorites));
                        }
                    });
                    mAddFavoritesMenuItem.setVisible(false);
                    mRemoveFavoritesMenuItem.setVisible(true);
                }

                @Override
                public void onError(ApiResponseModel<List<CampaignModel>> response) {
                    Utils.hideLoadingProgress(mContext);
                }
            }, new TypeToken<ApiResponseModel<List<CampaignModel>>>() {
            }.getType(), false);
        }

    }

    public void removeFromFavorites() {
        // This mirrors addToFavorites: both login flags may each send a request, and each
        // refreshes the service's favorite list.
        if (SettingsService.settings.loggedIn) {
            // Same request and reply handling as in addToFavorites, except the server removes the
            // favorite and the menu switches back to the add action.
            mWebService.apiDeleteFavorite(mContext, getString(R.string.removing_from_favorites), "" + mSelectedCampaignId, new WebService.ProcessResponse<List<CampaignModel>>() {
                @Override
                public void onSuccess(ApiResponseModel<List<CampaignModel>> response) {
                    if (LastGrabApplication.serviceConnected) {
                        LastGrabApplication.locationService.mFavoriteCampaigns.clear();
                        if (response.Data != null) {
                            LastGrabApplication.locationService.mFavoriteCampaigns.addAll(response.Data);
                        }
                    }
                    Utils.hideLoadingProgress(mContext, new Runnable() {
                        @Override
                        public void run() {
                            MessagesService.simpleMessage(mContext, getString(R.string.campaign_removed_from_favorites));
                        }
                    });
                    mAddFavoritesMenuItem.setVisible(true);
                    mRemoveFavoritesMenuItem.setVisible(false);
                }

                @Override
                public void onError(ApiResponseModel<List<CampaignModel>> response) {
                    Utils.hideLoadingProgress(mContext);
                }
            }, new TypeToken<ApiResponseModel<List<CampaignModel>>>() {
            }.getType(), false);
        }
        if (SettingsService.settings.loggedInWithFacebook) {
            mWebService.apiDeleteFavoriteByFBToken(mContext, getString(R.string.removing_from_favorites), "" + mSelectedCampaignId, new WebService.ProcessResponse<List<CampaignModel>>() {
                @Override
                public void onSuccess(ApiResponseModel<List<CampaignModel>> response) {
                    if (LastGrabApplication.serviceConnected) {
                        LastGrabApplication.locationService.mFavoriteCampaigns.clear();
                        if (response.Data != null) {
                            LastGrabApplication.locationService.mFavoriteCampaigns.addAll(response.Data);
                        }
                    }
                    Utils.hideLoadingProgress(mContext, new Runnable() {
                        @Override
                        public void run() {
                            MessagesService.simpleMessage(mContext, getString(R.string.campaign_removed_from_favorites));
                        }
                    });
                    mAddFavoritesMenuItem.setVisible(true);
                    mRemoveFavoritesMenuItem.setVisible(false);
                }

                @Override
                public void onError(ApiResponseModel<List<CampaignModel>> response) {
                    Utils.hideLoadingProgress(mContext);
                }
            }, new TypeToken<ApiResponseModel<List<CampaignModel>>>() {
            }.getType(), false);
        }
    }

    /**
     * Configures the map when it becomes ready: it registers this activity's listeners and places
     * a single logo marker at the company position. Clicks can only reach onMapClick after this
     * callback has set mGoogleMap.
     */
    private void setupMap() {
        mGoogleMapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                mGoogleMap = googleMap;

                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                mGoogleMap.setOnMapClickListener(CampaignDetailActiity.this);
                mGoogleMap.setOnMarkerClickListener(CampaignDetailActiity.this);
                mGoogleMap.setOnCameraChangeListener(CampaignDetailActiity.this);

                mIcon = BitmapDescriptorFactory.fromResource(R.drawable.logo_1);

                // Removes any earlier marker so a second ready callback does not leave two
                // markers.
                if (mCampaignMarker != null) {
                    mCampaignMarker.remove();
                }

                // LatLongPos is "latitude/longitude". For example, "12.5/-3.25" gives latitude
                // 12.5 and longitude -3.25. A value without a slash or with a non-numeric part
                // throws here.
                String[] latLoTo = mSelectedCampaign.Company.LatLongPos.split("/");

                double latitudeTo = Double.parseDouble(latLoTo[0]);
                double longitudeTo = Double.parseDouble(latLoTo[1]);

                LatLng destination;

                destination = new LatLng(latitudeTo, longitudeTo);
                mCampaignMarker = mGoogleMap.addMarker(new MarkerOptions().position(destination).title(mSelectedCampaign.Company.CompanyName)
                        .icon(mIcon));

                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(destination)      // Sets the center of the map to the company location
                        .zoom(13)                   // Sets the zoom
                        .build();

                mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            }

        });
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Any tap on the map, wherever it lands, brings the camera back to the company at zoom 13.
        // The tapped position is ignored.
        String[] latLoTo = mSelectedCampaign.Company.LatLongPos.split("/");

        double latitudeTo = Double.parseDouble(latLoTo[0]);
        double longitudeTo = Double.parseDouble(latLoTo[1]);

        LatLng destination = new LatLng(latitudeTo, longitudeTo);

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(destination)      // Sets the center of the map to the company location
                .zoom(13)                   // Sets the zoom
                .build();

        mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default marker behaviour, which centers on the marker
        // and opens its title window.
        return false;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
    }

    /**
     * Validates in a fixed order and reports only the first problem: phone of at least 5
     * characters, then party size, then time slot. "1234" is rejected, while "12345" passes the
     * phone check.
     */
    public void placeBookingWithCheck() {
        if (mBookingPhone.getText().toString().length() < 5) {
            MessagesService.simpleMessage(mContext, getString(R.string.please_enter_your_mobile_phone_number));
            mPlaceBookingButton.setEnabled(true);
            return;
        }
        else if (mSelectedPeople == null) {
            MessagesService.simpleMessage(mContext, getString(R.string.please_select_people_count));
            mPlaceBookingButton.setEnabled(true);
            return;
        }
        else if (mSelectedTimeslot == null) {
            MessagesService.simpleMessage(mContext, getString(R.string.please_select_time));
            mPlaceBookingButton.setEnabled(true);
            return;
        }

        // The booking uses the selected slot's first location. An empty Locations list, or any
        // exception thrown while the request starts, ends in the generic error message and turns
        // the button back on.
        try {

            addBooking(mSelectedTimeslot.TimeSlotID, mSelectedPeople.count, mBookingPhone.getText().toString(), "" + mSelectedTimeslot.Locations.get(0).RestaurantLocationId);
        }
        catch (Exception ee) {
            MessagesService.simpleMessage(mContext, getString(R.string.booking_error_please_try_later));
            mPlaceBookingButton.setEnabled(true);
        }
    }

    /**
     * Sends the booking once per active login: a regular login and a Facebook login each send
     * their own request. The count and the location id go as strings.
     */
    public void addBooking(String timeSlotId, final int peopleCount, String mobilePhone, String restaurantLocationId) {
        if (SettingsService.settings.loggedIn) {
            mWebService.apiAddBooking(mContext, getString(R.string.adding_booking), timeSlotId, "" + peopleCount, mobilePhone, restaurantLocationId, new WebService.ProcessResponse<Object>() {
                @Override
                public void onSuccess(ApiResponseModel<Object> response) {
                    mPlaceBookingButton.setEnabled(true);
                    Utils.hideLoadingProgress(mContext);
                    mDialogService.simpleMessageTitle = getString(R.string.tack);
                    // Builds the thank-you text around the party size, using the plural string for
                    // more than one. For example, a count of 1 uses the singular string and a
                    // count of 3 uses the plural.
                    mDialogService.simpleMessage = getString(R.string.din_bokning_om) + (peopleCount > 1 ? peopleCount + " " + getString(R.string.personer) : peopleCount + " " + getString(R.string.person)) + getString(R.string.har_mottagits_av) + mSelectedCampaign.Company.CompanyName + getString(R.string.du_far);
                    // The dialog's dismiss action goes on to the rating prompt, which runs on the
                    // UI thread.
                    mDialogService.onPositibeRun =
                            new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            checkAndDisplayRateUs();
                                        }
                                    });
                                }
                            };
                    mDialogService.createDialog(DialogTypeModel.DIALOG_SIMPLE_MESSAGE_WITH_TITLE_WITH_RUNNABLE_ON_DISMISS, mContext);
                    // Reloads the service's bookings so other screens show the new one.
                    if (LastGrabApplication.serviceConnected) {
                        LastGrabApplication.locationService.loadBookings();
                    }
                }

                @Override
                public void onError(ApiResponseModel<Object> response) {
                    Utils.hideLoadingProgress(mContext);
                    // The server's message is shown only when the reply carries one; otherwise the
                    // failure is silent apart from hiding the progress indicator.
                    if (response.Error != null && response.Error.Message != null) {
                        MessagesService.simpleMessage(mContext, response.Error.Message);
                    }
                    mPlaceBookingButton.setEnabled(true);
                }
            }, new TypeToken<ApiResponseModel<Object>>() {
            }.getType(), false);
        }
        if (SettingsService.settings.loggedInWithFacebook) {
            mWebService.apiAddBookingByFacebookToken(mContext, getString(R.string.adding_booking), timeSlotId, "" + peopleCount, mobilePhone, restaurantLocationId, new WebService.ProcessResponse<Object>() {
                @Override
                public void onSuccess(ApiResponseModel<Object> response) {
                    mPlaceBookingButton.setEnabled(true);
                    Utils.hideLoadingProgress(mContext);
                    mDialogService.simpleMessageTitle = getString(R.string.tack);
                    mDialogService.simpleMessage = getString(R.string.din_bokning_om) + (peopleCount > 1 ? peopleCount + " " + getString(R.string.personer) : peopleCount + " " + getString(R.string.person)) + getString(R.string.har_mottagits_av) + mSelectedCampaign.Company.CompanyName + getString(R.string.du_far);
                    mDialogService.onPositibeRun =
                            new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            checkAndDisplayRateUs();
                                        }
                                    });
                                }
                            };
                    mDialogService.createDialog(DialogTypeModel.DIALOG_SIMPLE_MESSAGE_WITH_TITLE_WITH_RUNNABLE_ON_DISMISS, mContext);
                    if (LastGrabApplication.serviceConnected) {
                        LastGrabApplication.locationService.loadBookings();
                    }
                }

                @Override
                public void onError(ApiResponseModel<Object> response) {
                    Utils.hideLoadingProgress(mContext);
                    if (response.Error != null && response.Error.Message != null) {
                        MessagesService.simpleMessage(mContext, response.Error.Message);
                    }
                    mPlaceBookingButton.setEnabled(true);
                }
            }, new TypeToken<ApiResponseModel<Object>>() {
            }.getType(), false);
        }
    }

    /**
     * Asks for a rating only when the app is not yet rated and the last reminder was over 172800
     * seconds (48 hours) ago. Times are in seconds, so a lastTimeReminded of 1000 prompts once the
     * current time passes 173800. Either path ends with the close-all broadcast: at once, or after
     * the prompt's positive action.
     */
    public void checkAndDisplayRateUs() {
        if (!SettingsService.settings.applicationWasRated && SettingsService.settings.lastTimeReminded + 172800 <
                (int) (Calendar.getInstance().getTimeInMillis() / 1000)) {
            mDialogService.simpleMessage = getString(R.string.rate_us_text_desc);
            mDialogService.simpleMessageTitle = getString(R.string.last_grab);
            mDialogService.onPositibeRun = new Runnable() {
                @Override
                public void run() {
                    BroadcastMessagingService.sendBroadcastMessageCloseAll(mContext);
                }
            };
            mDialogService.createDialog(DialogTypeModel.DIALOG_SIMPLE_MESSAGE_RATE_US, mContext);
        } else {
            BroadcastMessagingService.sendBroadcastMessageCloseAll(mContext);
        }
    }

    @Override
    public void timeslotItemClicked(View view, int position) {
        // Clears every flag before setting one, so at most one slot shows as selected. The
        // position indexes the same TimeSlots list the adapter was built on.
        for (TimeSlotModel t : mSelectedCampaign.TimeSlots) {
            t.isSelected = false;
        }
        mSelectedCampaign.TimeSlots.get(position).isSelected = true;
        mSelectedTimeslot = mSelectedCampaign.TimeSlots.get(position);
        mTimeslotsRecyclerViewAdapterHorizontal.notifyDataSetChanged();
    }

    @Override
    public void peopleCountItemClicked(View view, int position) {
        // Selection is single, like the time slots. Position p holds a party size of p + 1.
        for (PeopleSelectedModel t : mPeopleCounts) {
            t.isSelected = false;
        }
        mPeopleCounts.get(position).isSelected = true;
        mSelectedPeople = mPeopleCounts.get(position);
        mPeopleRecyclerViewAdapterHorizontal.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts an analytics session, which onStop ends, so there is one session per visible
        // period.
        FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(mContext);

    }

    /**
     * The gallery's start, its timer and the map go with the screen, however it closes.
     */
    @Override
    protected void onDestroy() {
        // Drops the pending one-second gallery start, so setupGallery never runs after the screen
        // is destroyed.
        mGalleryHandler.removeCallbacksAndMessages(null);
        if (timer != null) {
            timer.cancel();
        }
        // When onCreate finished early because the service was not connected, the map view was
        // never bound, so it stays null here.
        if (mGoogleMapView != null) {
            mGoogleMapView.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Opens the Facebook share dialog with a fixed link. If the dialog cannot show link content,
     * or anything throws, the user is asked to log in with Facebook instead.
     */
    public void shareWithFacebookAction() {

        try {

            Uri.parse("android.resource://" + getResources().getResourcePackageName(R.drawable.app_icon) + '/' + getResources().getResourceTypeName(R.drawable.app_icon) + '/' + getResources().getResourceEntryName(R.drawable.app_icon));

            // The cast requires mContext to be this activity.
            ShareDialog shareDialog = new ShareDialog((CampaignDetailActiity) mContext);
            // The callback is registered with the application-wide callback manager. Results,
            // cancel and errors are all ignored.
            shareDialog.registerCallback(LastGrabApplication.getFacebookCallBackManager(), new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException e) {
                }
            });
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse("http://www.campaigns.example/"))
                        .build();
                shareDialog.show(shareLinkContent);
            } else {
                MessagesService.simpleMessage(mContext, getString(R.string.login_with_facebook_please));
            }
        } catch (Exception e) {
            MessagesService.simpleMessage(mContext, getString(R.string.login_with_facebook_please));
        }

    }

    /**
     * Gives the gallery pager one page per campaign image. Each page is a CampaignDetailFragment
     * that gets the URL of the image at the same index.
     */
    class CampaignTabsAdaptor extends FragmentPagerAdapter {

        public CampaignTabsAdaptor(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // An empty title is returned for every page; the pager shows dots from the indicator
            // instead of titles.
            return "";
        }

        @Override
        public Fragment getItem(int i) {
            CampaignDetailFragment f = new CampaignDetailFragment();

            f.campaignImageUrl = mSelectedCampaign.CampaignImages.get(i).ImageURL;
            return f;
        }

        @Override
        public int getCount() {
            // Reads the image list each time, so setupGallery must have replaced a null list
            // before this adapter is attached.
            return mSelectedCampaign.CampaignImages.size();
        }
    }

    /**
     * Runs on the timer thread every five seconds, and each run moves the pager one page forward,
     * wrapping at the end.
     */
    class RemindTask extends TimerTask {
        @Override
        public void run() {

            // As the TimerTask run on a seprate thread from UI thread we have
            // to call runOnUiThread to do work on UI thread.
            runOnUiThread(new Runnable() {
                public void run() {

                    // Resets to the first page after the last one. With 3 images, the pages go 0,
                    // 1, 2, 0. With no images, it keeps asking for page 0.
                    if (page > mSelectedCampaign.CampaignImages.size() - 1) {
                        page = 0;
                    }
                    // Post-increment shows the current page and keeps the next index for the
                    // following tick.
                    mCampaignPager.setCurrentItem(page++);
                }
            });

        }
    }
}
