/*
 * Callback that receives a registration id once one is cached or newly obtained.
 */
package com.tordevo.kookmetaanbiedingen.gcm;

public interface OnRegisterListener {
	void onRegistered(String registrationId);
}
