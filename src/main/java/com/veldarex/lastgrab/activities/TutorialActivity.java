/*
 * Shows a four-page tutorial in a ViewPager with a circle indicator and a bottom text that reads
 * "skip" on the first three pages and "get started" on the last. The adapter builds each page's
 * fragment and keeps it in an array indexed by position, so the page-change listener can reach the
 * fragment's views and animate its card, title and content in a staggered order. Tapping the
 * bottom text acts according to the "from" extra: when it is "mainPage", the tutorial just closes
 * after 500 ms; otherwise the main page is started and the tutorial finishes 500 ms later.
 */
package com.veldarex.lastgrab.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.veldarex.lastgrab.Constants;
import com.veldarex.lastgrab.LastGrabApplication;
import com.veldarex.lastgrab.R;
import com.veldarex.lastgrab.fragments.TutorialFragment;
import com.veldarex.lastgrab.utils.AnimationUtils;

import me.relex.circleindicator.CircleIndicator;

public class TutorialActivity extends BaseActivity {

    /**
     * Must stay at 4, matching the getItem branches for positions 0 to 3. A larger count makes
     * getItem return null.
     */
    private static  int TUTORIAL_PAGES_COUNT = 4;

    private TextView mBottomText;
    private CircleIndicator mIndicator;
    private ViewPager mTutorialPager;

    /**
     * Stays empty unless the launching intent carries a "from" extra; only the value "mainPage"
     * changes what the bottom text does.
     */
    private String mFromWhere = "";

    @Override
    public void onBackPressed() {
        // The base back handling runs first, then the activity finishes with a slide-out-to-bottom
        // transition that matches the slide-in set in onCreate.
        super.onBackPressed();

        this.finish();
        this.overridePendingTransition(R.anim.slide_out_bottom, R.anim.animation_empty_set);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.overridePendingTransition(R.anim.slide_in_bottom, R.anim.animation_empty_set);

        setContentView(R.layout.activity_tutorial);

        //get additional info
        Bundle bundle = getIntent().getExtras();
        // Extras are optional; with no bundle, or no "from" key, mFromWhere keeps its empty
        // default.
        if (bundle != null && !bundle.isEmpty()) {
            if(bundle.containsKey("from")) mFromWhere = bundle.getString("from");
        }

        mTutorialPager = (ViewPager) findViewById(R.id.tutorialPager);
        mIndicator = (CircleIndicator) findViewById(R.id.tutorialIndicator);

        mBottomText = (TextView) findViewById(R.id.tutorial_skip_text);
        mBottomText.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_MEDIUM);

