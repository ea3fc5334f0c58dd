/*
 * Receives the downloader's retry alarm and starts NotDownloaderService again.
 */
package com.telbelor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, NotDownloaderService.class));
    }
}
