package com.zalnelix.phone.android.takeaway.util;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * The shop list adapter: each key in from is shown in the view whose id stands at the same index
 * in to.
 */
public class AsyncImageLoaderAdapter extends SimpleAdapter {

	/**
	 * Adds nothing to SimpleAdapter: each map in data fills one row inflated from resource.
	 */
	public AsyncImageLoaderAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
