package com.zenmetro.laguindonesiatimur;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Screens pass it in bundles and intents, so it is Parcelable. The url is
 * a file name inside the playlist's asset folder for a bundled asset, and an http address for the
 * other types.
 */
public class AudioItem implements Parcelable {

	/**
	 * What the url points at. The names, lower-cased, are the values of a screen's track types
	 * array.
	 */
	public enum TrackType {
		/** A file bundled under the playlist's folder in the assets. */
		ASSET,
		/** An audio file on a web server, which can be downloaded. */
		REMOTE,
		/** A live stream: it has no end and no length. */
		STREAM,
		/** An M3U or PLS playlist whose entries take its place when the playlist is expanded. */
		PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * Reads a track types array value; an unknown or empty value counts as a remote file.
		 */
		static TrackType fromString(String value) {
			if (value != null) {
				for (TrackType type : values()) {
					if (type.name().equalsIgnoreCase(value.trim())) {
						return type;
					}
				}
			}
			return REMOTE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

	public String title;
	public String url;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	public AudioItem(String title, String url, String description, TrackType type) {
		this.title = title;
		this.url = url;
		this.description = description;
		this.type = type;
	}

	/**
	 * A shared placeholder that is the same track as no real item.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Null-safe: two nulls are the same, a null and an item are not.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.isSameTrack(b);
	}

	/**
	 * The same address and type; the placeholder only matches itself.
	 */
	public boolean isSameTrack(AudioItem other) {
		if (other == null) {
			return false;
		}
		if (this == EMPTY || other == EMPTY) {
			return this == other;
		}
		return type == other.type && TextUtils.equals(url, other.url);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * An item at a web address, which can be shared.
	 */
	public boolean isRemote() {
		return type == TrackType.REMOTE || type == TrackType.STREAM;
	}

	/**
	 * Only remote files can be kept in the download cache; a live stream never ends.
	 */
	public boolean isCacheable() {
		return type == TrackType.REMOTE;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(url);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String title = in.readString();
			String url = in.readString();
			String description = in.readString();
			String artist = in.readString();
			String album = in.readString();
			String year = in.readString();
			AudioItem item = new AudioItem(title, url, description, TrackType.valueOf(in.readString()));
			item.artist = artist;
			item.album = album;
			item.year = year;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
