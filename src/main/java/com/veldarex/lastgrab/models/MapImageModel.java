/*
 * A map image record with the same fields as ImageObjectModel, held in CompanyModel.MapImage.
 */
package com.veldarex.lastgrab.models;

@SuppressWarnings("unused")
public class MapImageModel {
    public int ImageHeight;
    public String ImageName;
    public String ImageDescription;
    public String ImageURL;
    public int ImageID;
}
