package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK (its AARs on the registry do not resolve): start-up is a no-op.
 */
public class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}
