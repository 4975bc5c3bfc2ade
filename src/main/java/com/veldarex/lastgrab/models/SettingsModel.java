/*
 * Holds user settings and session state as public fields; the flags start false and the token
 * fields start as empty strings rather than null.
 */
package com.veldarex.lastgrab.models;

@SuppressWarnings("unused")
public class SettingsModel {

    /**
     * This stays null until assigned, unlike the string fields below.
     */
    public UserModel userProfile;
    public int lastTimeReminded;
    public boolean tutorialWasSeenFirstTime = false;
    public boolean newApiVersionCheckAndNotifyDone = false;
    public boolean geoLocationRightsGranted = false;
    public String token = "";
    public String facebookToken = "";
    public boolean loggedIn = false;
    public boolean loggedInWithFacebook = false;
    public boolean registeredWithFacebook = false;
    public String pushNotificationsToken = "";
    public boolean sentTokenToServer = false;
    public int lastCampaignsUpdateUnixTime;
    /**
     * Latitude and longitude each default to 0.0, which is a real coordinate, so these values
     * alone don't mark a missing location.
     */
    public double locationLatitude;
    public double locationLongitude;
    public boolean applicationWasRated = false;

    public SettingsModel() {

    }

}
