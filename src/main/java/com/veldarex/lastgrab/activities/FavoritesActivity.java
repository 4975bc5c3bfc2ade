/*
 * Lists the signed-in user's favorite campaigns and lets the user open or remove one. The rows
 * come from a local copy of the location service's mFavoriteCampaigns, held in
 * mCampaignsFavorites, which backs a CampaignsRecyclerViewAdapter. Tapping a row opens
 * CampaignDetailActiity with the campaign id, using a shared-element image transition on Lollipop
 * and later. Removing a row sends a delete request for account and Facebook logins. On success,
 * the request replaces both the shared list and the local copy with the returned data, then
 * refreshes the adapter once the progress is hidden. The screen slides in from the bottom, slides
 * out on back or up, and can be swiped away through Slidr.
 */
package com.veldarex.lastgrab.activities;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.google.gson.reflect.TypeToken;
import com.veldarex.lastgrab.LastGrabApplication;
import com.veldarex.lastgrab.R;
import com.veldarex.lastgrab.adapters.CampaignsRecyclerViewAdapter;
import com.veldarex.lastgrab.models.ApiResponseModel;
import com.veldarex.lastgrab.models.CampaignModel;
import com.veldarex.lastgrab.services.SettingsService;
import com.veldarex.lastgrab.services.WebService;
import com.veldarex.lastgrab.utils.Utils;
import com.r0adkll.slidr.Slidr;

import java.util.ArrayList;
import java.util.List;

public class FavoritesActivity extends BaseActivity implements CampaignsRecyclerViewAdapter.ClickListener {

    /**
     * The adapter keeps this same list instance, so it is cleared and refilled in place, never
     * reassigned.
     */
    private List<CampaignModel> mCampaignsFavorites = new ArrayList<>();

    //campaigns
    private CampaignsRecyclerViewAdapter mCampaignsRecyclerViewAdapter;
    private RecyclerView mCampaignsFavoritesRecyclerView;
    private LinearLayoutManager mCampaignsFavoritesListLayoutManager;

    //others
    private Toolbar mToolBar;

    private WebService mWebService;

    /**
     * Set from the tapped row just before navigation and used as the shared element of the
     * transition.
     */
    public static ImageView campaignImageShare;//share campaign thumb image animating

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs the enter animation for this screen's opening transition.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.animation_fade_in_fast);
        setContentView(R.layout.activity_favorites);

        //load ui elements
        mCampaignsFavoritesRecyclerView = (RecyclerView) findViewById(R.id.favorites_recycler_view);
        mCampaignsFavoritesListLayoutManager = new LinearLayoutManager(this);
        mCampaignsFavoritesRecyclerView.setLayoutManager(mCampaignsFavoritesListLayoutManager);

        //toolbar
        mToolBar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(mToolBar);
        // The home arrow is handled in onOptionsItemSelected as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.favorite_campaigns);

        // mContext was already set by BaseActivity.onCreate during super.onCreate.
        mWebService = new WebService(mContext);

        //populate data
        populateCampaigns();

