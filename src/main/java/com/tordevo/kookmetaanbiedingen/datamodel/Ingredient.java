/*
 * Plain data for a recipe ingredient: name, quantity and unit, plus an offer and a promotion,
 * either of which may be null.
 */
package com.tordevo.kookmetaanbiedingen.datamodel;

public class Ingredient{
	public String unit;
	public String genericproductImage;
	public String name;
	public Offer offer;
	public int unit_id;
	public Promotion promotion;
	public double quantity;
	public int id;
	public String unit_name;
}
