package com.veldarex.lastgrab.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Helpers that play the app's animations on views. Every delay is in milliseconds from the call.
 */
public class AnimationUtils {

    private static final int LETTER_DURATION = 400;
    private static final int LETTER_DELAY = 60;

    /**
     * Plays the animation resource on the view after the delay.
     */
    public static void applyAnimation(Context context, View view, int animRes, int delay) {
        view.startAnimation(loadAnimation(context, animRes, delay));
    }

    /**
     * Makes the view VISIBLE when the animation starts, after the delay. A hidden view is never
     * drawn, so it is shown first and animated from there.
     */
    public static void applyAnimationWithFinalShow(Context context, final View view, int animRes, int delay) {
        final Animation animation = loadAnimation(context, animRes, 0);
        runAfter(delay, new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.VISIBLE);
                view.startAnimation(animation);
            }
        });
    }

    /**
     * Plays the animation after the delay and makes the view GONE when it ends.
     */
    public static void applyAnimationWithFinalHide(Context context, final View view, int animRes, int delay) {
        applyAnimationWithRunnable(context, view, animRes, delay, new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Plays the animation after the delay and runs endRun when it ends.
     */
    public static void applyAnimationWithRunnable(Context context, View view, int animRes, int delay, final Runnable endRun) {
        Animation animation = loadAnimation(context, animRes, delay);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (endRun != null) {
                    endRun.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Plays the animation after the delay and repeats it endlessly, until the view's animation is
     * cancelled or replaced.
     */
    public static void applyAnimationRepeatless(Context context, View view, int animRes, int delay) {
        Animation animation = loadAnimation(context, animRes, delay);
        repeatEndlessly(animation);
        view.startAnimation(animation);
    }

    /**
     * Fills the layout with one TextView per letter of the text and lets the letters appear one
     * after the other.
     */
    public static void applyAnimationRepeatless(Context context, LinearLayout layout, String text, int textSizeSp,
                                                Typeface typeface, int color) {
        layout.removeAllViews();
        for (int i = 0; i < text.length(); i++) {
            TextView letter = new TextView(context);
            letter.setText(String.valueOf(text.charAt(i)));
            letter.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
            letter.setTypeface(typeface);
            letter.setTextColor(color);
            layout.addView(letter);

            AnimationSet animation = new AnimationSet(true);
            animation.addAnimation(new AlphaAnimation(0f, 1f));
            animation.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f));
            animation.setDuration(LETTER_DURATION);
            animation.setStartOffset(i * LETTER_DELAY);
            letter.startAnimation(animation);
        }
    }

    /**
     * Sizes a loading seed to width x height and moves it, after the delay, from fromDistance to
     * toDistance away from where it is laid out, in the direction its rotation points to.
     */
    public static void applyAnimationSeed(Context context, final View view, final int fromDistance, final int toDistance,
                                          int width, int height, int duration, int delay) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.width = width;
            params.height = height;
            view.setLayoutParams(params);
        }
        ValueAnimator animator = ValueAnimator.ofFloat(fromDistance, toDistance);
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float distance = (Float) animation.getAnimatedValue();
                double angle = Math.toRadians(view.getRotation());
                view.setTranslationX((float) (Math.sin(angle) * distance));
                view.setTranslationY((float) (-Math.cos(angle) * distance));
            }
        });
        animator.start();
    }

    /**
     * Hides the from view and shows the to view, which moves and scales from the from view's place
     * and size to its own during the duration.
     */
    public static void animateImageFromTo(Context context, View from, View to, int duration) {
        int[] fromLocation = new int[2];
        int[] toLocation = new int[2];
        from.getLocationOnScreen(fromLocation);
        to.getLocationOnScreen(toLocation);
        float scaleX = to.getWidth() > 0 ? (float) from.getWidth() / to.getWidth() : 1f;
        float scaleY = to.getHeight() > 0 ? (float) from.getHeight() / to.getHeight() : 1f;

        AnimationSet animation = new AnimationSet(true);
        animation.addAnimation(new ScaleAnimation(scaleX, 1f, scaleY, 1f));
        animation.addAnimation(new TranslateAnimation(fromLocation[0] - toLocation[0], 0f,
                fromLocation[1] - toLocation[1], 0f));
        animation.setDuration(duration);

        from.setVisibility(View.INVISIBLE);
        to.setVisibility(View.VISIBLE);
        to.startAnimation(animation);
    }

    /**
     * Shows the view and changes its layout size from its current size to width x height during
     * the duration.
     */
    public static void resizeAnimation(final View view, int width, int height, int duration) {
        final int fromWidth = view.getWidth();
        final int fromHeight = view.getHeight();
        final int toWidth = width;
        final int toHeight = height;
        view.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = (int) (fromWidth + (toWidth - fromWidth) * fraction);
                params.height = (int) (fromHeight + (toHeight - fromHeight) * fraction);
                view.setLayoutParams(params);
            }
        });
        animator.start();
    }

    /**
     * Moves the view's margins (left, top, right, bottom) from the first four values to the last
     * four during the duration, after the delay, and runs endRun (if any) at the end.
     */
    public static void marginsAnimation(final View view, final int fromLeft, final int fromTop, final int fromRight,
                                        final int fromBottom, final int toLeft, final int toTop, final int toRight,
                                        final int toBottom, int duration, int delay, final Runnable endRun) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = animation.getAnimatedFraction();
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                params.setMargins((int) (fromLeft + (toLeft - fromLeft) * f), (int) (fromTop + (toTop - fromTop) * f),
                        (int) (fromRight + (toRight - fromRight) * f), (int) (fromBottom + (toBottom - fromBottom) * f));
                view.setLayoutParams(params);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (endRun != null) {
                    endRun.run();
                }
            }
        });
        animator.start();
    }

    /**
     * Loads the animation resource; a delay other than 0 is added to its own start offset.
     */
    private static Animation loadAnimation(Context context, int animRes, int delay) {
        Animation animation = android.view.animation.AnimationUtils.loadAnimation(context, animRes);
        if (delay != 0) {
            animation.setStartOffset(animation.getStartOffset() + delay);
        }
        return animation;
    }

    /**
     * An AnimationSet does not repeat itself, so the repeat goes to each of its animations.
     */
    private static void repeatEndlessly(Animation animation) {
        if (animation instanceof AnimationSet) {
            for (Animation child : ((AnimationSet) animation).getAnimations()) {
                repeatEndlessly(child);
            }
        } else {
            animation.setRepeatCount(Animation.INFINITE);
        }
    }

    /**
     * Runs now when the delay is 0 or less, else on the main thread after the delay.
     */
    private static void runAfter(int delay, Runnable run) {
        if (delay <= 0) {
            run.run();
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(run, delay);
        }
    }
}
