/*
 * Shows restaurant categories in a RecyclerView two per row, so row r binds list items 2r and
 * 2r+1, and an odd-sized list ends with a one-item row. getItemCount and getItemViewType define
 * the rows. onCreateViewHolder inflates the one- or two-item layout and starts staggered entry
 * animations, and onBindViewHolder fills in titles, counts and images loaded through the shared
 * Volley ImageLoader. The holder turns taps back into list indexes, using the row position and a
 * 0/1 tag on each container, and passes them to whichever ClickListener or LongClickListener was
 * set. The context must be a MainActivity, because UI work is posted through its runOnUiThread.
 */
package com.veldarex.lastgrab.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.veldarex.lastgrab.Constants;
import com.veldarex.lastgrab.R;
import com.veldarex.lastgrab.activities.MainActivity;
import com.veldarex.lastgrab.models.RestaurantCategoryTypeModel;
import com.veldarex.lastgrab.services.VolleyServiceSingleton;
import com.veldarex.lastgrab.utils.AnimationUtils;

import java.util.Collections;
import java.util.List;

public class RestaurantCategoriesRecyclerViewAdapter extends
        RecyclerView.Adapter<RestaurantCategoriesRecyclerViewAdapter.RestaurantCategoriesRecyclerViewHolder> {

    private VolleyServiceSingleton mVolleyService;
    private ImageLoader mImageLoader;

    private LayoutInflater mInflater;

    /**
     * Holds the caller's list by reference, not a copy, so changes to that list show up on the
     * next count or bind. The empty default is replaced by the constructor.
     */
    List<RestaurantCategoryTypeModel> navigationData = Collections.emptyList();

    private ClickListener mClickListener;
    private LongClickListener mLongClickListener;

    private Context mContext;

    private int mLastPositiion = -1;

    /**
     * Takes the image loader from the app-wide Volley singleton and keeps the context for
     * inflating, string lookups and the MainActivity cast used later.
     */
    public RestaurantCategoriesRecyclerViewAdapter(Context context, List<RestaurantCategoryTypeModel> data) {
        super();
        mVolleyService = VolleyServiceSingleton.getInstance();
        mImageLoader = mVolleyService.getImageLoader();
        mInflater = LayoutInflater.from(context);
        navigationData = data;
        mContext = context;
    }

    /**
     * The position is used as view type so each row gets its own layout choice and animation delay.
     * The last row of an odd-sized list gets -1 - position, so a row made for two items is not
     * reused for one (or the other way round) when the list changes size.
     */
    @Override
    public int getItemViewType(final int position) {
        return (position + 1) == getItemCount() && (navigationData.size() % 2 > 0) ? -1 - position : position;
    }

    @Override
    public RestaurantCategoriesRecyclerViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View v;
        // Undoes the -1 - position encoding of a negative view type, so both layouts use the same
        // delay arithmetic.
        final int row = viewType < 0 ? -1 - viewType : viewType;
        // Picks the single-item layout only for the last row of an odd-sized list. With 5 items
        // there are 3 rows, and row 2 gets view type -3.
        if (viewType < 0) {
            v = mInflater.inflate(R.layout.item_recyclerview_one_category, parent, false);
        } else {
            v = mInflater.inflate(R.layout.item_recyclerview_two_categories, parent, false);
        }
        final RestaurantCategoriesRecyclerViewHolder holder = new RestaurantCategoriesRecyclerViewHolder(v);
        ((MainActivity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Delays grow one step of 50 per item in list order: row 0 gets 0 and 50, and row
                // 1 gets 100 and 150.
                AnimationUtils.applyAnimation(mContext, holder.itemContainer, R.anim.animation_appear_from_half, row * 2 * 50);
                AnimationUtils.applyAnimation(mContext, holder.itemContainer2, R.anim.animation_appear_from_half, (row * 2 + 1) * 50);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final RestaurantCategoriesRecyclerViewHolder viewHolder, final int position) {
        // Row position p maps to list items 2p and 2p+1, and the second exists only if 2p+1 is
        // inside the list. With 5 items, row 2 has only index 4.
        final RestaurantCategoryTypeModel currentItem = navigationData.get(position * 2);
        RestaurantCategoryTypeModel currentItem2 = null;
        if ((position * 2 + 1) <= (navigationData.size() - 1)) {
            currentItem2 = navigationData.get(position * 2 + 1);
        }
        viewHolder.categoryTitle.setText(currentItem.RestaurantCategoryTypeName);

        // Tags record which list index each image slot is bound to right now. The async callbacks
        // below compare against them, so a response for a holder that has since been rebound to
        // another row is dropped.
        viewHolder.categoryImage.setTag(position * 2);
        if (currentItem2 != null) {
            viewHolder.categoryImage2.setTag(position * 2 + 1);
            viewHolder.categoryTitle2.setText(currentItem2.RestaurantCategoryTypeName);
        }

        // A count of -1 shows the calculating text with a progress animation, offset by the item's
        // list index times 10 so the two slots are out of step.
        if (currentItem.CompanyCount == -1) {
            viewHolder.categoryCounter.setText(R.string.calculating);
            AnimationUtils.applyAnimationRepeatless(mContext, viewHolder.categoryCounter, R.anim.animation_progress_text,
                    (position * 10 * 2));
            if (currentItem2 != null) {
                viewHolder.categoryCounter2.setText(R.string.calculating);
                AnimationUtils.applyAnimationRepeatless(mContext, viewHolder.categoryCounter2, R.anim.animation_progress_text,
                        ((position * 2 + 1) * 10));
            }
        } else {
            // Any count but one uses the R.string.restaurants suffix; one uses
            // R.string.restaurant.
            viewHolder.categoryCounter.setText(
                    currentItem.CompanyCount != 1 ?
                    currentItem.CompanyCount + mContext.getString(R.string.restaurants) :
                    currentItem.CompanyCount + mContext.getString(R.string.restaurant)
            );
            // Holders are recycled, so a progress animation started while this holder showed an
            // uncounted item is cancelled once a real count is shown.
            if (viewHolder.categoryCounter.getAnimation() != null) {
                viewHolder.categoryCounter.getAnimation().cancel();
                viewHolder.categoryCounter.clearAnimation();
            }
            if (currentItem2 != null) {
                viewHolder.categoryCounter2.setText(
                        currentItem2.CompanyCount != 1 ?
                                currentItem2.CompanyCount + mContext.getString(R.string.restaurants) :
                                currentItem2.CompanyCount + mContext.getString(R.string.restaurant)
                );
                if (viewHolder.categoryCounter2.getAnimation() != null) {
                    viewHolder.categoryCounter2.getAnimation().cancel();
                    viewHolder.categoryCounter2.clearAnimation();
                }
            }
        }

        // Copies of the list indexes captured for the image callbacks, which compare them with the
        // view tags when a response arrives.
        final int pos = (position * 2);
        final int pos2 = (position * 2 + 1);
        // Only URLs starting with http are requested. Null or any other value hides the image
        // slot.
        if (currentItem.RestaurantCategoryTypeImage.ImageURL != null && currentItem.RestaurantCategoryTypeImage.ImageURL.startsWith("http")) {
            mImageLoader.get(currentItem.RestaurantCategoryTypeImage.ImageURL,
                    new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(final ImageLoader.ImageContainer response, final boolean isImmediate) {
                            ((MainActivity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Skipped if the holder now shows another item. A result with
                                    // isImmediate true is set without the fade animation, and a
                                    // later network result fades in.
                                    if (pos == (int)viewHolder.categoryImage.getTag()) {
                                        viewHolder.categoryImage.setImageBitmap(response.getBitmap());
                                        if (!isImmediate) {
                                            AnimationUtils.applyAnimation(mContext, viewHolder.categoryImage, R.anim.animation_fade_out_fast, 0);
                                        }
                                        viewHolder.categoryImage.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onErrorResponse(final VolleyError error) {
                            // An error hides the image only if nothing is drawn in it yet, so any
                            // bitmap already shown stays in place.
                            if (pos == (int)viewHolder.categoryImage.getTag() && viewHolder.categoryImage.getDrawable() == null) {
                                viewHolder.categoryImage.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
            );
        } else {
            viewHolder.categoryImage.setVisibility(View.INVISIBLE);
        }

        // The second slot mirrors the first, using pos2 and the second set of views. It is skipped
        // entirely for a one-item row.
        if (currentItem2 != null) {
            if (currentItem2.RestaurantCategoryTypeImage.ImageURL != null && currentItem2.RestaurantCategoryTypeImage.ImageURL.startsWith("http")) {
                mImageLoader.get(currentItem2.RestaurantCategoryTypeImage.ImageURL,
                        new ImageLoader.ImageListener() {
                            @Override
                            public void onResponse(final ImageLoader.ImageContainer response, final boolean isImmediate) {
                                ((MainActivity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (pos2 == (int)viewHolder.categoryImage2.getTag()) {
                                            viewHolder.categoryImage2.setImageBitmap(response.getBitmap());
                                            if (!isImmediate) {
                                                AnimationUtils.applyAnimation(mContext, viewHolder.categoryImage2, R.anim.animation_fade_out_fast, 0);
                                            }
                                            viewHolder.categoryImage2.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onErrorResponse(final VolleyError error) {
                                if (pos2 == (int)viewHolder.categoryImage2.getTag() && viewHolder.categoryImage2.getDrawable() == null) {
                                    viewHolder.categoryImage2.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                );
            } else {
                viewHolder.categoryImage2.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Rows are half the item count rounded up: 5 items give 2 + 1 = 3 rows, 4 give 2, and an
        // empty list gives 0.
        return (navigationData.size() / 2) + navigationData.size() % 2;
    }

    /**
     * Finds both item slots. On the one-item layout, the second-slot views may be missing, which
     * is why they are null-checked before use.
     */
    public class RestaurantCategoriesRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public ImageView categoryImage;
        public TextView categoryTitle;
        public TextView categoryCounter;
        public LinearLayout categoryImageFade;
        public RelativeLayout itemContainer;
        public ImageView categoryImage2;
        public TextView categoryTitle2;
        public TextView categoryCounter2;
        public LinearLayout categoryImageFade2;
        public RelativeLayout itemContainer2;

        public RestaurantCategoriesRecyclerViewHolder(View itemView) {
            super(itemView);
            categoryImage = (ImageView)itemView.findViewById(R.id.item_category_image);
            categoryTitle = (TextView)itemView.findViewById(R.id.item_category_title);
            categoryCounter = (TextView)itemView.findViewById(R.id.item_category_counter);
            categoryImageFade = (LinearLayout)itemView.findViewById(R.id.item_category_image_fade);
            categoryImage2 = (ImageView)itemView.findViewById(R.id.item_category_image2);
            categoryTitle2 = (TextView)itemView.findViewById(R.id.item_category_title2);
            categoryCounter2 = (TextView)itemView.findViewById(R.id.item_category_counter2);
            categoryImageFade2 = (LinearLayout)itemView.findViewById(R.id.item_category_image_fade2);
            itemContainer = (RelativeLayout)itemView.findViewById(R.id.item_category_container);
            itemContainer2 = (RelativeLayout)itemView.findViewById(R.id.item_category_container2);

            categoryTitle.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_BOLD);
            categoryCounter.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_MEDIUM);
            if (categoryTitle2 != null) {
                categoryTitle2.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_BOLD);
            }
            if (categoryCounter2 != null) {
                categoryCounter2.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_MEDIUM);
            }

            // The tag 0 or 1 marks the slot, and onClick and onLongClick add it to twice the row
            // position.
            itemContainer.setOnClickListener(this);
            itemContainer.setOnLongClickListener(this);
            itemContainer.setTag(0);
            if (itemContainer2 != null) {
                itemContainer2.setOnClickListener(this);
                itemContainer2.setOnLongClickListener(this);
                itemContainer2.setTag(1);
            }
        }

        @Override
        public void onClick(final View view) {
            if (mClickListener != null) {
                // The right container in row 2 gives 2 * 2 + 1 = 5, the list index of that item.
                mClickListener.categoryItemClicked(view, getAdapterPosition() * 2 + (int)view.getTag());
            }
        }

        @Override
        public boolean onLongClick(final View view) {
            if (mLongClickListener != null) {
                mLongClickListener.categoryItemLongClicked(view, getAdapterPosition() * 2 + (int)view.getTag());
            }

            // Returning false leaves the long press unconsumed, so Android also delivers a normal
            // click to the same container when the finger lifts.
            return false;
        }
    }

    /**
     * Either listener may stay unset, and taps are then ignored.
     */
    public void setClickListener(final ClickListener clickListener) {
        this.mClickListener = clickListener;
    }

    public void setLongClickListener(final LongClickListener lognClickListener) {
        this.mLongClickListener = lognClickListener;
    }

    public interface ClickListener {
        void categoryItemClicked(View view, int position);
    }

    public interface LongClickListener {
        void categoryItemLongClicked(View view, int position);
    }
}
