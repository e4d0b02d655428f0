/*
 * Runs a native game inside an Android activity and handles its resource download, startup logos,
 * in-app purchases and platform services. onCreate picks a resource resolution from the screen
 * size and builds a versioned data folder on external storage. It then either downloads missing
 * resource files over HTTP (preDownload, runDownload) or goes straight to LoadGame, whose logo
 * fade chain ends in StartGame creating the GameView. Purchases go through the Android billing
 * service, whose results arrive in DungeonsPurchaseObserver, or through Fortumo; both report to
 * the native side through nativeOnPurchase. Calls from worker threads or the native side reach the
 * UI through message codes handled by mViewCommandHandler, with mMessageTitle and mMessage
 * carrying alert text between them.
 */
package com.welberex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welberex.Billing.BillingService;
import com.welberex.Billing.BillingService.RequestPurchase;
import com.welberex.Billing.BillingService.RestoreTransactions;
import com.welberex.Billing.Consts.PurchaseState;
import com.welberex.Billing.Consts.ResponseCode;
import com.welberex.Billing.PurchaseObserver;
import com.welberex.Billing.ResponseHandler;
import com.pelrovia.zge.AudioSystem;
import com.flurry.android.AppCircle;
import com.flurry.android.FlurryAgent;
import com.fortumo.android.Fortumo;
import com.fortumo.android.PaymentActivity;
import com.fortumo.android.PaymentRequestBuilder;
import com.fortumo.android.PaymentResponse;
import com.heyzap.sdk.HeyzapLib;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintSettings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

abstract public class Test extends PaymentActivity   implements TextWatcher,  Subscriber.SubscriberListener
{
	/**
	 * Chosen once in onCreate from getBillingTypeString and stored in billingType; it decides
	 * which purchase path MakePurchase and the lifecycle methods take.
	 */
	private static enum BillingType{ ANDROID, FORTUMO };

	/**
	 * Gets Android billing callbacks once it is registered with ResponseHandler.
	 * mPurchaseStateChanged makes sure an unknown-item result is reported only once per request,
	 * and mBuyAfterRestore turns a restore that finds nothing into a new purchase request.
	 */
	private class DungeonsPurchaseObserver extends PurchaseObserver {
		/**
		 * Cleared by sendRequest before each restore and set once any state change for that
		 * request has been handled.
		 */
		private boolean mPurchaseStateChanged = false;
		/**
		 * Set by setbuyAfterRestore from RestorePurchaseAndroid; the failure branches clear it
		 * once they have issued the follow-up purchase request.
		 */
		private boolean mBuyAfterRestore  = false;
		public DungeonsPurchaseObserver(Handler handler) {
			super(Test.this, handler);
			mPurchaseStateChanged = false;
		}

		@Override
		public void onBillingSupported(boolean supported) {
			// Only ever clears supportedBilling; a supported reply leaves the value from onCreate
			// in place.
			if (!supported) {
				supportedBilling = false;
			}
		}

		@Override
		public void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload) {

			// Logs only when both values are present, because the log line calls toString on
			// purchaseState.
			if(itemId != null && purchaseState != null )
			{
				Log.d("Test",  "......................onPurchaseStateChange, itemId = "+ itemId + ". purchaseState = " + purchaseState.toString());
			}

			try {
				// Locks on the activity, the same monitor the Fortumo restore thread uses, so
				// purchase results and the shared alert fields are handled one at a time.
				synchronized(Test.this)
				{
					if (purchaseState != null) {
						FlurryReportAPI.ReportEvent("PurchaseStateChange", "PurchaseState", purchaseState.toString());
					}

					// A null item id means the result names no product. Only the first such result
					// after sendRequest counts. With buy-after-restore it starts the purchase;
					// otherwise it reports failure to Flurry with code 4 and to the game with
					// ERR_BILLING_RESPONSE (-1).
					if(itemId == null)
					{
						Log.i("Test",  "......................onPurchaseStateChange() itemId is UNKNOWN:" + itemId);

						if(mPurchaseStateChanged == false)
						{
							mPurchaseStateChanged = true;

							if(mBuyAfterRestore)
							{
								mBuyAfterRestore = false;
								RequestPurchaseAndroid();
							}
							else
							{
								FlurryReportAPI.ReportPurchaseEvent(Test.this, itemId, 4);
								ShowBillingAlert(false, false, itemId);
								mGameView.nativeOnPurchase(ERR_BILLING_RESPONSE, itemId);
							}
						}
						return;
					}

					// Marks any named result as handled, so a later null-item callback for the
					// same request is ignored.
					mPurchaseStateChanged = true;

					// A purchase passes its enum ordinal to the game. Flurry gets code 6 on the
					// buy-after-restore path and the ordinal otherwise, and the alert uses the
					// restore wording on that same path.
					if(purchaseState == PurchaseState.PURCHASED)
					{
						mGameView.nativeOnPurchase(purchaseState.ordinal(), itemId);
						if(mBuyAfterRestore)
						{
							// purchase restored
							FlurryReportAPI.ReportPurchaseEvent(Test.this, itemId, 6);
						}
						else
						{
							FlurryReportAPI.ReportPurchaseEvent(Test.this, itemId, purchaseState.ordinal() );
						}
						ShowBillingAlert(true, mBuyAfterRestore, itemId);
						FlurryReportAPI.ReportUdidToWelberexServer(Test.this);
					}
					else if (mBuyAfterRestore)
					{
						RequestPurchaseAndroid();
						mBuyAfterRestore = false;
					}
					else
					{
						// The static mIsRestore was set by the last response callback; it picks
						// between the restore wording and the purchase wording of the failure
						// alert.
						ShowBillingAlert(false, mIsRestore, itemId);
						FlurryReportAPI.ReportPurchaseEvent(Test.this, itemId, purchaseState.ordinal());
						mGameView.nativeOnPurchase(purchaseState.ordinal(), itemId);
					}
				}
			} catch(Exception e)
			{
				// Any exception while handling the result is reported as a failure, with Flurry
				// code 5 and -1 to the game.
				ShowBillingAlert(false, mIsRestore, itemId);
				e.printStackTrace();
				// purchase exception
				FlurryReportAPI.ReportPurchaseEvent(Test.this, itemId, 5);
				mGameView.nativeOnPurchase(ERR_BILLING_RESPONSE, itemId);
			}
		}

		@Override
		public void onRequestPurchaseResponse(RequestPurchase request,
				ResponseCode responseCode) {
			// Results that follow a purchase request are shown with the purchase wording rather
			// than the restore wording.
			mIsRestore = false;

			if(responseCode != null)
			{
				FlurryReportAPI.ReportEvent("RequestPurchaseResponse", "ResponseCode", responseCode.toString());
				Log.d("test", "onRequestPurchaseResponse request.mProductId = "+ request.mProductId + ". responseCode = " + responseCode.toString());
			}
			else
			{
				FlurryReportAPI.ReportEvent("RequestPurchaseResponse", "ResponseCode", "null");
				Log.d("test", "onRequestPurchaseResponse ResponseCode == null");
			}

			// On RESULT_OK the outcome arrives later through onPurchaseStateChange. A user cancel
			// and every other code, null included, are handled the same way: a failure alert and
			// -1 to the game.
			if(responseCode == ResponseCode.RESULT_OK)
			{
				//ignore
			}
			else if( responseCode == ResponseCode.RESULT_USER_CANCELED)
			{
				ShowBillingAlert(false, false, request.mProductId);
				mGameView.nativeOnPurchase(ERR_BILLING_RESPONSE, request.mProductId);
			}
			else
			{
				//request failed
				ShowBillingAlert(false, false, request.mProductId);
				mGameView.nativeOnPurchase(ERR_BILLING_RESPONSE, request.mProductId);
			}
		}

