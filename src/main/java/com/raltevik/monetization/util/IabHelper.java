/*
 * Talks to Google Play's in-app billing service, version 3, over a bound service. startSetup binds
 * it and keeps the service only when the service reports billing as supported; queries, purchases
 * and consumption then call that service. queryInventoryAsync and consumeAsync each run on a new
 * thread and post their listener through a main-looper handler. launchPurchaseFlow starts the
 * purchase screen and stores its request code and listener, so that handleActivityResult, fed from
 * the activity's onActivityResult, can claim the answer and report it once. dispose unbinds the
 * service and drops both the service and any pending purchase listener.
 */
package com.raltevik.monetization.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing over Google Play's billing service, version 3. A purchase whose signature does not
 * verify under the app's public key is refused. Listeners are called on the UI thread; queries and
 * consumption talk to the service on a thread of their own.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // IabHelper's own codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Passed on every service call. Setup keeps the service only when it supports this version for
     * inapp items.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    // the service takes at most this many product ids in one getSkuDetails call
    private static final int SKU_DETAILS_BATCH = 20;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context _context;
    private final String _packageName;
    private final String _publicKey;
    /**
     * Bound to the main looper, so the async listeners run on the UI thread whichever thread
     * created the helper.
     */
    private final Handler _uiHandler = new Handler(Looper.getMainLooper());
    private boolean _debugLog;
    private String _tag = "IabHelper";

    /**
     * Kept so that dispose can unbind. It is null before startSetup and after dispose.
     */
    private ServiceConnection _serviceConnection;
    /**
     * Volatile because the connection callbacks set it and the query and consume threads read it.
     * It stays null until setup succeeds and becomes null again on disconnect or dispose, so the
     * service-calling methods expect a successful setup first.
     */
    private volatile IInAppBillingService _service;

    /**
     * Together with _purchaseListener this is the pending purchase. A non-null listener marks a
     * screen awaiting its result, and a later launch overwrites both.
     */
    private int _purchaseRequestCode;
    private OnIabPurchaseFinishedListener _purchaseListener;

    public IabHelper(Context context, String base64EncodedPublicKey) {
        // Binding and unbinding go through the application context rather than the context passed
        // in.
        this._context = context.getApplicationContext();
        this._packageName = context.getPackageName();
        this._publicKey = base64EncodedPublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        this._debugLog = enable;
        this._tag = tag;
    }

    /** Binds the billing service; the listener learns whether in-app billing can be used. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The connection decides setup's outcome. It reports to the listener once connected, or
        // once the binding yields no binder.
        this._serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                // Starts as code 3, so a null binder or a null interface is reported as billing
                // unavailable.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (service != null) {
                        response = service.isBillingSupported(API_VERSION, IabHelper.this._packageName, ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Only an answer of 0 keeps the service. Otherwise _service is null and the
                // listener receives the failing code, for example 3 or -1001.
                boolean supported = response == BILLING_RESPONSE_RESULT_OK;
                IabHelper.this._service = supported ? service : null;
                listener.onIabSetupFinished(new IabResult(response, supported ? "Setup successful." : "Billing v3 is not available."));
            }

            @Override
            public void onNullBinding(ComponentName name) {
                // A null binding takes the same path and ends as code 3.
                this.onServiceConnected(name, null);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service is dropped; the connection stays set, so dispose still unbinds
                // it.
                IabHelper.this._service = null;
            }
        };

        // The explicit package restricts the bind to the Play Store app's billing service.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Android expects an unbind even when bindService returns false, and dispose does that
        // before code 3 is reported.
        if (!this._context.bindService(intent, this._serviceConnection, Context.BIND_AUTO_CREATE)) {
            this.dispose();
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /** Releases the billing service. */
    public void dispose() {
        // The guard lets dispose run before setup or a second time without unbinding twice.
        if (this._serviceConnection != null) {
            this._context.unbindService(this._serviceConnection);
            this._serviceConnection = null;
        }
        this._service = null;
        // With the listener gone, a later purchase-screen result is not claimed by
        // handleActivityResult.
        this._purchaseListener = null;
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        this.queryInventoryAsync(querySkuDetails, null, listener);
    }

    /** Owned purchases and, with querySkuDetails, the details of moreSkus. */
    public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // Copied before the thread starts, so later changes the caller makes to moreSkus do not
        // reach the query.
        final List<String> skus = moreSkus == null ? new ArrayList<String>() : new ArrayList<String>(moreSkus);
        new Thread(() -> {
            Inventory inventory = new Inventory();
            IabResult result;
            try {
                // Details are asked for only after the owned purchases were read successfully. A
                // failing code from either step becomes the result, and the inventory keeps
                // whatever was added before the failure.
                result = this._queryPurchases(inventory);
                if (result.isSuccess() && querySkuDetails) {
                    result = this._querySkuDetails(inventory, skus);
                }
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad JSON while refreshing inventory.");
            }
            IabResult finalResult = result;
            // Runs on the UI thread and passes the inventory even when the result is a failure.
            this._uiHandler.post(() -> listener.onQueryInventoryFinished(finalResult, inventory));
        }).start();
    }

    private IabResult _queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        String continuationToken = null;
        // Pages through owned purchases. The first call passes a null token, each later call
        // passes the previous page's token, and the loop stops on a null or empty token.
        do {
            Bundle owned = this._service.getPurchases(API_VERSION, this._packageName, ITEM_TYPE_INAPP, continuationToken);
            int response = _responseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error querying owned items.");
            }
            List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Each signature is read at the same index as its purchase data.
            for (int i = 0; i < data.size(); i++) {
                // A purchase that fails verification is only logged and left out; it does not fail
                // the query.
                if (this._verify(data.get(i), signatures.get(i))) {
                    inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                } else {
                    Log.w(this._tag, "purchase left out, its signature does not verify: " + data.get(i));
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null && !continuationToken.isEmpty());
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private IabResult _querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException {
        // Works in batches of at most 20. For example, 45 ids give the ranges 0–20, 20–40 and
        // 40–45.
        for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH) {
            Bundle query = new Bundle();
            // subList is only a view and the bundle needs an ArrayList, so the batch is copied.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(start, Math.min(start + SKU_DETAILS_BATCH, skus.size()))));
            Bundle details = this._service.getSkuDetails(API_VERSION, this._packageName, ITEM_TYPE_INAPP, query);
            int response = _responseCode(details);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error querying prices of items.");
            }
            // Each entry is stored under its productId, so a repeated id keeps the last details
            // received.
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                inventory.addSkuDetails(new SkuDetails(json));
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /** Starts the purchase screen for result on the activity; handleActivityResult takes its result. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult failure;
        try {
            // extraData travels as the developer payload of the purchase.
            Bundle buyIntent = this._service.getBuyIntent(API_VERSION, this._packageName, sku, ITEM_TYPE_INAPP, extraData);
            int response = _responseCode(buyIntent);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
                // Stored before the screen starts, so the result can be matched even if it arrives
                // right away.
                this._purchaseRequestCode = requestCode;
                this._purchaseListener = listener;
                // Uses an empty fill-in intent with no flags.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item " + sku);
        } catch (IntentSender.SendIntentException e) {
            // Clears the listener set just above, so a stray result with that code is not claimed.
            this._purchaseListener = null;
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        // Failures reach the listener synchronously on the calling thread, with a null purchase.
        listener.onIabPurchaseFinished(failure, null);
    }

    /** Returns true when the result is the purchase screen's, and reports it. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The listener is read once and cleared before reporting, so a second result with the same
        // code returns false and the purchase is reported only once.
        OnIabPurchaseFinishedListener listener = this._purchaseListener;
        if (requestCode != this._purchaseRequestCode || listener == null) {
            return false;
        }
        this._purchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // A missing intent counts as -1002, and a missing RESPONSE_CODE counts as 0.
        int response = data == null ? IABHELPER_BAD_RESPONSE : _responseCode(data.getExtras());
        // A cancelled result is reported as -1005 whatever response code came with it.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            // For example, resultCode OK with response 7 keeps 7, and an unexpected resultCode
            // with response 0 becomes -1002.
            result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response, "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // If verification fails the result is -1003 and no Purchase is built.
            if (!this._verify(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        if (this._debugLog) {
            Log.d(this._tag, "purchase screen: " + resultCode + ", " + result);
        }
        // Called on whichever thread delivered the activity result.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(() -> {
            IabResult result;
            try {
                // The service's code is passed on unchanged, and 0 means the purchase was
                // consumed.
                int response = this._service.consumePurchase(API_VERSION, this._packageName, purchase.getToken());
                result = new IabResult(response, "Consuming " + purchase.getSku());
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
            }
            IabResult finalResult = result;
            this._uiHandler.post(() -> listener.onConsumeFinished(purchase, finalResult));
        }).start();
    }

    /** The service may leave RESPONSE_CODE out on success, and give it as an int or a long. */
    private static int _responseCode(Bundle bundle) {
        // A null bundle or a missing code counts as success. The cast to Number accepts both
        // Integer and Long.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number)code).intValue();
    }

    /** Whether signature (base64) is data's SHA1withRSA signature under the app's public key. */
    private boolean _verify(String data, String signature) {
        try {
            // The key is decoded and parsed on every call. Any exception while decoding, parsing
            // or verifying ends as false.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(this._publicKey, Base64.DEFAULT))));
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            verifier.update(data.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(this._tag, "signature check failed: " + e);
            return false;
        }
    }
}
