/*
 * A location entry of a time slot, holding a long id and a name.
 */
package com.veldarex.lastgrab.models;

public class RestaurantLocationModel {
    public long RestaurantLocationId;
    public String Name;
}
