package util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.nornera.spritmap.R;

public class PriceUtils {

    private static final double EPSILON = 0.0001;

    /**
     * Prices have three decimals, so 0.0001 still tells 1.789 from 1.790, and a stored -1 read
     * back matches -1.
     */
    public static boolean doubleEquals(double a, double b) {
        return Math.abs(a - b) < EPSILON;
    }

    // Asks the activity for the fine location permission; the answer goes to its
    // onRequestPermissionsResult with the given request code.
    public static void requestPermission(Context context, int requestCode, Activity activity) {
        activity.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, requestCode);
    }

    public static void openHomepage(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.homepage_url))));
    }
}
