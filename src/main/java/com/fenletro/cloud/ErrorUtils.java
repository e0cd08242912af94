/*
 * Resolves a result code to a localized message through the app's string resources.
 */
package com.fenletro.cloud;

import android.content.Context;

import com.fenletro.util.MResource;

public class ErrorUtils {

	/**
	 * The message for a result code: the string resource named after the code where there is one,
	 * else the code itself.
	 */
	public static String getError(Context context, String result) {
		int id = MResource.getStringIdByName(context, result);
		// getIdentifier gives 0 when no string bears the code's name, so an unknown code is shown
		// unchanged.
		return id == 0 ? result : context.getString(id);
	}
}