		@Override
		public void onRestoreTransactionsResponse(RestoreTransactions request,
				ResponseCode responseCode) {
			// Later onPurchaseStateChange failures are shown with the restore wording.
			mIsRestore = true;
			if(responseCode != null)
			{
				FlurryReportAPI.ReportEvent("RestorePurchaseResponse", "ResponseCode", responseCode.toString());
			}
			else
			{
				FlurryReportAPI.ReportEvent("RestorePurchaseResponse", "ResponseCode", "null");
			}

			// A null code also counts as not OK. A failed restore with buy-after-restore goes
			// straight to a purchase; otherwise a restore-failure alert is shown with an empty
			// product id.
			if(responseCode != ResponseCode.RESULT_OK)
			{
				if (mBuyAfterRestore)
				{
					RequestPurchaseAndroid();
					mBuyAfterRestore = false;
				}
				else
				{
					ShowBillingAlert(false, true, "");
					mGameView.nativeOnPurchase(ERR_BILLING_RESPONSE, "");
				}
			}
			// Runs in every case after the branches above: the game gets 1 when the code is not
			// RESULT_OK (null included) and 0 on success.
			mGameView.nativeOnRestoreTransactionResponse(responseCode != ResponseCode.RESULT_OK ? 1 : 0);
		}
		/**
		 * Must be called before each restore so that the next null-item result is reported again.
		 */
		public void sendRequest() {
			mPurchaseStateChanged = false;
		}
		public void setbuyAfterRestore(boolean buyAfterRestore) {
			this.mBuyAfterRestore = buyAfterRestore;
		}
	}

	/**
	 * Sends -1 with an empty product id so the game side stops waiting for a purchase result.
	 */
	public void BillingDisconnected() 
	{
		Log.e("Test", "Billing service disconnected!");
		mGameView.nativeOnPurchase(ERR_BILLING_RESPONSE, "");
	}

	/**
	 * May be called from billing callbacks or the Fortumo worker thread. It stores the title and
	 * text in the shared fields and posts ALERT_SHOW with them in a Bundle, so the dialog is built
	 * on the handler's thread. The title comes from the GameView name lookup for the product id,
	 * which is empty for a failed restore.
	 */
	private void ShowBillingAlert(boolean successed, boolean restore, String strProductId)
	{
		if (restore) 
		{
			mMessageTitle = mGameView.GetPurchaseNameById(strProductId);
			mMessage = successed ? getString(R.string.restore_successed) : getString(R.string.restore_failed);
		}
		else 
		{
			mMessageTitle = mGameView.GetPurchaseNameById(strProductId);
			mMessage = successed ? getString(R.string.purchase_successed) : getString(R.string.purchase_failed);
		}

		Message msg = Message.obtain(mViewCommandHandler, ALERT_SHOW);
		Bundle data = new Bundle();		
		data.putString("Title",mMessageTitle);
		data.putString("Message",mMessage);
		msg.setData(data);
		msg.sendToTarget();
	}

	private void RequestPurchaseFortumo() 
	{
		// Posts instead of building the payment directly, so RequestPurchaseFortumoHandler runs on
		// the handler's thread even when the restore worker calls this.
		mViewCommandHandler.sendEmptyMessage(REQUEST_PURCHASE_FORTUMO);
		Log.w("Test",  "......................RequestPurchaseFortumo");
	}

	/**
	 * Builds a non-consumable payment whose product name is getBillingProductID, which is the
	 * package name for Fortumo. Any exception reports -1 for that id.
	 */
	private void RequestPurchaseFortumoHandler()
	{
		try 
		{
			final PaymentRequestBuilder builder = new PaymentRequestBuilder();  
			builder.setConsumable(false);
			builder.setProductName(getBillingProductID());  
			builder.setDisplayString(getFortumoDisplayingText());
			makePayment(builder.build());  
		} catch (Exception ex) 
		{  
			ex.printStackTrace();
			mGameView.nativeOnPurchase(ERR_BILLING_RESPONSE, getBillingProductID());
		}
	}

	private String getFortumoDisplayingText()
	{
		return getString(R.string.fortumo_displaying_text);
	}

	/**
	 * Returns true once the worker thread has started; it returns false only if creating or
	 * starting the thread throws. The restore result reaches the user and the game later, through
	 * ShowBillingAlert and nativeOnPurchase.
	 */
	private boolean RestorePurchaseFortumo(final boolean buyAfterRestore)
	{
		Log.w("Test",  "......................RestorePurchaseFortumo");

		try
		{
			Thread thread = new Thread() {
				public void run() 
				{
					synchronized(Test.this)
					{
						try
						{
							String strProductId = getBillingProductID();
							int status = Fortumo.getNonConsumablePaymentStatus(Test.this, strProductId);

							// The logged status names are not sent (0), pending (1), billed (2)
							// and failed (3). Not sent and failed start a purchase when
							// buyAfterRestore is set. Otherwise they report NONE and CANCELED
							// respectively, pending always reports NONE, and only billed reports
							// PURCHASED. Any other status value produces no report.
							switch (status) {
							case 0:
								Log.w("Test","......................Fortumo.MESSAGE_STATUS_NOT_SENT"); 

								if(buyAfterRestore)
								{
									RequestPurchaseFortumo();
								}
								else
								{
									ShowBillingAlert(false, true, strProductId);
									mGameView.nativeOnPurchase(PurchaseState.NONE.ordinal(), strProductId);
								}

								break;
							case 1:
								Log.w("Test","......................Fortumo.MESSAGE_STATUS_PENDING"); 

								ShowBillingAlert(false, true, strProductId);
								mGameView.nativeOnPurchase(PurchaseState.NONE.ordinal(), strProductId);
								break;
							case 2:
								Log.w("Test","......................Fortumo.MESSAGE_STATUS_BILLED"); 

								ShowBillingAlert(true, true, strProductId);
								mGameView.nativeOnPurchase(PurchaseState.PURCHASED.ordinal(), strProductId);
								break;
							case 3:
								Log.w("Test","......................Fortumo.MESSAGE_STATUS_FAILED"); 

								if(buyAfterRestore)
								{
									RequestPurchaseFortumo();
								}
								else
								{
									ShowBillingAlert(false, true, strProductId);
									mGameView.nativeOnPurchase(PurchaseState.CANCELED.ordinal(), strProductId);
								}

								break;
							}
						}
						catch(IllegalArgumentException ex)
						{
							// Only IllegalArgumentException is caught here; after the trace is
							// printed the game gets no purchase report for this attempt.
							ex.printStackTrace();
						}
					}
				}
			};
			thread.start();

		}catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}

		return true;
	}


	// Fortumo callbacks
	@Override
	public void onPaymentCanceled(PaymentResponse response) 
	{
		// These payment callbacks report straight to the game and show no alert. Cancel, failure
		// and pending all send the CANCELED ordinal, and only success sends PURCHASED, each with
		// the product name taken from the response.
		Log.w("Test","......................Fortumo.onPaymentCanceled"); 
		mGameView.nativeOnPurchase(PurchaseState.CANCELED.ordinal(), response.getProductName());
	}

	@Override
	public void onPaymentFailed(PaymentResponse response) 
	{
		Log.w("Test","......................Fortumo.onPaymentFailed"); 
		mGameView.nativeOnPurchase(PurchaseState.CANCELED.ordinal(), response.getProductName());
	}

	@Override
	public void onPaymentPending(PaymentResponse response) 
	{
		Log.w("Test","......................Fortumo.onPaymentPending"); 
		mGameView.nativeOnPurchase(PurchaseState.CANCELED.ordinal(), response.getProductName());
	}

	@Override
	public void onPaymentSuccess(PaymentResponse response) 
	{
		Log.w("Test","......................Fortumo.onPaymentSuccess"); 
		mGameView.nativeOnPurchase(PurchaseState.PURCHASED.ordinal(), response.getProductName());
	}

	/**
	 * Null, "android" or any unrecognised string gives ANDROID; only "fortumo", in any letter
	 * case, gives FORTUMO. For example "Fortumo" gives FORTUMO and "google" gives ANDROID.
	 */
	private  BillingType getBillingType()
	{
		String billingTypeString = getBillingTypeString();
		if(billingTypeString == null)
		{
			return BillingType.ANDROID;
		}
		return (billingTypeString.compareToIgnoreCase("fortumo") == 0) ? BillingType.FORTUMO : 
			((billingTypeString.compareToIgnoreCase("android") == 0) ? BillingType.ANDROID : BillingType.ANDROID);
	}

	/**
	 * For ANDROID it returns the id last stored by setAndroidProductId, which is null before any
	 * purchase; for FORTUMO it returns the package name. billingType must already be set, because
	 * a switch on a null enum throws NullPointerException.
	 */
	private String getBillingProductID()
	{
		String strProductId = null ;

		switch (billingType) {
		case ANDROID:
			strProductId = getAndroidProductId();
			break;
		case FORTUMO:
			strProductId = getPackageName();
			break;
		}

		return strProductId;
	}


	/**
	 * Hooks that each concrete game activity supplies: app name, billing backend string, resource
	 * URL list, resolution pairs, resource size pairs, Flurry key and OpenFeint settings.
	 */
	abstract protected String getAppName();
	abstract protected String getBillingTypeString();
	abstract protected String[] getUrls();
	/**
	 * getResolutions returns flat width,height pairs that onCreate reads in order;
	 * getResourcesSize uses the same layout and must have at least as many pairs.
	 */
	abstract protected int[] getResolutions();
	abstract protected int[] getResourcesSize();
	abstract protected String getFlurryAPIKey();
	abstract protected OpenFeintSettings getOpenFeintSettings();
	protected String getAndroidProductId()
	{
		return m_strProductId;
	}
	protected void setAndroidProductId(String strProductId)
	{
		m_strProductId = strProductId;
	}
	private String m_strProductId;
	private BillingType billingType;
	private FlurryRewardAPI flurryRewardAPI;
	private DungeonsPurchaseObserver mDungeonsPurchaseObserver;
	private BillingService mBillingService;
	/**
	 * Name of the preferences file that holds INSTALL_REFERRER and INSTALL_REFERRER_SENT, which
	 * onCreate reads.
	 */
	public static final String PREFS_NAME = "YourAppInstallReferrer";
	/**
	 * Both arrays are one slot longer than the number of configured pairs; onCreate puts the real
	 * display size in the extra slot when no configured pair matches.
	 */
	public static Point[] mResolutions = null;
	public static Point[] mResSize = null;
	/**
	 * Index into mResolutions, chosen in onCreate.
	 */
	public static int mPlatformType = 0;
	SharedPreferences prefs;
	/**
	 * referrerSend appends the URL-encoded referrer to this prefix.
	 */
	private static String TRACKING_URL = "http://ads.example/track?ajtrack=";
	boolean referrerSent;
	String referrer;
	private ViewGroup			mGameLayout = null;
	private ViewGroup			mLogoLoading = null;
	private ViewGroup			mBlackBackground = null;
	private ProgressBar			mProgressBar = null;
	private AppCircle 			mAppCircle;
	private String				mOffersPlace;
	protected static final int	ALERT_SHOW = 20;

	private GameView			mGameView = null;
	private EditText			mTextEdit = null;
	private EditText			mTextEdit2 = null;
	private String				mResolution = null;
	private String				mUrlResolution = null;
	private String				mDisplayResolution = null;
	private String				mAppPathOnSDCard = null;
	private String				mDataFolder = null;
	/**
	 * Used as the size of both stream buffers and of the read chunk in downloadFile.
	 */
	static final int	BUFFER_SIZE = 8192;
	/**
	 * Created when the activity is constructed, so it posts to the main thread; the download and
	 * progress code use it to update views from worker threads.
	 */
	private final Handler 		mHandler = new Handler();	
	/**
	 * Set by a touch on the logo, so that neither the touch nor the animation chain starts the
	 * game a second time.
	 */
	private boolean				mSkipLogo = false;
	private int            mResLogoWelberex = 0;
	private int            mResLogoFridays = 0;
	private int            mResLoadingScreen = 0;
	/**
	 * Static, so it is shared by all instances. The restore response sets it to true and the
	 * purchase response sets it to false; failure alerts read it.
	 */
	private static boolean mIsRestore = false;  

	private Subscriber mWelberexSubscriber = null;	

	/**
	 * URL ids accepted by ShowBrowser.
	 */
	protected static final int URL_MORE_GAMES = 0;
	protected static final int URL_RATE_ME = 2;


	protected static final int LOADING_SCREEN_SHOW = 6;

	public void processException(Exception e)
	{
		processException(null, e);
	}

	/**
	 * Prints the trace into a StringWriter so that it can be logged and shown as text.
	 */
	public static final String getStackTrace(Throwable throwable)
	{
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		throwable.printStackTrace(printWriter);
		return writer.toString();
	}

	public void processException(String cat,Exception e)
	{
		// Falls back to the tag "error" when no category is given. The trace is also shown in a
		// dialog, which needs the main thread.
		Log.e(cat==null?"error":cat, getStackTrace(e));
		if(this!=null){
			showMessage(getStackTrace(e));
		}
	}

	/**
	 * Message codes handled by mViewCommandHandler, together with LOADING_SCREEN_SHOW (6) and
	 * ALERT_SHOW (20), so each must stay distinct. ERR_BILLING_RESPONSE is not a message code; it
	 * is the result value passed to nativeOnPurchase.
	 */
	protected static final int EDIT_SHOW = 0;
	protected static final int EDIT_HIDE = 1;
	protected static final int SPLASH_SHOW = 2;
	protected static final int SPLASH_HIDE = 3;
	protected static final int RATE_SHOW = 4;
	protected static final int SUBSCRIBER_SHOW = 5;
	protected static final int GAME_FEED_HIDE = 7;
	protected static final int GAME_FEED_SHOW = 8;
	protected static final int ENABLE_OPEN_FEINT = 9;
	protected static final int FLURRY_OFFERS_SHOW = 10;
	protected static final int REQUEST_PURCHASE_FORTUMO = 11;
	protected static final int ERR_BILLING_RESPONSE = -1;


	/**
	 * Looks the view up in the current content view, so it finds the bar only after runDownload
	 * has set the download layout. On an exception it shows the trace and returns null.
	 */
	public ProgressBar getDownloadProgressBar()
	{
		ProgressBar bar=null;

		try{
			bar = findViewById(R.id.progressBar1);
		}catch (Exception e) {
			processException("getDownloadProgressBar", e);
		}
		return bar;
	}
	public TextView getDownloadProgressTxt()
	{
		TextView text = null;

		try {
			text = findViewById(R.id.progressTxt);
		} catch (Exception e) {
			processException("getDownloadProgressBar", e);
		}
		return text;
	}
	public final String getDataFolder()
	{
		return mDataFolder;
	}

	/**
	 * Plain concatenation: mDataFolder ends with "/", so "levels.pack" becomes
	 * ".../data/800x480/levels.pack".
	 */
	public String getDestinationFileName(final String resFileName)
	{
		return getDataFolder() + resFileName;
	}

	public String getDownloadTxt(final String resFileName)
	{
		return getString(R.string.downloading) + " " + resFileName;
	}

	/**
	 * Returns the part before the last dot only when that dot is not the first character and at
	 * least one character follows it. "lvl-de.pack" gives "lvl-de", while ".pack" and "lvl." both
	 * give "".
	 */
	public String getFileNameWithoutExtension(final String filename)
	{
		final int index = filename.lastIndexOf('.');
		return index>0 && index<=filename.length() - 2 ? filename.substring(0, index) : "";
	}

	/**
	 * Returns the text after the last dot, or "" when there is no dot. "a.b.pack" gives "pack" and
	 * "lvl." gives "".
	 */
	private final String getFileExtension(final String filename)
	{
		final int dotPlace = filename.lastIndexOf('.');
		return dotPlace >= 0 ? filename.substring(dotPlace + 1) : "";
	}

	/**
	 * A URL is needed when it lies in the chosen resolution folder, or contains "dataAudio", and
	 * its destination file does not yet exist, unless it is a language pack for another language.
	 * Any exception counts as not needed.
	 */
	private boolean isNeedFile(String file) 
	{
		boolean needFile = false;
		try 
		{
			String curLanguage = getSupportedLanguage();

			String resolution = mResolution;

			// mUrlResolution comes from getUrlsResolutions in onCreate and replaces the screen
			// resolution as the folder name to match.
			if(mUrlResolution != null)
			{
				resolution = mUrlResolution;
			}

			// The resolution must appear as a whole path segment; for "800x480" this means
			// ".../800x480/levels.pack".
			if(file.contains("/" + resolution + "/") || file.contains("dataAudio"))
			{
				final int slashIndex = file.lastIndexOf('/');
				final String resName = file.substring(slashIndex + 1);
				final String destination = getDestinationFileName(resName);
				final File destinationFile = new File(destination);
				if (!destinationFile.exists())
				{
					String baseName	= destinationFile.getName();
					String nameWithoutExt = getFileNameWithoutExtension(baseName);
					final String fileExt = getFileExtension(baseName);
					// A pack is skipped when its base name is longer than 2 characters, it has no
					// "data" in it, and its language does not match. In English, "levels-de.pack"
					// is skipped and "levels.pack" is needed. In German, "levels-de.pack" is
					// needed and "levels.pack" is skipped. "data1.pack" is always needed.
					if (nameWithoutExt.length() > 2 && fileExt.compareToIgnoreCase("pack") == 0 &&
							(nameWithoutExt.indexOf("data") == -1)
							&& ((curLanguage.compareToIgnoreCase("en") == 0 && nameWithoutExt.indexOf("-") != -1)
									|| curLanguage.compareToIgnoreCase("en") != 0 && !nameWithoutExt.endsWith(curLanguage)))
					{
						// language pack that does not match the current language is skipped
					} else {
						Log.v("engine", "Need to download file " + destination);
						return true;
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		return needFile;
	}

	public void preDownload()
	{
		// The size is asked of the server off the UI thread; the prompt shows on it.
		new Thread(new Runnable() {
			public void run()
			{
				try
				{
					final Resources resources = getResources();
					// downloadSize goes to the network, which is why this runs off the UI thread.
					// Integer division turns bytes into whole megabytes, so 52,428,800 bytes
					// becomes 50, and that number replaces the first "#" in the message.
					final String message = resources.getString(R.string.NeedToDownloadMsg)
							.replaceFirst("#", Integer.toString(downloadSize() / 1024 / 1024));
					mHandler.post(new Runnable() {
						public void run() {
							AlertDialog alertDialog = new AlertDialog.Builder(Test.this).create();
							alertDialog.setTitle(R.string.app_name);
							alertDialog.setMessage(message);
							alertDialog.setButton(resources.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									FlurryReportAPI.ReportDowloadEvent(Test.this, FlurryReportAPI.DownloadEventValue.REQUESTED, null);
									runDownload();
								}
							});
							// Dismissing the prompt without pressing OK ends the activity, because
							// the game cannot start without the files.
							alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									FlurryReportAPI.ReportDowloadEvent(Test.this, FlurryReportAPI.DownloadEventValue.CANCELED, null);
									finish();
								}
							});
							FlurryReportAPI.ReportDowloadEvent(Test.this, FlurryReportAPI.DownloadEventValue.SCREEN_SHOWN, null);
							FlurryReportAPI.ReportEvent(Test.this, R.string.DownloadEvent, R.string.DownloadResolutionsParam,
									mDisplayResolution + " " + mResolution);
							alertDialog.show();
						}
					});
				}
				catch (Exception e)
				{
					// Any failure, including a failed size query, is reported to Flurry and ends
					// with a dialog that closes the activity.
					FlurryAgent.endTimedEvent(getString(R.string.DownloadTimeEvent));
					FlurryReportAPI.ReportDowloadEvent(Test.this, FlurryReportAPI.DownloadEventValue.FAILED, e.getMessage());
					mHandler.post(new Runnable() {
						public void run() {
							showMessageAndQuit(getString(R.string.ConnectionFailed));
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Both the OK button and a cancel close the activity after the dialog is dismissed.
	 */
	public void showMessageAndQuit(final String msg)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(R.string.app_name);
		alertDialog.setMessage(msg);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				finish();
			}
		});
		alertDialog.show();

	}

	public void showMessage(final String msg)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(R.string.app_name);
		alertDialog.setMessage(msg);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		alertDialog.show();

	}

	/**
	 * The download layout is set before the thread starts, so the progress views exist when the
	 * thread looks them up.
	 */
	public void runDownload()
	{
		setContentView(R.layout.download);
		final Thread t = new Thread(new Runnable() {
			public void run()
			{
				final ProgressBar pb=getDownloadProgressBar();
				final TextView progTxt=getDownloadProgressTxt();
				try
				{ 
					mHandler.post(new Runnable() {
						public void run() {
							// The lookup returns null on failure, and only this reset checks for
							// that.
							if (pb!=null) {
								pb.setProgress(0);
							}
						}
					});

					String[] urls = getUrls();
					FlurryAgent.logEvent(getString(R.string.DownloadTimeEvent) , true);
					// Files are downloaded one after another. The first exception stops the rest
					// and leads to the quit dialog; afterDownload is posted only after every
					// needed file has finished.
					for (int i = 0; i < urls.length; i++) 
					{
						String file = urls[i];

						// Checked again here so that files completed in an earlier, interrupted
						// run are not fetched twice.
						if(isNeedFile(file) )
						{
							int p = file.lastIndexOf('/');
							final String resName=file.substring(p+1);

							Log.v("java", "downloading " + resName);
							Log.v("java", "from " + file);

							downloadFile(pb, progTxt, new URL(file), resName);

							Log.v("java", "downloading " + resName + " done");
						}
					}

					FlurryAgent.endTimedEvent(getString(R.string.DownloadTimeEvent));
					FlurryReportAPI.ReportDowloadEvent(Test.this, FlurryReportAPI.DownloadEventValue.COMPLETE, null);
					mHandler.post(new Runnable() {
						public void run() {

							try
							{
								afterDownload();
							}
							catch (Exception e) {
								processException(e);
							}
						}
					});

				} catch (final Exception e) 
				{
					FlurryAgent.endTimedEvent(getString(R.string.DownloadTimeEvent));
					FlurryReportAPI.ReportDowloadEvent(Test.this, FlurryReportAPI.DownloadEventValue.FAILED, e.getMessage());
					mHandler.post(new Runnable() {
						public void run() {
							showMessageAndQuit(getString(R.string.ConnectionFailed));
						}
					});
				}



			}

			// Runs on the download thread. Only the text and progress updates are posted to the
			// main thread; pb.setMax is called directly.
			private void downloadFile(final ProgressBar pb, final TextView progTxt, final URL url,final String resFileName)
					throws IOException, FileNotFoundException
			{
				mHandler.post(new Runnable() {
					public void run() {
						progTxt.setText(getDownloadTxt(resFileName));
					}
				});

				URLConnection connection = url.openConnection();
				HttpURLConnection httpConnection = (HttpURLConnection)connection;
				httpConnection.setInstanceFollowRedirects(true); 
				int statuscode = httpConnection.getResponseCode();
				Log.v("engine", httpConnection.getResponseMessage());
				Log.v("engine", "code:" + statuscode);
				// Following redirects is enabled, but HttpURLConnection does not follow one that
				// changes protocol. A 301, 302, 303 or 307 that still reaches this check aborts
				// the whole download, with the response message as the error.
				if(statuscode == HttpURLConnection.HTTP_MOVED_TEMP ||
						statuscode == HttpURLConnection.HTTP_MOVED_PERM ||
						statuscode == HttpURLConnection.HTTP_SEE_OTHER ||
						statuscode == 307)
				{
					Log.v("engine", httpConnection.getResponseMessage());
					throw new IOException(httpConnection.getResponseMessage());
				}

				String destination = getDestinationFileName(resFileName);
				// Data is written to a ".tmp" file and renamed only after the stream ends, so the
				// destination exists only when it is complete, which is what isNeedFile checks. An
				// interrupted file is fetched again.
				String tmp = destination + ".tmp";
				File fout = new File(tmp);
				// Used as the bar maximum; HttpURLConnection returns -1 when the server sends no
				// length.
				final int len = connection.getContentLength();

				pb.setMax(len);
				BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
				fout.createNewFile();

				FileOutputStream fos = new FileOutputStream(fout);
				BufferedOutputStream bout = new BufferedOutputStream(fos, BUFFER_SIZE);

				byte[] data = new byte[BUFFER_SIZE];
				int downloaded = 0;
				int read;
				try {
					// Reads until the stream returns -1, posting the running byte total after each
					// chunk. The finally block closes both streams even when a read or write
					// throws.
					do {
						read = in.read(data, 0, BUFFER_SIZE);
						if (read>=0) {
							bout.write(data, 0, read);
							downloaded+=read;
							final int pos = downloaded;
							mHandler.post(new Runnable() {
								public void run() {
									pb.setProgress(pos);
								}
							});
						}
					} while (read >=0);
				} finally {
					bout.close();
					in.close();
				}

				// This rename is the step that makes the file count as present.
				fout.renameTo(new File(destination));
			}
		}
		,"1");
		t.start();
	}

	/**
	 * Opens a connection to each needed URL only to read its Content-Length, sums the lengths in
	 * bytes as an int, and disconnects. Redirect statuses fail here the same way as in
	 * downloadFile.
	 */
	private int downloadSize()
			throws IOException, FileNotFoundException
			{
		String[] urls = getUrls();
		int totalSize = 0;

		for (int i = 0; i < urls.length; i++) 
		{
			if(isNeedFile(urls[i]))
			{
				URLConnection connection = new URL(urls[i]).openConnection();
				HttpURLConnection httpConnection = (HttpURLConnection)connection;
				httpConnection.setInstanceFollowRedirects(true); 
				int statuscode = httpConnection.getResponseCode();
				Log.v("engine", httpConnection.getResponseMessage());
				Log.v("engine", "code:" + statuscode);
				if(statuscode == HttpURLConnection.HTTP_MOVED_TEMP ||
						statuscode == HttpURLConnection.HTTP_MOVED_PERM ||
						statuscode == HttpURLConnection.HTTP_SEE_OTHER ||
						statuscode == 307)
				{
					Log.v("engine", httpConnection.getResponseMessage());
					throw new IOException(httpConnection.getResponseMessage());
				}

				totalSize += connection.getContentLength();
				httpConnection.disconnect();
			}
		}

		return totalSize;
			}


	/**
	 * Posted to the main thread by runDownload; it replaces the download layout with the game
	 * layout.
	 */
	public void afterDownload()
	{
		LoadGame();
	}

	boolean IsPlatformResourcesAvaible(int[] platforms, int platform)
	{
		for(int i= 0; i < platforms.length; i++)
		{
			if(platforms[i] == platform)
			{
				return true;
			}
		}
		return false;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
Log.w("Test",  "--------- ACTIVITY CONSTRUCTOR");


		// The referrer is sent only when one is stored, it has not yet been marked sent, and a
		// network is up. It is sent on a separate thread because it is a blocking HTTP call.
		prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		referrerSent = prefs.getBoolean("INSTALL_REFERRER_SENT", false);
		referrer = prefs.getString("INSTALL_REFERRER", null);


if(referrer != null && !referrerSent)
{
	if( isOnline() )
	{
		new Thread() {
			public void run() {
				referrerSend(referrer);
			}
		}.start();
	}
}


	

		Resources resources = this.getResources();
		int[] resolutions = getResolutions();
		int[] resSize = getResourcesSize();

		// There is one slot per configured pair plus one extra. platforms[i] is i for every
		// configured index, and the last slot stays 0. For {480,320, 800,480} there are 2 pairs,
		// the arrays have length 3, and platforms is {0,1,0}.
		int[] platforms = new int[resolutions.length / 2 + 1];

		mResolutions = new Point[resolutions.length / 2 + 1];
		mResSize = new Point[resolutions.length / 2 + 1];

		for(int i = 0; i < resolutions.length / 2; i++)
		{
			mResolutions[i] = new Point(resolutions[i * 2 + 0], resolutions[i * 2 + 1]);
			mResSize[i] = new Point(resSize[i * 2 + 0], resSize[i * 2 + 1]);
			platforms[i] = i;
		}

		// The audio system is started before any game view exists; StartGame later gives it the
		// data file descriptor.
		GameApp.getAudioSystem().init();

		WindowManager wm = getWindowManager();
		Display d = wm.getDefaultDisplay();

		// width is the longer side. When it is below the first configured width the game shows the
		// unsupported-resolution dialog; with 480x320 first, a 320x240 screen gets the dialog.
		int width = Math.max(d.getWidth(), d.getHeight());
		if(width >= mResolutions[0].x)
		{
			int height = Math.min(d.getWidth(), d.getHeight());
			// In portrait the sides are swapped so that width is the shorter side, matching pairs
			// configured in portrait order.
			if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
			{
				int t = width;
				width = height;
				height = t;
			}

			mDisplayResolution = width + "x" + height;

			mPlatformType = -1;
			// Looks only at the configured pairs and leaves out the extra slot.
			for(int i = 0; i < mResolutions.length - 1; i++)
			{
				if(width == mResolutions[i].x && height == mResolutions[i].y)
				{	
					mPlatformType = i;
					break;
				}
			}

			// With no exact match the real display goes into the extra slot, which borrows the
			// resource size of the last configured pair. With the pairs above, a 1024x600 screen
			// gets index 2 and mResSize[2] copies mResSize[1].
			if(mPlatformType == -1)
			{
				mPlatformType = mResolutions.length - 1;
				mResolutions[mPlatformType] = new Point(width, height);
				mResSize[mPlatformType] = new Point(mResSize[mPlatformType - 1].x, mResSize[mPlatformType - 1].y);
			}

			// platforms always has at least one entry. It holds every configured index but never
			// the extra index, so an exact match keeps its index, while the extra index steps down
			// to the last configured pair. The 1024x600 example ends at 1 and uses the 800x480
			// resources.
			if(platforms.length != 0)
			{
				for(int i = mPlatformType; i >= 0; i--)
				{
					if(IsPlatformResourcesAvaible(platforms, i))
					{
						mPlatformType = i;
						break;
					}
				}
			}
			else
			{
				mPlatformType = 0;
			}

			Log.w("Test",  "Platform type=" +  mPlatformType + " width=" + mResolutions[mPlatformType].x + " height=" + mResolutions[mPlatformType].y);
			// Prepare the data folder on external storage
			try 
			{
				// If the package lookup throws, the step stops at the first line and mResolution
				// and mDataFolder both stay null. Otherwise the folder is "<external
				// path>/<package in lowercase>/<versionName>/<app_name>/data/800x480/", so each
				// app version gets its own folder, and mkdirs creates every missing level.
				String ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				mResolution = mResolutions[mPlatformType].x + "x" + mResolutions[mPlatformType].y;
				mAppPathOnSDCard = "/sdcard/android/data/"+getPackageName().toLowerCase();
				mDataFolder = mAppPathOnSDCard + "/" + ver + "/" + resources.getString(R.string.app_name) + "/data/" + mResolution + "/";
				Log.w("Test",  "sdcardpath : " + mDataFolder);
				new File(mDataFolder).mkdirs();

			} catch (PackageManager.NameNotFoundException e1) {

				e1.printStackTrace();

			}

			boolean needToDownload = false;
			String[] urls = getUrls();
			String[] urlsResolution = getUrlsResolutions();

			// getUrlsResolutions returns null unless overridden. When a list is given, the
			// platform index picks an entry, and an index past the end uses the last entry.
			if(urlsResolution != null)
			{
				mUrlResolution = mPlatformType < urlsResolution.length? urlsResolution[mPlatformType] : urlsResolution[urlsResolution.length - 1];
			}

			// Stops at the first needed file, since only whether any file is missing matters here.
			for (int i = 0; i < urls.length; i++) 
			{
				String file = urls[i];

				needToDownload = isNeedFile(file);

				if(needToDownload)
				{
					break;
				}
			}


			try 
			{
				// Skips the download when nothing is missing or when GameResourcesHasher accepts
				// the asset list under "Files". An IOException from listing the assets skips both
				// branches.
				if( !needToDownload || (GameResourcesHasher.IsRawDataIncludedInProject(getAssets().list("Files"))) )
				{
					LoadGame();
				}
				else
				{
					preDownload();
				}
			} catch (IOException e) {
			}

			// Billing setup comes after the game or download has started. The observer is
			// registered here and again in every onStart. For Fortumo, billing always counts as
			// supported.
			billingType = getBillingType();
			if(billingType == BillingType.ANDROID)
			{
				mDungeonsPurchaseObserver = new DungeonsPurchaseObserver(mHandler);
				mBillingService = new BillingService();
				mBillingService.setContext(this);
				ResponseHandler.register(mDungeonsPurchaseObserver);
				if (!mBillingService.checkBillingSupported()) 
				{
					supportedBilling = false;
				}
			}
			else
			{
				supportedBilling = true;
			}
			GameApp.getOpenFeintAPI().setSettings(getOpenFeintSettings());

			HeyzapLib.load(this);
		} else {
			// On this branch billingType stays null, so the billing steps in onStart, onStop and
			// onDestroy are skipped. The only button closes the activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.wrong_resolution_message))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.wrong_resolution_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}


	/**
	 * Only an HTTP 200 sets INSTALL_REFERRER_SENT. Any other status or an exception leaves it
	 * unset, so the send is tried again on a later launch. The response body is closed in both
	 * cases.
	 */
	private void referrerSend(String referrer) 
	{
		try 
		{
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(new HttpGet(TRACKING_URL + URLEncoder.encode(referrer, "UTF-8")));
			if (response.getStatusLine().getStatusCode() == 200) 
			{
				prefs.edit().putBoolean("INSTALL_REFERRER_SENT", true).commit();

				response.getEntity().getContent().close();
			} 
			else 
			{
				response.getEntity().getContent().close();
			}
		} 
		catch (Exception e) 
		{
			Log.w("Test", "--------- referrerSend Exception");
			e.printStackTrace();
		}
	}

	public boolean isOnline()
	{
		try
		{  
			ConnectivityManager cm =
					(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo returns null when there is no network; the resulting
			// NullPointerException is caught and the method returns false.
			return cm.getActiveNetworkInfo().isConnectedOrConnecting();
		}  
		catch (Exception e)
		{  
			e.printStackTrace();
		}  
		return false;
	}  


	/**
	 * Returns the device language when some URL contains "-<language>", and "en" otherwise. A "de"
	 * device with ".../levels-de.pack" gets "de"; a "fr" device with no French pack gets "en".
	 */
	private String getSupportedLanguage()
	{
		Locale locale = this.getResources().getConfiguration().locale;
		String lang = locale.getLanguage();

		if(lang.compareToIgnoreCase("en") != 0)
		{
			String[] urls = getUrls();
			String locfile = "-" + lang.toLowerCase(locale);

			for (int i = 0; i < urls.length; i++) 
			{
				String file = urls[i];

				if(file.indexOf(locfile) != -1)
				{
					return lang;
				}
			}

			return "en";
		}

		return lang;
	}

	protected String[] getUrlsResolutions() 
	{
		return null;
	}


	public void StopLogos(boolean bShowBlackBackground)
	{
		// Sent through progressHandler so the view changes run on the main thread whatever thread
		// calls this.
		Message m = progressHandler.obtainMessage();
		m.arg1 = 1;
		progressHandler.sendMessage(m);
	}

	Handler progressHandler = new Handler () {
		public void handleMessage(Message msg) {
			// Handles every message the same way: the game layout comes to the front and the black
			// background and logo are hidden.
			mGameLayout.setVisibility(View.VISIBLE);
			mGameLayout.bringToFront();

			mBlackBackground.setVisibility(View.INVISIBLE);
			mLogoLoading.setVisibility(View.INVISIBLE);
		}
	};


	/**
	 * Runs on the handler's thread for LOADING_SCREEN_SHOW: the game layout is hidden and the
	 * loading image and progress bar are shown on top.
	 */
	private void launchLoadingScreen()
	{
		mGameLayout.setVisibility(View.GONE);
		mBlackBackground.setVisibility(View.VISIBLE);
		mBlackBackground.setBackgroundResource(mResLoadingScreen);
		mBlackBackground.bringToFront();
		mProgressBar.setVisibility(View.VISIBLE);
	}

	public void SetProgressValue(double d)
	{
		// The visibility is read on the calling thread and the change itself goes through the
		// handler. d is a fraction, so 0.375 becomes 37 after truncation.
		if(!mBlackBackground.isShown())
		{
			mViewCommandHandler.sendEmptyMessage(LOADING_SCREEN_SHOW);
		}

		final int pos = (int) (d * 100);
		mHandler.post(new Runnable() 
		{
			public void run() 
			{
				mProgressBar.setProgress(pos);
			}
		});
	}

	private void StartProgress()
	{
		// Replaces the logo with the loading image and progress bar while the game view is being
		// created.
		mBlackBackground.bringToFront();
		mBlackBackground.setBackgroundResource(mResLoadingScreen);
		mProgressBar.setVisibility(View.VISIBLE);
		mLogoLoading.setVisibility(View.GONE);
	}

	private void StartGame()
	{
		// Setting mStopAnim makes any logo animation still running return instead of starting
		// another step.
		mStopAnim = true;
		mGameView = new GameView(this);
		// The view gets a fixed id and touch focus and is added under mGameLayout. Keep-screen-on
		// and the audio setup follow, both needing the new view.
		mGameView.setId(777);
		mGameView.setFocusable(true);
		mGameView.setFocusableInTouchMode(true);
		mGameLayout.addView(mGameView);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		GameApp.getAudioSystem().SetDataFileDescriptor(mGameView.GetDataAudioFileDescriptor());
		GameApp.getAudioSystem().SetGameView(mGameView);
	}

	private boolean mStopAnim = false;

	/**
	 * Each logo fades in for 2 seconds and out for 2 seconds. After the second logo, unless the
	 * logo was skipped, the game starts; any other logo chains to the second one. After a touch
	 * skip, mStopAnim is already set, so the chained call returns at once.
	 */
	private void AnimateBackground(final int resId)
	{
		if(mStopAnim)
		{
			return;
		}

		mLogoLoading.setBackgroundResource(resId);
		AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(2000);
		Animation.AnimationListener fadeInListener = new Animation.AnimationListener() 
		{
			public void onAnimationEnd(Animation animation)
			{
				AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
				fadeOut.setDuration(2000);
				Animation.AnimationListener fadeOutListener = new Animation.AnimationListener() 
				{
					public void onAnimationEnd(Animation animation)
					{
						if(resId == mResLogoFridays && !mSkipLogo) 
						{
							mStopAnim = true;
							StartProgress();
							StartGame();
						}
						else
						{	    
							AnimateBackground(mResLogoFridays);
						}
					}
					public void onAnimationRepeat(Animation animation)
					{
					}
					public void onAnimationStart(Animation animation)
					{
					}
				};
				fadeOut.setAnimationListener(fadeOutListener);
				mLogoLoading.startAnimation(fadeOut);
			}
			public void onAnimationRepeat(Animation animation)
			{
			}
			public void onAnimationStart(Animation animation)
			{
			}
		};
		animation.setAnimationListener(fadeInListener);
		mLogoLoading.startAnimation(animation);
	}

	/**
	 * Starts with the default logo ids, then uses reflection on the drawable class inside
	 * "<package in lowercase>.R" to look for "logo_welberex_<lang>", "logo_fridays_<lang>",
	 * "load_game" and, for languages other than English, "load_game_<lang>". A missing field keeps
	 * the value found before it; for "de" the loading screen is load_game_de if present, otherwise
	 * load_game.
	 */
	private void localizePictures(){
		Locale deflocale = Locale.getDefault();
		String systemlanguage = deflocale.getLanguage().toLowerCase();
		mResLogoWelberex = R.drawable.logo_welberex;
		mResLogoFridays = R.drawable.logo_fridays;
		Class[] classes;
		try {
			classes = Class.forName(getPackageName().toLowerCase() + ".R").getClasses();

			for(int i =0; i < classes.length; i++){
				if(classes[i].getName().endsWith("drawable")){
					String resourcename;
					resourcename= "logo_welberex_"+systemlanguage;
					try {
						mResLogoWelberex = classes[i].getField(resourcename).getInt(null);
					} catch (NoSuchFieldException e) {
						Log.w("Test",  "No such logo_welberex_"+systemlanguage);
					}
					resourcename= "logo_fridays_"+systemlanguage;
					try {
						mResLogoFridays = classes[i].getField(resourcename).getInt(null);
					} catch (NoSuchFieldException e) {
						Log.w("Test",  "No such logo_fridays_"+systemlanguage);
					}
					resourcename = "load_game";
					try {
						mResLoadingScreen = classes[i].getField("load_game").getInt(null);
					} catch (NoSuchFieldException e1) {
						Log.w("Test",  "No default loading scring load_game");
						e1.printStackTrace();
					}
					if(!systemlanguage.equalsIgnoreCase("en"))
						resourcename = resourcename + "_" + systemlanguage;
					try {
						mResLoadingScreen = classes[i].getField(resourcename).getInt(null);
					} catch (NoSuchFieldException e) {
						Log.w("Test",  "No such load_game_"+systemlanguage);
					}
					break;

				}

			}

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

	}

	private void LoadGame()
	{
		// Views are looked up only after the engine layout is set. localizePictures must run
		// before AnimateBackground because it sets the logo ids the animation uses.
		setContentView(R.layout.engine);
		mLogoLoading = findViewById(R.id.LogoLayoutInMain);
		mProgressBar = findViewById(R.id.LogoProgressBarInMain);
		mGameLayout = findViewById(R.id.GameLayout);

		mTextEdit = findViewById(R.id.EditText);
		mTextEdit.setVisibility(View.GONE);
		// Both edit fields share this activity as their text watcher and start hidden.
		mTextEdit.addTextChangedListener(this);

		mTextEdit2 = findViewById(R.id.EditText2);
		mTextEdit2.setVisibility(View.GONE);
		mTextEdit2.addTextChangedListener(this);

		ViewGroup subLayout = findViewById(R.id.NewsletterLayout);
		mWelberexSubscriber = new Subscriber(getAppName(), this, subLayout);
		mWelberexSubscriber.setSubscriberListener(this);
		mBlackBackground = findViewById(R.id.BlackBackground);

		mLogoLoading.setVisibility(View.VISIBLE);
		mGameLayout.setVisibility(View.VISIBLE);
		mBlackBackground.setVisibility(View.VISIBLE);

		mLogoLoading.bringToFront();
		mLogoLoading.setOnTouchListener(new View.OnTouchListener() 
		{
			public boolean onTouch(View arg0, MotionEvent arg1)
			{
				// Only the first touch starts the game; returning false lets the touch go on to
				// other handlers.
				if(!mSkipLogo)
				{
					mSkipLogo = true;
					StartProgress();
					StartGame();
				}
				return false;
			}
		}
				);

		localizePictures();

		AnimateBackground(mResLogoWelberex);
	}

	private void FlurryStart()
	{
		// Called from onResume; the session is ended in onStop.
		FlurryAgent.setCatalogIntentName("com.flurry.android.ACTION_CATALOG");

		FlurryAgent.enableAppCircle();
		FlurryAgent.onStartSession(this, getFlurryAPIKey());
	}

	protected void onStart() 
	{    	
		super.onStart();
		if(billingType == BillingType.ANDROID)
		{
			ResponseHandler.register(mDungeonsPurchaseObserver);
		}
		// A new reward API object is created on every start; RequestRewards does nothing until the
		// first one exists.
		flurryRewardAPI = new FlurryRewardAPI(this, getString(R.string.flurry_access_code) , getFlurryAPIKey());
	}

	protected void onStop() 
	{
		super.onStop();
		if(billingType == BillingType.ANDROID)
		{
			ResponseHandler.unregister(mDungeonsPurchaseObserver);
		}
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with command 6, which onResume posts.
		AudioSystem.postCommandEvent(5, -1);
		if(mGameView!=null){mGameView.onPause();}
		OpenFeint.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// SDK is the version as a string. Audio focus is requested only above ECLAIR_MR1, with no
		// focus listener.
		if(Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.ECLAIR_MR1)
		{
			AudioManager am = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}


		AudioSystem.postCommandEvent(6, -1);
		if(mGameView!=null){mGameView.onResume();}

		FlurryStart();    
		OpenFeint.onResume();
	}


	/**
	 * Reuses the last placement.
	 */
	public void ShowFlurryOffers()
	{
		ShowFlurryOffers(mOffersPlace);
	}

	public void ShowFlurryOffers(String strPlace)
	{
		mOffersPlace = strPlace;

		Log.w("Test",  "......................ShowFlurryOffers:" + strPlace);

		// The catalog object is fetched from Flurry once and kept; a null or empty placement
		// becomes "default".
		if (mAppCircle == null) 
		{
			mAppCircle = FlurryAgent.getAppCircle();
		}

		if(mOffersPlace == null || mOffersPlace.length() == 0)
		{
			mOffersPlace = "default";
		}
		mAppCircle.openCatalog(this , mOffersPlace);		
	}

	public void RequestRewards(GameView gameView, long existingResourceIndex)
	{
		Log.w("Test",  "......................RequestRewards");

		if(flurryRewardAPI != null)
		{
			flurryRewardAPI.RequestRewardsInThread(gameView, existingResourceIndex);
		}
	}


	/**
	 * The audio shutdown runs first, and finish is skipped when the activity is already finishing.
	 */
	public void terminateGame(){
		GameApp.getAudioSystem().shutdown();
		if(!isFinishing()){finish();}
	}

	protected void onDestroy()
	{
		super.onDestroy();
		OpenFeint.onExit();
		// The billing service is unbound and stopped only when Android billing was set up in
		// onCreate.
		if(billingType == BillingType.ANDROID)
		{
			mBillingService.unbind();
			Intent intent = new Intent(this, BillingService.class);
			stopService(intent);	
		}
		GameApp.getAudioSystem().shutdown();
		if(mGameView!=null){mGameView.nativeShutdown();}

		// The process is killed after the native shutdown, so no process state carries over to the
		// next launch.
		android.os.Process.killProcess( android.os.Process.myPid());
	}

	public void afterTextChanged(Editable s)
	{
		// Text is forwarded only while the first edit field is visible. Both fields use this
		// watcher, so changes in mTextEdit2 are forwarded only when mTextEdit is also visible.
		if(mTextEdit.getVisibility() == View.VISIBLE)
		{
			String text = s.toString();
			mGameView.OnEditTextChanged(text);
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count,int after)
	{
	}

	public void onTextChanged(CharSequence s, int start,int before, int count)
	{
	}

	/**
	 * Created at construction, so it runs on the main thread. Native game calls, billing callbacks
	 * and worker threads all send message codes here to change views or show dialogs.
	 */
	private Handler mViewCommandHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case EDIT_SHOW:
				InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// The text is cleared while the field is still hidden, so the clearing is not
				// forwarded to the game as input.
				mTextEdit.setText("");
				mTextEdit.setVisibility(EditText.VISIBLE);
				mTextEdit.requestFocus();
				mgr.showSoftInput(mTextEdit, InputMethodManager.SHOW_FORCED);
				break;
			case EDIT_HIDE:
				// Focus moves back to the game layout before the field is hidden.
				mGameLayout.requestFocus();
				mTextEdit.setVisibility(EditText.GONE);
				break;
			case RATE_SHOW:
				Test.this.createRateMyApp();
				break;

			case SUBSCRIBER_SHOW:
				launchSubscriberActivity();
				break;

			case LOADING_SCREEN_SHOW:
				launchLoadingScreen();
				break;

			case GAME_FEED_HIDE:
				GameApp.getOpenFeintAPI().GameFeedHide();
				break;

			case GAME_FEED_SHOW:
				GameApp.getOpenFeintAPI().GameFeedShow(getApplicationContext(), mGameLayout);
				break;

			case ENABLE_OPEN_FEINT:                
				GameApp.getOpenFeintAPI().Enable();
				break;

			case FLURRY_OFFERS_SHOW:
				ShowFlurryOffers();
				break;

			case REQUEST_PURCHASE_FORTUMO:
				RequestPurchaseFortumoHandler();
				break;

			case ALERT_SHOW:
				// The Bundle values replace the stored title and message when either is non-empty.
				// An empty message, as sent by RestorePurchaseAndroid, shows the mMessageTitle and
				// mMessage that were stored before sending.
				String strMessageTitle = msg.getData().getString("Title", "");
				String strMessage = msg.getData().getString("Message", "");

				if (strMessageTitle.length() != 0 || strMessage.length() != 0) 
				{
					mMessageTitle = strMessageTitle;
					mMessage = strMessage;
				}

				showAlert(mMessageTitle, mMessage);
				break;
			}
		}
	};

	public void showEditText()
	{
		mViewCommandHandler.sendEmptyMessage(EDIT_SHOW);
	}

	public void hideEditText()
	{
		mViewCommandHandler.sendEmptyMessage(EDIT_HIDE);
	}

	public void onBackPressed()
	{
		if(mGameView != null)
		{
			// Game time stays paused while the confirm dialog is up. Yes closes the activity; no
			// resumes the time.
			mGameView.onPauseTime();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.confirm_message))
		.setCancelable(false)
		.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Test.this.finish();
			}
		})
		.setNegativeButton(R.string.confirm_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();

				if(mGameView != null)
				{
					mGameView.onResumeTime();
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}    

	public void showNewsSubscriber()
	{
		mViewCommandHandler.sendEmptyMessage(SUBSCRIBER_SHOW);
	}

	/**
	 * Callbacks from Subscriber. Hiding restores only the game layout; the black background stays
	 * hidden.
	 */
	public void OnSubscriberShow()
	{
		mBlackBackground.setVisibility(View.GONE);
		mGameLayout.setVisibility(View.GONE);
	}

	public void OnSubscriberHide()
	{
		mGameLayout.setVisibility(View.VISIBLE);
	}

	private void launchSubscriberActivity(){
		mWelberexSubscriber.showView();
	}

	/**
	 * Either asks first through the handler or opens the store page directly.
	 */
	public void showRateMyApp(boolean bShowRateMeDialog)
	{
		if(bShowRateMeDialog)
		{
			mViewCommandHandler.sendEmptyMessage(RATE_SHOW);
		}
		else
		{
			ShowBrowser(URL_RATE_ME);
		}
	}

	/**
	 * The game gets 0 when the player chooses to rate, before the store page opens, and 2 when
	 * they choose later.
	 */
	public void createRateMyApp()
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		Context ctx = getApplicationContext();
		alertDialog.setTitle(ctx.getString(R.string.rate_me_title));
		alertDialog.setMessage(ctx.getString(R.string.rate_me_text));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, ctx.getString(R.string.rate_me_yes), new DialogInterface.OnClickListener( )
		{ 
			public void onClick(DialogInterface dialog, int which) 
			{ 
				// rated
				mGameView.nativeOnRated(0);
				dialog.dismiss();
				ShowBrowser(URL_RATE_ME);
			}    
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, ctx.getString(R.string.rate_me_later), new DialogInterface.OnClickListener( )
		{ 
			public void onClick(DialogInterface dialog, int which) 
			{ 
				// ask later
				mGameView.nativeOnRated(2);
				dialog.dismiss();
			}        
		});
		alertDialog.show();
	}

	public void showAlert(String strTitle, String strMessage)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(strTitle);
		alertDialog.setMessage(strMessage);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener( )
		{ 
			public void onClick(DialogInterface dialog, int which) 
			{ 
				dialog.dismiss();
			}    
		});    	
		alertDialog.show();
	}

	public void ShowBrowser(int urlID)
	{
		String navigateUrl = null;

		// Only URL_RATE_ME and URL_MORE_GAMES produce an address; both are store URIs opened with
		// ACTION_VIEW.
		switch(urlID)
		{        		
		case URL_RATE_ME:
			navigateUrl = "market://details?id=" + getPackageName().toLowerCase();        		
			break;   
		case URL_MORE_GAMES: 
			navigateUrl = "market://search?q=welberex";        		
			break;      
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(navigateUrl));
		startActivity(i);
	}

	/**
	 * Shared between billing code on other threads and the ALERT_SHOW handler; ShowBillingAlert
	 * and RestorePurchaseAndroid write them.
	 */
	private String mMessageTitle;

	private String mMessage;
	/**
	 * Passed as the purchase payload. It is not assigned anywhere in this class, so it stays null.
	 */
	private String mPayloadContents;
	/**
	 * Starts true. onCreate's support check or onBillingSupported(false) clears it, and only
	 * RestorePurchaseAndroid reads it.
	 */
	private boolean supportedBilling = true;

	/**
	 * Buys the id stored by setAndroidProductId and returns what the billing service returns for
	 * starting the request.
	 */
	private boolean RequestPurchaseAndroid()
	{
		Log.w("Test",  "......................RequestPurchaseAndroid");
		return mBillingService.requestPurchase(getBillingProductID(), mPayloadContents);
	}  

	/**
	 * With Android billing, needRestore picks between a restore first and a direct purchase of
	 * strPurchaseId. Fortumo always goes through the restore check, and buyAfterRestore decides
	 * whether a purchase follows; its product is the package name. The return value only says
	 * whether a request started, and any exception gives false.
	 */
	public boolean MakePurchase(boolean buyAfterRestore, String strPurchaseId, boolean needRestore) 
	{
		try
		{
			boolean result = false;

			switch (billingType) {
			case ANDROID:
			{
				if(needRestore)
				{
					result = RestorePurchaseAndroid(buyAfterRestore, strPurchaseId);
				}
				else
				{
					setAndroidProductId(strPurchaseId);
					result = RequestPurchaseAndroid();
				}
			}
			break;
			case FORTUMO:
			{
				result = RestorePurchaseFortumo(buyAfterRestore);
			}
			break;
			}

			return result;
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}


	private boolean RestorePurchaseAndroid(boolean buyAfterRestore, String strPurchaseId) 
	{
		Log.w("Test",  "......................RestorePurchaseAndroid " + strPurchaseId);

		// Without billing support the alert text is stored first and then shown through an empty
		// ALERT_SHOW message.
		if (!supportedBilling) {
			mMessageTitle = getResources().getString(R.string.billing_not_supported_title);
			mMessage = getResources().getString(R.string.billing_not_supported_message);
			mViewCommandHandler.sendEmptyMessage(ALERT_SHOW);
			return false;
		}
		else
		{
			Log.w("Test",  "......................RestorePurchaseAndroid");
			// The id and observer flags are set before restoreTransactions, so the callbacks it
			// triggers see the current request.
			setAndroidProductId(strPurchaseId);

			// onPurchaseStateChange cannot tell a restore from a purchase request,
			// so the observer is told what to do after the restore
			mDungeonsPurchaseObserver.setbuyAfterRestore(buyAfterRestore);
			mDungeonsPurchaseObserver.sendRequest();
			mBillingService.restoreTransactions();

			return true;
		}
	}


	public void SendFlurryEvent(String strEventID, Map<String, String> _params, boolean bStartTimed)
	{		
		// The caller's map is copied before logging. Timed events started here are closed with
		// EndFlurryTimedEvent.
		Map<String, String>  params = new HashMap<String, String>();
		params.putAll(_params);		

		try
		{
			Log.d("Test", "..................Report Flurry event:" + strEventID + " params:" + params.size() + " timed:" + bStartTimed);

			if(params == null || params.isEmpty())
			{
				FlurryAgent.logEvent(strEventID, bStartTimed);
			}
			else
			{
				FlurryAgent.logEvent(strEventID, params, bStartTimed);
			}		    	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void EndFlurryTimedEvent(String strEventID)
	{
		FlurryAgent.endTimedEvent(strEventID);
	}

	public void GameFeedHide()
	{
		Log.w("Test",  "..................GameFeedHide");
		// These three go through the handler so the OpenFeint calls run on the main thread
		// whatever thread calls them.
		mViewCommandHandler.sendEmptyMessage(Test.GAME_FEED_HIDE);
	}

	public void GameFeedShow()
	{
		Log.w("Test",  "..................GameFeedShow");
		mViewCommandHandler.sendEmptyMessage(Test.GAME_FEED_SHOW);
	}

	public void EnableOpenFeint()
	{
		Log.w("Test",  "..................EnableOpenFeint");
		mViewCommandHandler.sendEmptyMessage(Test.ENABLE_OPEN_FEINT);
	}

	public void InstallExternalApk(String strApkPath)
	{
		Log.w("Test", "begin InstallExternalApk, strApkPath = " + strApkPath);
		// The package-archive MIME type hands the file to the system installer.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(strApkPath)),
				"application/vnd.android.package-archive");
		startActivity(intent);
		Log.w("Test", "end InstallExternalApk");
	}

	public Point getCameraOffset(Point resourceSize)
	{
		// Always returns (0,0) whatever the resource size.
		return new Point( 0, 0);
	}

	// Heyzap
	void HeyZapChekin(String text)
	{
		// Passes this activity and the text to Heyzap's checkin.
		HeyzapLib.checkin(this, text);
	}
}
