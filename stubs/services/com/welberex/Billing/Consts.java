/* Stand-in (stubs/) for the market billing client's constants. */
package com.welberex.Billing;

public class Consts {

	/**
	 * Only three of the market's response codes.
	 */
	public enum ResponseCode { RESULT_OK, RESULT_USER_CANCELED, RESULT_BILLING_UNAVAILABLE }

	public enum PurchaseState { PURCHASED, CANCELED, NONE }
}
