/*
 * Lists time slots one per row as tappable labels that show only the time of day from each slot's
 * StartTime, styled filled or clear by the slot's isSelected flag. Taps and long presses pass the
 * adapter position to the listener set through setClickListener or setLongClickListener. The
 * adapter never changes isSelected itself; the code holding the shared list does that and rebinds.
 */
package com.veldarex.lastgrab.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.veldarex.lastgrab.Constants;
import com.veldarex.lastgrab.R;
import com.veldarex.lastgrab.models.TimeSlotModel;
import com.veldarex.lastgrab.services.VolleyServiceSingleton;
import com.veldarex.lastgrab.utils.AnimationUtils;

import java.util.Collections;
import java.util.List;

public class TimeSlotLocationRecyclerViewAdapter extends
        RecyclerView.Adapter<TimeSlotLocationRecyclerViewAdapter.TimeSlotLocationRecyclerViewHolder> {

    private VolleyServiceSingleton mVolleyService;
    private ImageLoader mImageLoader;

    private LayoutInflater mInflater;

    /**
     * The same list the caller passed, not a copy; getItemCount and every bind read it directly.
     */
    List<TimeSlotModel> navigationData = Collections.emptyList();

    private ClickListener mClickListener;
    private LongClickListener mLongClickListener;

    private Context mContext;

    private int mLastPositiion = -1;

    public TimeSlotLocationRecyclerViewAdapter(Context context, List<TimeSlotModel> data) {
        super();
        mVolleyService = VolleyServiceSingleton.getInstance();
        mImageLoader = mVolleyService.getImageLoader();
        mInflater = LayoutInflater.from(context);
        navigationData = data;
        mContext = context;
    }

    @Override
    public TimeSlotLocationRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TimeSlotLocationRecyclerViewHolder holder;
        View v = mInflater.inflate(R.layout.item_recyclerview_timeslot, parent, false);
        holder = new TimeSlotLocationRecyclerViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(TimeSlotLocationRecyclerViewHolder viewHolder, int position) {
        TimeSlotModel currentItem = navigationData.get(position);
        // The greedy pattern drops everything up to the last T, and then a trailing :00 is
        // removed. Text ending in T18:30:00 becomes 18:30, T18:00 becomes 18, and nonzero seconds
        // such as 18:30:15 stay.
        viewHolder.timeSlot.setText(currentItem.StartTime.replaceAll("^(.+)T", "").replaceAll(":00$", ""));
        // Both branches run on every bind, so a recycled view is reset to the clear style, and a
        // selected row replays its tap animation each time it is rebound.
        if (currentItem.isSelected) {
            viewHolder.timeSlot.setBackgroundResource(R.drawable.button_rounded_corners_small);
            viewHolder.timeSlot.setTextColor(mContext.getResources().getColor(R.color.white_text));
            AnimationUtils.applyAnimation(mContext, viewHolder.timeSlot, R.anim.animation_tap, 0);
        } else {
            viewHolder.timeSlot.setBackgroundResource(R.drawable.button_rounded_corners_small_clear);
            viewHolder.timeSlot.setTextColor(mContext.getResources().getColor(R.color.secondary_text));
        }
    }

    @Override
    public int getItemCount() {
        return navigationData.size();
    }

    public class TimeSlotLocationRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public TextView timeSlot;

        public TimeSlotLocationRecyclerViewHolder(View itemView) {
            super(itemView);
            timeSlot = (TextView)itemView.findViewById(R.id.timeslot);

            timeSlot.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_SEMIBOLD);

            // Listeners sit on the whole row view, so a tap anywhere in the row counts, not only
            // on the text.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(final View view) {
            if (mClickListener != null) {
                mClickListener.timeslotItemClicked(view, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(final View view) {
            if (mLongClickListener != null) {
                mLongClickListener.timeslotItemLongClicked(view, getAdapterPosition());
            }

            // Returning false leaves the long press unconsumed, so a normal click follows when the
            // finger lifts.
            return false;
        }
    }

    public void setClickListener(final ClickListener clickListener) {
        this.mClickListener = clickListener;
    }

    public void setLongClickListener(final LongClickListener lognClickListener) {
        this.mLongClickListener = lognClickListener;
    }

    public interface ClickListener {
        void timeslotItemClicked(View view, int position);
    }

    public interface LongClickListener {
        void timeslotItemLongClicked(View view, int position);
    }
}
