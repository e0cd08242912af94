// Stand-in: an event of the media engine, a renderer that can't be had here (see MediaEngine).

package com.fenletro.media;

public class MediaEngineEvent {
	public String type;
	public Channel chl = new Channel();
	/** JSON text, or null. */
	public String data;

	public static class Channel {
		public int id;
	}
}
