/* Stand-in (stubs/) for the market billing client: hands the service's answers to the registered observer. */
package com.welberex.Billing;

import com.welberex.Billing.BillingService.RequestPurchase;
import com.welberex.Billing.BillingService.RestoreTransactions;
import com.welberex.Billing.Consts.PurchaseState;
import com.welberex.Billing.Consts.ResponseCode;

import java.util.function.Consumer;

public class ResponseHandler {

	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		sPurchaseObserver = null;
	}

	private static synchronized void post(final Consumer<PurchaseObserver> call) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.mHandler.post(() -> call.accept(observer));
		}
	}

	static void checkBillingSupportedResponse(boolean supported) {
		post(observer -> observer.onBillingSupported(supported));
	}

	static void responseCodeReceived(RequestPurchase request, ResponseCode responseCode) {
		post(observer -> observer.onRequestPurchaseResponse(request, responseCode));
	}

	static void responseCodeReceived(RestoreTransactions request, ResponseCode responseCode) {
		post(observer -> observer.onRestoreTransactionsResponse(request, responseCode));
	}

	static void purchaseResponse(PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload) {
		post(observer -> observer.onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload));
	}
}
