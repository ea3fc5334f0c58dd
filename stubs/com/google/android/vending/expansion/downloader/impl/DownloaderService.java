/*
 * Stand-in: the APK expansion-file downloader's service, from Google's downloader library, which
 * no registry serves. On each start it makes the licence check that comes before any download;
 * the licence server is not rebuilt, and its stand-in here always refuses, so nothing is
 * downloaded. The refusal is logged, a retry alarm is set for the subclass's alarm receiver, and
 * the service stops itself.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";
    private static final long RETRY_DELAY_MILLIS = 60 * 1000;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!checkLicence(getPublicKey(), getSALT())) {
            Log.w(TAG, "licence check refused: no expansion files downloaded, retry alarm set");
            Intent retry = new Intent().setClassName(this, getAlarmReceiverClassName());
            PendingIntent alarm = PendingIntent.getBroadcast(this, 0, retry,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + RETRY_DELAY_MILLIS, alarm);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** The licence server's stand-in: it refuses every key and salt. */
    private static boolean checkLicence(String publicKey, byte[] salt) {
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
