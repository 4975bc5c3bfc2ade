/*
 * A restaurant category with its id, name, image and company count.
 */
package com.veldarex.lastgrab.models;

@SuppressWarnings("unused")
public class RestaurantCategoryTypeModel {

    public int RestaurantCategoryTypeID;
    public RestaurantCategoryTypeImageModel RestaurantCategoryTypeImage;
    public String RestaurantCategoryTypeName;
    public int CompanyCount;
    /**
     * mOrderPos and mSpans are plain ints that stay 0 until they are set.
     */
    public int mOrderPos;
    public int mSpans;

}
