/*
 * Holds one offer's prices, item counts, dates and text, and answers two questions: whether the
 * offer runs today, and how much it saves.
 */
package com.tordevo.kookmetaanbiedingen.datamodel;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class Offer {
    public double marketPrice;
    public Date start;
    public String actualAmount;
    public double actualFromPrice;
    public Date end;
    public double fromPrice;
    public int toItems;
    public String location;
    public String imageAbsolute;
    public String shortName;
    public double fromPriceHigh;
    public Pricing pricing;
    public String description;
    public double actualToPrice;
    public String name;
    public double toPriceHigh;
    public String amount;
    public double toPrice;
    public int fromItems;

    public boolean isValid() {
        // Today at midnight in the default time zone, so only whole calendar days are compared.
        DateTime now = DateTime.now().withMillisOfDay(0);

        // Both ends are inclusive: start must be today or earlier, and end today or later. An
        // offer that ended yesterday gives -1 days and is invalid.
        return Days.daysBetween(new DateTime(start), now).getDays() >= 0 &&
                Days.daysBetween(now, new DateTime(end)).getDays() >= 0;
    }

    public double getSavedAmount() {
        // Uses the higher of actualFromPrice and marketPrice as the old price. For example, from
        // 2.50, market 3.00 and to 2.00 saves 1.00.
        return Math.max(actualFromPrice, marketPrice) - actualToPrice;
    }
}
