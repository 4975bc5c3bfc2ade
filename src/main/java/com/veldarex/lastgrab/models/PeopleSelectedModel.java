/*
 * A count paired with a selected flag; both are set at construction and can be changed afterwards.
 */
package com.veldarex.lastgrab.models;

public class PeopleSelectedModel {

    public int count;
    public boolean isSelected;

    public PeopleSelectedModel(int count, boolean isSelected) {
        this.count = count;
        this.isSelected = isSelected;
    }

}
