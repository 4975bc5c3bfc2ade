/*
 * Binds campaign models into recycled list rows showing name, restaurant category and company, a
 * favorite toggle, up to three start times or a fully-booked marker, a price-level rating, a
 * distance in kilometres and a picture loaded through Volley's ImageLoader. The image view's tag
 * holds the bound position so asynchronous image callbacks can tell whether their holder was
 * recycled. Holders send row clicks to itemClicked and favorite-icon clicks to addFavorite or
 * removeFavorite, and all clicks and long presses pass one adapter-wide one-second debounce. The
 * context must be a CampaignsActivity or FavoritesActivity, because image responses are posted
 * through it to the UI thread.
 */
package com.veldarex.lastgrab.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.flexbox.FlexboxLayout;
import com.veldarex.lastgrab.Constants;
import com.veldarex.lastgrab.R;
import com.veldarex.lastgrab.activities.CampaignsActivity;
import com.veldarex.lastgrab.activities.FavoritesActivity;
import com.veldarex.lastgrab.customControls.RatingBarCustom;
import com.veldarex.lastgrab.models.CampaignModel;
import com.veldarex.lastgrab.models.TagModel;
import com.veldarex.lastgrab.models.TimeSlotModel;
import com.veldarex.lastgrab.services.VolleyServiceSingleton;
import com.veldarex.lastgrab.utils.AnimationUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CampaignsRecyclerViewAdapter extends RecyclerView.Adapter<CampaignsRecyclerViewAdapter.CampaignsRecyclerViewHolder> {
    private ClickListener mClickListener;
    private LongClickListener mLongClickListener;
    private VolleyServiceSingleton mVolleyService = VolleyServiceSingleton.getInstance();
    private ImageLoader mImageLoader = mVolleyService.getImageLoader();
    private LayoutInflater mInflater;
    /**
     * Kept by reference from the constructor; the positions RecyclerView passes index straight
     * into it.
     */
    List<CampaignModel> navigationData = Collections.emptyList();
    private int mLastPositiion = -1;
    private Context mContext;
    /**
     * Shared by all holders of this adapter and started at construction time, so any click within
     * the first second after the adapter is created is ignored, and an accepted click on one row
     * blocks clicks on every row for a second.
     */
    private long mLastClickTime = System.currentTimeMillis();
    /**
     * Minimum gap in milliseconds between accepted clicks or long presses.
     */
    private static final long CLICK_TIME_INTERVAL = 1000;

    public CampaignsRecyclerViewAdapter(Context context, List<CampaignModel> navData) {
        this.mInflater = LayoutInflater.from(context);
        this.navigationData = navData;
        this.mContext = context;
    }

    @Override
    public CampaignsRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_recyclerview_campaign, parent, false);
        CampaignsRecyclerViewHolder holder = new CampaignsRecyclerViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final CampaignsRecyclerViewHolder viewHolder, final int position) {
        // Gives each position a distinct transition name so a shared-element transition can pick
        // out this row's image; the API exists only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viewHolder.campaignImageView.setTransitionName("detail_title_image_transition" + position);
        }
        // The image callbacks compare against this tag. It is set before loading starts, so a
        // recycled holder already carries its new position when an older response arrives.
        viewHolder.campaignImageView.setTag(position);
        CampaignModel currentItem = navigationData.get(position);
        viewHolder.campaignTitleTextView.setText(currentItem.CampaignName);

        // Company and its RestaurantCategoryType must be non-null here, or binding throws.
        viewHolder.campaignCategoryTextView.setText(currentItem.Company.RestaurantCategoryType.RestaurantCategoryTypeName);
        viewHolder.campaignCompanyTextView.setText(currentItem.Company.CompanyName);

        // Both icons are set on every bind, since a recycled holder may still show the other
        // state.
        if (currentItem.isFavorite()) {
            viewHolder.campaignFavoriteTrue.setVisibility(View.VISIBLE);
            viewHolder.campaignFavoriteFalse.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.campaignFavoriteTrue.setVisibility(View.INVISIBLE);
            viewHolder.campaignFavoriteFalse.setVisibility(View.VISIBLE);
        }

        int numberOfSeats = 0;
        // Today's date in the device's local time zone, with a midnight time part appended after
        // 'T'.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date today = Calendar.getInstance().getTime();
        String currentDate = df.format(today);
        currentDate += "T00:00:00";

        List<String> nearestTimes = new ArrayList<>();
        // TimeSlots must be non-null. Slots are taken in list order, not sorted by time.
        for (TimeSlotModel ts : currentItem.TimeSlots) {
            numberOfSeats += ts.NrOfPlaces;
            ts.EndTime.compareToIgnoreCase(currentDate);
            ts.StartTime.compareToIgnoreCase(currentDate);
            // Drops everything up to the last 'T', then one trailing ':00': a time part 18:30:00
            // becomes '18:30'. A time 18:00 without seconds would become '18', and non-zero
            // seconds are kept.
            String time = ts.StartTime.replaceAll("^(.+)T", "");
            time = time.replaceAll(":00$", "");
            nearestTimes.add(time);
        }

        // All three slots are hidden first because holders are reused; only as many as there are
        // times are shown again, and times beyond the third are not displayed.
        viewHolder.campaignTimeItem1TextView.setVisibility(View.INVISIBLE);
        viewHolder.campaignTimeItem2TextView.setVisibility(View.INVISIBLE);
        viewHolder.campaignTimeItem3TextView.setVisibility(View.INVISIBLE);
        if(nearestTimes.size() > 0) {
            // Background and text colour are set on every bind because the fully-booked branch
            // below turns this same view red, and a recycled holder would otherwise keep that
            // styling.
            viewHolder.campaignTimeItem1TextView.setText(nearestTimes.get(0));
            viewHolder.campaignTimeItem1TextView.setBackgroundResource(R.drawable.text_boardered);
            viewHolder.campaignTimeItem1TextView.setTextColor(this.mContext.getResources().getColor(R.color.colorPrimary));
            viewHolder.campaignTimeItem1TextView.setVisibility(View.VISIBLE);
        }
        if(nearestTimes.size() > 1) {
            viewHolder.campaignTimeItem2TextView.setText(nearestTimes.get(1));
            viewHolder.campaignTimeItem2TextView.setVisibility(View.VISIBLE);
        }
        if(nearestTimes.size() > 2) {
            viewHolder.campaignTimeItem3TextView.setText(nearestTimes.get(2));
            viewHolder.campaignTimeItem3TextView.setVisibility(View.VISIBLE);
        }
        // With no time slots, the first view shows the fully-booked string in red styling instead
        // of a time.
        if(nearestTimes.size() == 0) {
            viewHolder.campaignTimeItem1TextView.setText(R.string.fullbokat);
            viewHolder.campaignTimeItem1TextView.setBackgroundResource(R.drawable.text_boardered_red);
            viewHolder.campaignTimeItem1TextView.setTextColor(this.mContext.getResources().getColor(R.color.text_color_red_highlighted));
            viewHolder.campaignTimeItem1TextView.setVisibility(View.VISIBLE);
        }

        // The company's price level drives the custom rating bar.
        viewHolder.ratingBar.setRating(currentItem.Company.PriceLevel);

        // Distance is in metres and shown as kilometres. Digits are cut, not rounded: 1239 m gives
        // km 1, meters 239 / 10 = 23, so "1.23"; 1050 m gives 5, padded to "1.05".
        int km = (int)(currentItem.Distance/1000);
        int meters = (int)(currentItem.Distance%1000);
        meters = (meters / 10);
        String distanceString = km + ".";
        if ((meters + "").length() < 2) {
            distanceString += "0";
        }
        distanceString += meters;
        viewHolder.campaignDistanceTextView.setText(distanceString + mContext.getString(R.string.km));

        final int pos = position;
        // Only a first image whose URL starts with 'http' is requested; a null or empty image
        // list, a null URL or any other URL shows the default drawable instead.
        if(currentItem.CampaignImages != null && currentItem.CampaignImages.size() > 0) {
            if(currentItem.CampaignImages.get(0).ImageURL != null && currentItem.CampaignImages.get(0).ImageURL.startsWith("http")) {
                mImageLoader.get(currentItem.CampaignImages.get(0).ImageURL, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(final ImageLoader.ImageContainer response, final boolean isImmediate) {
                        // Casts the context to one of the two activities so the response can run
                        // on its UI thread; any other context type makes this cast throw.
                        Activity a = null;
                        if (mContext instanceof CampaignsActivity) {
                            a = (CampaignsActivity) mContext;
                        } else {
                            a = (FavoritesActivity) mContext;
                        }
                        a.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only apply the image if the holder still shows the same position
                                int actual = (int) viewHolder.campaignImageView.getTag();
                                if(pos == actual) {
                                    viewHolder.campaignImageView.setImageBitmap(response.getBitmap());
                                    // The animation plays only for responses that arrive later
                                    // from the loader, not for ones delivered at once during the
                                    // get call, such as cached images.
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
                        // On failure the default picture is set only if the holder still shows
                        // this position and has no picture yet, so an image already on screen is
                        // not replaced.
                        int actual = (int) viewHolder.campaignImageView.getTag();
                        if(pos == actual && viewHolder.campaignImageView.getDrawable() == null && viewHolder.campaignImageView.getDrawable() != mContext.getResources().getDrawable(R.drawable.default_campaign_back) ) {
                            viewHolder.campaignImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.default_campaign_back));
                            viewHolder.campaignImageView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } else {
                // A first image with a null or non-http URL falls back to the default picture.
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

    /**
     * Appends one bordered text view per tag to the row's flexbox; each call adds new views rather
     * than replacing earlier ones. The colour comes from the tag category's colour string via
     * Color.parseColor; with no category, or a string parseColor rejects, white is used. The same
     * colour goes to the text and to a rectangle outline with a stroke width of 10 drawn as the
     * background.
     */
    private void showTags(CampaignsRecyclerViewHolder viewHolder, List<TagModel> tags) {
        for(TagModel t : tags) {
            TextView tagView = viewHolder.getTagView();
            tagView.setText(t.TagName);
            int color = Color.WHITE;
            if(t.TagCategory != null) {
                try {
                    color = Color.parseColor(t.TagCategory.TagCategoryColor);
                } catch (Exception ex) { }
            }
            ShapeDrawable shape = new ShapeDrawable();
            shape.setShape(new RectShape());
            shape.getPaint().setColor(color);
            shape.getPaint().setStrokeWidth(10f);
            shape.getPaint().setStyle(Paint.Style.STROKE);
            tagView.setBackgroundDrawable(shape);
            tagView.setTextColor(color);
        }
    }

    @Override
    public int getItemCount() {
        return navigationData.size();
    }

    public void setClickListener(ClickListener clickListener) {
        this.mClickListener = clickListener;
    }

    public void setLongClickListener(LongClickListener lognClickListener) {
        this.mLongClickListener = lognClickListener;
    }

    public interface ClickListener {
        void addFavorite(View view, int position);
        void removeFavorite(View view, int position);
        void itemClicked(View view, int position);
    }

    public interface LongClickListener {
        void cityItemLongClicked(View view, int position);
    }

    /**
     * Looks up the row's views once, sets their fonts, and wires the row and both favorite icons
     * to this holder's onClick.
     */
    public class CampaignsRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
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

        public CampaignsRecyclerViewHolder(View itemView) {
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
                itemView.setOnLongClickListener(this);
            }
            // onClick identifies the two favorite icons by these exact strings, so the tags and
            // its comparisons must change together.
            campaignFavoriteTrue.setTag("removeFavorite");
            campaignFavoriteFalse.setTag("addFavorite");
            campaignFavoriteTrue.setOnClickListener(this);
            campaignFavoriteFalse.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            long now = System.currentTimeMillis();
            // With the last accepted click at 4000 ms, one at 4500 is dropped without updating the
            // time stamp, so a following one at 5100 is accepted.
            if(now - mLastClickTime >= CLICK_TIME_INTERVAL) {
                mLastClickTime = now;
                if (mClickListener != null) {
                    // The only ImageViews wired to this listener are the two favorite icons; any
                    // other source is the row itself.
                    if (v instanceof ImageView) {
                        // getAdapterPosition can be NO_POSITION (-1) during data changes and is
                        // passed on unchanged.
                        if (v.getTag().equals("removeFavorite"))
                            mClickListener.removeFavorite(v, getAdapterPosition());
                        if (v.getTag().equals("addFavorite"))
                            mClickListener.addFavorite(v, getAdapterPosition());
                    } else {
                        mClickListener.itemClicked(v, getAdapterPosition());
                    }
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Shares the click time stamp, so after an accepted long press, the click delivered on
            // release (returning false leaves the press unconsumed) is dropped if it comes within
            // a second.
            long now = System.currentTimeMillis();
            if(now - mLastClickTime >= CLICK_TIME_INTERVAL) {
                mLastClickTime = now;
                if (mLongClickListener != null)
                    mLongClickListener.cityItemLongClicked(v, getAdapterPosition());
            }
            return false;
        }

        /**
         * Creates a tag text view inside the row's flexbox and returns it. addView must come
         * first: it gives the view default FlexboxLayout layout params, which are then cast and
         * given margins; before addView, getLayoutParams returns null. Padding and margins are raw
         * pixels.
         */
        public TextView getTagView() {
            FlexboxLayout tagsView = (FlexboxLayout) itemView.findViewById(R.id.item_campaign_tags);
            TextView t = new TextView(mContext);
            tagsView.addView(t);
            t.setPadding(7,7,7,7);
            FlexboxLayout.LayoutParams layoutParams = (FlexboxLayout.LayoutParams) t.getLayoutParams();
            layoutParams.setMargins(3, 3, 3, 3);
            return t;
        }
    }
}
