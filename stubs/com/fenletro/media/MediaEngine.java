// Stand-in for the media engine, a renderer that can't be had here: it checks no stream and draws
// nothing, and no licence key is valid for it.

package com.fenletro.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The engine's view. Channels are ids above 0; a channel receives no bytes here, so its query
 * answers its counters as they stand.
 */
public class MediaEngine extends View {

	public interface Callback {
		int onMediaEngineEvent(MediaEngineEvent evt);
	}

	private final List<Callback> mCallbacks = new ArrayList<Callback>();
	private final Set<Integer> mChannels = new HashSet<Integer>();
	private int mLastChannelId = 0;

	public MediaEngine(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Checks the licence key in params. No key is valid here, so it always refuses: 0.
	 */
	public int create(String params, String mode) {
		return 0;
	}

	public synchronized void addCallback(Callback callback) {
		mCallbacks.add(callback);
	}

	public synchronized int channelCreate(Context context, String params) {
		mChannels.add(++mLastChannelId);
		return mLastChannelId;
	}

	public synchronized MediaEngineEvent channelCtrl(int id, String ctrl, String params) {
		MediaEngineEvent event = newEvent(ctrl, id);
		if ("query".equals(ctrl) && mChannels.contains(id)) {
			event.data = "{total_bytes:0, p2ping:0, buffering:0, buffer_percent:0}";
		}
		return event;
	}

	public synchronized void channelDestroy(int id) {
		if (mChannels.remove(id)) {
			MediaEngineEvent event = newEvent("close", id);
			for (Callback callback : mCallbacks) {
				callback.onMediaEngineEvent(event);
			}
		}
	}

	public synchronized void destroy() {
		mChannels.clear();
		mCallbacks.clear();
	}

	private static MediaEngineEvent newEvent(String type, int id) {
		MediaEngineEvent event = new MediaEngineEvent();
		event.type = type;
		event.chl.id = id;
		return event;
	}
}
