package com.jaldetec.oopass.core;

/**
 * Package-private, so only classes in core can read the secret; OoPassService copies it into its
 * own constant.
 */
class OoPassContants {
  // Android OoPass client authentication API secret.
	protected static final String API_SECRET =  "YOUR_API_SECRET";
}
