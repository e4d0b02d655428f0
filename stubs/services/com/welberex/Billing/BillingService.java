/*
 * Stand-in (stubs/) for the market billing service. Nothing is paid here: a purchase request is
 * answered as cancelled by the user and a restore finds nothing (itemId null), unless a test's own
 * call marks an item paid or billing unsupported.
 */
package com.welberex.Billing;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.welberex.Billing.Consts.PurchaseState;
import com.welberex.Billing.Consts.ResponseCode;
import com.welberex.Test;

import java.util.HashSet;
import java.util.Set;

public class BillingService extends Service implements ServiceConnection {

	private static final Set<String> sPaidItems = new HashSet<String>();
	private static boolean sSupported = true;

	private Context mContext;

	/** For tests only: the market has this item paid, or no longer. */
	public static void setPaid(String itemId, boolean paid) {
		if (paid) {
			sPaidItems.add(itemId);
		} else {
			sPaidItems.remove(itemId);
		}
	}

	/** For tests only: whether the market supports billing. */
	public static void setSupported(boolean supported) {
		sSupported = supported;
	}

	public static class RequestPurchase {
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}
	}

	public static class RestoreTransactions {
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(sSupported);
		return sSupported;
	}

	/**
	 * Answers at once from the paid set, with no market checkout screen. Unpaid items get
	 * RESULT_USER_CANCELED.
	 */
	public boolean requestPurchase(String productId, String developerPayload) {
		RequestPurchase request = new RequestPurchase(productId, developerPayload);
		if (!sSupported) {
			ResponseHandler.responseCodeReceived(request, ResponseCode.RESULT_BILLING_UNAVAILABLE);
			return false;
		}
		boolean paid = sPaidItems.contains(productId);
		ResponseHandler.responseCodeReceived(request, paid ? ResponseCode.RESULT_OK : ResponseCode.RESULT_USER_CANCELED);
		if (paid) {
			ResponseHandler.purchaseResponse(PurchaseState.PURCHASED, productId, 1, System.currentTimeMillis(), developerPayload);
		}
		return true;
	}

	public boolean restoreTransactions() {
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), ResponseCode.RESULT_OK);
		if (sPaidItems.isEmpty()) {
			ResponseHandler.purchaseResponse(PurchaseState.NONE, null, 0, 0, null);
		}
		for (String itemId : sPaidItems) {
			ResponseHandler.purchaseResponse(PurchaseState.PURCHASED, itemId, 1, System.currentTimeMillis(), null);
		}
		return true;
	}

	/**
	 * Does nothing here, since no connection to the market is ever made.
	 */
	public void unbind() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
	}

	/** The market's service went away: the game is told that its purchase failed. */
	public void onServiceDisconnected(ComponentName name) {
		((Test) mContext).BillingDisconnected();
	}
}
