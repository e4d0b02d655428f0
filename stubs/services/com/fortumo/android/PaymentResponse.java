/* Stand-in (stubs/) for Fortumo's payment response. */
package com.fortumo.android;

public class PaymentResponse {

	private final String mProductName;

	PaymentResponse(String productName) {
		mProductName = productName;
	}

	public String getProductName() {
		return mProductName;
	}
}
