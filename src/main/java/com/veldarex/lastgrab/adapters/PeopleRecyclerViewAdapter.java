/*
 * Shows a list of PeopleSelectedModel cells, writing each count as text. A cell whose isSelected
 * is set gets the filled style, white text and a tap animation; any other cell is outlined with
 * secondary text. Taps and long presses go to optional listeners with the adapter position. The
 * adapter never changes isSelected itself, so the highlight moves only after a listener updates
 * the models and the list is rebound.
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
import com.veldarex.lastgrab.models.PeopleSelectedModel;
import com.veldarex.lastgrab.services.VolleyServiceSingleton;
import com.veldarex.lastgrab.utils.AnimationUtils;

import java.util.Collections;
import java.util.List;

public class PeopleRecyclerViewAdapter extends RecyclerView.Adapter<PeopleRecyclerViewAdapter.PeopleRecyclerViewHolder> {

    private VolleyServiceSingleton mVolleyService = VolleyServiceSingleton.getInstance();
    private ImageLoader mImageLoader = mVolleyService.getImageLoader();
    /**
     * Empty until the constructor stores the caller's list, which is kept as is rather than
     * copied.
     */
    List<PeopleSelectedModel> navigationData = Collections.emptyList();
    private LayoutInflater mInflater;
    private Context mContext;
    private ClickListener mClickListener;
    private LongClickListener mLongClickListener;
    private int mLastPositiion = -1;

    public PeopleRecyclerViewAdapter(Context context, List<PeopleSelectedModel> navData) {
        mInflater = LayoutInflater.from(context);
        navigationData = navData;
        mContext = context;
    }

    @Override
    public PeopleRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reuses the time-slot cell layout; the only view looked up in it is the timeslot
        // TextView.
        View view = mInflater.inflate(R.layout.item_recyclerview_timeslot, parent, false);
        PeopleRecyclerViewHolder holder = new PeopleRecyclerViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(PeopleRecyclerViewHolder viewHolder, int position) {
        PeopleSelectedModel currentItem = navigationData.get(position);
        // Appending an empty string makes a String, so the setText(CharSequence) overload is used
        // and a number is never read as a string resource id.
        viewHolder.timeSlot.setText(currentItem.count + "");
        if (currentItem.isSelected) {
            viewHolder.timeSlot.setBackgroundResource(R.drawable.button_rounded_corners_small);
            viewHolder.timeSlot.setTextColor(mContext.getResources().getColor(R.color.white_text));
            // The tap animation plays on every bind of a selected cell, so scrolling the cell back
            // into view or rebinding the list plays it again.
            AnimationUtils.applyAnimation(mContext, viewHolder.timeSlot, R.anim.animation_tap, 0);
        } else {
            // Both branches set the background and the colour, so a recycled cell never keeps the
            // selected look of an earlier position.
            viewHolder.timeSlot.setBackgroundResource(R.drawable.button_rounded_corners_small_clear);
            viewHolder.timeSlot.setTextColor(mContext.getResources().getColor(R.color.secondary_text));
        }

    }

    @Override
    public int getItemCount() {
        return navigationData.size();
    }

    public class PeopleRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView timeSlot;

        public PeopleRecyclerViewHolder(View itemView) {
            super(itemView);
            timeSlot = (TextView) itemView.findViewById(R.id.timeslot);
            timeSlot.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_SEMIBOLD);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mClickListener != null) mClickListener.peopleCountItemClicked(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (mLongClickListener != null) mLongClickListener.peopleCountItemLongClicked(v, getAdapterPosition());
            // Returning false leaves the long press unconsumed, so the cell's click listener still
            // fires when the press ends.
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
        void peopleCountItemClicked(View view, int position);
    }

    public interface LongClickListener {
        void peopleCountItemLongClicked(View view, int position);
    }
}
