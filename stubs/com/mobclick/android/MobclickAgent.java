package com.mobclick.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics and feedback SDK, which is not rebuilt here: events and page times
 * are only logged, and as there is no feedback service, sending feedback always fails.
 */
public class MobclickAgent {
	public static final String TAG = "MobclickAgent";
	private static UmengFeedbackListener feedbackListener = null;

	public static void onError(Context context) {
		Log.i(TAG, "onError " + context);
	}

	public static void updateOnlineConfig(Context context) {
		Log.i(TAG, "updateOnlineConfig " + context);
	}

	public static void onResume(Context context) {
		Log.i(TAG, "onResume " + context);
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause " + context);
	}

	public static void onEvent(Context context, String event, String label) {
		onEvent(context, event, label, 1);
	}

	public static void onEvent(Context context, String event, String label, int count) {
		Log.i(TAG, "onEvent " + event + " " + label + " " + count);
	}

	public static void setFeedbackListener(UmengFeedbackListener listener) {
		feedbackListener = listener;
	}

	/** No feedback service can be reached, so the listener hears that sending failed. */
	public static void openFeedbackActivity(Context context) {
		Log.i(TAG, "openFeedbackActivity " + context);
		if (feedbackListener != null) {
			feedbackListener.onFeedbackReturned(1);
		}
	}
}
