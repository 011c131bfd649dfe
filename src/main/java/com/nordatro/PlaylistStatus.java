package com.nordatro;

/**
 * Status of the playlist managers' work, persisted in their preferences.
 */
public enum PlaylistStatus {
	UNKNOWN,
	/**
	 * Load stage: running, two success states, then not-found, error and cancel.
	 */
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
