/*
 * Binds a list of LocationModel entries to a RecyclerView as single-line text rows, each showing
 * its LocationName in a semibold face and the primary_dark colour. Taps and long presses on a row
 * go to the optional listeners set through setClickListener and setLongClickListener, along with
 * the row's adapter position. setItems replaces the backing list.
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
import com.veldarex.lastgrab.models.LocationModel;

import java.util.Collections;
import java.util.List;

public class CityLocationsRecyclerViewAdapter extends RecyclerView.Adapter<CityLocationsRecyclerViewAdapter.CityLocationsRecyclerViewHolder> {

    /**
     * Starts as an empty list, so getItemCount returns 0 until data arrives. The constructor and
     * setItems keep the caller's list itself, so later changes to that list show up on the next
     * bind.
     */
    private List<LocationModel> navigationData = Collections.emptyList();
    private ClickListener mClickListener;
    private LongClickListener mLongClickListener;
    private LayoutInflater mInflater;
    private Context mContext;

    public CityLocationsRecyclerViewAdapter(Context context, List<LocationModel> navData) {
        mInflater = LayoutInflater.from(context);
        navigationData = navData;
        mContext = context;
    }

    @Override
    public CityLocationsRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_popup_string, parent, false);
        CityLocationsRecyclerViewHolder holder = new CityLocationsRecyclerViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(CityLocationsRecyclerViewHolder viewHolder, int position) {
        LocationModel currentItem = navigationData.get(position);
        viewHolder.cityLocationTitle.setText(currentItem.LocationName);
        // The colour is set on every bind, so a recycled row always ends up with primary_dark
        // whatever it showed before.
        viewHolder.cityLocationTitle.setTextColor(mContext.getResources().getColor(R.color.primary_dark));
    }

    @Override
    public int getItemCount() {
        return navigationData.size();
    }

    public class CityLocationsRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView cityLocationTitle;

        public CityLocationsRecyclerViewHolder(View itemView) {
            super(itemView);
            cityLocationTitle = (TextView) itemView.findViewById(R.id.title);
            cityLocationTitle.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_SEMIBOLD);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being
            // removed, and that value reaches the listener unchanged.
            if (mClickListener != null) mClickListener.cityLocationItemClicked(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (mLongClickListener != null) mLongClickListener.cityLocationItemLongClicked(v, getAdapterPosition());
            // Returning false leaves the long press unconsumed, so the row's onClick still runs
            // when the press ends and both listeners can fire for one gesture.
            return false;
        }
    }

    public void setClickListener(ClickListener clickListener) {
        mClickListener = clickListener;
    }

    public void setLongClickListener(LongClickListener lognClickListener) {
        mLongClickListener = lognClickListener;
    }

    public void setItems(List<LocationModel> cityLocations) {
        // Only the reference changes; getItemCount and later binds use the new list, while rows
        // already on screen keep their text until they are rebound.
        this.navigationData = cityLocations;
    }

    public interface ClickListener {
        void cityLocationItemClicked(View view, int position);
    }

    public interface LongClickListener {
        void cityLocationItemLongClicked(View view, int position);
    }
}
