package com.zenmetro.laguindonesiatimur;

/**
 * The playback service. The playlist managers hand it each playlist they load or expand, from
 * their worker threads.
 */
public class AudioService {

	/**
	 * The state a player is in; Playlist keeps the last one a screen saw.
	 */
	public enum PlaybackState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	/**
	 * The last playlist a manager loaded or expanded. When the service plays a playlist that
	 * matches it, the service takes this one in its place.
	 */
	static volatile Playlist updatedPlaylist;

	static void onPlaylistLoaded(Playlist playlist) {
		updatedPlaylist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		updatedPlaylist = playlist;
	}
}
