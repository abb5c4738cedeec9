/*
 * Plain data for a retailer location; an offerStart of -1 means unset, and NotificationSettings
 * skips those.
 */
package com.tordevo.kookmetaanbiedingen.datamodel;

public class OfferLocation {
    public String id;
    public String image;
    public String name;
    public int offerStart = -1;
}
