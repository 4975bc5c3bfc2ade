/*
 * Backs a ListPopupWindow with an array of strings, inflating one item_popup_string row per
 * position. Tapping a row reports its index to the registered ClickListener and then closes the
 * popup.
 */
package com.veldarex.lastgrab.adapters;

import android.content.Context;
import android.support.v7.widget.ListPopupWindow;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veldarex.lastgrab.R;

public class PopupCustomArrayAdapter extends ArrayAdapter<String> implements View.OnClickListener {

    private String[] mListObjects;
    private LayoutInflater mInflater;
    private Context mContext;
    private ClickListener mClickListener;
    private ListPopupWindow mPopup;

    public PopupCustomArrayAdapter(Context context, ListPopupWindow popup, int textViewResourceId, String[] objects) {
        super(context, textViewResourceId, objects);
        mListObjects = objects;
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mPopup = popup;
    }

    public void setClickListener(ClickListener clickListener) {
        mClickListener = clickListener;
    }

    @Override
    public View getView(int position, final View convertView, final ViewGroup parent) {
        // convertView is ignored, so each call inflates a fresh row; the position is stored in the
        // row's tag for onClick to read.
        View row = mInflater.inflate(R.layout.item_popup_string, parent, false);
        TextView label = (TextView) row.findViewById(R.id.title);
        label.setText(mListObjects[position]);
        row.setOnClickListener(this);
        row.setTag(position);
        return row;
    }

    @Override
    public void onClick(View v) {
        // There is no null check, so setClickListener must be called before a row can be tapped.
        // The listener runs before the popup is dismissed.
        mClickListener.itemClick(v, (int)v.getTag());
        mPopup.dismiss();
    }

    public interface ClickListener {
        void itemClick(View view, int position);
    }
}
