/*
 * Plain data for an image: name, id, URL, edit date, and x, y and zoom values.
 */
package com.tordevo.kookmetaanbiedingen.datamodel;

import java.util.Date;

public class Image{
	public double y;
	public double zoom;
	public String name;
	public Date edited;
	public String id;
	public double x;
	public String url;
}
