package com.raltevik.monetization;

import static com.raltevik.NativeSide.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.StandInBillingService;
import com.raltevik.NativeSide;
import com.raltevik.crt.ext.AppGlue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayMonetizationAdapterTest {
    private AppGlue activity;
    private StandInBillingService service;

    @Before
    public void setUp() throws Exception {
        NativeSide.calls.clear();
        activity = Robolectric.buildActivity(AppGlue.class).setup().get();
        service = NativeSide.installBilling(activity);
    }

    private GooglePlayMonetizationAdapter setUpAdapter(String key) throws InterruptedException {
        // The true flag is passed by every test that goes through this helper, while
        // productInfoAskedBeforeSetupIsAnsweredOnceSetUp constructs its adapter with false.
        GooglePlayMonetizationAdapter adapter = new GooglePlayMonetizationAdapter(activity, key, true);
        // await(0) lets queued setup work on the main looper run before the test acts.
        await(0);
        return adapter;
    }

    private void buy(GooglePlayMonetizationAdapter adapter, String productId) throws Exception {
        adapter.purchaseProduct(productId, "payload");
        NativeSide.finishPurchaseScreen(activity, service);
    }

    @Test
    public void productInfoAskedBeforeSetupIsAnsweredOnceSetUp() throws Exception {
        // Requests made right after construction, without waiting for setup, are still expected in
        // order: start, then each id as valid or invalid, then finish.
        GooglePlayMonetizationAdapter adapter = new GooglePlayMonetizationAdapter(activity, service.getPublicKey(), false);
        adapter.startProductInfoGetting();
        adapter.prepareProductInfoGetting("gold");
        adapter.prepareProductInfoGetting("unknown");
        adapter.finishProductInfoGetting();
        assertEquals(Arrays.asList("onProductInfoStart()", "onProductInfoValid(gold, $1.99, Gold, A bag of gold)",
                "onProductInfoInvalid(unknown)", "onProductInfoFinish()"), await(4));
    }

    @Test
    public void withoutKeyNothingIsSetUpAndRequestsAreRefused() throws Exception {
        // With a null key no service is expected to be bound. Only the purchase reports, failing
        // with an empty receipt, so await(2) runs until its timeout.
        GooglePlayMonetizationAdapter adapter = setUpAdapter(null);
        adapter.getPurchasedProducts();
        adapter.purchaseProduct("gold", "payload");
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
        assertEquals(Collections.singletonList("onPurchaseFinished(gold, false, )"), await(2));
    }

    @Test
    public void paidPurchaseGivesItsReceiptAndIsRestored() throws Exception {
        GooglePlayMonetizationAdapter adapter = setUpAdapter(service.getPublicKey());
        service.setPaying(true);
        buy(adapter, "gold");
        adapter.getPurchasedProducts();
        // The purchase and the restore are each expected to report the same receipt.
        List<String> calls = await(2);
        assertEquals(2, calls.size());
        assertEquals(calls.get(0), calls.get(1));
        String prefix = "onPurchaseFinished(gold, true, ";
        assertTrue(calls.get(0).startsWith(prefix));
        // The receipt is JSON with originalJson and signature, and the payload given to
        // purchaseProduct returns as developerPayload.
        JSONObject receipt = new JSONObject(calls.get(0).substring(prefix.length(), calls.get(0).length() - 1));
        assertEquals("payload", receipt.getJSONObject("originalJson").getString("developerPayload"));
        assertTrue(receipt.getString("signature").length() > 0);
    }

    @Test
    public void unpaidOverlappingAndUnknownPurchasesEachFailOnce() throws Exception {
        GooglePlayMonetizationAdapter adapter = setUpAdapter(service.getPublicKey());
        // level's screen starts first and then gold's, but only one answer is handed back. Each of
        // the three purchases is still expected to fail exactly once, in the order gold, level,
        // unknown.
        adapter.purchaseProduct("level", "payload");
        buy(adapter, "gold");
        adapter.purchaseProduct("unknown", "payload");
        assertEquals(Arrays.asList("onPurchaseFinished(gold, false, )", "onPurchaseFinished(level, false, )",
                "onPurchaseFinished(unknown, false, )"), await(4));
    }

    @Test
    public void consumableIsReportedOnlyOnceConsumed() throws Exception {
        GooglePlayMonetizationAdapter adapter = setUpAdapter(service.getPublicKey());
        adapter.markProductConsumable("gold");
        service.setPaying(true);
        buy(adapter, "gold");
        // A consumable is reported only after it is consumed off the test thread, so nothing is
        // recorded right after the screen answers.
        assertTrue(NativeSide.calls.isEmpty());
        assertEquals(1, await(2).size());
        assertTrue(NativeSide.calls.get(0).startsWith("onPurchaseFinished(gold, true, "));
        assertTrue(service.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    @Test
    public void purchaseSignedWithAnotherKeyIsRefused() throws Exception {
        GooglePlayMonetizationAdapter adapter = setUpAdapter(new StandInBillingService(activity).getPublicKey());
        service.setPaying(true);
        buy(adapter, "gold");
        adapter.getPurchasedProducts();
        assertEquals(Collections.singletonList("onPurchaseFinished(gold, false, )"), await(2));
    }

    @Test
    public void teardownStopsTakingResultsAndUnbindsTheService() throws Throwable {
        GooglePlayMonetizationAdapter adapter = setUpAdapter(service.getPublicKey());
        adapter.purchaseProduct("gold", "payload");
        // finalize is called directly as teardown. Afterwards the purchase result is expected to
        // pass unclaimed to the next handler, the connection is unbound once, and no native call
        // is made.
        adapter.finalize();
        List<Integer> unhandled = new ArrayList<Integer>();
        activity.addActivityResultHandler((requestCode, resultCode, data) -> unhandled.add(requestCode));
        NativeSide.finishPurchaseScreen(activity, service);
        assertEquals(Collections.singletonList(GooglePlayMonetizationAdapter.RC_REQUEST), unhandled);
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
        assertTrue(NativeSide.calls.isEmpty());
    }
}
