/*
 * Checks that BillingManager re-validates a purchase left owned on the store after the server
 * refused it. Each case creates that purchase through TestGame.ownRefusedPurchase. It then
 * triggers a restore directly with restoreTransaction, through IxriZaCore.onGameOnline, or by
 * sending the activity to the background and back. assertRestored is the shared check: one
 * validation request carrying the cached game order number, followed by consumption and removal
 * from the cache. It relies on ownRefusedPurchase having put the default ok answer back.
 */
package com.ixriza.sdk.billing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ixriza.sdk.billing.internal.api.TestGame;
import com.ixriza.sdk.billing.internal.repository.BillingRepository;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.stubs.play.PlayStoreStandIn;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Restoring unfinished orders: on the game's call, when the game goes online, and on return to
 * the foreground.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreTest {

    /**
     * The validation request must name the order cached for that purchase, not one rebuilt from
     * Play data.
     */
    private static void assertRestored(String gameOrderSn) throws Exception {
        RecordedRequest request = TestGame.next(TestGame.paymentServer);
        assertNotNull(request);
        assertEquals(gameOrderSn, TestGame.reqData(TestGame.body(request)).getString("gameOrderSn"));
        TestGame.await(() -> PlayStoreStandIn.ownedPurchases().isEmpty());
        TestGame.await(() -> BillingRepository.getInstance().get(gameOrderSn) == null);
    }

    @Test
    public void restoreValidatesAnOwnedPurchaseWithItsCachedOrder() throws Exception {
        TestGame.ownRefusedPurchase("gem-restore", "order-restore");

        BillingManager.getInstance().restoreTransaction();

        assertRestored("order-restore");
    }

    @Test
    public void pendingPurchaseIsNotValidated() throws Exception {
        TestGame.start();
        PlayStoreStandIn.addOneTimeProduct("gem-pending", "Gem", 990000, "USD");
        PlayStoreStandIn.payNextLaunch(true);
        BillingManager.getInstance().purchase(TestGame.order("gem-pending", "order-pending"));
        TestGame.await(() -> !TestGame.callback.codes.isEmpty());
        assertEquals(Arrays.asList(11), TestGame.callback.codes);

        BillingManager.getInstance().restoreTransaction();
        TestGame.idle();

        // A pending purchase is neither validated nor consumed, even on restore.
        assertNull(TestGame.paymentServer.takeRequest(300, TimeUnit.MILLISECONDS));
        assertEquals(1, PlayStoreStandIn.ownedPurchases().size());
    }

    @Test
    public void goingOnlineRestoresAfterTwoSeconds() throws Exception {
        TestGame.ownRefusedPurchase("gem-online", "order-online");

        IxriZaCore.onGameOnline("server-1", "player-1");
        TestGame.idle();
        // Nothing is sent at once: the restore after going online waits until the looper clock
        // moves 2 s.
        assertNull(TestGame.paymentServer.takeRequest(100, TimeUnit.MILLISECONDS));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        assertRestored("order-online");
    }

    @Test
    public void returnToForegroundRestoresOnceOnline() throws Exception {
        TestGame.start();
        IxriZaCore.onGameOnline("server-1", "player-1");
        // Running past the 2 s online delay before the purchase exists means the restore checked
        // below comes from the resume.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        TestGame.ownRefusedPurchase("gem-foreground", "order-foreground");

        // Pausing and stopping, then starting and resuming, is the trip to the background and
        // back.
        TestGame.activity.pause().stop();
        TestGame.activity.start().resume();

        assertRestored("order-foreground");
    }
}
