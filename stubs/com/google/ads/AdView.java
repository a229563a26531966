// Stand-in for the old ad SDK's banner (an ad service cannot be had here): an empty view in the
// layout that serves no ad; loadAd tells the listener that none came.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View implements Ad {
	private AdListener mListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	/**
	 * Always reports NO_FILL without asking for an ad, unlike the real AdView, which requests one
	 * over the network.
	 */
	public void loadAd(AdRequest request) {
		if (mListener != null) {
			mListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
		}
	}
}
