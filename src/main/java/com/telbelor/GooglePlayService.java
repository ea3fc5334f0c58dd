/*
 * Verifies Google Play one-time product purchases and subscriptions by querying the Android
 * Publisher API with a service credential read from the raw resource api_user. getPurchase and
 * getSubscription both go through getPublisher, which builds one authenticated client per package
 * name on first use and caches it. Errors from execute propagate to the caller.
 */
package com.telbelor;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.androidpublisher.AndroidPublisher;
import com.google.api.services.androidpublisher.model.ProductPurchase;
import com.google.api.services.androidpublisher.model.SubscriptionPurchase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GooglePlayService {
    private static final String TAG = "GooglePlayService";

    /**
     * Clients keyed by package name; entries are added once and never removed, so credentials are
     * read at most once per package.
     */
    private final Map<String, AndroidPublisher> androidPublishers = new HashMap<>();

    private String readCredentialsJson(String packageId){
        try {
            // Resolves the raw resource by name at runtime through NeActivity.getInstance(), so
            // this only works while that instance can supply resources.
            InputStream myInput = NeActivity.getInstance().getResources()
                    .openRawResource(NeActivity.getInstance().getResources().getIdentifier("api_user",
                            "raw", NeActivity.getInstance().getPackageName()));

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[8192];
            // Copies in 8 KB chunks until read returns -1, so a credential file of any length is
            // read whole.
            while ((nRead = myInput.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
            return new String(buffer.toByteArray(), "UTF-8");
        } catch (Exception e) {e.printStackTrace();}
        // Reached only after an exception; returns the four-character text null, not a null
        // reference, so getPublisher never gets a null here.
        return "null";
    }

    private AndroidPublisher getPublisher(String packageId) throws Exception {
        // Credentials are loaded and the client built only on the first request for a package.
        if (!androidPublishers.containsKey(packageId)) {
            String credentialsStr = readCredentialsJson(packageId);
            InputStream credentialsStream = new ByteArrayInputStream(credentialsStr.getBytes(StandardCharsets.UTF_8));
            NetHttpTransport httpTransport = new NetHttpTransport();
            // Limits the credential to the androidpublisher OAuth scope that the purchase lookups
            // use.
            GoogleCredential credential = GoogleCredential.fromStream(credentialsStream)
                    .createScoped(Collections.singleton("https://www.googleapis.com/auth/androidpublisher"));
            AndroidPublisher publisher = new AndroidPublisher.Builder(httpTransport, JacksonFactory.getDefaultInstance(), credential)
                    .build();
            androidPublishers.put(packageId, publisher);
        }
        return androidPublishers.get(packageId);
    }

    /**
     * The package name both selects the cached client and names the app whose purchase token is
     * looked up.
     */
    public ProductPurchase getPurchase(String packageName, String productId, String purchaseToken) throws Exception {
        return getPublisher(packageName).purchases().products()
                .get(packageName, productId, purchaseToken).execute();
    }

    public SubscriptionPurchase getSubscription(String packageName, String subscriptionId, String purchaseToken) throws Exception {
        return getPublisher(packageName).purchases().subscriptions()
                .get(packageName, subscriptionId, purchaseToken).execute();
    }
}
