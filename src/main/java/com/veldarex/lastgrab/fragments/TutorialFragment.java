/*
 * Renders one tutorial page from three public fields set before display: a title, HTML content and
 * a drawable id. onCreateView picks a layout by drawable and fills the views with the text hidden.
 * For the first page it plays staggered appear animations. onSaveInstanceState writes the same
 * three fields under the keys onCreateView reads back, so both methods must use matching key
 * strings.
 */
package com.veldarex.lastgrab.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldarex.lastgrab.Constants;
import com.veldarex.lastgrab.R;
import com.veldarex.lastgrab.utils.AnimationUtils;

public class TutorialFragment extends Fragment {

    public String tutorialTitle;
    public String tutorialContent;
    /**
     * This id also selects the layout and decides whether the intro animation runs; a value of 0
     * (never set) makes getDrawable throw Resources.NotFoundException.
     */
    public int tutorialDrawableId;
    public TextView mTutorialTitle;
    public TextView mTutorialContent;
    public ImageView mTutorialImageView;
    public CardView mTutorialCardView;
    /**
     * This is chosen anew on every onCreateView call.
     */
    private int layoutId;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A fragment restored after a rotation is made anew: its fields come from its saved state.
        if (savedInstanceState != null) {
            tutorialTitle = savedInstanceState.getString("tutorialTitle");
            tutorialContent = savedInstanceState.getString("tutorialContent");
            tutorialDrawableId = savedInstanceState.getInt("tutorialDrawableId");
        }
        // The tutorial4 page gets its own last-page layout and every other page uses the shared
        // one; both layouts must contain every view id looked up below, since the same lookups run
        // for either.
        if (tutorialDrawableId == R.drawable.tutorial4) {
            layoutId = R.layout.fragment_tutorial_lastpage;
        } else {
            layoutId = R.layout.fragment_tutorial;
        }
        View v = inflater.inflate(layoutId, container, false);
        //set card view
        mTutorialCardView = (CardView) v.findViewById(R.id.tutorial_card_view);
        // In this method, only the tutorial1 page passes the card, title and content to
        // applyAnimationWithFinalShow; on every other page they are left invisible here.
        mTutorialCardView.setVisibility(View.INVISIBLE);
        //set image
        mTutorialImageView = (ImageView) v.findViewById(R.id.tutorial_image);
        mTutorialImageView.setImageDrawable(getActivity().getResources().getDrawable(tutorialDrawableId));
        mTutorialTitle = (TextView) v.findViewById(R.id.tutorial_title_text);
        mTutorialContent = (TextView) v.findViewById(R.id.tutorial_description_text);
        //hide text for animation purposes
        mTutorialTitle.setVisibility(View.INVISIBLE);
        mTutorialContent.setVisibility(View.INVISIBLE);
        //set typeface
        mTutorialTitle.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_BOLD);
        mTutorialContent.setTypeface(Constants.TYPE_FACE_FONT_SFU_TEXT_MEDIUM);
        //set title and content to each view
        mTutorialTitle.setText(tutorialTitle);
        // The content is parsed as HTML, so markup in the string becomes styled text rather than
        // being shown literally.
        mTutorialContent.setText(Html.fromHtml(tutorialContent));

        // The increasing delay arguments 0, 100 and 200 stagger the card, then the title, then the
        // content.
        if (tutorialDrawableId == R.drawable.tutorial1) {
            AnimationUtils.applyAnimationWithFinalShow(getActivity(), mTutorialCardView, R.anim.animation_appear_from_nothing3, 0);
            AnimationUtils.applyAnimationWithFinalShow(getActivity(), mTutorialTitle, R.anim.animation_appear_from_nothing2, 100);
            AnimationUtils.applyAnimationWithFinalShow(getActivity(), mTutorialContent, R.anim.animation_appear_from_nothing2, 200);
        }

        return v;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys here must stay identical to the getString and getInt reads in onCreateView, or
        // restored pages lose their data.
        super.onSaveInstanceState(outState);
        outState.putString("tutorialTitle", tutorialTitle);
        outState.putString("tutorialContent", tutorialContent);
        outState.putInt("tutorialDrawableId", tutorialDrawableId);
    }
}
