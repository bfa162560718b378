/*
 * Keeps the verified owned purchases by sku; an sku that is not owned gives null.
 */
package com.welmevex.rtapdroid.google_util;

import java.util.HashMap;
import java.util.Map;

// The owned purchases, by sku.
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
