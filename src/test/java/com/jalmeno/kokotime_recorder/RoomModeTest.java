/*
 * Checks, on a landscape tablet-sized screen with the LocalSockets socket shadows, that a
 * subscription the billing store reports as owned leaves room mode off when the server refuses it.
 * The owned purchase is seeded in BillingClient before setup, because first setup is where the
 * store is asked. The test then waits for the main screen and its action panel, reads both
 * subscription flags in AppPrefs and opens the admin config menu to look at the app-mode row.
 */
package com.jalmeno.kokotime_recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.jalmeno.kokotime_recorder.util.AppPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;


/** Room mode is reached only through a paid subscription, which the server refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = {LocalSockets.Server.class, LocalSockets.Client.class})
public class RoomModeTest {
    @Rule
    public final TestRule servers = Host.servers();
    private final Host host = new Host();



    /** A subscription owned in the store is restored at first setup only if the server confirms it; refused, the app-mode choice stays hidden. */
    @Test
    public void storeSubscriptionRefusedByServerKeepsRoomModeOff() throws Exception {
        // The purchase list goes under the "subs" key of the static ownedPurchases map before
        // setUpTablet runs, so the store already reports it when setup queries owned
        // subscriptions.
        List<Purchase> owned = new ArrayList<>();
        owned.add(new Purchase("{\"orderId\":\"GPA.2\",\"productId\":\"n50.subs.sku\",\"purchaseToken\":\"subs-tok\",\"purchaseState\":0,\"quantity\":1}", ""));
        BillingClient.ownedPurchases.put("subs", owned);
        // The result of setUpTablet is cast to MainActivity, so the test fails with a
        // ClassCastException if setup ends on any other screen.
        MainActivity main = (MainActivity) host.setUpTablet(2);
        host.startServices();
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.Main).getVisibility() == View.VISIBLE, 10000));
        // The mock surface is created before the wait for the action panel, the same order
        // ServiceJobsTest uses.
        Host.createSurface(main.findViewById(R.id.mainFlashMockSurfaceView));
        assertTrue(Host.waitFor(() -> main.getActionPanel().isInitialized(), 5000));
        // Both flags must be false; either one set to true fails the assertion.
        assertFalse(AppPrefs.getInstance().isSubscriptionEnabled() || AppPrefs.getInstance().isSubscriptionAppMode());
        Host.openAdminMenu(main, R.string.dialog_admin_submenu_config_app);
        View config = main.findViewById(R.id.TabletConfig);
        assertEquals(View.VISIBLE, config.getVisibility());
        // GONE rather than INVISIBLE: the app-mode row takes no room in the config panel, which
        // itself is visible.
        assertEquals(View.GONE, config.findViewById(R.id.row_app_mode).getVisibility());
    }
}
