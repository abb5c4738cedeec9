// Stand-in for Google Cloud Messaging: lets the app run without it; hands out a made-up
// registration id and receives nothing.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        return "local-" + UUID.randomUUID();
    }
}
