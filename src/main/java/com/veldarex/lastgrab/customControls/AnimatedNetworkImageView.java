/*
 * Extends Volley's NetworkImageView: both setImageUrl overloads clear the shouldAnimate flag and
 * pass the URL and loader to the base class, and the three-argument overload first stores the
 * given view in fadeView. setImageBitmap forwards each bitmap to the base class. The loader field
 * is read from the Volley singleton whenever an instance is created.
 */
package com.veldarex.lastgrab.customControls;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.veldarex.lastgrab.services.VolleyServiceSingleton;

public class AnimatedNetworkImageView extends NetworkImageView {
	private View fadeView;
	private static final int ANIM_DURATION = 500;

	private ImageLoader mImageLoader = VolleyServiceSingleton.getInstance().getImageLoader();
	private Context mContext;

	private boolean shouldAnimate = false;


	public AnimatedNetworkImageView(Context context) {
		super(context);
		mContext = context;
	}

	public AnimatedNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public AnimatedNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		if (shouldAnimate) {
		}
	}

	@Override
	public void setImageUrl(String url, ImageLoader imageLoader) {
		shouldAnimate = false;
		super.setImageUrl(url, imageLoader);
	}

	/**
	 * The stored view stays set across later calls, because the two-argument overload does not
	 * clear fadeView.
	 */
	public void setImageUrl(String url, ImageLoader imageLoader, View fade) {
		fadeView = fade;
		shouldAnimate = false;
		super.setImageUrl(url, imageLoader);
	}

}
