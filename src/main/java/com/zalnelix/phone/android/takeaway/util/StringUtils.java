package com.zalnelix.phone.android.takeaway.util;

import android.text.TextUtils;

public class StringUtils {

	/**
	 * Joins the parts with the separator; a null array gives null.
	 */
	public static String join(String[] parts, String separator) {
		// An empty array gives an empty string, and a null element is joined as "null".
		return parts == null ? null : TextUtils.join(separator, parts);
	}
}
