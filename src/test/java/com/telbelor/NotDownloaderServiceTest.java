/*
 * Checks the expansion-file downloader as NeActivity starts it. The licence check is refused, a
 * retry alarm aimed at NotAlarmReceiver is set, and the service stops itself; firing that alarm
 * starts NotDownloaderService again. Each test first sets up NeActivity, then runs the service
 * with the intent NeActivity started.
 */
package com.telbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotDownloaderServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;
    private NotDownloaderService service;

    @Before
    public void startAsNeActivityDoes() {
        Robolectric.buildActivity(NeActivity.class).setup();
        // startCommand(0, 1) runs onStartCommand once with start id 1, the id the service then
        // stops itself with.
        service = Robolectric.buildService(NotDownloaderService.class, AppStart.startedDownloader())
                .create().startCommand(0, 1).get();
        alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void startRefusesTheLicenceAndSetsARetryAlarm() {
        assertEquals("licence check refused: no expansion files downloaded, retry alarm set",
                ShadowLog.getLogsForTag("DownloaderService").get(0).msg);
        assertEquals(NotAlarmReceiver.class.getName(),
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void retryAlarmStartsTheServiceAgain() {
        // Clearing first leaves only the start the alarm makes, so getNextStartedService cannot
        // return the one NeActivity made during setup.
        shadowOf(application).clearStartedServices();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The alarm's broadcast reaches NotAlarmReceiver on the main looper, so the looper is
        // idled before the started service is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NotDownloaderService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
    }
}
