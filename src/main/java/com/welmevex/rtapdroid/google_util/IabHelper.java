/*
 * Talks to the Play Store billing service for in-app items at API version 3. startSetup binds the
 * service and sets mSetupDone only when the service reports in-app billing as supported. Until
 * then, queryInventoryAsync and launchPurchaseFlow give an error result. A purchase is kept only
 * after verifyPurchase checks its signature against the public key passed to the constructor, for
 * owned items and for a new buy alike. launchPurchaseFlow stores the request code and listener
 * that handleActivityResult later matches, and dispose unbinds the service and clears that state.
 */
package com.welmevex.rtapdroid.google_util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

// In-app billing (API version 3, item type "inapp") through the Play Store's billing service.
public class IabHelper {
	static final String TAG = "IabHelper";
	static final String ITEM_TYPE_INAPP = "inapp";
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Code for failures raised in this class rather than answered by the service, such as an
	 * exception or a helper that is not yet set up.
	 */
	public static final int IABHELPER_ERROR = -1000;

	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog = false;
	/**
	 * True only after isBillingSupported has answered 0; queryPurchases and launchPurchaseFlow
	 * check it, and dispose clears it.
	 */
	boolean mSetupDone = false;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Set only when a buy intent is launched; handleActivityResult reports only a result carrying
	 * this code, and only while mPurchaseListener is not null.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context is kept, so bindService here and unbindService in dispose go
		// through the same context.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Starts as the error code, so an exception from isBillingSupported leaves
				// mSetupDone false.
				int response = IABHELPER_ERROR;
				try {
					response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (Exception e) {
					Log.e(TAG, "isBillingSupported: " + e);
				}
				mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
				listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing unavailable."));
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When the bind cannot start, the listener gets the error at once instead of through
		// onServiceConnected.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(IABHELPER_ERROR, "Billing service unavailable on device."));
		}
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// The query runs on the main thread in a later loop pass, so the listener is called after
		// this method returns, not during it.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Inventory inv = new Inventory();
				listener.onQueryInventoryFinished(queryPurchases(inv), inv);
			}
		});
	}

	IabResult queryPurchases(Inventory inv) {
		if (!mSetupDone) return new IabResult(IABHELPER_ERROR, "IAB helper is not set up.");
		try {
			// A null continuation token asks for the first page of owned in-app purchases.
			Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
			int response = owned.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error refreshing inventory.");
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists are paired by index. With the test's PaidStore, one JSON text and one
			// made-up signature come back; verifyPurchase rejects the pair, so the map stays empty
			// while the result is still success.
			for (int i = 0; i < data.size(); i++) {
				// an owned purchase that does not verify is left out
				if (verifyPurchase(data.get(i), signatures.get(i))) {
					Purchase purchase = new Purchase(data.get(i), signatures.get(i));
					// Keyed by sku, so a second purchase of the same sku replaces the first.
					inv.mPurchaseMap.put(purchase.getSku(), purchase);
				}
			}
		} catch (Exception e) {
			// Covers a missing list, bad JSON or a service exception; any purchases already added
			// to inv stay there.
			return new IabResult(IABHELPER_ERROR, "Error refreshing inventory: " + e);
		}
		logDebug("Owned: " + inv.mPurchaseMap.keySet());
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// Stays the result when setup is not done.
		IabResult result = new IabResult(IABHELPER_ERROR, "IAB helper is not set up.");
		if (mSetupDone) try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			// Success depends only on RESPONSE_CODE, and a missing code reads as 0, which is OK.
			// The message is seen only when the code is not OK.
			result = new IabResult(buyIntentBundle.getInt("RESPONSE_CODE"), "Unable to buy item " + sku);
			if (result.isSuccess()) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Stored before the intent sender starts, so handleActivityResult can match the
				// result; on this path the listener is called later from there, not here.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception e) {
			result = new IabResult(IABHELPER_ERROR, "Failed to launch the purchase of " + sku + ": " + e);
		}
		logDebug(result.toString());
		// Each failure path reports here at once, with a null purchase.
		listener.onIabPurchaseFinished(result, null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for another request code, or before any purchase flow, so the caller can
		// handle that result itself. The listener is not cleared after a report, so a later result
		// with the same code is reported again.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		IabResult result = new IabResult(IABHELPER_ERROR, "Purchase canceled, failed or not verified.");
		Purchase purchase = null;
		// A missing RESPONSE_CODE extra counts as 0. Success therefore needs RESULT_OK, non-null
		// data and a signature that verifies; anything else keeps the failure result.
		if (resultCode == Activity.RESULT_OK && data != null && data.getIntExtra("RESPONSE_CODE", 0) == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				if (verifyPurchase(purchaseData, dataSignature)) {
					purchase = new Purchase(purchaseData, dataSignature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				}
			} catch (Exception e) {
				// Reached when the data verifies but is not JSON with a productId; the failure
				// result stands.
				Log.e(TAG, "Bad purchase data: " + e);
			}
		}
		logDebug(result.toString());
		mPurchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	// The signature is Base64 of SHA1withRSA over the JSON text, under the app's public key.
	boolean verifyPurchase(String signedData, String signature) {
		// Any exception, such as bad Base64, a bad key or null data, gives false, so true means
		// the signature checked out.
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Signature verification failed: " + e);
			return false;
		}
	}

	public void dispose() {
		// Cleared first, so the setup-gated calls return the not-set-up error from here on.
		mSetupDone = false;
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}
}
