/*
 * An image record for a restaurant category, with the same fields as ImageObjectModel.
 */
package com.veldarex.lastgrab.models;

@SuppressWarnings("unused")
public class RestaurantCategoryTypeImageModel {

    public int ImageHeight;
    public String ImageName;
    public String ImageDescription;
    public String ImageURL;
    public int ImageID;

}
