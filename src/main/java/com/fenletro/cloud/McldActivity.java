/*
 * Base screen that gives subclasses the app object from onCreate, a back-button hookup by resource
 * name and short toasts. It also keeps one progress dialog, made on first display and then reused,
 * so show and dismiss may repeat in any order.
 */
package com.fenletro.cloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.fenletro.util.MResource;

/**
 * Base of the app's screens: the application object, the back button, toasts and the progress
 * dialog.
 */
public class McldActivity extends Activity {
	public McldApp mApp;
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Throws ClassCastException unless the manifest's application class is McldApp.
		mApp = (McldApp) getApplication();
	}

	/**
	 * The layout's back button finishes the screen.
	 */
	public void setActivityBackEvent() {
		// Call after setContentView, since the lookup searches the current layout.
		findViewById(MResource.getViewIdByName(this, "button_back"))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void displayProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	public void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
