/*
 * A tag category with a name, a color string and an id.
 */
package com.veldarex.lastgrab.models;

@SuppressWarnings("unused")
public class TagCategoryModel {

    public String TagCategoryName;
    public String TagCategoryColor;
    public int TagCategoryID;

}
