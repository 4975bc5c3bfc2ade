/*
 * A logo image record with the same fields as ImageObjectModel, held in CompanyModel.LogoImage.
 */
package com.veldarex.lastgrab.models;

@SuppressWarnings("unused")
public class LogoImageModel {
    public int ImageID;
    public int ImageHeight;
    public String ImageName;
    public String ImageURL;
    public String ImageDescription;
}
