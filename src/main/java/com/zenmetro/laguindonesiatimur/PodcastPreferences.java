package com.zenmetro.laguindonesiatimur;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player settings, kept in the app's default preferences. */
public class PodcastPreferences {

	private static final String PLAYER_TYPE = "PLAYER_TYPE";

	/** The chosen PlayerType; STREAM when none was chosen. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
