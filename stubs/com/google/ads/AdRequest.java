// Stand-in for the old ad SDK's AdRequest (an ad service cannot be had here).
package com.google.ads;

public class AdRequest {
	/**
	 * Only NO_FILL here; the public enum has other codes too, such as NETWORK_ERROR.
	 */
	public enum ErrorCode {
		NO_FILL
	}
}
