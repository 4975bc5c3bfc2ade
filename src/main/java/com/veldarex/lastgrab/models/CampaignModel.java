/*
 * Carries one campaign with its company, category, time slots, tags and images, plus two checks.
 * isClosed decides from the time slots whether the campaign is still open. isFavorite looks the id
 * up in the favorites list held by the application's location service.
 */
package com.veldarex.lastgrab.models;

import com.veldarex.lastgrab.LastGrabApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unused")
public class CampaignModel {

    public int CampaignID;
    public List<ImageObjectModel> CampaignImages;
    public String CampaignName;
    public String CampaignDocument;
    public String Description;
    public SessionTypeModel SessionType;
    public CategoryModel Category;
    public CompanyModel Company;
    public int MaxNumberOfSeatsPerBooking;
    public List<TimeSlotModel> TimeSlots;
    public List<TagModel> Tags;
    public boolean Automatic;
    public String Date;
    public double Distance;
    public int Value = -1;

    public CampaignModel() {

    }

    /**
     * The campaign is closed when no slot ends after midnight today, or when the places across all
     * slots sum to zero. An empty slot list yields closed, and a null list throws.
     */
    public boolean isClosed() {
        int numberOfSeats = 0;
        boolean isClosed = true;
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date today = Calendar.getInstance().getTime();

        String currentDate = df.format(today);
        // Appending the time gives strings such as today's date plus T00:00:00; an end time on
        // today's date with T18:00:00 sorts after it and keeps the campaign open, while one dated
        // yesterday does not.
        currentDate+="T00:00:00";
        for (TimeSlotModel slot : TimeSlots) {
            numberOfSeats += slot.NrOfPlaces;

            int compare = slot.EndTime.compareToIgnoreCase(currentDate);
            if (compare > 0) {
                isClosed = false;
            }
        }

        // Either condition closes the campaign: three slots ending tomorrow with 0 places each
        // still return true.
        return isClosed || (numberOfSeats == 0);

    }

    /**
     * This returns false when the service is not connected or its list is null; otherwise it
     * matches on CampaignID alone, so a different object with the same id counts.
     */
    public boolean isFavorite() {
        if (LastGrabApplication.serviceConnected) {
            if (LastGrabApplication.locationService.mFavoriteCampaigns != null) {
                for (CampaignModel c : LastGrabApplication.locationService.mFavoriteCampaigns) {
                    if (c.CampaignID == this.CampaignID) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
