/*
 * A same-named subclass of android.widget.Scroller that only forwards the two interpolator
 * constructors and changes no behaviour.
 */
package com.fenletro.cloud.custom.view;

import android.content.Context;
import android.view.animation.Interpolator;

public class Scroller extends android.widget.Scroller {

	public Scroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	public Scroller(Context context, Interpolator interpolator, boolean flywheel) {
		super(context, interpolator, flywheel);
	}
}
