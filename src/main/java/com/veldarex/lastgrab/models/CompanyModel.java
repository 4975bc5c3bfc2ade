/*
 * Describes a company: its address and contact data, a location, the restaurant type, category and
 * food type it belongs to, a price level, and its gallery, logo and map images.
 */
package com.veldarex.lastgrab.models;

import java.util.List;

@SuppressWarnings("unused")
public class CompanyModel {
    public int CompanyID;
    public String CompanyName;
    public String City;
    public String StreetAddress;
    public String Country;
    public String ZipCode;
    public String TelephoneBooking;
    public String CompanyUrl;
    /**
     * The position is kept as one string, separate from the Location object below.
     */
    public String LatLongPos;
    public String Description;
    public LocationModel Location;
    public RestaurantTypeModel RestaurantType;
    public RestaurantCategoryTypeModel RestaurantCategoryType;
    public FoodTypeModel FoodType;
    public int PriceLevel;
    public List<ImageObjectModel> CompanyImages;
    public LogoImageModel LogoImage;
    public MapImageModel MapImage;

    public CompanyModel() {

    }

}
