package com.zenmetro.laguindonesiatimur;

/** How tracks are played: STREAM plays them through AudioService (extra PLAYER_TYPE 0). */
public enum PlayerType {
	STREAM
}
