/*
 * Resolves layout, view-id and string names to resource ids at run time, searching only the
 * package getPackageName returns.
 */
package com.fenletro.util;

import android.content.Context;

/**
 * Looks up the app's resource ids by name.
 */
public class MResource {

	public static int getLayoutIdByName(Context context, String name) {
		return getIdByName(context, "layout", name);
	}

	public static int getViewIdByName(Context context, String name) {
		return getIdByName(context, "id", name);
	}

	public static int getStringIdByName(Context context, String name) {
		return getIdByName(context, "string", name);
	}

	private static int getIdByName(Context context, String type, String name) {
		// getIdentifier gives 0 when no resource of that type and name exists, so callers must
		// treat 0 as missing.
		return context.getResources().getIdentifier(name, type,
				context.getPackageName());
	}
}
