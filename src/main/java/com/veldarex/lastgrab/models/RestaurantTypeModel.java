/*
 * A restaurant type name and id, referenced from CompanyModel.RestaurantType.
 */
package com.veldarex.lastgrab.models;

@SuppressWarnings("unused")
public class RestaurantTypeModel {
    public String RestaurantTypeName;
    public int RestaurantTypeID;
}
