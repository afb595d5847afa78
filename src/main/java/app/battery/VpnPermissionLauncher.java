package app.battery;

import android.app.Activity;
import android.content.Intent;

/**
 * Pairs the activity with launcher, which stays null until something assigns it.
 */
public final class VpnPermissionLauncher {
    public androidx.activity.result.c<Intent> launcher;
    public final Activity activity;

    public VpnPermissionLauncher(Activity activity) {
        this.activity = activity;
    }
}
