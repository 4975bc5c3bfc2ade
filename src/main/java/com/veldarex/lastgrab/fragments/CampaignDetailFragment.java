/*
 * Shows one campaign image in a fragment. The caller sets campaignImageUrl before the view is
 * created. onCreateView then inflates the layout and asks the Volley image loader for the picture.
 * The progress bar is swapped for the image once a bitmap arrives, and both views are hidden if
 * the load fails.
 */
package com.veldarex.lastgrab.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.veldarex.lastgrab.R;
import com.veldarex.lastgrab.activities.CampaignDetailActiity;
import com.veldarex.lastgrab.services.VolleyServiceSingleton;

public class CampaignDetailFragment extends Fragment {

    /**
     * This must be set before onCreateView runs; if it is null, no load request is made.
     */
    public String campaignImageUrl;
    private Context mContext;
    private ImageView mCampaignImageView;
    private ProgressBar mCampaignProgress;
    private VolleyServiceSingleton mVolleyService = VolleyServiceSingleton.getInstance();
    /**
     * The loader is fetched from the singleton when the fragment is constructed, so every instance
     * of this fragment uses the same loader.
     */
    private ImageLoader mImageLoader = mVolleyService.getImageLoader();

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The context is kept for the callback below, which casts it to CampaignDetailActiity to
        // reach runOnUiThread; hosting this fragment in any other activity type throws
        // ClassCastException when a response arrives.
        mContext = getActivity();
        View v = inflater.inflate(R.layout.fragment_campaign_image, container, false);
        mCampaignImageView = (ImageView) v.findViewById(R.id.campaign_image);
        mCampaignProgress = (ProgressBar) v.findViewById(R.id.progressBar);
        if (campaignImageUrl != null) {
            // Volley's ImageLoader can call onResponse twice: first at once with a null bitmap
            // when the image is not cached, then again with the loaded bitmap.
            mImageLoader.get(campaignImageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                    ((CampaignDetailActiity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only a real bitmap ends the spinner; after the immediate null
                            // response, the progress bar stays visible while the empty image view
                            // is already shown.
                            if (response.getBitmap() != null) {
                                mCampaignProgress.setVisibility(View.GONE);
                            }
                            mCampaignImageView.setImageBitmap(response.getBitmap());
                            mCampaignImageView.setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure both views are hidden, leaving no placeholder at all.
                    mCampaignProgress.setVisibility(View.GONE);
                    mCampaignImageView.setVisibility(View.GONE);
                }
            });
        }

        return v;

    }
}
