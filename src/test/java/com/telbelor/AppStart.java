/*
 * Starts the app as the Android host would: the Play Store's billing stand-in is bound to the
 * intent that billing binds, NeActivity is launched, and the service it starts is run. The app's
 * log goes to standard output. Named so that the test run leaves it out: mvn -B test -Dtest=AppStart
 */
package com.telbelor;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        launch(new BillingServiceStandIn(RuntimeEnvironment.getApplication()));
        Robolectric.buildService(NotDownloaderService.class, startedDownloader()).create().startCommand(0, 1);
    }

    /** The intent that started NotDownloaderService last. */
    static Intent startedDownloader() {
        Intent started = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(NotDownloaderService.class.getName())) {
                started = intent;
            }
        }
        return started;
    }

    /** Binds the Play Store's billing service, launches NeActivity and lets billing connect. */
    static ActivityController<NeActivity> launch(IBinder playStoreBilling) {
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "InAppBillingService"), playStoreBilling);
        ActivityController<NeActivity> activity = Robolectric.buildActivity(NeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
