/*
 * A location id and name, referenced from CompanyModel.Location.
 */
package com.veldarex.lastgrab.models;

@SuppressWarnings("unused")
public class LocationModel {

    public int LocationID;
    public String LocationName;

}
