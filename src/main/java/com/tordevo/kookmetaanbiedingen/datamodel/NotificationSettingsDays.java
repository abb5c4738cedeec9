package com.tordevo.kookmetaanbiedingen.datamodel;

/**
 * The weekdays on which notifications are sent. The field names are the JSON keys under "days".
 */
public class NotificationSettingsDays {
    public boolean monday;
    public boolean tuesday;
    public boolean wednesday;
    public boolean thursday;
    public boolean friday;
    public boolean saturday;
    public boolean sunday;
}
