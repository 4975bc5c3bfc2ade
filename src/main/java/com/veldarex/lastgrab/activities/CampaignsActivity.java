/*
 * Shows the campaigns held by the location service as a vertical list, or as a map with a
 * horizontal carousel, filtered by the category id passed in the intent, by a chosen meal time and
 * by a party size. The shared list mCampaigns is cleared and refilled in place by applyFilter, and
 * both adapters were given that same list object, so a notifyDataSetChanged is enough to show
 * changes. setupMap then rebuilds one marker per entry in the same order, so a carousel position,
 * a marker index and an mCampaigns index all name the same campaign. Load notifications from the
 * base activity arrive through baseInterface and lead back to applyFilter. The floating menu is
 * rebuilt on each notification to match the stored login flags.
 */
package com.veldarex.lastgrab.activities;

import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.flurry.android.FlurryAgent;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.reflect.TypeToken;
import com.veldarex.lastgrab.Constants;
import com.veldarex.lastgrab.LastGrabApplication;
import com.veldarex.lastgrab.R;
import com.veldarex.lastgrab.adapters.CampaignsRecyclerViewAdapter;
import com.veldarex.lastgrab.adapters.HorizontalCampaignsRecyclerViewAdapter;
import com.veldarex.lastgrab.customControls.CarouselLayoutManager;
import com.veldarex.lastgrab.customControls.CarouselZoomPostLayoutListener;
import com.veldarex.lastgrab.customControls.CenterScrollListener;
import com.veldarex.lastgrab.customControls.CustomMapView;
import com.veldarex.lastgrab.models.ApiResponseModel;
import com.veldarex.lastgrab.models.CampaignModel;
import com.veldarex.lastgrab.models.RestaurantCategoryTypeModel;
import com.veldarex.lastgrab.models.TimeSlotModel;
import com.veldarex.lastgrab.services.MessagesService;
import com.veldarex.lastgrab.services.SettingsService;
import com.veldarex.lastgrab.services.WebService;
import com.veldarex.lastgrab.utils.AnimationUtils;
import com.veldarex.lastgrab.utils.Utils;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrInterface;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Handles the list row and carousel callbacks (open, add and remove favorite), map taps, marker
 * taps, camera moves and carousel centering. Every one of them turns a position or marker into an
 * index of mCampaigns or mCampaignsMarkers, which setupMap keeps in the same order.
 */
