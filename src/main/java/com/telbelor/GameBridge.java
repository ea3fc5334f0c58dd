/*
 * Hands a purchase and its SKU to the game, which is no part of this code, so it is logged.
 */
package com.telbelor;

import android.util.Log;

public class GameBridge {
    private static final String TAG = "GameBridge";

    public static void purchaseResult(boolean purchased, String sku) {
        Log.i(TAG, "purchaseResult " + purchased + " " + sku);
    }
}
