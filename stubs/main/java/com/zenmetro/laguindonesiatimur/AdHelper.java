package com.zenmetro.laguindonesiatimur;

/**
 * Stand-in for the ad service, which is not rebuilt: the screens call it where ads would load
 * into their contentAdLayout, and it shows none.
 */
public class AdHelper {

	/** Where the screen's content ad would load. */
	public static void loadContentAd() {
	}

	/** Where the ads would load again when the screen restarts. */
	public static void reloadBanner() {
	}
}
