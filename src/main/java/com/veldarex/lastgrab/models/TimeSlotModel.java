/*
 * A bookable campaign slot; CampaignModel.isClosed compares its EndTime as text and sums its
 * NrOfPlaces.
 */
package com.veldarex.lastgrab.models;

import java.util.List;

@SuppressWarnings("unused")
public class TimeSlotModel {
    public String StartTime;
    public String EndTime;
    public String TimeSlotID;
    public int NrOfPlaces;
    public int CampaignID;
    public List<RestaurantLocationModel> Locations;
    public boolean isSelected;
}
