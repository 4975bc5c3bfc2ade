/*
 * Builds a loading spinner. initAnimationBase clears the layout, stacks nine small logo images in
 * its centre, and starts a staggered animation on each one. It turns each image by a fixed angle
 * step and then spins the whole layout. stopAnimationBase plays a staggered disappear animation on
 * every image that is still visible. It ties the caller's Runnable to the last image, so the
 * callback runs once. Both methods use the same image list, so stop must come after init.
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

public class LoadingLayout extends RelativeLayout {

	private List<ImageView> mSeedImageList;
	/**
	 * Sets how many images are built and stopped, and divides 360 to give the rotation step.
	 */
	private int mSeedsCount = 9;

	private Context mContext;

	public LoadingLayout(Context context) {
		super(context);
		mContext = context;
		initAnimationBase();
	}

	public LoadingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initAnimationBase();
	}

	public LoadingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initAnimationBase();
	}

	public void initAnimationBase(){

		// Clearing the layout first stops a second call from stacking another set of images on the
		// old ones.
		removeAllViews();
		this.setVisibility(VISIBLE);

		mSeedImageList = new ArrayList<>();

		for (int i = 1 ; i <= mSeedsCount; i++){
			ImageView seedImage = new ImageView(mContext);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.dpToPx(15), Utils.dpToPx(15));
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			seedImage.setLayoutParams(params);
			seedImage.setImageDrawable(getResources().getDrawable(R.drawable.logo_1_no_fade));
			addView(seedImage);

			mSeedImageList.add(seedImage);
			// Start delays grow by 100 ms per image, from 100 ms for the first to 900 ms for the
			// ninth.
			AnimationUtils.applyAnimationSeed(mContext, seedImage, 0, Utils.dpToPx(40), Utils.dpToPx(15), Utils.dpToPx(15), 500, 100*i);
			if(mSeedsCount !=0){
				// Integer division gives a step of 40 degrees for nine images, so they sit at 40,
				// 80 and so on up to 360. A count that does not divide 360 leaves a gap; seven
				// images, for example, gives a step of 51.
				seedImage.setRotation((360/mSeedsCount)*i);
			}
		}

		AnimationUtils.applyAnimationWithFinalShow(mContext, this, R.anim.animation_continuous_rotaion, 0);
	}

	public void stopAnimationBase(final Runnable afterDisappearRun){

		for (int i = 1 ; i <= mSeedsCount; i++){

			if (i == mSeedsCount){
				final int finalI = i;
				if (mSeedImageList.get(i-1).getVisibility() == VISIBLE){
					// The last image gets the largest delay, 50*9 - 100 = 350 ms, so the callback
					// waits for the final disappear animation.
					AnimationUtils.applyAnimationWithRunnable(mContext, mSeedImageList.get(i-1), R.anim.animation_disappear, 50*i - 100, new Runnable() {
						@Override
						public void run() {
							mSeedImageList.get(finalI -1).setVisibility(GONE);
							if (afterDisappearRun != null){
								afterDisappearRun.run();
							}
						}
					});
				}else {
					// If the last image is already hidden, no animation runs and the callback is
					// called right away.
					if (afterDisappearRun != null){
						afterDisappearRun.run();
					}
				}
			}else {
				if (mSeedImageList.get(i-1).getVisibility() == VISIBLE) {
					AnimationUtils.applyAnimationWithFinalHide(mContext, mSeedImageList.get(i - 1), R.anim.animation_disappear, 50 * i - 100);
				}
			}


		}


	}

}
