/*
 * Callback that gets true when a save finished without an exception, false otherwise.
 */
package com.tordevo.kookmetaanbiedingen.gcm;

public interface OnSaveListener {
	public void onSaved(boolean succeeded);
}
