package com.raltevik;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.android.vending.billing.StandInBillingService;
import com.raltevik.crt.ext.AppGlue;
import com.raltevik.google.GoogleAuth;
import com.raltevik.monetization.GooglePlayMonetizationAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example, no test: plays the native side against the stand-in billing service and
 * prints each native call it receives, in order. Run it with mvn test -Dtest=Example.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        AppGlue activity = Robolectric.buildActivity(AppGlue.class).setup().get();
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
        new GoogleAuth(activity).login(false);

        StandInBillingService service = NativeSide.installBilling(activity);
        GooglePlayMonetizationAdapter adapter = new GooglePlayMonetizationAdapter(activity, service.getPublicKey(), false);
        adapter.startProductInfoGetting();
        adapter.prepareProductInfoGetting("gold");
        adapter.prepareProductInfoGetting("level");
        adapter.prepareProductInfoGetting("unknown");
        adapter.finishProductInfoGetting();
        NativeSide.await(6);

        adapter.purchaseProduct("gold", "payload"); // unpaid: the purchase screen answers cancelled
        NativeSide.finishPurchaseScreen(activity, service);
        adapter.getPurchasedProducts();
        for (String call : NativeSide.await(Integer.MAX_VALUE)) {
            System.out.println("native call: " + call);
        }
    }
}
