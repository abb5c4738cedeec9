/*
 * Plain data for the user attached to a Recipe: name, bio, avatar, logo and website.
 */
package com.tordevo.kookmetaanbiedingen.datamodel;

public class User{
	public String website;
	public String logo;
	public String name;
	public String specialProfile;
	public String bio;
	public String websiteName;
	public String avatar;
}
