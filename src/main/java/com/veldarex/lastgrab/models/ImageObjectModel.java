/*
 * An image record with a URL, name, description, height and id, used in the campaign, company and
 * city image fields.
 */
package com.veldarex.lastgrab.models;

@SuppressWarnings("unused")
public class ImageObjectModel {
    public int ImageHeight;
    public String ImageName;
    public String ImageDescription;
    public String ImageURL;
    public int ImageID;

    public ImageObjectModel() {

    }
}
