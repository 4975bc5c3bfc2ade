/*
 * A city with an id, name, active flag, description and one image.
 */
package com.veldarex.lastgrab.models;

@SuppressWarnings("unused")
public class CityModel {

    public int CityID;
    public String CityName;
    public boolean Active;
    public String Description;
    public ImageObjectModel CityImage;

}
