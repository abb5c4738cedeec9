/*
 * Checks how Recipe JSON is read and written back: dates parse as UTC timestamps and unreadable
 * dates become null, the pricing value 2ndhalfprice maps to Pricing.secondhalfprice and back,
 * label colours parse from hex, and the media list is cleaned up. Each test builds a recipe from a
 * small JSON object through the two helpers, then asserts on the parsed fields or on the toJSON
 * output.
 */
package com.tordevo.kookmetaanbiedingen.datamodel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Recipe's parse rules: its date, pricing and colour serializers, and fixMedia. */
@RunWith(RobolectricTestRunner.class)
public class SerializersTest {

    /**
     * Wraps the given fields in an object that always has an id and an image url, so the fallback
     * media entry checked in the last test has a uri to copy.
     */
    private static Recipe recipe(String fields) {
        return Recipe.fromJSON("{\"id\":\"r\",\"image\":{\"url\":\"http://x/r.jpg\"}," + fields + "}");
    }

    private static Recipe withOffer(String pricing) {
        return recipe("\"ingredients\":[{\"offer\":{\"pricing\":\"" + pricing + "\"}}]");
    }

    @Test
    public void datesReadAsUtcWriteBackAndUnreadableIsNull() {
        Recipe read = recipe("\"created\":\"2015-11-02T09:30:00.000Z\",\"edited\":\"2015-11-02 09:30\"");
        // 1446456600000 ms is 2015-11-02 09:30:00 UTC, so the Z suffix is honoured; the edited
        // value, with a space instead of T and no seconds, cannot be read and becomes null without
        // failing the whole parse.
        assertEquals(1446456600000L, read.created.getTime());
        assertNull(read.edited);
        assertTrue(read.toJSON().contains("\"created\":\"2015-11-02T09:30:00.000Z\""));
    }

    @Test
    public void pricingMapsSecondHalfPriceBothWaysAndUnknownToNull() {
        Recipe read = withOffer("2ndhalfprice");
        assertEquals(Pricing.secondhalfprice, read.ingredients.get(0).offer.pricing);
        assertTrue(read.toJSON().contains("\"pricing\":\"2ndhalfprice\""));
        assertNull(withOffer("folder").ingredients.get(0).offer.pricing);
    }

    @Test
    public void coloursReadHexWriteLowercaseArgbAndInvalidAbortsParse() {
        Recipe read = recipe("\"labels\":[{\"color\":\"#e53935\"},{\"color\":\"#80E53935\"}]");
        // A six-digit hex colour gets full alpha 0xFF, while an eight-digit one keeps its own
        // alpha of 0x80; writing back gives eight lowercase hex digits.
        assertEquals(0xFFE53935, read.labels.get(0).color.getColor());
        assertEquals(0x80E53935, read.labels.get(1).color.getColor());
        assertTrue(read.toJSON().contains("\"color\":\"#ffe53935\""));
        try {
            recipe("\"labels\":[{\"color\":\"#12\"}]");
            throw new AssertionError("parsed an invalid colour");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void fixMediaDropsUnknownTypesAndFallsBackToImage() {
        // Of the types image, gif and video, gif is dropped, so three entries shrink to two and
        // the video moves to index 1; a recipe without media gets a single image entry built from
        // its image url.
        Recipe read = recipe("\"media\":[{\"type\":\"image\",\"uri\":\"a\"},{\"type\":\"gif\",\"uri\":\"b\"},{\"type\":\"video\",\"uri\":\"c\"}]");
        assertEquals(2, read.media.size());
        assertEquals("c", read.media.get(1).uri);
        Recipe plain = recipe("\"nickname\":\"n\"");
        assertEquals(1, plain.media.size());
        assertEquals(MediaType.image, plain.media.get(0).type);
        assertEquals("http://x/r.jpg", plain.media.get(0).uri);
    }
}
