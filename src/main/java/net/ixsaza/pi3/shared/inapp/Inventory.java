package net.ixsaza.pi3.shared.inapp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What a query of the billing service found: the owned purchases and the listings of their
 * products.
 */
public class Inventory {
	HashMap<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	HashMap<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	Inventory() {
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}

	void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}

	List<String> getAllOwnedSkus() {
		return new ArrayList<String>(mPurchaseMap.keySet());
	}
}
