/*
 * Lays an adapter's views out in one row with no recycling: setAdapter registers an observer, and
 * every change notification clears all children and asks the adapter for each view again.
 */
package com.fenletro.cloud.custom.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Shows an adapter's items side by side, and shows them again when the adapter changes.
 */
public class HorizontalListView extends LinearLayout {
	private ListAdapter mAdapter;
	private final DataSetObserver mObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			fillItems();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mObserver);
		fillItems();
	}

	private void fillItems() {
		removeAllViews();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			// convertView is always null here, so every item is built anew on each change.
			addView(mAdapter.getView(i, null, this));
		}
	}
}
