/*
 * Checks which weekdays NotificationSettings marks for a notification frequency, given retailers
 * that each have an offerStart weekday. The days helper builds one OfferLocation per value given.
 * It reads the seven day flags of the result from Monday to Sunday and joins the set ones, so each
 * case compares against a short string such as we,sa.
 */
package com.tordevo.kookmetaanbiedingen.datamodel;

import com.tordevo.kookmetaanbiedingen.datamodel.NotificationSettings.NotificationFrequency;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The weekdays NotificationSettings picks from the retailers' offerStart (0 = Sunday, -1 = unknown). */
public class NotificationSettingsTest {

    @Test
    public void dailyTakesEveryDayAndNeverNoDay() {
        assertEquals("mo,tu,we,th,fr,sa,su", days(NotificationFrequency.DAILY, 3));
        assertEquals("", days(NotificationFrequency.NONE, 3));
    }

    @Test
    public void mostCommonStartDayIsTakenAndTwiceAWeekAddsThreeDaysLater() {
        // 3 appears twice and 1 once, so Wednesday wins; twice a week adds Saturday, three days
        // later.
        assertEquals("we", days(NotificationFrequency.WEEKLY, 3, 1, 3));
        assertEquals("we,sa", days(NotificationFrequency.BIWEEKLY, 3, 1, 3));
        // The -1 is not counted, so 5 (Friday) wins, and three days later wraps past Sunday to
        // Monday; the output still lists Monday first.
        assertEquals("mo,fr", days(NotificationFrequency.BIWEEKLY, 5, -1));
        // Sunday is 0, and three days later is Wednesday.
        assertEquals("we,su", days(NotificationFrequency.BIWEEKLY, 0));
    }

    @Test
    public void unknownStartDaysFallBackToMonday() {
        assertEquals("mo", days(NotificationFrequency.WEEKLY, -1, -1));
        // With no retailers at all, the result is the same as with only unknown days: Monday, plus
        // Thursday for twice a week.
        assertEquals("mo,th", days(NotificationFrequency.BIWEEKLY));
    }

    private static String days(NotificationFrequency frequency, int... offerStarts) {
        List<OfferLocation> retailers = new ArrayList<OfferLocation>();
        for (int offerStart : offerStarts) {
            OfferLocation retailer = new OfferLocation();
            retailer.id = "r" + retailers.size();
            retailer.offerStart = offerStart;
            retailers.add(retailer);
        }
        NotificationSettingsDays d = new NotificationSettings("id", retailers, frequency).days;
        // Listed Monday first, unlike offerStart's Sunday-as-0 numbering, so the joined string
        // always reads from Monday.
        boolean[] set = {d.monday, d.tuesday, d.wednesday, d.thursday, d.friday, d.saturday, d.sunday};
        String[] names = {"mo", "tu", "we", "th", "fr", "sa", "su"};
        StringBuilder chosen = new StringBuilder();
        for (int i = 0; i < set.length; i++) {
            if (set[i]) {
                chosen.append(chosen.length() > 0 ? "," : "").append(names[i]);
            }
        }
        return chosen.toString();
    }
}
