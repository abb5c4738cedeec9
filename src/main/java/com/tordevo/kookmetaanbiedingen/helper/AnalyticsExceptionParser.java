package com.tordevo.kookmetaanbiedingen.helper;

import com.google.android.gms.analytics.ExceptionParser;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Reports a crash to analytics with its thread name and full stack trace.
 */
public class AnalyticsExceptionParser implements ExceptionParser {

    @Override
    public String getDescription(String threadName, Throwable t) {
        StringWriter stackTrace = new StringWriter();
        t.printStackTrace(new PrintWriter(stackTrace));
        return "Thread: " + threadName + ", " + stackTrace.toString();
    }
}
