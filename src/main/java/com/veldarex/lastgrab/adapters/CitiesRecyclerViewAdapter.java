/*
 * Lists city names in single-text rows, drawing active cities in one colour and inactive ones in
 * another. Each holder sends row clicks to ClickListener.cityItemClicked and long presses to
 * LongClickListener.cityItemLongClicked with the adapter position. It reads the listeners at click
 * time, so they may be set at any point after construction.
 */
package com.veldarex.lastgrab.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldarex.lastgrab.Constants;
import com.veldarex.lastgrab.R;
import com.veldarex.lastgrab.models.CityModel;

import java.util.Collections;
import java.util.List;

public class CitiesRecyclerViewAdapter extends RecyclerView.Adapter<CitiesRecyclerViewAdapter.CitiesRecyclerViewHolder> {
    private ClickListener mClickListener;
    private LongClickListener mLongClickListener;
    private LayoutInflater mInflater;
    /**
     * The caller's list itself, not a copy; positions from the RecyclerView index directly into
     * it.
     */
    List<CityModel> navigationData = Collections.emptyList();
    private Context mContext;

    public CitiesRecyclerViewAdapter(Context context, List<CityModel> navData) {
        this.mInflater = LayoutInflater.from(context);
        this.navigationData = navData;
        this.mContext = context;
    }

    @Override
    public CitiesRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_popup_string, parent, false);
        CitiesRecyclerViewHolder holder = new CitiesRecyclerViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(CitiesRecyclerViewHolder viewHolder, int position) {
        CityModel currentItem = navigationData.get(position);
        viewHolder.cityTitle.setText(currentItem.CityName);
        // Colour is set in both branches because holders are recycled and would otherwise keep the
        // previous city's colour.
        if(currentItem.Active)
            viewHolder.cityTitle.setTextColor(mContext.getResources().getColor(R.color.primary_dark));
        else
            viewHolder.cityTitle.setTextColor(mContext.getResources().getColor(R.color.divider));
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
        void cityItemClicked(View view, int position);
    }

    public interface LongClickListener {
        void cityItemLongClicked(View view, int position);
    }

    public class CitiesRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView cityTitle;

        public CitiesRecyclerViewHolder(View itemView) {
            super(itemView);
            cityTitle = (TextView) itemView.findViewById(R.id.title);
            // The font is set once per holder here rather than on each bind.
            cityTitle.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_SEMIBOLD);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position may be NO_POSITION (-1) while the data is changing; it is forwarded
            // unchecked.
            if (mClickListener != null)
                mClickListener.cityItemClicked(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (mLongClickListener != null)
                mLongClickListener.cityItemLongClicked(v, getAdapterPosition());
            // The long press is not consumed, so a click follows when the finger lifts and
            // cityItemClicked also runs.
            return false;
        }
    }
}
