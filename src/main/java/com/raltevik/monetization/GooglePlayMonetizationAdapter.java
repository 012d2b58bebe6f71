/*
 * Bridges Google Play in-app billing, through IabHelper, to native code, which receives results
 * through the static native callbacks. The constructor sets up the helper on the UI thread and
 * registers the activity result handler. Until setup succeeds, _iabHelperInited stays false,
 * product-info requests wait in _iabHelperRequests, and purchase and restore requests are refused.
 * Purchases of ids marked consumable are consumed first, and their success is reported only from
 * _consumeFinishedListener. Product info needs the call order startProductInfoGetting,
 * prepareProductInfoGetting per id, then finishProductInfoGetting; only one purchase may be in
 * flight, tracked by _purchaseProductId.
 */
package com.raltevik.monetization;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.raltevik.crt.ext.AppGlue;
import com.raltevik.monetization.util.IabHelper;
import com.raltevik.monetization.util.IabResult;
import com.raltevik.monetization.util.Inventory;
import com.raltevik.monetization.util.Purchase;
import com.raltevik.monetization.util.SkuDetails;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GooglePlayMonetizationAdapter {

    private final static String TAG = "monetization.googleplay.java";
    private IabHelper _iabHelper;
    /**
     * Volatile so that checks from any thread see the value set by the setup callback; on success
     * it is set together with the queue drain under the lock on _iabHelperRequests.
     */
    private volatile boolean _iabHelperInited;
    /**
     * Holds runnables submitted before setup finished; once setup succeeds they are run in order
     * and the list is cleared. If setup fails they remain here unrun.
     */
    private List<Runnable> _iabHelperRequests = new LinkedList<Runnable>();

    private Activity _activity;

    public GooglePlayMonetizationAdapter(final Activity activity, final String base64EncodedPublicKey, final boolean enableDebugLogging) {

        Log.d(TAG, "(): enableDebugLogging: " + enableDebugLogging);

        this._activity = activity;

        // With no key, no helper is created and the flag stays false, so later requests are queued
        // or refused.
        if (base64EncodedPublicKey != null) {
            this._activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GooglePlayMonetizationAdapter.this._iabHelper = new IabHelper(activity, base64EncodedPublicKey);
                    GooglePlayMonetizationAdapter.this._iabHelper.enableDebugLogging(enableDebugLogging, TAG + ".i");

                    AppGlue appGlue = (AppGlue)GooglePlayMonetizationAdapter.this._activity;
                    // Registered before setup starts so purchase-flow results can reach the
                    // helper; the handler itself ignores them until setup has succeeded.
                    appGlue.addActivityResultHandler(GooglePlayMonetizationAdapter.this._activityResultHandler);

                    GooglePlayMonetizationAdapter.this._iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        public void onIabSetupFinished(IabResult result) {
                            if (!result.isSuccess()) {
                                Log.e(TAG, "billing setup failed: " + result);
                                GooglePlayMonetizationAdapter.this._iabHelperInited = false;
                            } else {
                                Log.d(TAG, "billing setup completed: " + result);

                                // Setting the flag and draining the queue under the same lock used
                                // by _submitRequestToHelper means each request either lands in the
                                // queue before the drain or sees the flag true and goes straight
                                // to the UI thread, so none slips between the two.
                                synchronized (GooglePlayMonetizationAdapter.this._iabHelperRequests) {
                                    GooglePlayMonetizationAdapter.this._iabHelperInited = true;

                                    for (final Runnable runnable : GooglePlayMonetizationAdapter.this._iabHelperRequests) {
                                        Log.d(TAG, "Calling delayed request");
                                        // Queued requests run directly inside this callback rather
                                        // than being posted with runOnUiThread.
                                        runnable.run();
                                    }

                                    GooglePlayMonetizationAdapter.this._iabHelperRequests.clear();
                                }
                            }
                        }
                    });
                }
            });
        } else {
            Log.e(TAG, "(): key not found");
        }
    }

    @Override
    protected void finalize () throws Throwable  {
        Log.d(TAG, "~()");

        try
        {
            // Cleared first so the result handler stops forwarding to a helper that is about to be
            // disposed.
            this._iabHelperInited = false;
            if (this._iabHelper != null) {
                AppGlue appGlue = (AppGlue)this._activity;
                appGlue.delActivityResultHandler(this._activityResultHandler);

                this._iabHelper.dispose();
                this._iabHelper = null;
            }
        }
        finally {
            super.finalize();
        }
    }

    // queues the request until billing setup has completed
    private void _submitRequestToHelper(final Runnable runnable) {
        // The unlocked check is the fast path once setup has succeeded; the second check, under
        // the lock, decides between queueing and running in step with the setup callback.
        if (!this._iabHelperInited) {
            synchronized (this._iabHelperRequests) {
                if (!this._iabHelperInited) {
                    this._iabHelperRequests.add(runnable);
                    return;
                }
            }
        }

        this._activity.runOnUiThread(runnable);
    }

    /**
     * Request code passed to launchPurchaseFlow when starting the purchase activity.
     */
    static final int RC_REQUEST = 10001; // request code for the purchase flow

    AppGlue.ActivityResultHandler _activityResultHandler = new AppGlue.ActivityResultHandler() {

        // Returns false before setup, reporting the result as not handled; after setup, the
        // helper's own answer is returned.
        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            boolean result;

            // Pass on the activity result to the helper for handling
            if (GooglePlayMonetizationAdapter.this._iabHelperInited) {
                result = GooglePlayMonetizationAdapter.this._iabHelper.handleActivityResult(requestCode, resultCode, data);
                Log.d(TAG, "handleActivityResult(" + requestCode + "," + resultCode + "," + data + ") result: " + result);
            } else {
                result = false;
            }

            return result;
        }
    };

    //
    // Consume purchased product
    //

    private static String _buildReceipt(final Purchase purchase) {
        // originalJson is inserted as raw JSON and only the signature is quoted, e.g. JSON {"a":1}
        // and signature xyz give { "originalJson" : {"a":1}, "signature" : "xyz" }.
        return String.format("{ \"originalJson\" : %s, \"signature\" : \"%s\" }", purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * Ids whose purchases are consumed before success is reported; filled by markProductConsumable
     * and checked with contains, so duplicates change nothing.
     */
    private List<String> _consumableIds = new ArrayList<String>();

    public void markProductConsumable(final String productId) {
        this._consumableIds.add(productId);
    }

    IabHelper.OnConsumeFinishedListener _consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

        // Only a successful consumption reaches native code, as a success with the purchase's own
        // SKU and receipt; a failed one is only logged.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "consumption finished, purchase: " + purchase + ", result: " + result);

            if (!result.isSuccess()) {
                Log.e(TAG, "consumption failed");
            } else {
                String productId = purchase.getSku();
                Log.d(TAG, "consumption successful: " + productId);

                // build receipt as single string (json) - and pass it to the native code
                String receipt = GooglePlayMonetizationAdapter._buildReceipt(purchase);

                // signals native code (with success)
                onPurchaseFinished(productId, true, receipt);
            }
        }
    };

    /**
     * Returns true when consumption was started, telling callers to leave the native report to
     * _consumeFinishedListener; false means the caller does the reporting. prolog only prefixes
     * log lines.
     */
    private boolean _processConsumablePurchase(final String prolog, Purchase purchase) {
        boolean result;

        final String productId = purchase.getSku();

        if (this._consumableIds.contains(productId)) {
            Log.d(TAG, prolog + "consumeAsync: " + productId + " (consumable item found, but it is not still consumed, start consuming it)");

            this._iabHelper.consumeAsync(purchase, this._consumeFinishedListener);
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    //
    // Get product information
    //

    private List<String> _productInfoIds = new ArrayList<String>();

    /**
     * Must come before the prepareProductInfoGetting calls for a new query, or ids from the
     * previous query remain in the list.
     */
    public void startProductInfoGetting() {
        this._productInfoIds.clear();
    }

    public void prepareProductInfoGetting(final String productId) {
        this._productInfoIds.add(productId);
    }

    /**
     * The id list is read when the query runs and again when its result arrives, so ids added or
     * cleared in between change both the query and the callbacks.
     */
    public void finishProductInfoGetting() {
        this._submitRequestToHelper(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "get info: queryInventoryAsync: " + GooglePlayMonetizationAdapter.this._productInfoIds.size());
                GooglePlayMonetizationAdapter.this._iabHelper.queryInventoryAsync(true, GooglePlayMonetizationAdapter.this._productInfoIds, GooglePlayMonetizationAdapter.this._getInfoQueryInventoryFinishedListener);
            }
        });
    }

    static public native void onProductInfoStart();
    static public native void onProductInfoValid(String productId, String price, String title, String description);
    static public native void onProductInfoInvalid(String productId);
    static public native void onProductInfoFinish();

    IabHelper.QueryInventoryFinishedListener _getInfoQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // On failure no product-info callback is made at all, not even onProductInfoStart or
            // onProductInfoFinish.
            if (GooglePlayMonetizationAdapter._onQueryInventoryFinishedCommon("get info: ", result)) {
                // process consumable purchases (for consume)
                List<Purchase> items = inventory.getAllPurchases();
                // Return values are ignored here: consumable purchases are consumed and reported
                // by _consumeFinishedListener, and this query reports no others.
                for (final Purchase item : items) {
                    GooglePlayMonetizationAdapter.this._processConsumablePurchase("get info: ", item);
                }

                // Native code gets Start, then one Valid or Invalid per requested id in list
                // order, then Finish; e.g. ids a and b with details only for a give Start,
                // Valid(a), Invalid(b), Finish.
                GooglePlayMonetizationAdapter.onProductInfoStart();
                for (final String productId : GooglePlayMonetizationAdapter.this._productInfoIds) {
                    if (inventory.hasDetails(productId)) {
                        SkuDetails skuDetails = inventory.getSkuDetails(productId);
                        final String price = skuDetails.getPrice();
                        final String title = skuDetails.getTitle();
                        final String descr = skuDetails.getDescription();

                        GooglePlayMonetizationAdapter.onProductInfoValid(productId, price, title, descr);
                    } else {
                        GooglePlayMonetizationAdapter.onProductInfoInvalid(productId);
                    }
                }
                GooglePlayMonetizationAdapter.onProductInfoFinish();
            }
        }
    };

    //
    // Getting purchased products
    //

    public void getPurchasedProducts() {

        // Unlike product info, this request is not queued: before setup it is only logged and
        // native code hears nothing.
        if (this._iabHelperInited) {
            this._activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "restore: queryInventoryAsync: " + GooglePlayMonetizationAdapter.this._productInfoIds.size());
                    GooglePlayMonetizationAdapter.this._iabHelper.queryInventoryAsync(true, GooglePlayMonetizationAdapter.this._restoreQueryInventoryFinishedListener);
                }
            });
        } else {
            Log.e(TAG, "getPurchasedProducts failed: billing is not initialized");
        }
    }

    IabHelper.QueryInventoryFinishedListener _restoreQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {

        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Each owned non-consumable is reported at once as a successful purchase with its
            // receipt; consumables are reported later, and only if their consumption succeeds.
            if (GooglePlayMonetizationAdapter._onQueryInventoryFinishedCommon("restore: ", result)) {
                List<Purchase> items = inventory.getAllPurchases();
                for (final Purchase item : items) {
                    // don't call native code for consumable purchases (yet) - just consume them
                    boolean consumable = GooglePlayMonetizationAdapter.this._processConsumablePurchase("restore: ", item);
                    if (!consumable) {
                        String productId = item.getSku();
                        Log.d(TAG, "restore: purchase successful: " + productId);

                        // build receipt as single string (json) - and pass it to the native code
                        String receipt = GooglePlayMonetizationAdapter._buildReceipt(item);

                        // signals native code (with success)
                        onPurchaseFinished(productId, true, receipt);
                    }
                }
            }
        }
    };

    /**
     * Logs the outcome and returns true only when the query succeeded, telling both inventory
     * listeners whether to read the inventory.
     */
    static private boolean _onQueryInventoryFinishedCommon(final String prolog, IabResult result) {
        boolean shouldContinue;

        Log.d(TAG, prolog + "query inventory finished: " + result);
        if (result.isFailure()) {
            Log.e(TAG, prolog + "query inventory failed");
            shouldContinue = false;
        } else {
            Log.d(TAG, prolog + "query inventory completed successfully");
            shouldContinue = true;
        }

        return shouldContinue;
    }

    //
    // Purchase product
    //

    private String _purchaseProductId = null;

    /**
     * Failures are sent with an empty receipt string and the requested id.
     */
    static public native void onPurchaseFinished(String productId, boolean success, String receipt);

    IabHelper.OnIabPurchaseFinishedListener _purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "purchase finished: " + result + ", purchase: " + purchase);

            // Read and cleared before anything else, so a new purchaseProduct call is accepted
            // once this result arrives, whatever its outcome.
            final String requestedProductId = GooglePlayMonetizationAdapter.this._purchaseProductId;
            GooglePlayMonetizationAdapter.this._purchaseProductId = null;

            if (result.isFailure()) {
                Log.e(TAG, "purchase failed: " + requestedProductId);

                // signals native code (with failure)
                onPurchaseFinished(requestedProductId, false, "");
            } else {
                final String productId = purchase.getSku();

                // A success for a different SKU than requested is reported as a failure of the
                // requested id: requesting a and receiving b reports (a, false, "").
                if (!productId.equals(requestedProductId)) {
                    Log.e(TAG, "purchase successful: " + productId + ", but SKU differ with requested: " + requestedProductId + ", so fail it");

                    // signals native code (with failure)
                    onPurchaseFinished(requestedProductId, false, "");
                } else {
                    // process consumable purchases
                    boolean consumable = GooglePlayMonetizationAdapter.this._processConsumablePurchase("purchase: ", purchase);
                    // A consumable purchase is reported later by _consumeFinishedListener with the
                    // purchase's SKU, which here equals the requested id.
                    if (!consumable) {
                        Log.d(TAG, "purchase successful: " + requestedProductId);

                        // build receipt as single string (json) - and pass it to the native code
                        String receipt = GooglePlayMonetizationAdapter._buildReceipt(purchase);

                        // signals native code (with success)
                        onPurchaseFinished(requestedProductId, true, receipt);
                    }
                }
            }
        }
    };

    public void purchaseProduct(final String productId, final String payload) {
        Log.d(TAG, "purchaseProduct: " + productId);

        if (this._iabHelperInited) {
            // Only one purchase may be in flight; the id is claimed here on the caller's thread,
            // before the flow is launched.
            if (this._purchaseProductId == null) {
                this._purchaseProductId = productId;

                this._activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "launchPurchaseFlow: " + productId);
                        // Reads _purchaseProductId at run time rather than the parameter; both
                        // hold the same id while this purchase is in flight.
                        GooglePlayMonetizationAdapter.this._iabHelper.launchPurchaseFlow(
                                GooglePlayMonetizationAdapter.this._activity,
                                GooglePlayMonetizationAdapter.this._purchaseProductId, RC_REQUEST,
                                GooglePlayMonetizationAdapter.this._purchaseFinishedListener, payload);
                    }
                });
                // Skips the failure report below, which is reached only when billing is not set up
                // or another purchase is in progress.
                return;
            } else {
                Log.e(TAG, "purchaseProduct failed: purchase is already in progress for sku: " + this._purchaseProductId);
            }
        } else {
            Log.e(TAG, "purchaseProduct failed: billing is not initialized");
        }

        // The failure is posted to the UI thread rather than reported on the caller's thread.
        this._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onPurchaseFinished(productId, false, "");
            }
        });
    }
}