        //set slide back ability
        int primaryColor = getResources().getColor(R.color.primary);
        int primaryDarkColor = getResources().getColor(R.color.primary_dark);
        // Attaches swipe-to-go-back, configured by Utils with a null second argument.
        Slidr.attach(this, Utils.getSliderConfig(mContext, null));
    }

    public void populateCampaigns() {
        // runOnUiThread runs at once on the UI thread and posts otherwise, so adapter changes
        // always happen on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the service is not connected, the list stays as it was and no adapter is
                // created.
                if (LastGrabApplication.serviceConnected) {
                    mCampaignsFavorites.clear();
                    // Copies the service's list rather than sharing it, so the adapter only sees
                    // changes made here.
                    mCampaignsFavorites.addAll(LastGrabApplication.locationService.mFavoriteCampaigns);

                    // The first call creates and attaches the adapter; later calls only notify it
                    // of the refilled list.
                    if (mCampaignsRecyclerViewAdapter == null) {
                        mCampaignsRecyclerViewAdapter = new CampaignsRecyclerViewAdapter(FavoritesActivity.this, mCampaignsFavorites);
                        mCampaignsFavoritesRecyclerView.setAdapter(mCampaignsRecyclerViewAdapter);
                        mCampaignsRecyclerViewAdapter.setClickListener(FavoritesActivity.this);
                    } else {
                        mCampaignsRecyclerViewAdapter.notifyDataSetChanged();
                    }

                }
            }
        });
    }


    @Override
    public void itemClicked(View view, int position) {
        campaignImageShare = (ImageView) view.findViewById(R.id.item_campaign_image);

        // position indexes mCampaignsFavorites, the same list the adapter displays.
        navigateToCampaignDetail(mCampaignsFavorites.get(position).CampaignID, position);
    }

    public void navigateToCampaignDetail(final int selectedCampaignId, final int position) {
        final Intent i = new Intent(this, CampaignDetailActiity.class);
        i.putExtra("campaignId", selectedCampaignId);
        i.putExtra("from", "Favorites");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The transition name carries the row position, e.g. row 3 gives
            // "to_campaign_detail_transition3". It is also passed as an extra so the detail screen
            // can match it.
            Pair<View, String> pairs[] = new Pair[]{
                    Pair.create((View) campaignImageShare, "to_campaign_detail_transition" + position)
            };
            final ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this, pairs);
            i.putExtra("transitionName", "to_campaign_detail_transition" + position);
            startActivity(i, options.toBundle());
        } else {
            startActivity(i);
        }
    }

    @Override
    public void addFavorite(View view, int position) {
    }

    @Override
    public void removeFavorite(View view, int position) {
        // The campaign is taken before the request, while position still matches the list.
        final CampaignModel tapedCampaign = mCampaignsFavorites.get(position);
        // Both login flags are checked separately, so if both are true two delete requests are
        // sent and each success replaces the lists again.
        if (SettingsService.settings.loggedIn) {
            mWebService.apiDeleteFavorite(mContext, getString(R.string.removing_from_favorites),
                    "" + tapedCampaign.CampaignID,
                    new WebService.ProcessResponse<List<CampaignModel>>() {
                        @Override
                        public void onSuccess(ApiResponseModel<List<CampaignModel>> response) {
                            if (LastGrabApplication.serviceConnected) {
                                // Clearing before adding replaces the shared favorites; a null
                                // Data leaves them empty.
                                LastGrabApplication.locationService.mFavoriteCampaigns.clear();
                                if (response.Data != null) {
                                    LastGrabApplication.locationService.mFavoriteCampaigns.addAll(response.Data);
                                }
                                mCampaignsFavorites.clear();
                                mCampaignsFavorites.addAll(LastGrabApplication.locationService.mFavoriteCampaigns);
                            }
                            // The adapter is notified only after the progress is hidden, via the
                            // runnable.
                            Utils.hideLoadingProgress(mContext, new Runnable() {
                                @Override
                                public void run() {
                                    mCampaignsRecyclerViewAdapter.notifyDataSetChanged();
                                }
                            });
                        }

                        @Override
                        public void onError(ApiResponseModel<List<CampaignModel>> response) {
                            // On error both lists stay unchanged and only the progress is hidden.
                            Utils.hideLoadingProgress(mContext);
                        }
                    },
                    new TypeToken<ApiResponseModel<List<CampaignModel>>>() {
                    }.getType(), false);
        }
        // Same handling as the account path, but the delete is authorised by the Facebook token.
        if (SettingsService.settings.loggedInWithFacebook) {
            mWebService.apiDeleteFavoriteByFBToken(mContext, getString(R.string.removing_from_favorites),
                    "" + tapedCampaign.CampaignID,
                    new WebService.ProcessResponse<List<CampaignModel>>() {
                        @Override
                        public void onSuccess(ApiResponseModel<List<CampaignModel>> response) {
                            if (LastGrabApplication.serviceConnected) {
                                LastGrabApplication.locationService.mFavoriteCampaigns.clear();
                                if (response.Data != null) {
                                    LastGrabApplication.locationService.mFavoriteCampaigns.addAll(response.Data);
                                }
                                mCampaignsFavorites.clear();
                                mCampaignsFavorites.addAll(LastGrabApplication.locationService.mFavoriteCampaigns);
                            }
                            Utils.hideLoadingProgress(mContext, new Runnable() {
                                @Override
                                public void run() {
                                    mCampaignsRecyclerViewAdapter.notifyDataSetChanged();
                                }
                            });
                        }

                        @Override
                        public void onError(ApiResponseModel<List<CampaignModel>> response) {
                            Utils.hideLoadingProgress(mContext);
                        }
                    },
                    new TypeToken<ApiResponseModel<List<CampaignModel>>>() {
                    }.getType(), false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_clear, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow takes the same path as back, so both play the same exit animation.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes once (super.onBackPressed would finish too), so that the shared-element return
        // transition can play before the exit slide-down.
        supportFinishAfterTransition();
        // Slides the screen out to the bottom, mirroring the enter animation.
        overridePendingTransition(R.anim.animation_fade_out_fast,
                R.anim.slide_out_bottom);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BaseActivity's onStart, run through super, has already made the same call, so each start
        // and stop opens and ends two sessions.
        FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(mContext);
    }
}
