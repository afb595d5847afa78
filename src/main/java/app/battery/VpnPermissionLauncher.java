/*
 * Holds an activity and an ActivityResultLauncher field that is assigned after construction.
 */
package app.battery;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

public final class VpnPermissionLauncher {
    public ActivityResultLauncher<Intent> launcher;
    public final Activity activity;

    public VpnPermissionLauncher(Activity activity) {
        this.activity = activity;
    }
}
