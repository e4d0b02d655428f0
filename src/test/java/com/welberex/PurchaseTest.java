/*
 * Tests the game's purchases and restores, started through the game view and checked by the engine
 * calls recorded, the dialog shown and the Flurry events. Answers come from BillingService or, for
 * FortumoActivity, from Fortumo. Each of these gives a failure unless a test marks an item paid or
 * billed, or marks billing unsupported. Those marks are static, so every test clears them in a
 * finally block to keep the next test unpaid.
 */
package com.welberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.flurry.android.FlurryAgent;
import com.fortumo.android.Fortumo;
import com.welberex.Billing.BillingService;
import com.welberex.tombslider.R;
import com.welberex.tombslider.TombSliderActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class PurchaseTest extends GameTestCase {

	/**
	 * Launched in place of TombSliderActivity so the game reads its billing type as "fortumo".
	 */
	public static class FortumoActivity extends TombSliderActivity {
		@Override
		protected String getBillingTypeString() {
			return "fortumo";
		}
	}

	/**
	 * Waits for the engine call and then idles once more, so that work queued with it, such as a
	 * result dialog, has run before the checks.
	 */
	private void reaches(String call) throws Exception {
		await(() -> calls().contains(call));
		idle();
	}

	@Test
	public void anUnpaidPurchaseFailsAndSoDoesALostConnection() throws Exception {
		launch();
		// "sword" is not marked paid, so BillingService answers RESULT_USER_CANCELED and the
		// engine hears -1.
		assertTrue(view.RequestPurchase("sword", false));
		reaches("nativeOnPurchase(-1, sword)");
		// The title comes from nativeGetPurchaseNameById, which gives "Item " followed by the id.
		assertEquals("Item sword", title());
		assertEquals(activity.getString(R.string.purchase_failed), message());
		// Calls BillingDisconnected on the activity. The next line checks without waiting, so the
		// failed result, with an empty name, must be recorded within this call.
		ReflectionHelpers.<BillingService>getField(activity, "mBillingService").onServiceDisconnected(null);
		assertTrue(calls().contains("nativeOnPurchase(-1, )"));
	}

	@Test
	public void aPaidPurchaseSucceedsAndReportsTheDevice() throws Exception {
		// With root null the server answers every path with 200 and "ok", and keeps the path and
		// query of each request for the await below.
		serve(8766, null);
		BillingService.setPaid("shield", true);
		try {
			launch();
			// Set after the launch but before the purchase, so the device report is expected to
			// carry "device-7".
			Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
			view.RequestPurchase("shield", false);
			reaches("nativeOnPurchase(0, shield)");
			assertEquals(activity.getString(R.string.purchase_successed), message());
			assertTrue(FlurryAgent.events.contains("Purchase {ItemId=shield, Result=0}"));
			await(() -> requests.contains("/udid?id=device-7"));
		} finally {
			// The paid set is static, so "shield" is unmarked even when an assertion fails.
			BillingService.setPaid("shield", false);
		}
	}

	@Test
	public void aRestoreComesFirstThenTheBuy() throws Exception {
		launch();
		view.RequestPurchase("axe", true);
		reaches("nativeOnPurchase(-1, axe)");
		// The restore's response must be the first engine call recorded, ahead of the purchase
		// result.
		assertEquals("nativeOnRestoreTransactionResponse(0)", calls().get(0));
		assertEquals(activity.getString(R.string.purchase_failed), message());
		// Nothing is paid, so restoreTransactions posts one NONE answer with a null item. The
		// engine hears (-1, null), and Flurry logs Result=4.
		view.RestorePurchase();
		reaches("nativeOnPurchase(-1, null)");
		assertTrue(FlurryAgent.events.contains("Purchase {ItemId=null, Result=4}"));

		BillingService.setPaid("crown", true);
		try {
			// With "crown" paid, the same restoring request now gives 0, the restore message and
			// Result=6 instead of a failure.
			view.RequestPurchase("crown", true);
			reaches("nativeOnPurchase(0, crown)");
			assertEquals(activity.getString(R.string.restore_successed), message());
			assertTrue(FlurryAgent.events.contains("Purchase {ItemId=crown, Result=6}"));
		} finally {
			BillingService.setPaid("crown", false);
		}
	}

	@Test
	public void withoutBillingARestoreShowsItsAlert() throws Exception {
		// Unsupported billing makes checkBillingSupported answer false and makes requestPurchase
		// answer RESULT_BILLING_UNAVAILABLE and return false.
		BillingService.setSupported(false);
		try {
			launch();
			assertFalse(view.RequestPurchase("ring", true));
			// Idles so the posted alert has been shown before its title is read.
			idle();
			assertEquals(activity.getString(R.string.billing_not_supported_title), title());
			assertEquals(activity.getString(R.string.billing_not_supported_message), message());
		} finally {
			BillingService.setSupported(true);
		}
	}

	@Test
	public void fortumoBuysWhenNothingIsBilledAndRestoresWhatIs() throws Exception {
		// The launch(Class) overload does not write the packs, so they are written here first.
		packs();
		launch(FortumoActivity.class);
		view.RequestPurchase("gem", false);
		// Nothing is billed yet, so the engine hears 1, with the package name as the product.
		reaches("nativeOnPurchase(1, com.welberex.tombslider)");
		// Marked billed only now, so the restore that follows finds the product and gives 0.
		Fortumo.setBilled("com.welberex.tombslider", true);
		try {
			view.RestorePurchase();
			reaches("nativeOnPurchase(0, com.welberex.tombslider)");
			assertEquals(activity.getString(R.string.restore_successed), message());
		} finally {
			Fortumo.setBilled("com.welberex.tombslider", false);
		}
	}
}
