/*
 * Configures the expansion-file downloader by supplying the salt, public key and alarm receiver
 * class that DownloaderService asks its subclass for.
 */
package com.telbelor;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class NotDownloaderService extends DownloaderService {

    public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    // You must use the public key belonging to your publisher account
    public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    // You should also modify this salt
    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return NotAlarmReceiver.class.getName();
    }

    @Override
    public String getPublicKey() {
        // Returns its own literal rather than BASE64_PUBLIC_KEY, so a new key must be set in both
        // places.
        return "YOUR_BASE64_PUBLIC_KEY";
    }
}
