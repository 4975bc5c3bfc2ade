/*
 * A session type id and name, referenced from CampaignModel.SessionType.
 */
package com.veldarex.lastgrab.models;

@SuppressWarnings("unused")
public class SessionTypeModel {
    public int SessionTypeID;
    public String SessionTypeName;
}