        setupTabs();
        setupListeners();
    }

    public void setupListeners(){

        // The same listener serves both "skip" and "get started", so tapping at any page ends the
        // tutorial the same way.
        mBottomText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The click already arrives on the main thread, so this runnable runs at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Opened from the main page, the tutorial just closes and returns there
                        // after 500 ms; on other launches, such as from the splash, it opens the
                        // main page itself.
                        if(mFromWhere.equals("mainPage")){

                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                    TutorialActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                                }
                            }, 500);
                        } else {
                            navigateToMainPage();
                        }
                    }
                });

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        LastGrabApplication.checkLoadingStatus();
    }

    public void setupTabs(){
        //init tabs
        mTutorialPager.setAdapter(new TutorialTabsAdaptor(getSupportFragmentManager()));
        mIndicator.setViewPager(mTutorialPager);

        //listener for tab selection
        mTutorialPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions 0 to 2 show "skip" and position 3 shows "get started"; positions
                // outside that range leave the text as it was.
                switch (position){
                    case 0:
                        mBottomText.setText(R.string.skip);
                        break;
                    case 1:
                        mBottomText.setText(R.string.skip);
                        break;
                    case 2:
                        mBottomText.setText(R.string.skip);
                        break;
                    case 3:
                        mBottomText.setText(R.string.get_started);
                        break;
                }

                //adding animations
                TutorialFragment currentFragment = (TutorialFragment)((TutorialTabsAdaptor)mTutorialPager.getAdapter()).getItemReal(position);

                // Delays of 0, 100, 200 and 400 ms bring in the card, title, content and bottom
                // text one after another.
                AnimationUtils.applyAnimationWithFinalShow(mContext, currentFragment.mTutorialCardView, R.anim.animation_appear_from_nothing3, 0);
                AnimationUtils.applyAnimationWithFinalShow(mContext, currentFragment.mTutorialTitle, R.anim.animation_appear_from_nothing2, 100);
                AnimationUtils.applyAnimationWithFinalShow(mContext, currentFragment.mTutorialContent, R.anim.animation_appear_from_nothing2, 200);

                AnimationUtils.applyAnimationWithFinalShow(mContext, mBottomText, R.anim.animation_appear_from_nothing, 400);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Starts the main page and finishes the tutorial 500 ms later, so the tutorial stays
     * underneath while the main page comes in.
     */
    public void navigateToMainPage() {
        Intent i = new Intent(this, MainActivity.class );
        startActivity(i);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 500);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session spans the time the screen is visible, from onStart to onStop.
        FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(mContext);
    }

    /**
     * FragmentPagerAdapter keeps each page's fragment in the fragment manager, and calls getItem
     * only for a position it has no fragment for yet.
     */
    class TutorialTabsAdaptor extends FragmentPagerAdapter {

        /**
         * Indexed by page position and filled by getItem and instantiateItem, so getItemReal can
         * reach the fragments the pager created or restored.
         */
        private TutorialFragment[] tutorialFragments = new TutorialFragment[TUTORIAL_PAGES_COUNT];

        public TutorialTabsAdaptor(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return "";
        }

        /**
         * Builds a fresh fragment for the page, setting its drawable, title and content text, and
         * records it in the array at the same index.
         */
        @Override
        public Fragment getItem(int position) {
            TutorialFragment currentFragment = null;

            if(position == 0) {
                TutorialFragment tutorialFragment = new TutorialFragment();
                tutorialFragment.tutorialDrawableId = R.drawable.tutorial1;
                tutorialFragment.tutorialTitle = getString(R.string.categories);
                tutorialFragment.tutorialContent =  getString(R.string.categories_description);
                currentFragment = tutorialFragment;

                tutorialFragments[0] = tutorialFragment;

                // Only page 0 animates the bottom text, since onPageSelected does not run for the
                // page shown first.
                AnimationUtils.applyAnimation(mContext, mBottomText, R.anim.animation_appear_from_nothing, 400);
            } else if(position == 1) {
                TutorialFragment tutorialFragment = new TutorialFragment();
                tutorialFragment.tutorialDrawableId = R.drawable.tutorial2;
                tutorialFragment.tutorialTitle = getString(R.string.listings);
                tutorialFragment.tutorialContent =  getString(R.string.listings_description);
                currentFragment = tutorialFragment;
                tutorialFragments[1] = tutorialFragment;
            } else if(position == 2) {
                TutorialFragment tutorialFragment = new TutorialFragment();
                tutorialFragment.tutorialDrawableId = R.drawable.tutorial3;
                tutorialFragment.tutorialTitle = getString(R.string.booking);
                tutorialFragment.tutorialContent =  getString(R.string.booking_description);
                currentFragment = tutorialFragment;
                tutorialFragments[2] = tutorialFragment;
            } else if(position == 3) {
                TutorialFragment tutorialFragment = new TutorialFragment();
                tutorialFragment.tutorialDrawableId = R.drawable.tutorial4;
                tutorialFragment.tutorialTitle = getString(R.string.discount);
                tutorialFragment.tutorialContent =  getString(R.string.discount_description);
                currentFragment = tutorialFragment;
                tutorialFragments[3] = tutorialFragment;
            }

            return currentFragment;
        }

        /**
         * Fragments the pager restores (after a rotation) come from here without getItem, so they
         * are kept too.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            tutorialFragments[position] = (TutorialFragment) super.instantiateItem(container, position);
            return tutorialFragments[position];
        }

        /**
         * Returns the fragment recorded for the position, or null when the pager has not
         * instantiated that page yet; an index outside 0 to 3 throws
         * ArrayIndexOutOfBoundsException.
         */
        public Fragment getItemReal(int position) {

            return tutorialFragments[position];
        }

        @Override
        public int getCount() {
            // The pager asks for this count, and the indicator draws one dot per page.
            return TUTORIAL_PAGES_COUNT;
        }
    }
}
