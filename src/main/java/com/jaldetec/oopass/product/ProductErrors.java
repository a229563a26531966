package com.jaldetec.oopass.product;

import com.jaldetec.oopass.core.OoPassErrors;

/**
 * Product-specific error codes, added to the shared OoPassErrors codes.
 */
public class ProductErrors extends OoPassErrors
{
	/**
     * Constant used to indicate that the requested package is not found.
     * 
     * @hide
     */
    public static final int PACKAGE_NOT_FOUND_CODE = 180;
    
    /**
     * Message for error: constant {@link #PACKAGE_NOT_FOUND_CODE}.
     * 
     * @hide
     */
    public static final String PACKAGE_NOT_FOOUND_MESSAGE = "package not found";
}
