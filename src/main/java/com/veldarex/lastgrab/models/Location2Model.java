/*
 * A location id and name, the same two fields that LocationModel has.
 */
package com.veldarex.lastgrab.models;

@SuppressWarnings("unused")
public class Location2Model {
    public int LocationID;
    public String LocationName;
}
