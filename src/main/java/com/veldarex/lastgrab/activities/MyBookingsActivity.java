/*
 * Shows the signed-in user's bookings in a list and lets the user delete one after a yes/no
 * question. The list is copied from the bookings held by LastGrabApplication.locationService, once
 * in onCreate and again each time the base class delivers a notification through baseInterface. A
 * row click carrying a BookingModel tag opens the question dialog, and its positive action sends a
 * delete request to the web service. After a successful delete the location service is asked to
 * load the bookings again. The screen slides in from the bottom and leaves with the matching
 * slide-out, and it can also be closed by swiping.
 */
package com.veldarex.lastgrab.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.gson.reflect.TypeToken;
import com.veldarex.lastgrab.Constants;
import com.veldarex.lastgrab.LastGrabApplication;
import com.veldarex.lastgrab.R;
import com.veldarex.lastgrab.adapters.BookingsRecyclerViewAdapter;
import com.veldarex.lastgrab.models.ApiResponseModel;
import com.veldarex.lastgrab.models.BookingModel;
import com.veldarex.lastgrab.models.CampaignModel;
import com.veldarex.lastgrab.models.DialogTypeModel;
import com.veldarex.lastgrab.services.DialogService;
import com.veldarex.lastgrab.services.MessagesService;
import com.veldarex.lastgrab.services.SettingsService;
import com.veldarex.lastgrab.services.WebService;
import com.veldarex.lastgrab.utils.Utils;
import com.r0adkll.slidr.Slidr;

import java.util.ArrayList;
import java.util.List;

public class MyBookingsActivity extends BaseActivity implements  BookingsRecyclerViewAdapter.ClickListener{

    private RecyclerView mBookingsRecyclerView;
    private LinearLayoutManager mBookingsRecyclerViewLayoutManager;
    private BookingsRecyclerViewAdapter mBookingsRecyclerViewAdapter;
    private TextView mNoBookingsText;
    private Toolbar mToolBar;

