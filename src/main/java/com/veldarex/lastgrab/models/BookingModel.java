/*
 * Holds one booking with its campaign, time slot and visitor details. Every field is a String,
 * including the counts and times, so callers must parse numbers and times themselves.
 */
package com.veldarex.lastgrab.models;

@SuppressWarnings("unused")
public class BookingModel {

    public String BookingID;
    public String CampaignName;
    public String EndTime;
    public String StartTime;
    public String NrOfPlaces;
    public String NrOfPeople;
    public String TimeOfBooking;
    public String CampaignID;
    public String CampaignDescription;
    public String VisitorName;
    public String VisitorTelephone;
    public String TimeSlotID;
    public String VisitorID;

    public BookingModel() {

    }
}
