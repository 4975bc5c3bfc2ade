package com.veldarex.lastgrab.customControls;

/**
 * A custom class for item transformation clearly
 */
public class ItemTransformation {
    /**
     * The fields are package-private and final, so a transformation cannot change after
     * construction. A scale of 1 leaves the item at full size.
     */
    final float mScaleX;
    final float mScaleY;
    final float mTranslationX;
    final float mTranslationY;

    /**
     * A custom constructor for transformation
     * @param scaleX : scale along the x axis
     * @param scaleY : scale along the y axis
     * @param translationX : translating an element along the x axis
     * @param translationY : translating an element along the y axis
     */
    public ItemTransformation(float scaleX, float scaleY, float translationX, float translationY) {
        mScaleX = scaleX;
        mScaleY = scaleY;
        mTranslationX = translationX;
        mTranslationY = translationY;
    }
}