    //global variables
    private CampaignModel mCampaign = null;
    private int mCampaignPos = -1;
    private EditText mMofileNumberTextView;
    private WebService mWebService;
    private Button mBokaButton;
    private WebService mWebservice;
    private DialogService mDialogService;
    /**
     * The one list instance handed to the adapter; it is cleared and refilled in place, so
     * assigning a new list here would leave the adapter showing the old one.
     */
    private List<BookingModel> mBookings = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_bottom, R.anim.animation_fade_in_fast);
        setContentView(R.layout.activity_my_bookings);

        //init dialog service
        mDialogService = new DialogService();

        mNoBookingsText = (TextView) findViewById(R.id.no_bookings_text);
        mNoBookingsText.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_MEDIUM);

        mBookingsRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_bookings);
        mBookingsRecyclerViewLayoutManager = new LinearLayoutManager(this);
        mBookingsRecyclerView.setLayoutManager(mBookingsRecyclerViewLayoutManager);

        // This is the instance deleteBooking sends its requests through.
        mWebService = new WebService(mContext);

        //init custom toolbar
        mToolBar = (Toolbar) findViewById(R.id.app_bar);

        setSupportActionBar(mToolBar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.my_bookings_title);

        // The first fill uses whatever the service already holds; later changes arrive through the
        // callback registered on the next line.
        setupBookings();
        setupOnDataLoadAction();

        //Slider prop
        int primaryColor =    getResources().getColor(R.color.primary);
        int secondaryColor = getResources().getColor(R.color.primary_dark);

        // Slidr attaches swipe-to-close behaviour to this activity, using the config built by
        // Utils.
        Slidr.attach(this,  Utils.getSliderConfig(mContext, null));

    }


    public void setupOnDataLoadAction(){
        //create interface on data load

        baseInterface = new BaseInterface() {
            @Override
            public void notificationWasCome(String notificationReceiver) {
                showLoadedData(notificationReceiver);
            }
        };

    }


    public void showLoadedData(String notificationReceiver){
        setupBookings();
    }

    /**
     * Refreshes the list from the service and shows the empty-state text when there is nothing to
     * show. While the service is not connected the list keeps its previous contents, which are
     * empty on the first call.
     */
    public void setupBookings(){
        if(LastGrabApplication.serviceConnected){
            mBookings.clear();
            mBookings.addAll(LastGrabApplication.locationService.mBookings);
        }

        // The adapter is created only once, on the first call; later calls only tell it that the
        // shared list changed.
        if(mBookingsRecyclerViewAdapter == null){

            mBookingsRecyclerViewAdapter = new BookingsRecyclerViewAdapter(this, mBookings);
            mBookingsRecyclerView.setAdapter(mBookingsRecyclerViewAdapter);
            mBookingsRecyclerViewAdapter.setClickListener(this);

        }else{
            mBookingsRecyclerViewAdapter.notifyDataSetChanged();
        }

        // For example, a service holding 3 bookings hides the text, and a disconnected service on
        // first launch leaves the list empty, so the text is shown.
        if(mBookings != null && mBookings.size() >0 ){
            mNoBookingsText.setVisibility(View.GONE);
        }else{
            mNoBookingsText.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        mWebservice = new WebService(mContext);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_clear, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true when the home arrow is handled here, which marks the menu event as consumed.
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result =  super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // Finishes once, and the exit uses the fade and slide-out pair, mirroring the slide-in
        // set in onCreate.
        supportFinishAfterTransition();
        overridePendingTransition(R.anim.animation_fade_out_fast, R.anim.slide_out_bottom);
    }

    @Override
    public void mainMenuItemClicked(View view, int position) {

        // Only rows tagged with a BookingModel open the dialog; any other click is ignored.
        if(view.getTag() instanceof BookingModel){

            // DialogService is set up through its fields before createDialog is called; no action
            // is attached to cancel.
            mDialogService.simpleMessage = getString(R.string.are_you_sure_to_delete);
            mDialogService.okText = getString(R.string.ok);
            mDialogService.cancelText = getString(R.string.avbryt);
            mDialogService.onNegativeRun = null;
            // The tag is read when the row is clicked: a refresh while the question is open may
            // rebind the row to another booking.
            final BookingModel booking = (BookingModel) view.getTag();
            mDialogService.onPositibeRun = new Runnable() {
                @Override
                public void run() {
                    deleteBooking(booking.BookingID);
                }
            };
            mDialogService.createDialog(DialogTypeModel.DIALOG_QUESTION_YES_NO, mContext);

        }
    }

    /**
     * The two login flags are checked separately, so when both are true two delete requests are
     * sent, and when neither is true nothing happens. Both onError handlers are empty, so a failed
     * delete leaves the list as it is.
     */
    public void deleteBooking(String bookingID){

        if(SettingsService.settings.loggedIn){
            mWebService.apiDeleteBooking(mContext, getString(R.string.removing_booking), bookingID, new WebService.ProcessResponse<List<BookingModel>>() {
                @Override
                public void onSuccess(ApiResponseModel<List<BookingModel>> apiResponse) {
                    MessagesService.simpleMessage(mContext, getString(R.string.booking_removed));
                    // The list on screen is not changed here; the service is asked to load the
                    // bookings again, and only when it is connected.
                    if(LastGrabApplication.serviceConnected) LastGrabApplication.locationService.loadBookings();
                }

                @Override
                public void onError(ApiResponseModel<List<BookingModel>> apiResponse) {

                }
            }, new TypeToken<ApiResponseModel<List<BookingModel>>>() {}.getType(), false);

        }

        if(SettingsService.settings.loggedInWithFacebook){
            mWebService.apiDeleteBookingByFacebookToken(mContext, getString(R.string.removing_booking), bookingID, new WebService.ProcessResponse<List<BookingModel>>() {
                @Override
                public void onSuccess(ApiResponseModel<List<BookingModel>> apiResponse) {
                    MessagesService.simpleMessage(mContext, getString(R.string.booking_removed));
                    if(LastGrabApplication.serviceConnected) LastGrabApplication.locationService.loadBookings();
                }

                @Override
                public void onError(ApiResponseModel<List<BookingModel>> apiResponse) {

                }
            }, new TypeToken<ApiResponseModel<List<BookingModel>>>() {}.getType(), false);

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session spans the time the screen is visible, from onStart to onStop.
        FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(mContext);
    }
}
