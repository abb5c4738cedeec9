/*
 * Plain data for an ingredient's promotion: name, price, label, amount and images.
 */
package com.tordevo.kookmetaanbiedingen.datamodel;

public class Promotion{
	public String image;
	public String name;
	public double price;
	public String label;
	public String amount;
    public String imageAbsolute;
}
