/*
 * A tag with an id, a name and the TagCategoryModel it belongs to.
 */
package com.veldarex.lastgrab.models;

@SuppressWarnings("unused")
public class TagModel {
    public int TagID;
    public String TagName;
    public TagCategoryModel TagCategory;
    public TagModel() {}
}
