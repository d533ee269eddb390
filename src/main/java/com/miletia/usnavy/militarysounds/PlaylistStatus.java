package com.miletia.usnavy.militarysounds;

/**
 * Where the playlist manager stands; kept in its preferences by name.
 */
public enum PlaylistStatus {
	/**
	 * Stored by name, so renaming a constant breaks reading older stored values.
	 */
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
