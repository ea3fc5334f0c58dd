/*
 * Drives PurchaseController through NeActivity's lifecycle against BillingServiceStandIn, a
 * billing binder where nothing is paid. Results are checked through logs, started intents, dialogs
 * and counts. Before each test the static Callback flag is reset and the app is launched with a
 * fresh binder; after each test the app is destroyed. The tests keep the controller from
 * PurchaseController.getInstance across relaunches, so they rely on it being one object. Paid
 * purchases come only from the JSON in paidUnlock, fed in through an overridden getPurchases or
 * through onActivityResult.
 */
package com.telbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseControllerTest {
    private static final String UNLOCK = "com.elephantgames.pffellowtraveler.unlock_content";
    private static final String SUBSCRIBER = "com.elephantgames.pffellowtraveler.for_subscriber";

    private ActivityController<NeActivity> app;
    private PurchaseController controller;

    /** The Play Store's answer for an unlock that is paid: set up here, among the tests alone. */
    private static String paidUnlock() {
        // A purchase of UNLOCK with purchaseState 0. The owned-purchases list and the buy result
        // both use this same string.
        return "{\"orderId\":\"GPA.1\",\"packageName\":\"com.telbelor\",\"productId\":\"" + UNLOCK
                + "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token\"}";
    }

    @Before
    public void launch() {
        // Callback's flag is static and outlives each launch, so it is set back to 0, not
        // unlocked, before every test.
        Callback.SetPortIapPur(0);
        app = AppStart.launch(new BillingServiceStandIn(RuntimeEnvironment.getApplication()));
        controller = PurchaseController.getInstance();
    }

    @After
    public void destroy() {
        // Pausing, stopping and destroying runs the controller's release calls, so the next launch
        // starts from an unbound controller.
        app.pause().stop().destroy();
    }

    private static boolean logged(String tag, String message) {
        // Looks for an exact message among the lines logged under the tag in this test.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void billingStartReadsProductsAndRestoresOwnedUnlock() {
        // BillingServiceStandIn lists each SKU the controller asks for, so both products come
        // back. It owns nothing, so the buy wall stays locked.
        assertEquals(2, controller.purchasesList.size());
        assertFalse(controller.isBuyWallPurchased());

        app.pause().stop().destroy();
        // A relaunch whose binder also owns the paid unlock shows that owned purchases are read
        // when billing starts, and that they restore the unlock.
        app = AppStart.launch(new BillingServiceStandIn(RuntimeEnvironment.getApplication()) {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle owned = super.getPurchases(apiVersion, packageName, type, continuationToken);
                owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(paidUnlock());
                return owned;
            }
        });
        assertTrue(controller.isBuyWallPurchased());
    }

    @Test
    public void priceIsTheStoresOnceDetailsAreRead() {
        // The short name unlock_content is enough to find the price, and $0.99 is the one price
        // BillingServiceStandIn gives every product.
        assertEquals("$0.99", controller.getPriceForProduct("unlock_content"));
        // With no product list, the controller answers the fixed text instead of throwing.
        controller.purchasesList = null; // as before the store's details are read
        assertEquals("unknown price", controller.getPriceForProduct("unlock_content"));
    }

    @Test
    public void buyStartsTheStoresBuyScreenForEachSku() throws Exception {
        ShadowActivity activity = shadowOf(app.get());
        controller.buy();
        ShadowActivity.IntentSenderRequest request = activity.getLastIntentSenderRequest();
        // 1234 is the buy flow's request code; NeActivity.onActivityResult hands results for it
        // back to the controller.
        assertEquals(1234, request.requestCode);
        // Sending the pending intent starts the buy screen, whose ITEM_ID extra shows which SKU
        // the buy was for.
        request.send();
        assertEquals(UNLOCK, activity.getNextStartedActivity().getStringExtra("ITEM_ID"));

        controller.buySubscriber();
        activity.getLastIntentSenderRequest().send();
        assertEquals(SUBSCRIBER, activity.getNextStartedActivity().getStringExtra("ITEM_ID"));
    }

    @Test
    public void buyBeforeBillingConnectsOnlyLogs() {
        // Reporting the binder as disconnected makes the controller log that billing init failed.
        // After that, neither buy call starts a buy screen.
        controller.serviceConnection.onServiceDisconnected(null);
        assertTrue(logged("PurchaseController", "Call: Notification billing init failed."));
        controller.buy();
        controller.buySubscriber();
        assertNull(shadowOf(app.get()).getLastIntentSenderRequest());
        // Each of the two buy calls logs this line once, so there are two in all.
        assertEquals(2, ShadowLog.getLogsForTag("PurchaseController").stream()
                .filter(item -> item.msg.equals("NOT buy _billing_initialize_succeeded:FALSE")).count());
    }

    @Test
    public void paidPurchaseResultUnlocks() {
        // RESPONSE_CODE 0 with the paid purchase JSON and a signature is a successful buy result.
        // Request code 1234 routes it through NeActivity to the controller.
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", paidUnlock()).putExtra("INAPP_DATA_SIGNATURE", "signature");
        app.get().onActivityResult(1234, Activity.RESULT_OK, data);
        assertTrue(controller.isBuyWallPurchased());
        assertTrue(logged("Callback", "purchaseResult true"));
    }

    @Test
    public void unpaidPurchaseResultEndsTheWait() {
        // A cancelled result with RESPONSE_CODE 1 leaves the unlock off and only ends the game's
        // wait.
        app.get().onActivityResult(1234, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertFalse(controller.isBuyWallPurchased());
        assertTrue(logged("Callback", "fullHideWait"));
    }

    @Test
    public void purchaseFailedDialogShowsTheStrings() {
        // The positive button only dismisses the dialog, and the dismissal shows only once the
        // main looper has been idled.
        controller.purchaseFailedDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("In-app purchase", shadowOf(dialog).getTitle());
        assertEquals("The purchase could not be completed.", shadowOf(dialog).getMessage());
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void inventoryCountsLastAcrossRestartsAndStopAtZero() {
        // Counts are matched without regard to case: SKU.A and sku.a add to one count, which is
        // read back as Sku.A.
        controller.incrementInventoryCount("SKU.A");
        controller.incrementInventoryCount("sku.a");
        // Counting up, relaunching and then reading shows that the counts survive the activity
        // being destroyed.
        app.pause().stop().destroy();
        app = AppStart.launch(new BillingServiceStandIn(RuntimeEnvironment.getApplication()));
        assertEquals(2, controller.getPurchasedCount("Sku.A"));
        controller.decrementInventoryCount("SKU.A");
        controller.decrementInventoryCount("SKU.A");
        // Three decrements from 2 stop at 0 instead of reaching -1.
        controller.decrementInventoryCount("SKU.A");
        assertEquals(0, controller.getPurchasedCount("sku.a"));
    }

    @Test
    public void restoringTheUnlockReportsIt() {
        // Each restore notification for UNLOCK reports purchaseResult true to Callback on its own,
        // since the log is cleared between them. After both, the count is 1.
        controller.notification_restore_succeeded(new NotificationCenter.Notification(UNLOCK));
        assertTrue(logged("Callback", "purchaseResult true"));
        ShadowLog.clear();
        controller.notification_restore_completed(new NotificationCenter.Notification(UNLOCK));
        assertEquals(1, controller.getPurchasedCount(UNLOCK));
        assertTrue(logged("Callback", "purchaseResult true"));
    }

    @Test
    public void restoreOfAnotherSkuReportsFalseAndClearsTheCount() {
        // The product-information handler is called with null first, so it has to accept a null
        // notification.
        controller.notification_productinformation(null);
        controller.incrementInventoryCount(UNLOCK);
        // A completed restore for a SKU other than the unlock sets the unlock's count to 0 and
        // reports false to Callback.
        controller.notification_restore_completed(new NotificationCenter.Notification("com.other.sku"));
        assertEquals(0, controller.getPurchasedCount(UNLOCK));
        assertTrue(logged("Callback", "purchaseResult false"));
    }

    @Test
    public void purchaseNotificationsCountAndEndTheWait() {
        // A purchase success counts the SKU once and reports it, with its SKU, through GameBridge.
        // A purchase failure only ends the wait through Callback.
        controller.notification_purchase_succeeded(new NotificationCenter.Notification(UNLOCK));
        assertEquals(1, controller.getPurchasedCount(UNLOCK));
        assertTrue(logged("GameBridge", "purchaseResult true " + UNLOCK));
        ShadowLog.clear();
        controller.notification_purchase_failed(new NotificationCenter.Notification(UNLOCK));
        assertTrue(logged("Callback", "fullHideWait"));
    }

    @Test
    public void destroyUnbindsAndRemovesTheObservers() {
        app.pause().stop().destroy();
        // Destroy has to unbind the same connection object the controller bound.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections()
                .contains(controller.serviceConnection));
        ShadowLog.clear();
        // After destroy, posting the success notification reaches no controller method, which
        // shows that the observers were removed.
        NotificationCenter.sharedInstance().postNotification(NotificationCenter.NotificationID.NotificationBillingInitSucceeded, null);
        assertFalse(logged("PurchaseController", "Call: Notification billing init succeeded."));
        // Relaunched so that the @After teardown has a live app to pause, stop and destroy.
        app = AppStart.launch(new BillingServiceStandIn(RuntimeEnvironment.getApplication()));
    }
}
