package com.facebook.appevents;

import android.app.Application;

/**
 * Stand-in for the Facebook SDK's analytics (its AARs on the registry do not resolve): a no-op.
 */
public class AppEventsLogger {

    public static void activateApp(Application application) {
    }
}
