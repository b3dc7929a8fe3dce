package com.s0l.netmon.tools;

import android.content.Context;

/**
 * Formats string resources for display. Without arguments the resource's own styled text is
 * returned as it is.
 */
public class StyledResourceHelper {
	public static CharSequence GetStyledString(Context context, int resId, Object... args) {
		if (args.length == 0)
			return context.getText(resId);
		return String.format(context.getString(resId), args);
	}
}
