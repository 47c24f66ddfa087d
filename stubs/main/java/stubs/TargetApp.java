package stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in helper shared by the share SDK stand-ins in stubs/: hands what a caller built to the
 * target app with an Intent addressed to its package, as those SDKs do.
 */
public final class TargetApp {

    private TargetApp() {
    }

    /** The bitmap as PNG bytes, as the share SDKs carry images. */
    public static byte[] png(Bitmap bmp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Returns false, and starts nothing, when the target app is not installed. */
    public static boolean send(Context context, String packageName, Bundle extras) {
        if (!isInstalled(context, packageName)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(packageName).putExtras(extras);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }
}
