// Stand-in for Google Play Services analytics: turns an exception into a short description.
package com.google.android.gms.analytics;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable t);
}
