/*
 * Shows campaigns as fixed-width cards in a RecyclerView. onBindViewHolder fills in the title,
 * category, company, favourite icon, up to three upcoming time chips, price-level rating and a
 * two-decimal distance, then loads the first campaign image through the shared Volley ImageLoader.
 * One onClick per holder handles taps on the card and on its two favourite icons, telling them
 * apart by view type and tag. All holders share mLastClickTime, so taps and long presses anywhere
 * in the list are throttled together. The context must be a CampaignsActivity, because the image
 * callbacks post to its UI thread.
 */
package com.veldarex.lastgrab.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.veldarex.lastgrab.Constants;
import com.veldarex.lastgrab.R;
import com.veldarex.lastgrab.activities.CampaignsActivity;
import com.veldarex.lastgrab.customControls.RatingBarCustom;
import com.veldarex.lastgrab.models.CampaignModel;
import com.veldarex.lastgrab.models.TimeSlotModel;
import com.veldarex.lastgrab.services.VolleyServiceSingleton;
import com.veldarex.lastgrab.utils.AnimationUtils;
import com.veldarex.lastgrab.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class HorizontalCampaignsRecyclerViewAdapter extends RecyclerView.Adapter<HorizontalCampaignsRecyclerViewAdapter.HorizontalCampaignsRecyclerViewHolder> {

    /**
     * Minimum gap, in milliseconds, between two accepted clicks or long presses.
     */
    private static final long CLICK_TIME_INTERVAL = 1000;
    List<CampaignModel> navigationData = Collections.emptyList();
    /**
     * Shared Volley ImageLoader from the app-wide singleton. Its cache is what lets a repeat bind
     * of the same URL be answered immediately.
     */
    private VolleyServiceSingleton mVolleyService = VolleyServiceSingleton.getInstance();
    private ImageLoader mImageLoader = mVolleyService.getImageLoader();
    /**
     * Seeded with the construction time, so clicks in the first second after the adapter is
     * created are ignored too.
     */
    private long mLastClickTime = System.currentTimeMillis();
    private LayoutInflater mInflater;
    private Context mContext;
    private ClickListener mClickListener;
    private LongClickListener mLongClickListener;
    private int mLastPositiion = -1;

    public HorizontalCampaignsRecyclerViewAdapter(Context context, List<CampaignModel> navData) {
        mInflater = LayoutInflater.from(context);
        navigationData = navData;
        mContext = context;
    }

    @Override
    public HorizontalCampaignsRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_recyclerview_campaign_horizontal, parent, false);
        // The card width is the display width less a 60 margin, each passed through Utils.dpToPx;
        // the height wraps the content.
        ViewGroup.LayoutParams params = new RecyclerView.LayoutParams(Utils.dpToPx((int) Utils.displayWidth(mContext)) - Utils.dpToPx(60), ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        HorizontalCampaignsRecyclerViewHolder holder = new HorizontalCampaignsRecyclerViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final HorizontalCampaignsRecyclerViewHolder viewHolder, int position) {
        // The tag records which position this holder is bound to. The asynchronous image callbacks
        // compare it with their captured pos and drop any result for a holder that has since been
        // rebound to another row.
        viewHolder.campaignImageView.setTag(position);

        CampaignModel currentItem = navigationData.get(position);
        viewHolder.campaignTitleTextView.setText(currentItem.CampaignName);
        viewHolder.campaignCategoryTextView.setText(currentItem.Company.RestaurantCategoryType.RestaurantCategoryTypeName);
        viewHolder.campaignCompanyTextView.setText(currentItem.Company.CompanyName);

        // Using INVISIBLE rather than GONE keeps the space of both icons, so the card layout does
        // not shift when the favourite state flips.
        if (currentItem.isFavorite()) {
            viewHolder.campaignFavoriteTrue.setVisibility(View.VISIBLE);
            viewHolder.campaignFavoriteFalse.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.campaignFavoriteTrue.setVisibility(View.INVISIBLE);
            viewHolder.campaignFavoriteFalse.setVisibility(View.VISIBLE);
        }

        int numberOfSeats = 0;
        // Builds midnight of today as yyyy-MM-ddT00:00:00 text for a lexicographic
        // compareToIgnoreCase against StartTime. A slot counts as upcoming only if its start sorts
        // after today's midnight, so earlier days and a start exactly at midnight are left out.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date today = Calendar.getInstance().getTime();
        String currentDate = df.format(today);
        currentDate += "T00:00:00";

        List<String> nearestTimes = new ArrayList<>();

        for (TimeSlotModel slot : currentItem.TimeSlots) {
            numberOfSeats += slot.NrOfPlaces;
            int resultTo = slot.EndTime.compareToIgnoreCase(currentDate);
            int resultFrom = slot.StartTime.compareToIgnoreCase(currentDate);
            if (resultFrom > 0) {
                // The greedy pattern drops everything up to the last T, and the next line drops
                // one trailing :00. A StartTime ending in T18:30:00 therefore shows as 18:30.
                String displayTime = slot.StartTime.replaceAll("^(.+)T", "");
                displayTime = displayTime.replaceAll(":00$", "");
                nearestTimes.add(displayTime);
            }

        }
        // All three chips are hidden first because holders are recycled. Without this, a row with
        // fewer upcoming slots would keep the times of the row bound there before.
        viewHolder.campaignTimeItem1TextView.setVisibility(View.INVISIBLE);
        viewHolder.campaignTimeItem2TextView.setVisibility(View.INVISIBLE);
        viewHolder.campaignTimeItem3TextView.setVisibility(View.INVISIBLE);
        // The first chip's background and colour are set again here because the full-booked case
        // below restyles it. Chips 2 and 3 are never restyled and keep their layout styling.
        if (nearestTimes.size() > 0) {
            viewHolder.campaignTimeItem1TextView.setText(nearestTimes.get(0));
            viewHolder.campaignTimeItem1TextView.setBackgroundResource(R.drawable.text_boardered);
            viewHolder.campaignTimeItem1TextView.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
            viewHolder.campaignTimeItem1TextView.setVisibility(View.VISIBLE);
        }
        if (nearestTimes.size() > 1) {
            viewHolder.campaignTimeItem2TextView.setText(nearestTimes.get(1));
            viewHolder.campaignTimeItem2TextView.setVisibility(View.VISIBLE);
        }
        if (nearestTimes.size() > 2) {
            viewHolder.campaignTimeItem3TextView.setText(nearestTimes.get(2));
            viewHolder.campaignTimeItem3TextView.setVisibility(View.VISIBLE);
        }
        // With no upcoming slots, the first chip becomes the fullbokat label with the red border
        // and red text colour.
        if (nearestTimes.size() == 0) {
            viewHolder.campaignTimeItem1TextView.setText(R.string.fullbokat);
            viewHolder.campaignTimeItem1TextView.setBackgroundResource(R.drawable.text_boardered_red);
            viewHolder.campaignTimeItem1TextView.setTextColor(mContext.getResources().getColor(R.color.text_color_red_highlighted));
            viewHolder.campaignTimeItem1TextView.setVisibility(View.VISIBLE);
        }
        viewHolder.ratingBar.setRating(currentItem.Company.PriceLevel);
        // Distance is split at 1000, and the remainder is cut to hundredths by integer division,
        // which truncates rather than rounds. For example, 2345 gives km 2 and 345 / 10 = 34, so
        // 2.34, while 2050 gives 50 / 10 = 5, shown as 2.05.
        int km = (int) (currentItem.Distance / 1000.0);
        int meters = (int) (currentItem.Distance % 1000.0);
        meters = meters / 10;
        // Two decimal places: pad single-digit hundredths with a leading zero
        String dist = km + ".";
        if ((meters + "").length() < 2) {
            dist += "0";
        }
        dist += meters;
        viewHolder.campaignDistanceTextView.setText(dist + mContext.getString(R.string.km));

        final int pos = position;
        // Only the first image is used, and only when its URL starts with http; in every other
        // case the default campaign drawable is shown.
        if (currentItem.CampaignImages != null && currentItem.CampaignImages.size() > 0) {
            if (currentItem.CampaignImages.get(0).ImageURL != null && currentItem.CampaignImages.get(0).ImageURL.startsWith("http")) {
                mImageLoader.get(currentItem.CampaignImages.get(0).ImageURL, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(final ImageLoader.ImageContainer response, final boolean isImmediate) {
                        ((CampaignsActivity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (pos == ((int) viewHolder.campaignImageView.getTag())) {
                                    viewHolder.campaignImageView.setImageBitmap(response.getBitmap());
                                    // On a cache miss, Volley first calls onResponse at once with
                                    // isImmediate true and a null bitmap, which clears the image.
                                    // The network result then arrives with isImmediate false, and
                                    // only that one fades in.
                                    if (!isImmediate) {
                                        AnimationUtils.applyAnimation(mContext, viewHolder.campaignImageView, R.anim.animation_fade_out_fast, 0);
                                    }
                                    viewHolder.campaignImageView.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failure changes the view only when the holder still shows this
                        // position and has no drawable yet.
                        if (pos == ((int) viewHolder.campaignImageView.getTag())) {
                            if (viewHolder.campaignImageView.getDrawable() == null && viewHolder.campaignImageView.getDrawable() != mContext.getResources().getDrawable(R.drawable.default_campaign_back)) {
                                viewHolder.campaignImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.default_campaign_back));
                                AnimationUtils.applyAnimation(mContext, viewHolder.campaignImageView, R.anim.animation_fade_out_fast, 0);
                                viewHolder.campaignImageView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            } else {
                if (viewHolder.campaignImageView.getDrawable() != mContext.getResources().getDrawable(R.drawable.default_campaign_back)) {
                    viewHolder.campaignImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.default_campaign_back));
                    viewHolder.campaignImageView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (viewHolder.campaignImageView.getDrawable() != mContext.getResources().getDrawable(R.drawable.default_campaign_back)) {
                viewHolder.campaignImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.default_campaign_back));
                viewHolder.campaignImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return navigationData.size();
    }

    public class HorizontalCampaignsRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView campaignImageView;
        public ImageView campaignFavoriteTrue;
        public ImageView campaignFavoriteFalse;
        public TextView campaignTitleTextView;
        public TextView campaignCategoryTextView;
        public TextView campaignDistanceTextView;
        public TextView campaignCompanyTextView;
        public TextView campaignTimeItem1TextView;
        public TextView campaignTimeItem2TextView;
        public TextView campaignTimeItem3TextView;
        public RatingBarCustom ratingBar;
        public TextView campaignClientsCountTextView;

        public HorizontalCampaignsRecyclerViewHolder(View itemView) {
            super(itemView);
            campaignImageView = (ImageView) itemView.findViewById(R.id.item_campaign_image);
            campaignFavoriteTrue = (ImageView) itemView.findViewById(R.id.item_campaign_favorite_true);
            campaignFavoriteFalse = (ImageView) itemView.findViewById(R.id.item_campaign_favorite_false);
            campaignTitleTextView = (TextView) itemView.findViewById(R.id.item_campaign_title);
            campaignCategoryTextView = (TextView) itemView.findViewById(R.id.item_campaign_category);
            campaignDistanceTextView = (TextView) itemView.findViewById(R.id.item_campaign_distance);
            campaignCompanyTextView = (TextView) itemView.findViewById(R.id.item_company_title);
            campaignTimeItem1TextView = (TextView) itemView.findViewById(R.id.item_campaign_time_item1);
            campaignTimeItem2TextView = (TextView) itemView.findViewById(R.id.item_campaign_time_item2);
            campaignTimeItem3TextView = (TextView) itemView.findViewById(R.id.item_campaign_time_item3);
            ratingBar = (RatingBarCustom) itemView.findViewById(R.id.item_campaign_rating_bar_custom);
            campaignClientsCountTextView = (TextView) itemView.findViewById(R.id.item_campaign_clients_count_text);

            campaignTitleTextView.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_BOLD);
            campaignCategoryTextView.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_SEMIBOLD);
            campaignDistanceTextView.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_BOLD);
            campaignTimeItem1TextView.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_SEMIBOLD);
            campaignTimeItem2TextView.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_SEMIBOLD);
            campaignTimeItem3TextView.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_SEMIBOLD);
            campaignClientsCountTextView.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_BOLD);

            itemView.setOnClickListener(this);
            // Long presses are taken only for a caller's listener: a long press nobody handles
            // still opens the row (onLongClick would take the click's time slot).
            if (mLongClickListener != null) {
                // The listener check runs once, when the holder is built. A long-click listener
                // set after holders exist never reaches them, so setLongClickListener has to be
                // called before the RecyclerView creates its rows.
                itemView.setOnLongClickListener(this);
            }
            // onClick reads these tags to tell the two favourite icons apart, since both icons
            // share the card's click handler.
            campaignFavoriteTrue.setTag("removeFavorite");
            campaignFavoriteFalse.setTag("addFavorite");
            campaignFavoriteTrue.setOnClickListener(this);
            campaignFavoriteFalse.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            long currentClickTime = System.currentTimeMillis();
            // A click is accepted only when CLICK_TIME_INTERVAL has passed since the last accepted
            // click or long press on any row. For example, taps at 0, 600 and 1000 ms keep the
            // first and third, because a rejected tap leaves mLastClickTime unchanged.
            if (currentClickTime - mLastClickTime >= CLICK_TIME_INTERVAL) {
                mLastClickTime = currentClickTime;
                if (mClickListener != null) {
                    // Only the favourite icons are ImageViews that use this handler. The card's
                    // itemView is the inflated row layout, so its taps go to itemClicked.
                    if (v instanceof ImageView) {
                        if (v.getTag().equals("removeFavorite")) {
                            mClickListener.removeFavorite(v, getAdapterPosition());
                        }
                        if (v.getTag().equals("addFavorite")) {
                            mClickListener.addFavorite(v, getAdapterPosition());
                        }
                    } else {
                        mClickListener.itemClicked(v, getAdapterPosition());
                    }
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            long currentClickTime = System.currentTimeMillis();
            if (currentClickTime - mLastClickTime >= CLICK_TIME_INTERVAL) {
                mLastClickTime = currentClickTime;
                if (mLongClickListener != null)
                    mLongClickListener.cityItemLongClicked(v, getAdapterPosition());
            }
            // Returning false leaves the press unconsumed, so the framework still delivers the
            // click on release to onClick.
            return false;
        }
    }

    public void setClickListener(ClickListener clickListener) {
        mClickListener = clickListener;
    }

    public void setLongClickListener(LongClickListener lognClickListener) {
        mLongClickListener = lognClickListener;
    }

    public interface ClickListener {
        /**
         * Positions come from getAdapterPosition and are -1 (NO_POSITION) once the holder is no
         * longer bound to a data position.
         */
        void itemClicked(View view, int position);

        void removeFavorite(View view, int position);

        void addFavorite(View view, int position);
    }

    public interface LongClickListener {
        void cityItemLongClicked(View view, int position);
    }
}
