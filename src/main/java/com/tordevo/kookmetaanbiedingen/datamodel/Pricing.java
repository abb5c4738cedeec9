/*
 * Kinds of offer pricing; Recipe reads them through PricingSerializer.
 */
package com.tordevo.kookmetaanbiedingen.datamodel;

public enum  Pricing {
    price, percent, pricepermultiple, buyxgety, secondhalfprice, brochure, lowestprice
}
