/*
 * Shows a list of bookings in a RecyclerView. onCreateViewHolder inflates one row per holder, the
 * holder's constructor looks up the row's views, sets their fonts and registers itself for clicks,
 * and onBindViewHolder fills those views from the booking at the given position. Row clicks and
 * cancel-icon clicks both reach ClickListener.mainMenuItemClicked with the adapter position, and
 * long presses reach LongClickListener. Both listeners are read at click time, so they can be set
 * before or after holders exist.
 */
package com.veldarex.lastgrab.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.veldarex.lastgrab.Constants;
import com.veldarex.lastgrab.R;
import com.veldarex.lastgrab.models.BookingModel;
import com.veldarex.lastgrab.services.VolleyServiceSingleton;

import java.util.Collections;
import java.util.List;

public class BookingsRecyclerViewAdapter extends RecyclerView.Adapter<BookingsRecyclerViewAdapter.BookingsRecyclerViewHolder> {
    private ClickListener mClickListener;
    private LongClickListener mLongClickListener;
    private VolleyServiceSingleton mVolleyService = VolleyServiceSingleton.getInstance();
    private ImageLoader mImageLoader = mVolleyService.getImageLoader();
    private LayoutInflater mInflater;
    /**
     * Holds the caller's list itself, not a copy; the empty default is replaced in the
     * constructor, and getItemCount and onBindViewHolder read it directly.
     */
    List<BookingModel> navigationData = Collections.emptyList();
    private int mLastPositiion = -1;
    private Context mContext;

    public BookingsRecyclerViewAdapter(Context context, List<BookingModel> navData) {
        this.mInflater = LayoutInflater.from(context);
        this.navigationData = navData;
        this.mContext = context;
    }

    @Override
    public BookingsRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_recyclerview_booking, parent, false);
        BookingsRecyclerViewHolder holder = new BookingsRecyclerViewHolder(view);
        return holder;
    }

    /**
     * Returns the first five characters after the first 'T', e.g. a value ending 'T19:30:00' gives
     * '19:30'. Null input, a value with no 'T', or a time part shorter than five characters all
     * yield '00:00'; the last two throw inside the try and are swallowed.
     */
    private String extractTime(String date){
        if(date != null) {
            try {
                return date.split("T")[1].substring(0, 5);
            } catch (Exception e) {
            }
        }
        return "00:00";
    }

    /**
     * Returns the text before the first 'T', and a value without 'T' comes back whole; null, or a
     * split that throws, yields '00:00' like extractTime.
     */
    private String extractDate(String date){
        if(date != null) {
            try {
                return date.split("T")[0];
            } catch (Exception e) {
            }
        }
        return "00:00";
    }

    @Override
    public void onBindViewHolder(BookingsRecyclerViewHolder viewHolder, int position) {
        BookingModel currentItem = navigationData.get(position);
        viewHolder.bookingTitle.setText(currentItem.CampaignName);
        viewHolder.bookingDate.setText(extractDate(currentItem.StartTime));
        viewHolder.bookingCampaignDetail.setText(currentItem.CampaignDescription);
        // Builds the resource label, then start and end times, e.g. 'label: 18:00 / 20:00'. The
        // whole string is parsed as HTML, so markup in the resource is rendered.
        viewHolder.bookingSittning.setText(Html.fromHtml(mContext.getString(R.string.sittning) + ": " + extractTime(currentItem.StartTime) + " / " + extractTime(currentItem.EndTime)) );
        viewHolder.bookingPersoner.setText(Html.fromHtml(mContext.getString(R.string.personer) + ": " + currentItem.NrOfPeople));
        // Stores the booking on the cancel icon so a click listener can read which booking the
        // icon belongs to from the view alone.
        viewHolder.bookingCancel.setTag(currentItem);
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
        void mainMenuItemClicked(View view, int position);
    }

    public interface LongClickListener {
        void itemLongClicked(View view, int position);
    }

    public class BookingsRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView bookingTitle;
        public TextView bookingDate;
        public TextView bookingCampaignDetail;
        public TextView bookingSittning;
        public TextView bookingPersoner;
        public ImageView bookingCancel;

        public BookingsRecyclerViewHolder(View itemView) {
            super(itemView);
            bookingTitle = (TextView) itemView.findViewById(R.id.booking_title);
            bookingDate = (TextView) itemView.findViewById(R.id.booking_date);
            bookingCampaignDetail = (TextView) itemView.findViewById(R.id.booking_campaign_detail);
            bookingSittning = (TextView) itemView.findViewById(R.id.booking_sitning);
            bookingPersoner  = (TextView) itemView.findViewById(R.id.booking_personer);
            bookingCancel = (ImageView) itemView.findViewById(R.id.booking_cancel);

            bookingTitle.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_BOLD);
            bookingDate.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_MEDIUM);
            bookingCampaignDetail.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_MEDIUM);
            bookingSittning.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_MEDIUM);
            bookingPersoner.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_MEDIUM);

            // The cancel icon and the whole row share onClick, so the listener gets the same
            // callback for both and must tell them apart by the view passed in.
            bookingCancel.setOnClickListener(this);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is changing;
            // it is passed on unchecked.
            if (mClickListener != null)
                mClickListener.mainMenuItemClicked(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (mLongClickListener != null)
                mLongClickListener.itemLongClicked(v, getAdapterPosition());
            // Not consuming the long press means the row's click is also delivered when the finger
            // lifts.
            return false;
        }
    }
}
