/*
 * Holds one cloud agent and a fixed map of playback settings filled once in onCreate; GetParam
 * gives null for any name not put here.
 */
package com.fenletro.cloud;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

/**
 * The application object: the cloud agent and the settings that the screens read.
 */
public class McldApp extends Application {
	public mcld_agent mAgent;
	private final Map<String, Object> mParams = new HashMap<String, Object>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Values are boxed Integer, String and Boolean, so readers must cast to the matching type.
		mParams.put("fps", 25);
		// Empty: the playback screen falls back to rtdp.
		mParams.put("proto", "");
		mParams.put("butter_time", 1000);
		mParams.put("speaker", true);
		mAgent = new mcld_agent();
	}

	public Object GetParam(String name) {
		return mParams.get(name);
	}
}
