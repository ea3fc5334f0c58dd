/*
 * The bridge that the game reads: the unlock flag, string resources by name, and the purchase
 * results. The game is no part of this code, so the results are logged.
 */
package com.telbelor;

import android.util.Log;

public class Callback {
    private static final String TAG = "Callback";
    private static int portIapPur = 0;

    public static void SetPortIapPur(int value) {
        portIapPur = value;
    }

    public static boolean IsPortIapPur() {
        return portIapPur == 1;
    }

    public static String getStringById(String name) {
        NeActivity activity = NeActivity.getInstance();
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    public static void purchaseResult(boolean purchased) {
        Log.i(TAG, "purchaseResult " + purchased);
    }

    public static void fullHideWait() {
        Log.i(TAG, "fullHideWait");
    }
}
