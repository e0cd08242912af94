/*
 * Adds nothing to HorizontalScrollView; its only constructor is the one layout inflation calls.
 */
package com.fenletro.cloud.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The horizontal scroller that the alarm list sits in.
 */
public class HorizonScrollView extends HorizontalScrollView {

	public HorizonScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
