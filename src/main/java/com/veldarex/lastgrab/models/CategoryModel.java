/*
 * A campaign category, referenced by CampaignModel.Category, holding an id and a name.
 */
package com.veldarex.lastgrab.models;

@SuppressWarnings("unused")
public class CategoryModel {
    public int CategoryID;
    public String CategoryName;
}
