/*
 * A Robolectric shadow that replaces GooglePlayMonetizationAdapter's native callbacks, and through
 * the nested Auth class GoogleAuth's callback, with methods that append a line to the shared calls
 * list. Tests clear that list, drive the Java side, then call await, which runs queued UI work
 * until enough calls have arrived. installBilling and finishPurchaseScreen stand in for the
 * device's billing service and for the system handing a purchase screen's answer back to the
 * activity.
 */
package com.raltevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.raltevik.crt.ext.AppGlue;

import com.raltevik.google.GoogleAuth;
import com.raltevik.monetization.GooglePlayMonetizationAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays the native side: records each call that the Java side makes to its native methods, in
 * order, as "name(arguments)". Registered in robolectric.properties.
 */
@Implements(GooglePlayMonetizationAdapter.class)
public class NativeSide {
    /**
     * Synchronized because callbacks may come from threads other than the test's. Nothing here
     * clears the list, so each test clears it in setup.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /** The calls received once at least count have come, running the UI thread's work meanwhile. */
    public static List<String> await(int count) throws InterruptedException {
        // Idles the main looper once up front, so await(0) only drains posted work.
        shadowOf(Looper.getMainLooper()).idle();
        // Then polls every 10 ms for at most 300 rounds, about 3 seconds. It returns the live list
        // even when fewer than count calls arrived.
        for (int i = 0; i < 300 && calls.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return calls;
    }

    /** Puts the stand-in billing service, selling gold and level, on the device. */
    public static StandInBillingService installBilling(AppGlue activity) throws Exception {
        StandInBillingService service = new StandInBillingService(activity);
        service.addProduct("gold", "$1.99", "Gold", "A bag of gold");
        service.addProduct("level", "$0.99", "Level", "One more level");
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), service);
        return service;
    }

    /** Hands the purchase screen's answer back to the activity, as Android does. */
    public static void finishPurchaseScreen(AppGlue activity, StandInBillingService service) throws Exception {
        Instrumentation.ActivityResult answer = service.finishPurchaseScreen();
        // Uses the request code of the last intent sender the activity started, so the result
        // matches what launchPurchaseFlow stored.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                answer.getResultCode(), answer.getResultData());
    }

    @Implementation
    protected static void onProductInfoStart() {
        calls.add("onProductInfoStart()");
    }

    @Implementation
    protected static void onProductInfoValid(String productId, String price, String title, String description) {
        calls.add("onProductInfoValid(" + productId + ", " + price + ", " + title + ", " + description + ")");
    }

    @Implementation
    protected static void onProductInfoInvalid(String productId) {
        calls.add("onProductInfoInvalid(" + productId + ")");
    }

    @Implementation
    protected static void onProductInfoFinish() {
        calls.add("onProductInfoFinish()");
    }

    @Implementation
    protected static void onPurchaseFinished(String productId, boolean success, String receipt) {
        calls.add("onPurchaseFinished(" + productId + ", " + success + ", " + receipt + ")");
    }

    /**
     * A nested shadow for GoogleAuth's callback that records into the same list.
     */
    @Implements(GoogleAuth.class)
    public static class Auth {
        @Implementation
        protected static void onAuthenticationComplete(String accountName) {
            calls.add("onAuthenticationComplete(" + accountName + ")");
        }
    }
}
