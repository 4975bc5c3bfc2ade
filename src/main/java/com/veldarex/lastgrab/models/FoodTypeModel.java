/*
 * A food type id and name, referenced from CompanyModel.FoodType.
 */
package com.veldarex.lastgrab.models;

@SuppressWarnings("unused")
public class FoodTypeModel {
    public int FoodTypeID;
    public String FoodTypeName;
}