public class CampaignsActivity extends BaseActivity implements CampaignsRecyclerViewAdapter.ClickListener,
        GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraChangeListener, HorizontalCampaignsRecyclerViewAdapter.ClickListener, CenterScrollListener.CenteredListener {

    /**
     * Last marker passed to onMarkerClick, and whether its info window was shown. onMarkerClick
     * reads both to choose between showing the window and leaving the tap to the map. onMapClick
     * clears both.
     */
    private Marker mLastMarkerTapped;
    private boolean mInfoWindowShown;
    /**
     * Created in onCreate after setupClicks. Only the favorite add and remove callbacks use it,
     * and they run on later taps.
     */
    private WebService mWebService;
    private FloatingActionMenu mFloatingMenu;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private CustomMapView mGoogleMapView;
    private GoogleMap mGoogleMap;
    /**
     * mIcon and mIconHighlighted are loaded in setupMap once the map is ready. highlightMarker
     * switches every campaign marker between these two icons.
     */
    private BitmapDescriptor mIcon;
    private BitmapDescriptor mIconHighlighted;
    private BitmapDescriptor mIconMyLocation;
    /**
     * The user's position marker. setupMap replaces it on each run, and onCameraChange moves it
     * again because its position depends on the current projection.
     */
    private Marker mMyLocationMarker;
    /**
     * Pixel radius of the 200 m circle as last computed by getBitmap, taken before the radius is
     * clamped. getCoords reads it to push the marker's anchor point down the screen.
     */
    private int offset;
    /**
     * Sphere radius in metres, used by convertMetersToPixels to turn a distance in metres into
     * degrees.
     */
    private static final double EARTH_RADIUS = 6378100.0;
    /**
     * Read from the "categoryId" intent extra. It stays 0 when the extra is missing, and
     * filterCampaignsByCategory treats 0 as "every category".
     */
    private int mSelectedCategoryId;
    /**
     * One marker per mCampaigns entry, in the same order. It is null until setupMap's map callback
     * first runs, and it is rebuilt on every later run.
     */
    private List<Marker> mCampaignsMarkers;
    /**
     * Slidr swipe-to-dismiss handle. The carousel's touch listener locks it while a finger is
     * down, so horizontal swipes scroll the carousel instead of closing the screen.
     */
    private SlidrInterface mSliderInterface;
    /**
     * Image view of the row tapped last, set in itemClicked. navigateToCampaignDetail uses it as
     * the shared element of the transition.
     */
    public static ImageView campaignImageShare;
    private FloatingActionButton mFloatingProfile;
    private FloatingActionButton mFloatingLogin;
    private FloatingActionButton mFloatingLogout;
    private FloatingActionButton mFloatingBookings;
    private FloatingActionButton mFloatingFavorites;
    /**
     * Found by updateLabel among the menu's children. Both setFloatingButtonListener methods
     * attach the open and close toggle to it.
     */
    private FloatingActionButton mFloatingMainButton;
    private FloatingActionButton mFloatingShare;
    /**
     * Dimming layer faded in while the floating menu is open and faded out whenever it closes.
     */
    private View mFloatingBlackOverlay;
    private ImageView mTimeIcon1;
    private ImageView mTimeIcon2;
    private ImageView mPeopleIcon1;
    private ImageView mPeopleIcon2;
    private TextView mPeopleSelected;
    private TextView mTimeSelected;
    private TextView mTimeSelector1;
    private TextView mTimeSelector2;
    private TextView mTimeSelector3;
    private TextView mTimeSelector4;
    private TextView mPeopleSelector0;
    private TextView mPeopleSelector1;
    private TextView mPeopleSelector2;
    private TextView mPeopleSelector3;
    private TextView mPeopleSelector4;
    private TextView mPeopleSelector5;
    /**
     * Minimum total seat count, from 0 to 5, picked with the people selectors; 0 is the "any"
     * choice. applyFilter compares it with the sum of a campaign's slot places.
     */
    private int mFilterPeopleCount = 0;
    /**
     * Chosen meal time, 1 to 4, matched against each campaign's SessionTypeID. recheckSelectors
     * resets it to the latest meal time present before the first filter runs.
     */
    private int mFilterTimeSelected = 4;
    /**
     * True once the one-line options bar has been expanded into the two-line selector bar. A list
     * scroll or a camera move collapses the bar and sets it false.
     */
    private boolean optionsBarOpened;
    private LinearLayout mOptionsBarOneLine;
    private LinearLayout mOptionsBarTwoLines;
    private RecyclerView mCampaignsRecyclerView;
    private CampaignsRecyclerViewAdapter mCampaignsRecyclerViewAdapter;
    private RecyclerView mCampaignsRecyclerViewHorizontal;
    private HorizontalCampaignsRecyclerViewAdapter mCampaignsRecyclerViewAdapterHorizontal;
    private TextView mNoCampaignsPlaceholder;
    private Toolbar mToolBar;
    /**
     * The list object both adapters display. applyFilter only clears and refills it, so the
     * adapters keep seeing the current content; assigning a new list here would leave them showing
     * the old one.
     */
    private List<CampaignModel> mCampaigns = new ArrayList<>();
    private MenuItem mShowListMenuItem;
    private MenuItem mShowMapMenuItem;
    private LinearLayoutManager mCampaignsListLayoutManager;
    private CarouselLayoutManager mCampaignsListLayoutManagerHorizontal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enter animation for this screen: slides in from the bottom. onBackPressed plays the
        // reverse slide.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.animation_fade_in_fast);
        setContentView(R.layout.activity_campaigns);

        // View lookups for the options bar: a collapsed one-line summary and an expanded bar
        // holding the time and people selectors.
        mOptionsBarOneLine = (LinearLayout) findViewById(R.id.campaigns_activity_options_bar);

        mOptionsBarTwoLines = (LinearLayout) findViewById(R.id.campaigns_activity_options_bar_opened);

        mTimeIcon1 = (ImageView) findViewById(R.id.time_icon1);

        mTimeIcon2 = (ImageView) findViewById(R.id.time_icon2);

        mPeopleIcon1 = (ImageView) findViewById(R.id.people_icon1);

        mPeopleIcon2 = (ImageView) findViewById(R.id.people_icon2);

        mPeopleSelected = (TextView) findViewById(R.id.people_selected);

        mTimeSelected = (TextView) findViewById(R.id.time_selected);

        mTimeSelector1 = (TextView) findViewById(R.id.time_selection1);

        mTimeSelector2 = (TextView) findViewById(R.id.time_selection2);

        mTimeSelector3 = (TextView) findViewById(R.id.time_selection3);

        mTimeSelector4 = (TextView) findViewById(R.id.time_selection4);

        mNoCampaignsPlaceholder = (TextView) findViewById(R.id.no_campaigns_container);

        mPeopleSelector0 = (TextView) findViewById(R.id.people_selection0);

        mPeopleSelector1 = (TextView) findViewById(R.id.people_selection1);

        mPeopleSelector2 = (TextView) findViewById(R.id.people_selection2);

        mPeopleSelector3 = (TextView) findViewById(R.id.people_selection3);

        mPeopleSelector4 = (TextView) findViewById(R.id.people_selection4);

        mPeopleSelector5 = (TextView) findViewById(R.id.people_selection5);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        // Bold for the two summary labels, semibold for every selector chip.
        mPeopleSelected.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_BOLD);
        mTimeSelected.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_BOLD);
        mTimeSelector1.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_SEMIBOLD);
        mTimeSelector2.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_SEMIBOLD);
        mTimeSelector3.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_SEMIBOLD);
        mTimeSelector4.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_SEMIBOLD);
        mPeopleSelector0.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_SEMIBOLD);
        mPeopleSelector1.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_SEMIBOLD);
        mPeopleSelector2.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_SEMIBOLD);
        mPeopleSelector3.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_SEMIBOLD);
        mPeopleSelector4.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_SEMIBOLD);
        mPeopleSelector5.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_SEMIBOLD);

        // Starts collapsed. The expanded bar stays invisible and is fixed at 49 dp high until the
        // one-line bar is tapped, which grows it to twice the one-line height plus 2 dp. For
        // example, a 49 dp one-line bar gives 100 dp.
        mOptionsBarOneLine.setVisibility(View.VISIBLE);
        mOptionsBarTwoLines.setVisibility(View.INVISIBLE);

        android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(49));
        mOptionsBarTwoLines.setLayoutParams(params);

        // Vertical list used in list mode.
        mCampaignsRecyclerView = (RecyclerView) findViewById(R.id.campaigns_activity_campaigns_recycler_view);
        mCampaignsListLayoutManager = new LinearLayoutManager(this);
        mCampaignsRecyclerView.setLayoutManager(mCampaignsListLayoutManager);

        // Carousel used in map mode. CenterScrollListener calls itemWasCentered on this activity
        // when an item settles in the middle, and the zoom post-layout listener scales the items
        // around the centre.
        mCampaignsRecyclerViewHorizontal = (RecyclerView) findViewById(R.id.campaigns_activity_campaigns_recycler_view_horizontal);
        mCampaignsListLayoutManagerHorizontal = new CarouselLayoutManager(LinearLayoutManager.HORIZONTAL);
        mCampaignsRecyclerViewHorizontal.setLayoutManager(mCampaignsListLayoutManagerHorizontal);
        CenterScrollListener centeredScrollListener = new CenterScrollListener();
        mCampaignsRecyclerViewHorizontal.addOnScrollListener(centeredScrollListener);
        mCampaignsListLayoutManagerHorizontal.setPostLayoutListener(new CarouselZoomPostLayoutListener());
        centeredScrollListener.setCenteredListener(this);
        mCampaignsListLayoutManagerHorizontal.getCenterItemPosition();

        // Floating menu and its items. Which of login or logout is shown is decided later in
        // setupFloatingActions.
        mFloatingMenu = (FloatingActionMenu) findViewById(R.id.floating_menu);

        mFloatingProfile = (FloatingActionButton) findViewById(R.id.floating_menu_item_profile);

        mFloatingLogin = (FloatingActionButton) findViewById(R.id.floating_menu_item_login);

        mFloatingLogout = (FloatingActionButton) findViewById(R.id.floating_menu_item_logout);

        mFloatingBookings = (FloatingActionButton) findViewById(R.id.floating_menu_item_bookings);

        mFloatingFavorites = (FloatingActionButton) findViewById(R.id.floating_menu_item_favorites);

        mFloatingShare = (FloatingActionButton) findViewById(R.id.floating_menu_item_share);

        mFloatingBlackOverlay = findViewById(R.id.floating_black_overlay);

        // Registers the base-activity notification handler, so that data load messages lead to
        // populateCampaigns and to refreshed floating actions.
        setupOnDataLoadAction();

        Bundle bundle = getIntent().getExtras();
        // The extra is read only when present, so a missing or empty bundle leaves the category at
        // 0, which means all categories.
        if (bundle != null && !bundle.isEmpty() && bundle.containsKey("categoryId")) {
            mSelectedCategoryId = bundle.getInt("categoryId");
        }

        mToolBar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(mToolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Titles the toolbar with the matching category name. The loop does not stop at the first
        // match, so the last matching entry wins. When no category type matches, the toolbar keeps
        // its default title.
        if (LastGrabApplication.serviceConnected && LastGrabApplication.locationService.getRestaurantCategoryTypes() != null) {
            for (RestaurantCategoryTypeModel categoryType : LastGrabApplication.locationService.getRestaurantCategoryTypes()) {
                if (categoryType.RestaurantCategoryTypeID == mSelectedCategoryId) {
                    getSupportActionBar().setTitle(categoryType.RestaurantCategoryTypeName);
                }
            }
        }

        // setupClicks needs every view found above, and it calls updateLabel, which sets
        // mFloatingMainButton before any listener is attached to it.
        setupClicks();

        mGoogleMapView = (CustomMapView) findViewById(R.id.google_map);
        // MapView needs the activity lifecycle forwarded to it; calling onResume here starts it
        // immediately, and onDestroy releases it.
        mGoogleMapView.onCreate(savedInstanceState);
        mGoogleMapView.onResume();
        mWebService = new WebService(mContext);

        // Picks the initial meal time from the campaigns on hand and ends in setSelectedValues,
        // then applyFilter, then setupMap. This produces the first filtered list and the first map
        // contents.
        recheckSelectors();

        getResources().getColor(R.color.primary);
        getResources().getColor(R.color.primary_dark);

        // Attaches swipe-to-dismiss with the app's shared slider config.
        mSliderInterface = Slidr.attach(this, Utils.getSliderConfig(mContext, null));

        // Shows login or logout to match the stored flags before any load notification arrives.
        setupFloatingActions();
    }

    @Override
    public void itemWasCentered() {
        // The centred carousel index is used directly as an mCampaignsMarkers index. This holds
        // because both the carousel and the markers are built from mCampaigns in the same order.
        // The camera then flies to that marker at zoom 13.
        int itemPos = mCampaignsListLayoutManagerHorizontal.getCenterItemPosition();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                highlightMarker(mCampaignsMarkers.get(itemPos));
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(mCampaignsMarkers.get(itemPos).getPosition())
                        .zoom(13)
                        .build();
                mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        });
    }

    /**
     * Method for update all the label fonts
     *
     * @param buttonMenu
     */
    private void updateLabel(FloatingActionMenu buttonMenu) {
        // Visits every child of the menu. Each TextView child (a label) gets a clear background,
        // 18 sp text and the bold face.
        for (int i = 0; i <= buttonMenu.getChildCount() - 1; ++i) {
            View view = buttonMenu.getChildAt(i);
            if (view instanceof TextView) {
                ((TextView) view).setBackgroundColor(getResources().getColor(R.color.clear_color));
                ((TextView) view).setTextSize(18);
                ((TextView) view).setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_BOLD);
            }
            // The last child of the library's normal size becomes mFloatingMainButton. Both
            // listener setters do nothing while it is null.
            if (view instanceof FloatingActionButton && ((FloatingActionButton) view).getButtonSize() == FloatingActionButton.SIZE_NORMAL) {
                mFloatingMainButton = (FloatingActionButton) view;
            }
        }
    }

    /**
     * List-mode toggle for the main floating button: it opens or closes the menu and fades the
     * dark overlay in step with it. The menu's margins are left as they are.
     */
    private void setFloatingButtonListenerFromBottom() {
        if (mFloatingMainButton != null) {
            mFloatingMainButton.setOnClickListener(new View.OnClickListener() {
                /**
                 * Listener for the menu opening
                 *
                 * @param view
                 */
                @Override
                public void onClick(View view) {
                    if (mFloatingMenu.isOpened()) {
                        AnimationUtils.applyAnimationWithFinalHide(mContext, mFloatingBlackOverlay, R.anim.animation_fade_in_fast, 0);
                        mFloatingMenu.close(true);
                    } else {
                        AnimationUtils.applyAnimationWithFinalShow(mContext, mFloatingBlackOverlay, R.anim.animation_fade_out_fast, 0);
                        mFloatingMenu.open(true);
                    }
                }
            });
        }
    }

    /**
     * Map-mode toggle. Besides opening and closing, it animates the menu's margins with the same
     * 16 dp and 286 dp values used when switching to map mode. Opening brings the menu to the 16
     * dp set, and closing returns it to the 286 dp set.
     */
    private void setFloatingButtonListenerFromCenter() {
        if (mFloatingMainButton != null) {
            mFloatingMainButton.setOnClickListener(new View.OnClickListener() {
                /**
                 * Listener for the menu opening
                 *
                 * @param view
                 */
                @Override
                public void onClick(View view) {
                    if (mFloatingMenu.isOpened()) {
                        mFloatingMenu.close(true);
                        AnimationUtils.applyAnimationWithFinalHide(mContext, mFloatingBlackOverlay, R.anim.animation_fade_in_fast, 0);
                        AnimationUtils.marginsAnimation(mFloatingMenu, 0, 0, Utils.dpToPx(16), Utils.dpToPx(16), 0, 0, Utils.dpToPx(16), Utils.dpToPx(286), 100, 400, null);
                    } else {
                        mFloatingMenu.open(true);
                        AnimationUtils.applyAnimationWithFinalShow(mContext, mFloatingBlackOverlay, R.anim.animation_fade_out_fast, 0);
                        AnimationUtils.marginsAnimation(mFloatingMenu, 0, 0, Utils.dpToPx(16), Utils.dpToPx(286), 0, 0, Utils.dpToPx(16), Utils.dpToPx(16), 100, 0, null);
                    }
                }
            });
        }
    }

    /**
     * Setup all listeners
     */
    private void setupClicks() {
        // Must run before the listener setup below, because it is what finds mFloatingMainButton.
        // Without it, the main button would get no toggle.
        updateLabel(mFloatingMenu);

        setFloatingButtonListenerFromBottom();

        // Returning false lets the RecyclerView still receive every event. The listener only
        // watches down and up to lock and unlock the swipe-to-dismiss.
        mCampaignsRecyclerViewHorizontal.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mSliderInterface.lock();
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mSliderInterface.unlock();
                }
                return false;
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Zeroes and saves the stored campaigns update time before asking the
                        // location service to reload. The spinner stops in setupOnDataLoadAction
                        // when the campaigns load ends ("done-" or "fail-loading-CAMPAIGNS").
                        SettingsService.settings.lastCampaignsUpdateUnixTime = 0;
                        SettingsService.saveSettings();
                        if (LastGrabApplication.serviceConnected) {
                            LastGrabApplication.locationService.loadCities();
                        }
                    }
                }
        );

        // Expands the options bar. The summary fades out, the time and people icons move into the
        // two-line layout, the bar grows to twice the summary height plus 2 dp, and the selector
        // chips appear one after another. Time chips are 50 ms apart (0 to 150 ms) and people
        // chips 50 ms apart (0 to 250 ms).
        mOptionsBarOneLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimationUtils.applyAnimationWithFinalHide(mContext, mOptionsBarOneLine, R.anim.animation_fade_in_fast, 0);
                AnimationUtils.animateImageFromTo(mContext, mTimeIcon1, mTimeIcon2, 500);
                AnimationUtils.animateImageFromTo(mContext, mPeopleIcon1, mPeopleIcon2, 500);
                AnimationUtils.resizeAnimation(mOptionsBarTwoLines, mOptionsBarOneLine.getWidth(), mOptionsBarOneLine.getHeight() * 2 + Utils.dpToPx(2), 500);
                AnimationUtils.applyAnimationWithFinalShow(mContext, mTimeSelector1, R.anim.animation_appear_from_half, 0);
                AnimationUtils.applyAnimationWithFinalShow(mContext, mTimeSelector2, R.anim.animation_appear_from_half, 50);
                AnimationUtils.applyAnimationWithFinalShow(mContext, mTimeSelector3, R.anim.animation_appear_from_half, 100);
                AnimationUtils.applyAnimationWithFinalShow(mContext, mTimeSelector4, R.anim.animation_appear_from_half, 150);
                AnimationUtils.applyAnimationWithFinalShow(mContext, mPeopleSelector0, R.anim.animation_appear_from_half, 0);
                AnimationUtils.applyAnimationWithFinalShow(mContext, mPeopleSelector1, R.anim.animation_appear_from_half, 50);
                AnimationUtils.applyAnimationWithFinalShow(mContext, mPeopleSelector2, R.anim.animation_appear_from_half, 100);
                AnimationUtils.applyAnimationWithFinalShow(mContext, mPeopleSelector3, R.anim.animation_appear_from_half, 150);
                AnimationUtils.applyAnimationWithFinalShow(mContext, mPeopleSelector4, R.anim.animation_appear_from_half, 200);
                AnimationUtils.applyAnimationWithFinalShow(mContext, mPeopleSelector5, R.anim.animation_appear_from_half, 250);
                optionsBarOpened = true;
            }
        });

        // Any scroll of the list collapses an expanded options bar back to the summary height and
        // moves the icons back. optionsBarOpened is cleared first, so later scroll events during
        // the animation do nothing.
        mCampaignsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (mOptionsBarTwoLines.getVisibility() == View.VISIBLE && optionsBarOpened) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            optionsBarOpened = false;
                            AnimationUtils.resizeAnimation(mOptionsBarTwoLines, mOptionsBarOneLine.getWidth(), mOptionsBarOneLine.getHeight(), 500);
                            AnimationUtils.applyAnimationWithFinalShow(mContext, mOptionsBarOneLine, R.anim.animation_fade_out_fast, 0);
                            AnimationUtils.animateImageFromTo(mContext, mTimeIcon2, mTimeIcon1, 500);
                            AnimationUtils.animateImageFromTo(mContext, mPeopleIcon2, mPeopleIcon1, 500);
                        }
                    });
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Each people chip follows the same steps. It restyles the old and new chips, stores the
        // count, then updates the labels and refilters. changePeopleSelector must run before the
        // field is overwritten, because it needs the old value to clear that chip.
        mPeopleSelector0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePeopleSelector(mFilterPeopleCount, 0);
                mFilterPeopleCount = 0;
                setSelectedValues();
            }
        });
        mPeopleSelector1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePeopleSelector(mFilterPeopleCount, 1);
                mFilterPeopleCount = 1;
                setSelectedValues();
            }
        });
        mPeopleSelector2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePeopleSelector(mFilterPeopleCount, 2);
                mFilterPeopleCount = 2;
                setSelectedValues();
            }
        });
        mPeopleSelector3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePeopleSelector(mFilterPeopleCount, 3);
                mFilterPeopleCount = 3;
                setSelectedValues();
            }
        });
        mPeopleSelector4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePeopleSelector(mFilterPeopleCount, 4);
                mFilterPeopleCount = 4;
                setSelectedValues();
            }
        });
        mPeopleSelector5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePeopleSelector(mFilterPeopleCount, 5);
                mFilterPeopleCount = 5;
                setSelectedValues();
            }
        });
        // Time chips work like the people chips, with values 1 to 4 that match SessionTypeID.
        mTimeSelector1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTimeSelector(mFilterTimeSelected, 1);
                mFilterTimeSelected = 1;
                setSelectedValues();
            }
        });
        mTimeSelector2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTimeSelector(mFilterTimeSelected, 2);
                mFilterTimeSelected = 2;
                setSelectedValues();
            }
        });
        mTimeSelector3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTimeSelector(mFilterTimeSelected, 3);
                mFilterTimeSelected = 3;
                setSelectedValues();
            }
        });
        mTimeSelector4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTimeSelector(mFilterTimeSelected, 4);
                mFilterTimeSelected = 4;
                setSelectedValues();
            }
        });
    }

    /**
     * First clears the chip for the old value, then highlights and pulses the chip for the new
     * one. A value outside 1 to 4, such as the 0 that recheckSelectors starts from, matches no
     * case, so that half does nothing.
     */
    private void changeTimeSelector(int oldNumber, int newNumber) {
        switch (oldNumber) {
            case 1:
                mTimeSelector1.setBackgroundResource(R.drawable.button_rounded_corners_small_clear);
                mTimeSelector1.setTextColor(getResources().getColor(R.color.secondary_text));
                break;
            case 2:
                mTimeSelector2.setBackgroundResource(R.drawable.button_rounded_corners_small_clear);
                mTimeSelector2.setTextColor(getResources().getColor(R.color.secondary_text));
                break;
            case 3:
                mTimeSelector3.setBackgroundResource(R.drawable.button_rounded_corners_small_clear);
                mTimeSelector3.setTextColor(getResources().getColor(R.color.secondary_text));
                break;
            case 4:
                mTimeSelector4.setBackgroundResource(R.drawable.button_rounded_corners_small_clear);
                mTimeSelector4.setTextColor(getResources().getColor(R.color.secondary_text));
                break;
        }

        switch (newNumber) {
            case 1:
                mTimeSelector1.setBackgroundResource(R.drawable.button_rounded_corners_small);
                mTimeSelector1.setTextColor(getResources().getColor(R.color.white_text));
                AnimationUtils.applyAnimation(mContext, mTimeSelector1, R.anim.animation_tap, 0);
                break;
            case 2:
                mTimeSelector2.setBackgroundResource(R.drawable.button_rounded_corners_small);
                mTimeSelector2.setTextColor(getResources().getColor(R.color.white_text));
                AnimationUtils.applyAnimation(mContext, mTimeSelector2, R.anim.animation_tap, 0);
                break;
            case 3:
                mTimeSelector3.setBackgroundResource(R.drawable.button_rounded_corners_small);
                mTimeSelector3.setTextColor(getResources().getColor(R.color.white_text));
                AnimationUtils.applyAnimation(mContext, mTimeSelector3, R.anim.animation_tap, 0);
                break;
            case 4:
                mTimeSelector4.setBackgroundResource(R.drawable.button_rounded_corners_small);
                mTimeSelector4.setTextColor(getResources().getColor(R.color.white_text));
                AnimationUtils.applyAnimation(mContext, mTimeSelector4, R.anim.animation_tap, 0);
                break;
        }
    }

    /**
     * Same two steps as changeTimeSelector, for people values 0 to 5. 0 is the "any" chip.
     */
    private void changePeopleSelector(int oldNumber, int newNumber) {
        switch (oldNumber) {
            case 0:
                mPeopleSelector0.setBackgroundResource(R.drawable.button_rounded_corners_small_clear);
                mPeopleSelector0.setTextColor(getResources().getColor(R.color.secondary_text));
                break;
            case 1:
                mPeopleSelector1.setBackgroundResource(R.drawable.button_rounded_corners_small_clear);
                mPeopleSelector1.setTextColor(getResources().getColor(R.color.secondary_text));
                break;
            case 2:
                mPeopleSelector2.setBackgroundResource(R.drawable.button_rounded_corners_small_clear);
                mPeopleSelector2.setTextColor(getResources().getColor(R.color.secondary_text));
                break;
            case 3:
                mPeopleSelector3.setBackgroundResource(R.drawable.button_rounded_corners_small_clear);
                mPeopleSelector3.setTextColor(getResources().getColor(R.color.secondary_text));
                break;
            case 4:
                mPeopleSelector4.setBackgroundResource(R.drawable.button_rounded_corners_small_clear);
                mPeopleSelector4.setTextColor(getResources().getColor(R.color.secondary_text));
                break;
            case 5:
                mPeopleSelector5.setBackgroundResource(R.drawable.button_rounded_corners_small_clear);
                mPeopleSelector5.setTextColor(getResources().getColor(R.color.secondary_text));
                break;
        }

        switch (newNumber) {
            case 0:
                mPeopleSelector0.setBackgroundResource(R.drawable.button_rounded_corners_small);
                mPeopleSelector0.setTextColor(getResources().getColor(R.color.white_text));
                AnimationUtils.applyAnimation(mContext, mPeopleSelector0, R.anim.animation_tap, 0);
                break;
            case 1:
                mPeopleSelector1.setBackgroundResource(R.drawable.button_rounded_corners_small);
                mPeopleSelector1.setTextColor(getResources().getColor(R.color.white_text));
                AnimationUtils.applyAnimation(mContext, mPeopleSelector1, R.anim.animation_tap, 0);
                break;
            case 2:
                mPeopleSelector2.setBackgroundResource(R.drawable.button_rounded_corners_small);
                mPeopleSelector2.setTextColor(getResources().getColor(R.color.white_text));
                AnimationUtils.applyAnimation(mContext, mPeopleSelector2, R.anim.animation_tap, 0);
                break;
            case 3:
                mPeopleSelector3.setBackgroundResource(R.drawable.button_rounded_corners_small);
                mPeopleSelector3.setTextColor(getResources().getColor(R.color.white_text));
                AnimationUtils.applyAnimation(mContext, mPeopleSelector3, R.anim.animation_tap, 0);
                break;
            case 4:
                mPeopleSelector4.setBackgroundResource(R.drawable.button_rounded_corners_small);
                mPeopleSelector4.setTextColor(getResources().getColor(R.color.white_text));
                AnimationUtils.applyAnimation(mContext, mPeopleSelector4, R.anim.animation_tap, 0);
                break;
            case 5:
                mPeopleSelector5.setBackgroundResource(R.drawable.button_rounded_corners_small);
                mPeopleSelector5.setTextColor(getResources().getColor(R.color.white_text));
                AnimationUtils.applyAnimation(mContext, mPeopleSelector5, R.anim.animation_tap, 0);
                break;
        }
    }

    /**
     * Writes the summary labels for the current time and people values, then refilters. A time
     * value of 0, left when no campaign has a meal time, matches no case and leaves the time label
     * unchanged.
     */
    private void setSelectedValues() {
        switch (mFilterTimeSelected) {
            case 1:
                mTimeSelected.setText(getString(R.string.breakfast));
                break;
            case 2:
                mTimeSelected.setText(getString(R.string.brunch));
                break;
            case 3:
                mTimeSelected.setText(getString(R.string.lunch));
                break;
            case 4:
                mTimeSelected.setText(getString(R.string.dinner));
                break;
        }

        switch (mFilterPeopleCount) {
            case 0:
                mPeopleSelected.setText(R.string.any_count);
                break;
            case 1:
                mPeopleSelected.setText(R.string._1_people);
                break;
            case 2:
                mPeopleSelected.setText(R.string._2_people);
                break;
            case 3:
                mPeopleSelected.setText(R.string._3_people);
                break;
            case 4:
                mPeopleSelected.setText(R.string._4_people);
                break;
            case 5:
                mPeopleSelected.setText(R.string._5_people);
                break;
        }

        applyFilter();
    }

    /**
     * Sorts the given list in place and returns that same list. Example: open at distance 2.0,
     * closed at 0.5, open at 1.0 gives open 1.0, then open 2.0, then closed 0.5.
     */
    private static List<CampaignModel> orderCampaigns(List<CampaignModel> campaigns) {
        // Place open campaigns first then the closed ones and order each category by distance
        Collections.sort(campaigns, new Comparator() {
            public int compare(Object o1, Object o2) {
                final boolean closed1 = ((CampaignModel) o1).isClosed();
                final boolean closed2 = ((CampaignModel) o2).isClosed();
                // Different state so the open one goes first
                if (closed1 != closed2) {
                    return (closed1 && !closed2) ? 1 : -1;
                }

                // Same type so sort by distance
                final double distance1 = ((CampaignModel) o1).Distance;
                final double distance2 = ((CampaignModel) o2).Distance;
                return distance1 > distance2 ? 1 : -1;
            }
        });

        return campaigns;
    }

    /**
     * Keep only the campaigns of the selected category, or all of them when no category is selected
     *
     * @param campaigns
     * @return
     */
    private List<CampaignModel> filterCampaignsByCategory(List<CampaignModel> campaigns) {
        // Returns a new list and leaves the input unchanged. It reads
        // Company.RestaurantCategoryType of every campaign, even when the category is 0.
        LinkedList<CampaignModel> filtered = new LinkedList<>();
        for (CampaignModel campaignModel : campaigns) {
            if (campaignModel.Company.RestaurantCategoryType.RestaurantCategoryTypeID == mSelectedCategoryId || mSelectedCategoryId == 0) {
                filtered.add(campaignModel);
            }
        }

        return filtered;
    }

    /**
     * Get campaigns from service and display it
     */
    public void populateCampaigns() {

        // Posts the work to the UI thread; it runs at once when already on it. applyFilter runs
        // first so mCampaigns is current. The adapters are then created once, over mCampaigns, and
        // only notified on later calls.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (LastGrabApplication.serviceConnected) {
                    applyFilter();

                    if (mCampaignsRecyclerViewAdapter == null) {
                        mCampaignsRecyclerViewAdapter = new CampaignsRecyclerViewAdapter(CampaignsActivity.this, mCampaigns);
                        mCampaignsRecyclerView.setAdapter(mCampaignsRecyclerViewAdapter);
                        mCampaignsRecyclerViewAdapter.setClickListener(CampaignsActivity.this);
                    } else {
                        mCampaignsRecyclerViewAdapter.notifyDataSetChanged();
                    }

                    if (mCampaignsRecyclerViewAdapterHorizontal == null) {
                        mCampaignsRecyclerViewAdapterHorizontal = new HorizontalCampaignsRecyclerViewAdapter(CampaignsActivity.this, mCampaigns);
                        mCampaignsRecyclerViewHorizontal.setAdapter(mCampaignsRecyclerViewAdapterHorizontal);
                        mCampaignsRecyclerViewAdapterHorizontal.setClickListener(CampaignsActivity.this);
                    } else {
                        mCampaignsRecyclerViewAdapterHorizontal.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @Override
    public void itemClicked(View view, int position) {
        // Kept for the shared-element transition even when the tap opens nothing.
        campaignImageShare = (ImageView) view.findViewById(R.id.item_campaign_image);

        // Positions beyond the current list size are ignored. The list can shrink under a pending
        // tap when a filter runs.
        if (mCampaigns.size() > position) {
            List<String> nearestTimes = new ArrayList<>();
            for (TimeSlotModel slot : mCampaigns.get(position).TimeSlots) {
                // The regex strips everything up to the last "T", then a trailing ":00". For
                // example, a value ending in T18:30:00 becomes 18:30. Only the number of such
                // entries is used here: zero slots shows a message instead of opening the detail
                // screen.
                nearestTimes.add(slot.StartTime.replaceAll("^(.+)T", "").replaceAll(":00$", ""));
            }

            if (nearestTimes.size() == 0) {
                MessagesService.simpleMessage(mContext, getString(R.string.no_available_timeslots_left));
            } else {
                // Disabled so a second tap cannot start another detail screen. onResume enables it
                // again on return.
                mCampaignsRecyclerView.setEnabled(false);
                navigateToCampaignDetail(mCampaigns.get(position).CampaignID, position);
            }
        }

    }

    @Override
    public void addFavorite(View view, int position) {
        // Each login kind sends its own request. With both flags set, two requests are sent, and
        // with neither nothing happens. On success, the reply's list replaces the service's
        // favorites, and both adapters redraw after the loading indicator hides.
        if (mCampaigns.size() > position) {
            final CampaignModel tapedCampaign = mCampaigns.get(position);

            if (SettingsService.settings.loggedIn) {
                mWebService.apiAddFavorite(
                        mContext, getString(R.string.adding_to_favorites), tapedCampaign.CampaignID + "",
                        new WebService.ProcessResponse<List<CampaignModel>>() {
                            @Override
                            public void onSuccess(ApiResponseModel<List<CampaignModel>> response) {
                                if (LastGrabApplication.serviceConnected) {
                                    LastGrabApplication.locationService.mFavoriteCampaigns.clear();
                                    // A null Data leaves the favorites empty rather than
                                    // unchanged, because the clear above has already run.
                                    if (response.Data != null) {
                                        LastGrabApplication.locationService.mFavoriteCampaigns.addAll(response.Data);
                                    }
                                }

                                Utils.hideLoadingProgress(CampaignsActivity.this.mContext, new Runnable() {
                                    @Override
                                    public void run() {
                                        mCampaignsRecyclerViewAdapter.notifyDataSetChanged();
                                        mCampaignsRecyclerViewAdapterHorizontal.notifyDataSetChanged();
                                    }
                                });
                            }

                            @Override
                            public void onError(ApiResponseModel<List<CampaignModel>> response) {
                                Utils.hideLoadingProgress(CampaignsActivity.this.mContext);
                            }
                        }, new TypeToken<ApiResponseModel<List<CampaignModel>>>() {
                        }.getType(), false
                );
            }

            if (SettingsService.settings.loggedInWithFacebook) {
                mWebService.apiAddFavoriteByFBToken(
                    mContext, getString(R.string.adding_to_favorites), tapedCampaign.CampaignID + "",
                    new WebService.ProcessResponse<List<CampaignModel>>() {
                        @Override
                        public void onSuccess(ApiResponseModel<List<CampaignModel>> response) {
                            if (LastGrabApplication.serviceConnected) {
                                LastGrabApplication.locationService.mFavoriteCampaigns.clear();
                                if (response.Data != null) {
                                    LastGrabApplication.locationService.mFavoriteCampaigns.addAll(response.Data);
                                }
                            }

                            Utils.hideLoadingProgress(CampaignsActivity.this.mContext, new Runnable() {
                                @Override
                                public void run() {
                                    mCampaignsRecyclerViewAdapter.notifyDataSetChanged();
                                    mCampaignsRecyclerViewAdapterHorizontal.notifyDataSetChanged();
                                }
                            });
                        }

                        @Override
                        public void onError(ApiResponseModel<List<CampaignModel>> response) {
                            Utils.hideLoadingProgress(CampaignsActivity.this.mContext);
                        }
                    }, new TypeToken<ApiResponseModel<List<CampaignModel>>>() {
                    }.getType(), false
                );
            }
        }
    }

    @Override
    public void removeFavorite(View view, int position) {
        // Mirrors addFavorite with the delete calls. The reply again replaces the whole favorites
        // list, then both lists redraw.
        final CampaignModel tapedCampaign = mCampaigns.get(position);

        if (SettingsService.settings.loggedIn) {
            mWebService.apiDeleteFavorite(
                mContext, getString(R.string.removing_from_favorites), tapedCampaign.CampaignID + "",
                new WebService.ProcessResponse<List<CampaignModel>>() {
                    @Override
                    public void onSuccess(ApiResponseModel<List<CampaignModel>> response) {
                        if (LastGrabApplication.serviceConnected) {
                            LastGrabApplication.locationService.mFavoriteCampaigns.clear();
                            if (response.Data != null) {
                                LastGrabApplication.locationService.mFavoriteCampaigns.addAll(response.Data);
                            }
                        }
                        Utils.hideLoadingProgress(CampaignsActivity.this.mContext, new Runnable() {
                            @Override
                            public void run() {
                                mCampaignsRecyclerViewAdapter.notifyDataSetChanged();
                                mCampaignsRecyclerViewAdapterHorizontal.notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void onError(ApiResponseModel<List<CampaignModel>> response) {
                        Utils.hideLoadingProgress(CampaignsActivity.this.mContext);
                    }
                }, new TypeToken<ApiResponseModel<List<CampaignModel>>>() {
                }.getType(), false
            );
        }
        if (SettingsService.settings.loggedInWithFacebook) {
            mWebService.apiDeleteFavoriteByFBToken(
                mContext, getString(R.string.removing_from_favorites), tapedCampaign.CampaignID + "",
                new WebService.ProcessResponse<List<CampaignModel>>() {
                    @Override
                    public void onSuccess(ApiResponseModel<List<CampaignModel>> response) {
                        if (LastGrabApplication.serviceConnected) {
                            LastGrabApplication.locationService.mFavoriteCampaigns.clear();
                            if (response.Data != null) {
                                LastGrabApplication.locationService.mFavoriteCampaigns.addAll(response.Data);
                            }
                        }
                        Utils.hideLoadingProgress(CampaignsActivity.this.mContext, new Runnable() {
                            @Override
                            public void run() {
                                mCampaignsRecyclerViewAdapter.notifyDataSetChanged();
                                mCampaignsRecyclerViewAdapterHorizontal.notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void onError(ApiResponseModel<List<CampaignModel>> response) {
                        Utils.hideLoadingProgress(CampaignsActivity.this.mContext);
                    }
                }, new TypeToken<ApiResponseModel<List<CampaignModel>>>() {
                }.getType(), false
            );
        }

    }

    /**
     * Create intent to open the campaign detail screen
     *
     * @param selectedCampaignId
     * @param position
     */
    public void navigateToCampaignDetail(int selectedCampaignId, int position) {
        // On Lollipop and later, the tapped image becomes a shared element. Its transition name
        // gets the list position added, and that name is passed as an extra so the detail screen
        // can use the same one. Older versions just start the activity.
        Intent intent = new Intent(this, CampaignDetailActiity.class);
        intent.putExtra("campaignId", selectedCampaignId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Pair[] pairs = {
                    Pair.create(campaignImageShare, "to_campaign_detail_transition" + position)
            };
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this, pairs);
            intent.putExtra("transitionName", "to_campaign_detail_transition" + position);
            startActivity(intent, options.toBundle());
        } else {
            startActivity(intent);
        }
    }

    /**
     * Set up the action to be performed after all data is loaded
     */
    public void setupOnDataLoadAction() {
        // Every notification repopulates the list. Only CAMPAIGNS messages that are not
        // "start-loading-" stop the pull-to-refresh spinner. The floating actions are rebuilt
        // because the login flags may have changed while the data loaded.
        super.baseInterface = new BaseInterface() {
            @Override
            public void notificationWasCome(String message) {
                showLoadedData(message);
                if (message.contains("CAMPAIGNS") && !message.contains("start-loading-")) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                setupFloatingActions();
            }
        };
    }

    /**
     * Method loads the basic content
     */
    public void showLoadedData(String message) {
        // The message is not inspected; every notification causes a full repopulate.
        populateCampaigns();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Undoes the disable from itemClicked, then asks the application to check the loading
        // state again.
        mCampaignsRecyclerView.setEnabled(true);
        LastGrabApplication.checkLoadingStatus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The screen starts in list mode, so only the show-map item is visible.
        getMenuInflater().inflate(R.menu.menu_campaigns_activity, menu);
        mShowMapMenuItem = menu.findItem(R.id.action_show_map);
        mShowListMenuItem = menu.findItem(R.id.action_show_list);

        mShowListMenuItem.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
            // Switches to map mode. It swaps the two menu items, fades the map and carousel in and
            // the list out, and moves the floating menu to the 286 dp margin set. If the menu was
            // open, it closes first and the move starts later (400 instead of 100). The main
            // button then gets the map-mode toggle, and setupMap rebuilds the markers and frames
            // the camera.
            case R.id.action_show_map:
                mShowMapMenuItem.setVisible(false);
                mShowListMenuItem.setVisible(true);

                AnimationUtils.applyAnimationWithFinalShow(mContext, mGoogleMapView, R.anim.animation_fade_out, 0);
                AnimationUtils.applyAnimationWithFinalHide(mContext, mCampaignsRecyclerView, R.anim.animation_fade_in_fast, 0);
                AnimationUtils.applyAnimationWithFinalShow(mContext, mCampaignsRecyclerViewHorizontal, R.anim.animation_fade_out, 0);

                if (mFloatingMenu.isOpened()) {
                    mFloatingMenu.close(true);
                    AnimationUtils.applyAnimationWithFinalHide(mContext, mFloatingBlackOverlay, R.anim.animation_fade_in_fast, 0);
                    AnimationUtils.marginsAnimation(mFloatingMenu, 0, 0, Utils.dpToPx(16), Utils.dpToPx(16), 0, 0, Utils.dpToPx(16), Utils.dpToPx(286), 500, 400, null);
                } else {
                    AnimationUtils.marginsAnimation(mFloatingMenu, 0, 0, Utils.dpToPx(16), Utils.dpToPx(16), 0, 0, Utils.dpToPx(16), Utils.dpToPx(286), 500, 100, null);
                }

                setFloatingButtonListenerFromCenter();

                setupMap();
                return true;
            // Switches back to list mode with the opposite fades and the list-mode toggle. The
            // margins animate back to 16 dp only when the menu was closed. The map keeps its
            // markers while hidden.
            case R.id.action_show_list:
                mShowListMenuItem.setVisible(false);
                mShowMapMenuItem.setVisible(true);

                AnimationUtils.applyAnimationWithFinalShow(mContext, mCampaignsRecyclerView, R.anim.animation_fade_out, 0);
                AnimationUtils.applyAnimationWithFinalHide(mContext, mGoogleMapView, R.anim.animation_fade_in_fast, 0);
                AnimationUtils.applyAnimationWithFinalHide(mContext, mCampaignsRecyclerViewHorizontal, R.anim.animation_fade_in_fast, 0);

                if (mFloatingMenu.isOpened()) {
                    mFloatingMenu.close(true);
                    AnimationUtils.applyAnimationWithFinalHide(mContext, mFloatingBlackOverlay, R.anim.animation_fade_in_fast, 0);
                } else {
                    AnimationUtils.marginsAnimation(mFloatingMenu, 0, 0, Utils.dpToPx(16), Utils.dpToPx(286), 0, 0, Utils.dpToPx(16), Utils.dpToPx(16), 500, 100, null);
                }

                setFloatingButtonListenerFromBottom();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Finishes through any shared-element return transition, then plays the slide-out that
        // matches the slide-in from onCreate.
        supportFinishAfterTransition();
        overridePendingTransition(R.anim.animation_fade_out_fast, R.anim.slide_out_bottom);
    }

    /**
     * Draw selected campaign marker
     *
     * @param marker
     */
    public void highlightMarker(Marker marker) {
        // Resets every campaign marker to the plain icon, then highlights the given one. Passing
        // null just clears the highlight. It needs mCampaignsMarkers, which exists only after
        // setupMap's first map callback.
        for (Marker m : mCampaignsMarkers) {
            m.setIcon(mIcon);
        }
        if (marker != null) {
            marker.setIcon(mIconHighlighted);
        }
    }

    /**
     * Method for set up the map
     */
    private void setupMap() {
        // The work happens when the map is ready, and each call redoes all of it. It re-registers
        // the listeners, drops the old markers, and builds new ones from mCampaigns. applyFilter
        // calls this after every filter change, so the markers always match the list order.
        mGoogleMapView.getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap googleMap) {
                mGoogleMap = googleMap;
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                mGoogleMap.setOnMapClickListener(CampaignsActivity.this);
                mGoogleMap.setOnMarkerClickListener(CampaignsActivity.this);
                mGoogleMap.setOnCameraChangeListener(CampaignsActivity.this);
                mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        onMarkerClick(marker);
                    }
                });

                // Remove any markers if exists
                if (mCampaignsMarkers != null && mCampaignsMarkers.size() > 0) {
                    for (Marker campaignMarker : mCampaignsMarkers) {
                        campaignMarker.remove();
                    }
                }

                // Loaded here rather than in onCreate because BitmapDescriptorFactory needs the
                // maps system ready, and the ready callback guarantees that.
                mIconHighlighted = BitmapDescriptorFactory.fromResource(R.drawable.logo);
                mIcon = BitmapDescriptorFactory.fromResource(R.drawable.logo_1);
                mIconMyLocation = BitmapDescriptorFactory.fromResource(R.drawable.dot);

                final LatLng currentLatLon = new LatLng(SettingsService.settings.locationLatitude, SettingsService.settings.locationLongitude);

                // The old position marker is removed first, so repeated runs do not stack markers.
                if (mMyLocationMarker != null) {
                    mMyLocationMarker.remove();
                }
                // getCoords runs before getBitmap in these lines. It therefore uses the offset
                // from the previous getBitmap call, which is 0 on the first run. onCameraChange
                // places the marker again with the new value.
                final MarkerOptions options = new MarkerOptions();
                options.position(getCoords(SettingsService.settings.locationLatitude, SettingsService.settings.locationLongitude));
                options.icon(BitmapDescriptorFactory.fromBitmap(getBitmap()));
                mMyLocationMarker = mGoogleMap.addMarker(options);
                mMyLocationMarker.showInfoWindow();

                if (mCampaigns != null) {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    mCampaignsMarkers = new ArrayList<>();

                    for (CampaignModel campaign : mCampaigns) {
                        // LatLongPos holds latitude and longitude separated by "/". For example,
                        // "45.5/-73.6" gives 45.5 and -73.6.
                        String[] latLong = campaign.Company.LatLongPos.split("/");
                        double latitude = Double.parseDouble(latLong[0]);
                        double longitude = Double.parseDouble(latLong[1]);
                        LatLng destination = new LatLng(latitude, longitude);

                        MarkerOptions campaignMarkerOptions = new MarkerOptions()
                                .position(destination)
                                .title(campaign.Company.CompanyName)
                                .icon(mIcon);
                        mCampaignsMarkers.add(mGoogleMap.addMarker(campaignMarkerOptions));
                        builder.include(destination);
                    }

                    // The user's position joins the bounds, so the framed view shows both the user
                    // and every campaign.
                    builder.include(currentLatLon);
                    final LatLngBounds bounds = builder.build();

                    int padding = Utils.dpToPx(70); // offset from edges of the map in pixels
                    // Frames the bounds with the 70 dp padding, worked out once here and run after
                    // the delay below.
                    final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);

                    Handler handler = new Handler();
                    if (mCampaignsMarkers.size() > 0) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The camera moves only when the map is on screen. In list mode, a
                                // refilter rebuilds the markers but leaves the camera alone.
                                if (mGoogleMapView.getVisibility() == View.VISIBLE) {
                                    mGoogleMap.animateCamera(cameraUpdate);
                                }
                            }
                        }, 100);
                    } else {
                        // With no campaign markers, it zooms to 14 around the user instead of
                        // fitting bounds.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CameraPosition cameraPosition = new CameraPosition.Builder()
                                        .target(currentLatLon)
                                        .zoom(14)
                                        .build();
                                mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                            }
                        }, 100);
                    }
                }
            }
        });
    }

    private int convertMetersToPixels(double lat, double lng, double radiusInMeters) {
        // Radius of the circle of latitude at lat: the full radius times cos(lat). A metre east
        // covers more degrees of longitude than a metre north covers of latitude.
        double radiusAtLocation = EARTH_RADIUS * Math.cos(lat * Math.PI / 180);

        // Moves the point north by radiusInMeters/EARTH_RADIUS radians and east by
        // radiusInMeters/radiusAtLocation radians, both turned into degrees. Example at latitude
        // 60 for 200 m: cos is 0.5, the local radius is 3,189,050 m, longitude grows by about
        // 0.003593 degrees and latitude by about 0.001797.
        double lat2 = lat + (radiusInMeters / EARTH_RADIUS) * (180 / Math.PI);
        double lng2 = lng + (radiusInMeters / radiusAtLocation) * (180 / Math.PI);

        Point p1 = mGoogleMap.getProjection().toScreenLocation(new LatLng(lat, lng));
        Point p2 = mGoogleMap.getProjection().toScreenLocation(new LatLng(lat2, lng2));

        // Only the horizontal screen distance is returned. It comes from the current projection,
        // so the result changes with every zoom level.
        return Math.abs(p1.x - p2.x);
    }

    /**
     * Draws the position marker image. Its size in pixels matches 200 m at the current zoom, but
     * it is never smaller than the dot icon. Example with a 24 px icon: a radius of 8 is raised to
     * 12, giving a 24 by 24 bitmap with no circle. A radius of 40 gives an 80 by 80 bitmap with a
     * filled, outlined circle and the dot drawn at 28, 28.
     */
    private Bitmap getBitmap() {
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(0x110000FF);
        fillPaint.setStyle(Paint.Style.FILL);

        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(Color.BLUE);
        strokePaint.setStyle(Paint.Style.STROKE);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.dot);
        int radius = convertMetersToPixels(SettingsService.settings.locationLatitude, SettingsService.settings.locationLongitude, 200);

        // Stored before clamping, so getCoords uses the true 200 m pixel radius even when the
        // bitmap is larger.
        offset = radius;
        if (radius < icon.getWidth() / 2) {
            radius = icon.getWidth() / 2;
        }
        Bitmap output = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // The circle is drawn only when the radius was not raised to the icon's half width. When
        // the two are equal, only the dot shows.
        if (radius != icon.getWidth() / 2) {
            canvas.drawCircle(radius, radius, radius, fillPaint);
            canvas.drawCircle(radius, radius, radius, strokePaint);
        }
        canvas.drawBitmap(icon, radius - icon.getWidth() / 2, radius - icon.getHeight() / 2, new Paint());

        return output;
    }

    /**
     * Converts the location to a screen point, moves it down by offset plus 40 dp, then converts
     * back to a map position. A marker's default anchor is the bottom centre of its icon, so
     * lowering the anchor this way moves the drawn icon down on screen. Because it uses the
     * current projection, it must be called again after each camera change.
     */
    private LatLng getCoords(double lat, double lng) {
        final LatLng latLng = new LatLng(lat, lng);
        Projection proj = mGoogleMap.getProjection();
        Point p = proj.toScreenLocation(latLng);
        p.set(p.x, p.y + offset + Utils.dpToPx(40));
        return proj.fromScreenLocation(p);
    }

    @Override
    public void onMapClick(LatLng point) {
        mInfoWindowShown = false;
        mLastMarkerTapped = null;
        highlightMarker(null);
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        // Jump to the item in the horizontal list
        for (int i = 0; i < mCampaignsMarkers.size(); i++) {
            // Only campaign markers match. The position marker matches none, so it never scrolls
            // the carousel.
            if (mCampaignsMarkers.get(i).getId().equals(marker.getId())) {
                final int finalI = i;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        highlightMarker(marker);
                        mCampaignsRecyclerViewHorizontal.smoothScrollToPosition(finalI);
                    }
                });
            }
        }

        // Default behaviour
        if (mLastMarkerTapped == null) {
            mLastMarkerTapped = marker;
            mInfoWindowShown = true;
            marker.showInfoWindow();
        } else if (!mLastMarkerTapped.getId().equals(marker.getId())) {
            mInfoWindowShown = true;
            mLastMarkerTapped = marker;
            marker.showInfoWindow();
        } else if (mInfoWindowShown) {
            for (int i = 0; i < mCampaignsMarkers.size(); i++) {
                if (mCampaignsMarkers.get(i).getId().equals(marker.getId())) {
                    return false;
                }
            }
        } else {
            mInfoWindowShown = true;
            mLastMarkerTapped = marker;
            marker.showInfoWindow();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(marker.getPosition())
                        .zoom(16)
                        .build();
                mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        });
        // Returning false keeps the map's default marker handling in place as well as the zoom to
        // 16 started above.
        return false;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // The position marker's place is worked out in screen pixels, so every camera change must
        // work it out again or it drifts away from the circle's centre. This assumes setupMap has
        // already created the marker.
        mMyLocationMarker.setPosition(getCoords(SettingsService.settings.locationLatitude, SettingsService.settings.locationLongitude));

        // A camera move collapses an expanded options bar, in the same way a list scroll does.
        if (mOptionsBarTwoLines.getVisibility() == View.VISIBLE && optionsBarOpened) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    optionsBarOpened = false;
                    AnimationUtils.resizeAnimation(mOptionsBarTwoLines, mOptionsBarOneLine.getWidth(), mOptionsBarOneLine.getHeight(), 500);
                    AnimationUtils.applyAnimationWithFinalShow(mContext, mOptionsBarOneLine, R.anim.animation_fade_out_fast, 0);
                    AnimationUtils.animateImageFromTo(mContext, mTimeIcon2, mTimeIcon1, 500);
                    AnimationUtils.animateImageFromTo(mContext, mPeopleIcon2, mPeopleIcon1, 500);
                }
            });
        }
    }

    /**
     * Setup floating actions if user logged in or not
     */
    public void setupFloatingActions() {
        // Either login flag counts as logged in: logout is shown and login hidden, otherwise the
        // reverse. The profile button is hidden in both cases. The listeners below are reassigned
        // on each call, each replacing the previous one.
        if (SettingsService.settings.loggedIn || SettingsService.settings.loggedInWithFacebook) {
            mFloatingLogin.setVisibility(View.GONE);
            if (mFloatingLogout.getVisibility() != View.VISIBLE) {
                mFloatingLogout.setVisibility(View.VISIBLE);
            }
            mFloatingProfile.setVisibility(View.GONE);
        } else {
            if (mFloatingLogin.getVisibility() != View.VISIBLE) {
                mFloatingLogin.setVisibility(View.VISIBLE);
            }
            mFloatingLogout.setVisibility(View.GONE);
            mFloatingProfile.setVisibility(View.GONE);
        }

        mFloatingLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap animation plays to its end before the runnable closes the menu and opens
                // the login screen.
                AnimationUtils.applyAnimationWithRunnable(mContext, mFloatingLogin, R.anim.animation_tap, 0, new Runnable() {
                    @Override
                    public void run() {
                        AnimationUtils.applyAnimationWithFinalHide(mContext, mFloatingBlackOverlay, R.anim.animation_fade_in_fast, 0);
                        mFloatingMenu.close(true);
                        navigateToLoginPage();
                    }
                });
            }
        });

        mFloatingLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimationUtils.applyAnimationWithRunnable(mContext, mFloatingLogout, R.anim.animation_tap, 0, new Runnable() {
                    @Override
                    public void run() {
                        // Logout clears the profile, both tokens and both flags, then saves before
                        // moving on, so the login screen reads the stored settings as logged out.
                        SettingsService.settings.userProfile = null;
                        SettingsService.settings.facebookToken = "";
                        SettingsService.settings.token = "";
                        SettingsService.settings.loggedIn = false;
                        SettingsService.settings.loggedInWithFacebook = false;
                        SettingsService.saveSettings();

                        AnimationUtils.applyAnimationWithFinalHide(mContext, mFloatingBlackOverlay, R.anim.animation_fade_in_fast, 0);
                        mFloatingMenu.close(true);
                        navigateToLoginPage();
                    }
                });
            }
        });

        mFloatingShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimationUtils.applyAnimationWithFinalHide(mContext, mFloatingBlackOverlay, R.anim.animation_fade_in_fast, 0);
                mFloatingMenu.close(true);
                shareWithFacebookAction();
            }
        });

        // Favorites and bookings both need a login of either kind. Without one, they open the
        // login screen with the "shouldLogin" message extra instead.
        mFloatingFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimationUtils.applyAnimationWithFinalHide(mContext, mFloatingBlackOverlay, R.anim.animation_fade_in_fast, 0);
                mFloatingMenu.close(true);
                if (!SettingsService.settings.loggedIn && !SettingsService.settings.loggedInWithFacebook) {
                    navigateToLoginPageWithMessage();
                } else {
                    navigateToFavorites();
                }
            }
        });

        mFloatingBookings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimationUtils.applyAnimationWithFinalHide(mContext, mFloatingBlackOverlay, R.anim.animation_fade_in_fast, 0);
                mFloatingMenu.close(true);
                if (!SettingsService.settings.loggedIn && !SettingsService.settings.loggedInWithFacebook) {
                    navigateToLoginPageWithMessage();
                } else {
                    navigateToMyBookings();
                }
            }
        });
    }

    /**
     * Open login page with the message
     */
    public void navigateToLoginPageWithMessage() {
        Intent intent = new Intent(this, LoginSignUpActivity.class);
        intent.putExtra("message", "shouldLogin");
        startActivity(intent);
    }

    /**
     * Navigate to bookings screen
     */
    public void navigateToMyBookings() {
        Intent intent = new Intent(this, MyBookingsActivity.class);
        startActivity(intent);
    }

    /**
     * Navigate to favorites screen
     */
    public void navigateToFavorites() {
        Intent intent = new Intent(this, FavoritesActivity.class);
        startActivity(intent);
    }

    /**
     * Navigate to login screen
     */
    public void navigateToLoginPage() {
        Intent intent = new Intent(this, LoginSignUpActivity.class);
        startActivity(intent);
    }

    /**
     * Action for sharing on facebook
     */
    public void shareWithFacebookAction() {
        try {
            Uri.parse("android.resource" + "://" +
                            getResources().getResourcePackageName(R.drawable.app_icon) + '/' +
                            getResources().getResourceTypeName(R.drawable.app_icon) + '/' +
                            getResources().getResourceEntryName(R.drawable.app_icon)
            );
            // mContext is cast to this activity, so the share dialog is bound to this screen. The
            // callbacks are registered with the app-wide callback manager, and all three leave the
            // result unhandled.
            ShareDialog shareDialog = new ShareDialog((CampaignsActivity) mContext);
            shareDialog.registerCallback(LastGrabApplication.getFacebookCallBackManager(), new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException error) {
                }
            });

            // When the link share dialog cannot be shown, the user gets the same "log in with
            // Facebook" message as for any exception thrown above.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse("http://www.app-site.example/"))
                        .build();

                shareDialog.show(content);
            } else {
                MessagesService.simpleMessage(mContext, getString(R.string.login_with_facebook_please));
            }
        } catch (Exception e) {
            MessagesService.simpleMessage(mContext, getString(R.string.login_with_facebook_please));
        }
    }

    /**
     * Greys out and disables all four time chips, then enables only the meal times that the
     * category's campaigns offer. The chosen time goes up as higher ids appear. Example: campaigns
     * of types 3 then 1 give 0 to 3 on the first, and the 1 only enables its chip. With no
     * campaigns the value stays 0, nothing is selected, and the list ends up empty.
     */
    public void recheckSelectors() {
        mTimeSelector1.setEnabled(false);
        mTimeSelector1.setBackgroundResource(R.drawable.button_rounded_corners_small_clear);
        mTimeSelector1.setTextColor(getResources().getColor(R.color.divider));

        mTimeSelector2.setEnabled(false);
        mTimeSelector2.setBackgroundResource(R.drawable.button_rounded_corners_small_clear);
        mTimeSelector2.setTextColor(getResources().getColor(R.color.divider));

        mTimeSelector3.setEnabled(false);
        mTimeSelector3.setBackgroundResource(R.drawable.button_rounded_corners_small_clear);
        mTimeSelector3.setTextColor(getResources().getColor(R.color.divider));

        mTimeSelector4.setEnabled(false);
        mTimeSelector4.setBackgroundResource(R.drawable.button_rounded_corners_small_clear);
        mTimeSelector4.setTextColor(getResources().getColor(R.color.divider));

        List<CampaignModel> campaigns = filterCampaignsByCategory(LastGrabApplication.locationService.getCampaigns());
        // The chosen time restarts at none, so the loop below chooses the latest meal time present.
        mFilterTimeSelected = 0;
        for (CampaignModel campaignModel : campaigns) {
            switch (campaignModel.SessionType.SessionTypeID) {
                case 1:
                    mTimeSelector1.setEnabled(true);
                    mTimeSelector1.setTextColor(getResources().getColor(R.color.secondary_text));
                    if (mFilterTimeSelected < 1) {
                        changeTimeSelector(mFilterTimeSelected, 1);
                        mFilterTimeSelected = 1;
                    }
                    break;
                case 2:
                    mTimeSelector2.setEnabled(true);
                    mTimeSelector2.setTextColor(getResources().getColor(R.color.secondary_text));
                    if (mFilterTimeSelected < 2) {
                        changeTimeSelector(mFilterTimeSelected, 2);
                        mFilterTimeSelected = 2;
                    }
                    break;
                case 3:
                    mTimeSelector3.setEnabled(true);
                    mTimeSelector3.setTextColor(getResources().getColor(R.color.secondary_text));
                    if (mFilterTimeSelected < 3) {
                        changeTimeSelector(mFilterTimeSelected, 3);
                        mFilterTimeSelected = 3;
                    }
                    break;
                case 4:
                    mTimeSelector4.setEnabled(true);
                    mTimeSelector4.setTextColor(getResources().getColor(R.color.secondary_text));
                    if (mFilterTimeSelected <= 4) {
                        changeTimeSelector(mFilterTimeSelected, 4);
                        mFilterTimeSelected = 4;
                    }
                    break;
            }
        }

        // Updates the labels and runs the first filter with the meal time just chosen.
        setSelectedValues();
    }

    public void applyFilter() {
        // Starts again from the service's full campaign list on each call, so earlier filters
        // never narrow later ones.
        List<CampaignModel> campaigns = filterCampaignsByCategory(LastGrabApplication.locationService.getCampaigns());

        LinkedList<CampaignModel> filtered = new LinkedList<>();
        for (CampaignModel campaignModel : campaigns) {
            int numberOfSeats = 0;
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Date today = Calendar.getInstance().getTime();
            String currentDate = df.format(today);
            currentDate += "T00:00:00";
            List<String> nearestTimes = new ArrayList<>();

            for (TimeSlotModel slot : campaignModel.TimeSlots) {
                // The seat total counts the places of every slot of the campaign.
                numberOfSeats += slot.NrOfPlaces;

                slot.EndTime.compareToIgnoreCase(currentDate);
                int resultFrom = slot.StartTime.compareToIgnoreCase(currentDate);
                if (resultFrom > 0) {
                    nearestTimes.add(slot.StartTime.replaceAll("^(.+)T", "").replaceAll(":00$", ""));
                }
            }

            // Keeps a campaign whose meal time equals the chosen one and whose seat total reaches
            // the people count. Example: slots of 2 and 2 places give 4, so "4 people" keeps it
            // and "5 people" drops it. With "any" (0), every campaign of that meal time stays.
            if (mFilterTimeSelected == campaignModel.SessionType.SessionTypeID && mFilterPeopleCount <= numberOfSeats) {
                filtered.add(campaignModel);
            }
        }

        // The list is refilled in place with the sorted result, open campaigns first and then by
        // distance, so the adapters that hold mCampaigns see the new content.
        mCampaigns.clear();
        mCampaigns.addAll(orderCampaigns(filtered));

        if (mCampaignsRecyclerViewAdapter != null) {
            mCampaignsRecyclerViewAdapter.notifyDataSetChanged();
        }
        if (mCampaignsRecyclerViewAdapterHorizontal != null) {
            mCampaignsRecyclerViewAdapterHorizontal.notifyDataSetChanged();
        }
        // The placeholder follows every filter change, not only data loads.
        if (mCampaigns.size() > 0) {
            mNoCampaignsPlaceholder.setVisibility(View.GONE);
        } else {
            mNoCampaignsPlaceholder.setVisibility(View.VISIBLE);
        }
        // The markers are rebuilt after every filter change, so marker indices keep matching the
        // new list.
        setupMap();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts an analytics session each time the screen becomes visible; onStop ends it, so
        // each start has a matching end.
        FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(mContext);
    }

    @Override
    protected void onDestroy() {
        // The map goes with the screen.
        mGoogleMapView.onDestroy();
        super.onDestroy();
    }
}
