/*
 * Maps each Pricing constant to its JSON string and back for Gson, with the two switches acting as
 * mirror tables. Every string equals its constant's name except secondhalfprice, which is written
 * as "2ndhalfprice".
 */
package com.tordevo.kookmetaanbiedingen.datamodel.serializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.tordevo.kookmetaanbiedingen.datamodel.Pricing;

import java.lang.reflect.Type;

public class PricingSerializer implements JsonDeserializer<Pricing>, JsonSerializer<Pricing> {

    @Override
    public JsonElement serialize(Pricing pricing, Type typeOfT, JsonSerializationContext context) {
        // Stays null for a constant that has no case below, and that null is what Gson receives.
        JsonPrimitive result = null;
        switch(pricing)
        {
            case price:
                result = new JsonPrimitive("price");
                break;
            case percent:
                result = new JsonPrimitive("percent");
                break;
            case pricepermultiple:
                result = new JsonPrimitive("pricepermultiple");
                break;
            case buyxgety:
                result = new JsonPrimitive("buyxgety");
                break;
            case secondhalfprice:
                // This is the only constant whose JSON text differs from its name. Its reverse
                // mapping is in the deserialize switch, and both must be changed together.
                result = new JsonPrimitive("2ndhalfprice");
                break;
            case brochure:
                result = new JsonPrimitive("brochure");
                break;
            case lowestprice:
                result = new JsonPrimitive("lowestprice");
                break;
        }
        return result;
    }
    @Override
    public Pricing deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Any string not listed leaves this null, including a different letter case such as
        // "Price". The field is then read as null and no JsonParseException is raised.
        Pricing result = null;
        switch(json.getAsString())
        {
            case "price":
                result = Pricing.price;
                break;
            case "percent":
                result = Pricing.percent;
                break;
            case "pricepermultiple":
                result = Pricing.pricepermultiple;
                break;
            case "buyxgety":
                result = Pricing.buyxgety;
                break;
            case "2ndhalfprice":
                result = Pricing.secondhalfprice;
                break;
            case "brochure":
                result = Pricing.brochure;
                break;
            case "lowestprice":
                result = Pricing.lowestprice;
                break;
        }
        return result;
    }
}
