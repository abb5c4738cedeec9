// Stand-in for the Facebook SDK: lets the app run without it; does nothing.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
