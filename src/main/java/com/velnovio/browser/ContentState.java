/*
 * Maps a loading flag and item count to the single state a list screen shows.
 */
package com.velnovio.browser;

/**
 * The three mutually-exclusive states a content list shows: loading, empty,
 * and the list. Pure logic.
 */
public final class ContentState {

	public enum State { LOADING, EMPTY, LIST }

	private ContentState() { }

	/** Resolve the state from the loading flag and the item count. */
	public static State resolve(boolean loading, int count) {
		// Loading wins over any count; a negative count gives LIST.
		if (loading) return State.LOADING;
		return (count == 0) ? State.EMPTY : State.LIST;
	}

}
