/*
 * Builds notification settings from the chosen offer locations: their ids, a fixed mode and time,
 * and the weekdays on which to notify. All the work happens in the constructor. DAILY switches on
 * every day and NONE leaves every day off. WEEKLY and BIWEEKLY pick the weekday on which most
 * locations start their offers.
 */
package com.tordevo.kookmetaanbiedingen.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationSettings {
    public enum NotificationFrequency {
        DAILY,
        BIWEEKLY,
        WEEKLY,
        NONE
    }

    private static final String DEFAULT_MODE = "aggregated";
    private static final String DEFAULT_TIME = "17:00";

    /**
     * Always "aggregated": the field is final and set at its declaration.
     */
    public final String mode = DEFAULT_MODE;
    public String registrationId;

    public ArrayList<String> retailers;

    public NotificationSettingsDays days;

    public String timeOfDay;

    public NotificationSettings(String registrationId_, List<OfferLocation> offerLocations, NotificationFrequency notificationFrequency) {
        registrationId = registrationId_;

        retailers = new ArrayList<String>();

        // Adds every location's id in list order, duplicates included; an empty list leaves
        // retailers empty.
        for (OfferLocation offerLocation : offerLocations) {
            retailers.add(offerLocation.id);
        }

        days = new NotificationSettingsDays();
        if (notificationFrequency == NotificationFrequency.DAILY) {
            days.monday = days.tuesday = days.wednesday = days.thursday = days.friday = days.saturday = days.sunday = true;
        } else if (notificationFrequency != NotificationFrequency.NONE) {
            // Counts how many locations start their offers on each day number; -1 means the start
            // day is unset, and those locations are skipped.
            HashMap<Integer, Integer> daysCount = new HashMap<Integer, Integer>();

            for (OfferLocation offerLocation : offerLocations) {
                if (offerLocation.offerStart != -1) {
                    if (daysCount.get(offerLocation.offerStart) == null) {
                        daysCount.put(offerLocation.offerStart, 1);
                    } else {
                        daysCount.put(offerLocation.offerStart, daysCount.get(offerLocation.offerStart) + 1);
                    }
                }
            }

            // Day numbers map from 0 = Sunday to 6 = Saturday. maxDay starts at 1, so when nothing
            // was counted the result is Monday. For example, starts of 3, 3 and 5 give counts
            // {3:2, 5:1} and pick Wednesday.
            int max = 0, maxDay = 1;

            for (int day : daysCount.keySet()) {
                // Only a strictly greater count replaces the leader, so on a tie the day reached
                // first in the map's iteration wins.
                if (daysCount.get(day) > max) {
                    maxDay = day;
                    max = daysCount.get(day);
                }
            }

            // BIWEEKLY adds a second day three days later. For example, Friday (5) also sets
            // Monday, since 8 mod 7 = 1. WEEKLY gets only the one day; NONE gets no day at
            // all.
            if (maxDay == 0) {
                days.sunday = true;
                if (notificationFrequency == NotificationFrequency.BIWEEKLY)
                    days.wednesday = true;
            } else if (maxDay == 1) {
                days.monday = true;
                if (notificationFrequency == NotificationFrequency.BIWEEKLY)
                    days.thursday = true;
            } else if (maxDay == 2) {
                days.tuesday = true;
                if (notificationFrequency == NotificationFrequency.BIWEEKLY)
                    days.friday = true;
            } else if (maxDay == 3) {
                days.wednesday = true;
                if (notificationFrequency == NotificationFrequency.BIWEEKLY)
                    days.saturday = true;
            } else if (maxDay == 4) {
                days.thursday = true;
                if (notificationFrequency == NotificationFrequency.BIWEEKLY)
                    days.sunday = true;
            } else if (maxDay == 5) {
                days.friday = true;
                if (notificationFrequency == NotificationFrequency.BIWEEKLY)
                    days.monday = true;
            } else if (maxDay == 6) {
                days.saturday = true;
                if (notificationFrequency == NotificationFrequency.BIWEEKLY)
                    days.tuesday = true;
            }
        }

        // Always DEFAULT_TIME; no constructor argument changes it.
        timeOfDay = DEFAULT_TIME;
    }
}
