package com.mobclick.android;

/** Stand-in for the feedback SDK's callback: 0 means the feedback was sent. */
public interface UmengFeedbackListener {
	void onFeedbackReturned(int result);
}
