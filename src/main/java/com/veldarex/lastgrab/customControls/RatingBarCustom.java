/*
 * Draws a rating as a row of five 13 dp images. initBase clears the layout, puts a background
 * image in every slot, then lays a foreground image over the first mRatingValue slots. Each image
 * appears with a delay that grows from slot to slot. setRating stores the value and rebuilds the
 * whole row, so each call replays the appear animations. Values above five fill every slot, and
 * values of zero or below fill none.
 */
package com.veldarex.lastgrab.customControls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.veldarex.lastgrab.R;
import com.veldarex.lastgrab.utils.AnimationUtils;
import com.veldarex.lastgrab.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class RatingBarCustom extends RelativeLayout {

	private List<ImageView> mBackgroundImageList;
	private List<ImageView> mForegroundImageList;

	private int mImagesCount = 5;

	private int mRatingValue = 0;

	private Context mContext;

	public RatingBarCustom(Context context) {
		super(context);
		mContext = context;
		initBase();
	}

	public RatingBarCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initBase();
	}

	public RatingBarCustom(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initBase();
	}

	public void setRating(int value){
		mRatingValue = value;
		initBase();
	}

	public void initBase(){

		// Needed because setRating calls initBase again, and old images would otherwise stay under
		// the new ones.
		removeAllViews();
		this.setVisibility(VISIBLE);

		mBackgroundImageList = new ArrayList<>();

		for (int i = 1 ; i <= mImagesCount; i++){
			ImageView backImage = new ImageView(mContext);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.dpToPx(13), Utils.dpToPx(13));
			// The left margin steps by 13 dp per slot, so the images sit side by side; slot 3
			// starts at 26 dp.
			params.setMargins(Utils.dpToPx(13)*(i-1), 0, 0,0);
			backImage.setLayoutParams(params);
			backImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			backImage.setImageDrawable(getResources().getDrawable(R.drawable.euro_2));
			addView(backImage);
			mBackgroundImageList.add(backImage);
			// Delays run from 200 ms for slot 1 to 600 ms for slot 5. Each foreground image uses
			// its slot's delay, so the two images in a slot appear together.
			AnimationUtils.applyAnimationWithFinalShow(mContext, backImage, R.anim.animation_appear_from_half, 100* ( i ) + 100);
		}

		mForegroundImageList = new ArrayList<>();

		for (int i = 1 ; i <= mImagesCount; i++){

			// Only whole steps are drawn; a rating of 3 adds foreground images to slots 1 to 3.
			if(mRatingValue >= i) {
				ImageView frontImage = new ImageView(mContext);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.dpToPx(13), Utils.dpToPx(13));
				params.setMargins(Utils.dpToPx(13) * (i - 1), 0, 0, 0);
				frontImage.setLayoutParams(params);
				frontImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
				frontImage.setImageDrawable(getResources().getDrawable(R.drawable.euro_1));
				// Foreground images are added after all the backgrounds, so they draw on top of
				// them.
				addView(frontImage);
				mForegroundImageList.add(frontImage);
				AnimationUtils.applyAnimationWithFinalShow(mContext, frontImage, R.anim.animation_appear_from_half, 100 * (i ) + 100);
			}

		}

	}

}
