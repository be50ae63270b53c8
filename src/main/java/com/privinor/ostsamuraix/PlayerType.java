package com.privinor.ostsamuraix;

/** How tracks are played. */
public enum PlayerType
{
	/** Played as they arrive, without downloading them first. */
	STREAM
}
