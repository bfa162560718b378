package com.welmevex.rtapdroid.google_util;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase: the JSON text that the store signed, and its signature.
public class Purchase {
	String mSku;
	String mOriginalJson;
	String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
	}

	public String getSku() { return mSku; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
}
