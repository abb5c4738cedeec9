/*
 * Checks an offer's validity window and its saving, then a recipe's total saving over its
 * ingredients. Offer dates are set in whole days from the start of today, so the results do not
 * depend on the day the tests run.
 */
package com.tordevo.kookmetaanbiedingen.datamodel;

import org.joda.time.DateTime;
import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The saving an overview card shows: offers valid today only, each saving the higher of from and market price minus the price. */
public class RecipeOfferTest {

    private static Offer offer(int startDays, int endDays, double fromPrice, double marketPrice, double toPrice) {
        Offer offer = new Offer();
        // Start and end both fall at midnight, so an offer ending 0 days from now must still count
        // as valid today, as the first check below requires.
        offer.start = DateTime.now().withTimeAtStartOfDay().plusDays(startDays).toDate();
        offer.end = DateTime.now().withTimeAtStartOfDay().plusDays(endDays).toDate();
        offer.actualFromPrice = fromPrice;
        offer.marketPrice = marketPrice;
        offer.actualToPrice = toPrice;
        return offer;
    }

    @Test
    public void anOfferIsValidFromItsStartDayThroughItsEndDay() {
        assertTrue(offer(0, 0, 0, 0, 0).isValid());
        assertTrue(offer(-3, 3, 0, 0, 0).isValid());
        assertFalse(offer(-3, -1, 0, 0, 0).isValid());
        assertFalse(offer(1, 3, 0, 0, 0).isValid());
    }

    @Test
    public void savingUsesTheHigherOfFromAndMarketPrice() {
        // 5.49 minus 3.99 gives 1.50; with both prices equal, which one is chosen makes no
        // difference.
        assertEquals(1.50, offer(0, 0, 5.49, 5.49, 3.99).getSavedAmount(), 1e-9);
        // With a from price of zero, the market price is used: 4.49 minus 3.49 gives 1.00.
        assertEquals(1.00, offer(0, 0, 0, 4.49, 3.49).getSavedAmount(), 1e-9);
        // With no market price, the from price is used: 1.99 minus 1.49 gives 0.50.
        assertEquals(0.50, offer(0, 0, 1.99, 0, 1.49).getSavedAmount(), 1e-9);
    }

    @Test
    public void recipeSavingSumsOnlyTheValidOffers() {
        Recipe recipe = new Recipe();
        recipe.ingredients = new ArrayList<>();
        // Two offers run today and save 1.50 and 0.50. One ended two days ago, one starts
        // tomorrow, and one ingredient has a null offer, so the total is 2.00 and the null offer
        // must be skipped.
        for (Offer offer : new Offer[]{offer(-1, 5, 5.49, 0, 3.99), offer(-1, 5, 1.99, 0, 1.49), offer(-8, -2, 1.29, 0, 0.99), offer(1, 7, 4.29, 0, 2.99), null}) {
            Ingredient ingredient = new Ingredient();
            ingredient.offer = offer;
            recipe.ingredients.add(ingredient);
        }
        assertEquals(2.00, recipe.getSavedAmount(), 1e-9);
    }
}
