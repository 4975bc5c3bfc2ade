/*
 * Enum naming six kinds of data: cities, campaigns, restaurant types, restaurant categories,
 * favorites and bookings.
 */
package com.veldarex.lastgrab.models;

public enum DataLoadType {

    CITIES,
    CAMPAIGNS,
    RESTAURANT_TYPES,
    RESTAURANT_CATEGORIES,
    FAVORITES,
    BOOKINGS

}
