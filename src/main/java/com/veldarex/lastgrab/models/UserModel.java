/*
 * A visitor profile with id, name, telephone and token, stored in SettingsModel.userProfile.
 */
package com.veldarex.lastgrab.models;

public class UserModel {
    public int VisitorID;
    public String Name;
    public String Telephone;
    public String Token;
}
