package com.zenmetro.laguindonesiatimur;

/**
 * A Shoutcast server's status, as its /7.html page gives it. empty() stands for "no status" and
 * is one shared instance, which the screens compare by identity.
 */
final class PlaylistResult {
	private static final PlaylistResult EMPTY = new PlaylistResult(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** Non-zero when the stream's source is connected. */
	final int online;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String streamTitle;

	PlaylistResult(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String streamTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.streamTitle = streamTitle;
	}

	static PlaylistResult empty() {
		return EMPTY;
	}

	/** The song now playing; "" when none. */
	String getStreamTitle() {
		return streamTitle;
	}
}
