/*
 * The app's start: sets up in-app billing and starts the expansion-file downloader, and hands
 * its lifecycle and activity results on to PurchaseController.
 */
package com.telbelor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NeActivity extends Activity {
    /**
     * Set in onCreate and read through getInstance, for example by Callback.getStringById. It is
     * null until the first onCreate.
     */
    private static NeActivity instance;

    public static NeActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before billing is set up, so anything that reaches getInstance during setup
        // already finds this activity.
        instance = this;
        PurchaseController.getInstance().setupService(this);
        startService(new Intent(this, NotDownloaderService.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to PurchaseController, which picks out the buy flow's own request
        // code, 1234 in PurchaseControllerTest.
        PurchaseController.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        PurchaseController.getInstance().startUsingService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PurchaseController.getInstance().resumeUsingService();
    }

    @Override
    protected void onPause() {
        // On pause, stop and destroy the controller is told before the superclass call. On start
        // and resume it is told after, the mirror order.
        PurchaseController.getInstance().pauseUsingService();
        super.onPause();
    }

    @Override
    protected void onStop() {
        PurchaseController.getInstance().stopUsingService();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        PurchaseController.getInstance().destroyUsingService();
        super.onDestroy();
    }
}
