/*
 * Drives the newsletter panel: showView makes the layout visible on top of its siblings, and the
 * Close button hides it again. The Subscribe button starts an email send intent with the app name
 * as the subject and a message built from a string resource. The optional listener is told on show
 * and on hide, and it may be set at any time because each call reads it afresh.
 */
package com.welberex;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The newsletter view in the engine layout's NewsletterLayout: Subscribe opens the email app with
 * a message about the game, Close hides the view again. The listener hears both changes.
 */
public class Subscriber {

	public interface SubscriberListener {
		void OnSubscriberShow();
		void OnSubscriberHide();
	}

	private final String mAppName;
	private final Activity mActivity;
	private final ViewGroup mLayout;
	/**
	 * Optional; both notifications are skipped while it is null.
	 */
	private SubscriberListener mListener = null;

	public Subscriber(String appName, Activity activity, ViewGroup layout) {
		mAppName = appName;
		mActivity = activity;
		mLayout = layout;

		// Subscribe leaves the panel visible and tells the listener nothing; only Close hides it.
		mLayout.findViewById(R.id.SubscribeButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 type restricts the chooser to apps that send email.
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_SUBJECT, mAppName);
				// The app name fills the placeholder in the newsletter_message string.
				intent.putExtra(Intent.EXTRA_TEXT, mActivity.getString(R.string.newsletter_message, mAppName));
				mActivity.startActivity(intent);
			}
		});
		mLayout.findViewById(R.id.CloseButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// GONE also frees the panel's layout space, unlike INVISIBLE.
				mLayout.setVisibility(View.GONE);
				if (mListener != null) {
					mListener.OnSubscriberHide();
				}
			}
		});
	}

	public void setSubscriberListener(SubscriberListener listener) {
		mListener = listener;
	}

	public void showView() {
		mLayout.setVisibility(View.VISIBLE);
		// bringToFront moves the panel above its siblings so it draws over the game layout.
		mLayout.bringToFront();
		if (mListener != null) {
			mListener.OnSubscriberShow();
		}
	}
}
