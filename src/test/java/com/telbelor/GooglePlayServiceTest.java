/*
 * Checks GooglePlayService's purchase and subscription lookups against PublisherStandIn, a local
 * HTTPS server started before each test and stopped after each. Lookups return what that server
 * answers, and when the server is down the IOException reaches the caller.
 */
package com.telbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.api.services.androidpublisher.PublisherStandIn;
import com.google.api.services.androidpublisher.model.ProductPurchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayServiceTest {
    private final PublisherStandIn google = new PublisherStandIn();
    private final GooglePlayService service = new GooglePlayService();

    @Before
    public void start() throws Exception {
        // NeActivity is set up first, as the app does, so NeActivity.getInstance gives an activity
        // while the lookups run.
        Robolectric.buildActivity(NeActivity.class).setup();
        google.start();
    }

    @After
    public void stop() {
        google.stop();
    }

    @Test
    public void getPurchaseReturnsTheStoresPurchase() throws Exception {
        ProductPurchase purchase = service.getPurchase("com.telbelor", "unlock_content", "token-1");
        assertEquals("unlock_content", purchase.getProductId());
        assertEquals("token-1", purchase.getPurchaseToken());
        // PublisherStandIn answers every product lookup with purchaseState 2, and takes the
        // product id and token from the request path.
        assertEquals(Integer.valueOf(2), purchase.getPurchaseState());
    }

    @Test
    public void getSubscriptionReturnsTheStoresSubscription() throws Exception {
        assertEquals(Integer.valueOf(0), service.getSubscription("com.telbelor", "for_subscriber", "token-2").getPaymentState());
    }

    @Test
    public void lookupErrorsReachTheCaller() {
        // With the server stopped, the lookup's connection fails, and GooglePlayService lets the
        // IOException through rather than returning a value.
        google.stop();
        assertThrows(IOException.class, () -> service.getPurchase("com.telbelor", "unlock_content", "token-1"));
    }
}
