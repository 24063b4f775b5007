/*
 * Finds the Activity behind a dialog's context by unwrapping ContextWrapper layers, then pins that
 * activity's orientation for as long as the dialog shows.
 */
package com.brarozo.app.bluefruit.le.connect.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;

public class DialogUtils {

    /**
     * Locks the activity's screen orientation while the dialog shows, so that no orientation
     * change recreates the activity and takes the dialog away; the orientation that was asked for
     * before comes back when the dialog is dismissed.
     */
    public static void keepDialogOnOrientationChanges(Dialog dialog) {
        Context context = dialog.getContext();
        // Unwrapping stops at the first Activity, or at a context that wraps nothing further.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // With no Activity in the chain, nothing is locked and no dismiss listener is set.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            int requestedOrientation = activity.getRequestedOrientation();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            // This replaces any dismiss listener already on the dialog, and a listener set later
            // replaces this one, which leaves the orientation locked.
            dialog.setOnDismissListener(d -> activity.setRequestedOrientation(requestedOrientation));
        }
    }
}
