package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric, the crash-reporting host (no registry serves it): starting it is a no-op.
 */
public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
